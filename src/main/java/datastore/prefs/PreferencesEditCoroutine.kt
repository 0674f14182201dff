/*
 * Two suspend helpers for DataStore MutablePreferences: editPreferences runs a transform and sets
 * b.a on what it returns, and copyPreferences runs a transform on a fresh copy.
 */
package datastore.prefs

import androidx.datastore.preferences.core.MutablePreferences

/** Runs [transform] on these preferences, then freezes and returns its result. */
suspend fun MutablePreferences.editPreferences(transform: suspend (MutablePreferences) -> Any?): MutablePreferences {
    // The transform must return a MutablePreferences; anything else, including null, throws
    // ClassCastException.
    val result = transform(this) as MutablePreferences
    result.b.a.set(true)
    return result
}

/** Runs [transform] on a mutable copy of these preferences and returns the copy. */
internal suspend fun MutablePreferences.copyPreferences(
    transform: suspend (MutablePreferences) -> Unit
): MutablePreferences {
    val newState =
        MutablePreferences(asMap().toMutableMap(), false)
    transform(newState)
    return newState
}
