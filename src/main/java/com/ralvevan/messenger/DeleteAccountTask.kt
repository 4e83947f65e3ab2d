/*
 * Submits an account deletion with the password and confirmation word, then switches to the main
 * thread. On success it closes the dialog, ends the realtime connection and the session, and
 * restarts at LoginActivity. On failure it turns the dialog's buttons and fields back on so the
 * user can retry.
 */
package com.ralvevan.messenger

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject

internal class DeleteAccountTask(
    private val activity: SettingsActivity,
    private val password: String,
    private val word: String,
    private val dialog: AlertDialog,
    private val removeButton: Button,
    private val passwordField: EditText,
    private val confirmationField: EditText
) : () -> Unit {
    override fun invoke() {
        // Any exception thrown by the request goes to onFailure; the returned value is not used.
        runCatching { Api.request("/auth/delete-account", "POST", JSONObject().put("password", password).put("confirmation", word)) }
            .onSuccess {
                activity.runOnUiThread {
                    dialog.dismiss(); Realtime.close(); Api.logout()
                    // NEW_TASK plus CLEAR_TASK makes login the root of a fresh task, so back
                    // cannot return here.
                    activity.startActivity(Intent(activity, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    activity.finishAffinity()
                    Toast.makeText(activity, "Аккаунт удалён", Toast.LENGTH_LONG).show()
                }
            }
            .onFailure {
                activity.runOnUiThread {
                    removeButton.isEnabled = true; dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = true; passwordField.isEnabled = true; confirmationField.isEnabled = true
                    Toast.makeText(activity, it.message ?: "Не удалось удалить аккаунт", Toast.LENGTH_LONG).show()
                }
            }
    }
}
