/*
 * Imports a uri into the activity's library and returns the Library.Import result.
 */
package dev.zenvotia

import android.net.Uri

internal fun importArchiveResult(activity: MainActivity, uri: Uri): Library.Import = activity.library.import(uri)
