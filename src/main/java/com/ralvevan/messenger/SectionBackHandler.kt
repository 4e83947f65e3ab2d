/*
 * Back action for a settings section: the main section closes the activity, any other returns to
 * main.
 */
package com.ralvevan.messenger

internal class SectionBackHandler(
    private val section: String,
    private val activity: SettingsActivity
) : () -> Unit {
    override fun invoke() {
        if (section == "main") {
            activity.finish()
        } else {
            activity.show("main")
        }
    }
}
