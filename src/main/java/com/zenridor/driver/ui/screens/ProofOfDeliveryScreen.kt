/*
 * Collects proof of delivery in a full-screen dialog and hands the raw inputs to onSubmit without
 * checking them. The names and the photo file live in plain remembered state. The camera launcher
 * writes a JPEG into the app cache through a FileProvider URI. The signature is kept as lists of
 * touch points, which the on-screen Canvas draws and signaturePng redraws into a bitmap when
 * Confirm is tapped. strokePath supplies the one geometry that both renderings share.
 */
package com.zenridor.driver.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.graphics.Path
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asComposePath
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File

import com.zenridor.driver.api.models.Load
import com.zenridor.driver.ui.theme.bgColor
import com.zenridor.driver.ui.theme.dangerColor
import com.zenridor.driver.ui.theme.inkColor
import com.zenridor.driver.ui.theme.mutedColor
import com.zenridor.driver.ui.theme.successColor

/**
 * Full-screen proof of delivery for [load]: the recipient's name and title, a delivery photo from
 * the camera and the recipient's signature. [onSubmit] gets the photo file (null without one) and
 * the signature as PNG bytes (null when nothing was drawn); AppViewModel checks what is required.
 */
@Composable
fun ProofOfDeliveryScreen(
    load: Load,
    isSubmitting: Boolean,
    error: String?,
    onSubmit: (String, String, File?, ByteArray?) -> Unit,
    onDismiss: () -> Unit
) {
    // Used by the photo button for the cache directory, the package name and the FileProvider URI.
    val context = LocalContext.current
    // Plain remember rather than rememberSaveable, so the names, photo and signature reset if the
    // dialog leaves composition or the activity is recreated.
    var signerName by remember { mutableStateOf("") }
    var signerTitle by remember { mutableStateOf("") }
    var photoFile by remember { mutableStateOf<File?>(null) }
    // The file given to the camera on the last launch. It is kept apart from photoFile so that a
    // cancelled retake leaves the earlier photo in place.
    var cameraFile by remember { mutableStateOf<File?>(null) }
    // One list of points per finger stroke, in pad pixels.
    val strokes = remember { mutableStateListOf<List<Offset>>() }
    // The pad's measured size in pixels, IntSize.Zero until the Canvas is laid out. signaturePng
    // uses it as the bitmap size, so stroke coordinates map one to one.
    var padSize by remember { mutableStateOf(IntSize.Zero) }

    // The camera writes into cameraFile; it becomes the photo only when the camera reports success.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        if (saved) photoFile = cameraFile
    }

    // usePlatformDefaultWidth = false lets the dialog fill the screen instead of taking the
    // platform's narrower dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(color = bgColor, modifier = Modifier.fillMaxSize()) {
            Column(
                Modifier
                    .systemBarsPadding()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp)
            ) {
                Text("Proof of delivery", color = inkColor, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text("Load #${load.loadNumber}", color = mutedColor, fontSize = 13.sp)
                Spacer(Modifier.height(16.dp))

                OutlinedTextField(
                    value = signerName,
                    onValueChange = { signerName = it },
                    label = { Text("Recipient name") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = signerTitle,
                    onValueChange = { signerTitle = it },
                    label = { Text("Recipient title") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(16.dp))

                // Each tap makes a new file named from the load id and the current time, for
                // example pod_15_<millis>.jpg under cache/pod, creating the folder if needed. The
                // authority must match a FileProvider declared in the manifest whose paths include
                // this folder, or getUriForFile throws.
                OutlinedButton(
                    onClick = {
                        val file = File(context.cacheDir, "pod/pod_${load.id}_${System.currentTimeMillis()}.jpg")
                        file.parentFile?.mkdirs()
                        cameraFile = file
                        takePicture.launch(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file))
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text(if (photoFile == null) "Take delivery photo" else "Retake delivery photo", color = inkColor) }
                photoFile?.let { file ->
                    Spacer(Modifier.height(8.dp))
                    Text("Delivery photo added", color = successColor, fontSize = 12.sp)
                    // A quarter-size preview is enough and keeps a camera photo's memory small.
                    val preview = remember(file) {
                        // inSampleSize 4 keeps every fourth pixel in each direction, so a
                        // 4000×3000 photo decodes to 1000×750, a sixteenth of the pixels.
                        // remember(file) decodes once per photo, and decodeFile returns null for
                        // an unreadable file, hence the null check below.
                        BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = 4 })
                    }
                    preview?.let {
                        Image(it.asImageBitmap(), contentDescription = "Delivery photo", modifier = Modifier.size(160.dp))
                    }
                }
                Spacer(Modifier.height(16.dp))

                Text("Recipient's signature", color = mutedColor, fontSize = 12.sp)
                Spacer(Modifier.height(6.dp))
                // The pad is the full width and 180 dp tall. onSizeChanged records its pixel size
                // for signaturePng.
                Canvas(
                    Modifier
                        .fillMaxWidth()
                        .height(180.dp)
                        .background(Color.White, RoundedCornerShape(10.dp))
                        .onSizeChanged { padSize = it }
                        .semantics { contentDescription = "Signature pad" }
                        .pointerInput(Unit) {
                            // Each drag starts a new stroke with its first point. The strokes are
                            // read-only lists, so every move stores a longer copy in the last
                            // slot, which the state list reports and the Canvas redraws. A tap
                            // without dragging adds nothing, because a drag starts only after the
                            // touch slop is passed.
                            detectDragGestures(
                                onDragStart = { strokes.add(listOf(it)) },
                                onDrag = { change, _ -> strokes[strokes.lastIndex] = strokes.last() + change.position }
                            )
                        }
                ) {
                    // On screen each stroke is 3 dp wide, scaled by the display density. The PNG
                    // uses a fixed 6 px instead.
                    strokes.forEach { points ->
                        drawPath(strokePath(points).asComposePath(), Color.Black, style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round))
                    }
                }
                // Clearing empties the list, so signaturePng returns null on the next submit.
                TextButton(onClick = { strokes.clear() }) { Text("Clear signature", color = mutedColor) }

                if (!error.isNullOrBlank()) {
                    Text(error, color = dangerColor, fontSize = 13.sp)
                    Spacer(Modifier.height(8.dp))
                }
                // The signature PNG is built only when Confirm is tapped, from the strokes and pad
                // size at that moment.
                Button(
                    onClick = { onSubmit(signerName, signerTitle, photoFile, signaturePng(strokes, padSize)) },
                    enabled = !isSubmitting,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = successColor, contentColor = inkColor)
                ) {
                    if (isSubmitting) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = inkColor, strokeWidth = 2.dp)
                    } else {
                        Text("Confirm delivery", fontWeight = FontWeight.SemiBold)
                    }
                }
                TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) { Text("Cancel", color = mutedColor) }
            }
        }
    }
}

