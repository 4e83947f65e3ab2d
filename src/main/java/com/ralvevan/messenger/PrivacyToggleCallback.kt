/*
 * Handles the outcome of an end-to-end encryption switch change on the main thread, re-enabling
 * the switch and refreshing the status text; on failure it also reverts the switch and shows the
 * error.
 */
package com.ralvevan.messenger

import android.widget.CompoundButton
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.materialswitch.MaterialSwitch
import kotlin.jvm.internal.Ref

internal class PrivacyToggleCallback(
    private val activity: SettingsActivity,
    private val button: CompoundButton,
    private val status: TextView,
    private val toggle: MaterialSwitch,
    private val ignore: Ref.BooleanRef,
    private val enabled: Boolean
) : (Result<E2eePublicBundle>) -> Unit {
    override fun invoke(result: Result<E2eePublicBundle>) {
        activity.runOnUiThread {
            button.isEnabled = true
            result.onSuccess {
                SettingsActivity.updateE2eeStatus(status, toggle)
            }.onFailure { error ->
                ignore.element = true
                button.isChecked = !enabled
                ignore.element = false
                SettingsActivity.updateE2eeStatus(status, toggle)
                Toast.makeText(
                    activity,
                    error.message ?: "Не удалось изменить защиту",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }
}
