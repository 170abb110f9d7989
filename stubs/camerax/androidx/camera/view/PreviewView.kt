// Stand-in for CameraX (androidx.camera), which no registry here serves: the camera is a device.
// Only what ColorPick calls is here.
package androidx.camera.view

import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout
import androidx.camera.core.Preview

/** The preview's view: with no camera frames it shows a plain dark surface. */
class PreviewView(context: Context) : FrameLayout(context) {
    /**
     * An empty provider: unlike CameraX's, it never supplies a surface, so nothing is drawn.
     */
    val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}

    init {
        setBackgroundColor(Color.rgb(0x20, 0x20, 0x20))
    }
}
