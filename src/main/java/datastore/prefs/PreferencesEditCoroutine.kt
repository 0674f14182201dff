/*
 * Two suspend helpers for DataStore MutablePreferences: editPreferences runs a transform and returns
 * a frozen copy of its result, and copyPreferences runs a transform on a fresh copy.
 */
package datastore.prefs

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

/** Runs [transform] on these preferences, then freezes and returns its result. */
suspend fun MutablePreferences.editPreferences(transform: suspend (MutablePreferences) -> Any?): Preferences {
    // The transform must return a MutablePreferences; anything else, including null, throws
    // ClassCastException.
    val result = transform(this) as MutablePreferences
    // The frozen flag is internal to DataStore; toPreferences() hands back a frozen copy.
    return result.toPreferences()
}

/** Runs [transform] on a mutable copy of these preferences and returns the copy. */
internal suspend fun MutablePreferences.copyPreferences(
    transform: suspend (MutablePreferences) -> Unit
): MutablePreferences {
    val newState =
        toMutablePreferences()
    transform(newState)
    return newState
}
