package com.valmerel.colorpick.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

// Text button of the error dialog that dismisses the current error.
internal class DismissErrorButton(private val vm: AppViewModel) {
    @Composable
    operator fun invoke() {
        // Builds a new DismissErrorOkRef on each run, so onClick is a fresh object every time.
        TextButton(onClick = DismissErrorOkRef(vm)) { Text("OK") }
    }
}
