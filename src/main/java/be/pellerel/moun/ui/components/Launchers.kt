package be.pellerel.moun.ui.components

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream

/**
 * Returns the action that opens the camera; the photo taken reaches [onPhoto] as JPEG bytes.
 * Backing out of the camera sends nothing.
 */
@Composable
fun rememberCamera(onPhoto: (ByteArray) -> Unit): () -> Unit {
    val deliver by rememberUpdatedState(onPhoto)
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap != null) {
            val jpeg = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg)
            deliver(jpeg.toByteArray())
        }
    }
    // A phone without a camera app throws here; the tap then does nothing.
    return remember(camera) { { runCatching { camera.launch(null) } } }
}

/**
 * Returns the action that runs [onGranted] once the microphone may be used: at once when it
 * already is, else after the permission prompt. A refusal calls [onDenied].
 */
@Composable
fun rememberWithMic(onDenied: () -> Unit, onGranted: () -> Unit): () -> Unit {
    val context = LocalContext.current
    val denied by rememberUpdatedState(onDenied)
    val granted by rememberUpdatedState(onGranted)
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) granted() else denied()
    }
    return remember(ask, context) {
        {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                granted()
            } else {
                ask.launch(Manifest.permission.RECORD_AUDIO)
            }
        }
    }
}