/** The drawn strokes as a PNG of the pad's size, black on white; null when nothing was drawn. */
private fun signaturePng(strokes: List<List<Offset>>, size: IntSize): ByteArray? {
    // No strokes, or a pad not yet measured, gives null instead of an empty image, so onSubmit can
    // tell that there is no signature.
    if (strokes.isEmpty() || size.width == 0 || size.height == 0) return null
    // The bitmap has the pad's pixel size, so touch coordinates need no scaling. ARGB_8888 takes
    // four bytes per pixel, so a 1080×472 pad needs about 2 MB while drawing.
    val bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(bitmap)
    // Filled white first because a new bitmap is transparent, and the PNG should have an opaque
    // background.
    canvas.drawColor(android.graphics.Color.WHITE)
    val paint = Paint().apply {
        color = android.graphics.Color.BLACK
        style = Paint.Style.STROKE
        strokeWidth = 6f
        strokeCap = Paint.Cap.ROUND
        isAntiAlias = true
    }
    strokes.forEach { points ->
        canvas.drawPath(strokePath(points), paint)
    }
    // PNG is lossless, so the quality value of 100 has no effect. The bytes are read inside use,
    // before the stream is closed.
    return ByteArrayOutputStream().use { out ->
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        out.toByteArray()
    }
}

/** One finger stroke as a path through its points; the pad and the PNG both draw it. */
private fun strokePath(points: List<Offset>): Path = Path().apply {
    // The first point starts the path and each later point adds a straight segment, so a stroke is
    // a polyline through the recorded touch positions.
    points.forEachIndexed { i, p -> if (i == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y) }
}
