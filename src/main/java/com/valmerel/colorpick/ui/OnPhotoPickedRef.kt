/*
 * Receives the Uri of a picked photo and passes it to onPhotoPicked.
 */
package com.valmerel.colorpick.ui

import android.net.Uri

internal class OnPhotoPickedRef(private val viewModel: AppViewModel) : (Uri) -> Unit {
    override operator fun invoke(uri: Uri) = viewModel.onPhotoPicked(uri)
}
