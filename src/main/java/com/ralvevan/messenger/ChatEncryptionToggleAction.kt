/*
 * Switches a chat's encryption through ChatActivity.setChatEncryption, based on the state given at
 * construction. Turning protection on happens at once. Turning it off first asks the user to
 * confirm in a dialog.
 */
package com.ralvevan.messenger

import android.app.AlertDialog

internal class ChatEncryptionToggleAction(
    private val encrypted: Boolean,
    private val activity: ChatActivity,
) : () -> Unit {
    override fun invoke() {
        if (encrypted) {
            AlertDialog.Builder(activity)
                .setTitle("Отключить защиту?")
                .setMessage("Новые сообщения будут храниться на сервере открыто. Уже зашифрованные сообщения останутся защищёнными.")
                .setPositiveButton("Отключить") { _, _ -> activity.setChatEncryption(false) }
                .setNegativeButton("Отмена", null)
                .show()
        } else {
            activity.setChatEncryption(true)
        }
    }
}
