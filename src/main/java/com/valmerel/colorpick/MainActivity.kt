/*
 * Entry activity: switches the window to edge-to-edge drawing, then sets the ColorPickApp
 * composable as its whole content.
 */
package com.valmerel.colorpick

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.valmerel.colorpick.ui.ColorPickApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { ColorPickApp() }
    }
}
