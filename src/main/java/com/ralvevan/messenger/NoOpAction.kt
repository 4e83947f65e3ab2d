/*
 * A function value with no parameters that does nothing when invoked.
 */
package com.ralvevan.messenger

internal val NoOpAction = {
}
