/*
 * Shows the back camera with live QR scanning once camera permission is granted, and turns each
 * decoded value into either navigation or a dialog. CameraPreview binds the preview and analysis
 * use cases and feeds each frame to analyze on a background executor. Decoded text is posted back
 * to the main thread into handle, which asks Repo.resolve what the value is. The shared busy and
 * last state does two jobs: it blocks further handling and pauses frame analysis until the lookup
 * finishes or the dialog is closed. The camera is only composed after permission is granted, so
 * binding never runs without it.
 */
package com.meldalix.app.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavHostController
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.meldalix.app.data.Images
import com.meldalix.app.data.Repo
import com.meldalix.app.data.Resolve
import com.meldalix.app.ui.Brand
import com.meldalix.app.ui.PrimaryButton
import com.meldalix.app.ui.Routes
import java.util.concurrent.Executors
import kotlinx.coroutines.launch

// ─── شاشة الماسح ───
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScannerScreen(nav: NavHostController) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Seeded from the current permission state so an already granted permission skips the prompt;
    // the launcher result below overwrites it, which swaps the UI between preview and explanation.
    var camGranted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { camGranted = it }

    // Runs once on first composition and prompts only when needed; after a denial the explanation
    // screen's button is the way to ask again.
    LaunchedEffect(Unit) {
        if (!camGranted) permLauncher.launch(Manifest.permission.CAMERA)
    }

    // busy is true while a lookup is in flight, and last holds a result waiting in the dialog;
    // while either is set, both handle and frame analysis stay idle.
    var busy by remember { mutableStateOf(false) }
    var last by remember { mutableStateOf<Resolve?>(null) }

    // Frames keep decoding the same code many times a second, so only the first call gets through.
    // busy is set before the coroutine starts, and handle runs on the main thread, so a second
    // posted call sees busy already true and returns.
    fun handle(raw: String) {
        if (busy || last != null) return   // مسح واحد بكل مرة
        busy = true
        scope.launch {
            try {
                // The result's kind decides the outcome: four kinds navigate straight away, and
                // every other kind is stored in last to drive the dialog.
                val r = Repo.resolve(raw)
                when (r.kind) {
                    "act_code" -> {
                        // Popping first removes the scanner, so pressing back from the destination
                        // does not reopen the camera.
                        nav.popBackStack(); nav.navigate(Routes.claim("qr", r.text))
                    }
                    "qr_own" -> { nav.popBackStack(); nav.navigate(Routes.qr(r.id)) }
                    "biz_own" -> { nav.popBackStack(); nav.navigate(Routes.biz(r.id)) }
                    "biz_code" -> { nav.popBackStack(); nav.navigate(Routes.claim("biz", r.text)) }
                    else -> last = r   // يفوت شاشة التأكيد
                }
            } catch (e: Exception) {
                // On failure last stays null and finally clears busy, so the next frame that
                // decodes the same code triggers another lookup.
                Toast.makeText(ctx, e.message, Toast.LENGTH_LONG).show()
            } finally { busy = false }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("المسح", color = Color.White) },
                navigationIcon = {
                    IconButton(onClick = { nav.popBackStack() }) {
                        Icon(Icons.Filled.ArrowBack, "", tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Black,
                    navigationIconContentColor = Color.White,
                    titleContentColor = Color.White,
                ),
            )
        },
        containerColor = Color.Black,
    ) { pad ->
        Box(Modifier.padding(pad).fillMaxSize(), contentAlignment = Alignment.Center) {
            if (camGranted) {
                // paused repeats handle's own guard so frames are dropped early instead of being
                // decoded and then ignored; ::handle is a new reference on each composition, which
                // CameraPreview absorbs through cbRef.
                CameraPreview(
                    onCode = ::handle,
                    paused = busy || last != null,
                )
                // إطار التصويب
                Box(
                    Modifier.size(250.dp)
                        .border(3.dp, Brand.Gold, RoundedCornerShape(24.dp)),
                )
                // Shows the checking message for exactly as long as busy is set by handle.
                Text(
                    if (busy) "جاري التحقق..." else "وجّه الكاميرا على كود QR",
                    color = Color.White,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(32.dp)
                        .background(Color.Black.copy(0.6f), RoundedCornerShape(12.dp))
                        .padding(12.dp),
                )
            } else {
                Column(
                    Modifier.padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        "التطبيق بحاجة لإذن الكاميرا ليمسح الأكواد.",
                        color = Color.White, textAlign = TextAlign.Center
                    )
                    // Asks for the permission again; the launcher's result updates camGranted, and
                    // if it is granted the preview replaces this column.
                    PrimaryButton("السماح بالكاميرا",
                        { permLauncher.launch(Manifest.permission.CAMERA) })
                }
            }
        }
    }

    // Only the kinds handle did not route reach here. For example, kind "external" gives the title
    // "رابط" with r.url as the body, and an unknown kind falls back to showing r.text.
    last?.let { r ->
        val (title, body) = when (r.kind) {
            "external", "meldalix_link" -> "رابط" to r.url
            "biz_unclaimed" -> "بطاقة غير مفعّلة" to
                "هذه البطاقة لسا ما انفعّلت. فعّلها برمز BIZ المطبوع معها."
            "qr_unclaimed" -> "كود غير مفعّل" to
                "هذا الكود لسا ما انربط بحدا. إذا اشتريته، فعّله برمز التفعيل المطبوع معه."
            "qr_other" -> "كود لشخص آخر" to
                "هذا الكود ملك شخص آخر. فيك تفتح صفحته لتبعتله رسالة."
            "biz_other" -> "بطاقة بيزنس" to "بطاقة نشاط تجاري — فيك تفتحها."
            else -> "نص" to r.text
        }
        // Every path that closes the dialog sets last to null, which clears paused and lets
        // scanning resume; the unclaimed kinds open the claim screen without a code, "text" shares
        // r.text, and every other kind opens r.url.
        AlertDialog(
            onDismissRequest = { last = null },
            confirmButton = {
                when (r.kind) {
                    // الكود أو البطاقة غير المفعّلة -> شاشة التفعيل
                    "qr_unclaimed" -> TextButton(onClick = {
                        last = null; nav.popBackStack()
                        nav.navigate(Routes.claim("qr"))
                    }) { Text("تفعيل الكوبي") }
                    "biz_unclaimed" -> TextButton(onClick = {
                        last = null; nav.popBackStack()
                        nav.navigate(Routes.claim("biz"))
                    }) { Text("تفعيل البطاقة") }
                    "text" -> TextButton(
                        onClick = { Images.shareText(ctx, r.text) }) { Text("مشاركة") }
                    else -> TextButton(
                        onClick = { Images.openUrl(ctx, r.url) }) { Text("فتح") }
                }
            },
            dismissButton = {
                TextButton(onClick = { last = null }) { Text("إغلاق") }
            },
            title = { Text(title) },
            text = { Text(body) },
        )
    }
}

// معاينة الكاميرا الخلفية مع تحليل أكواد QR بالخلفية
@Composable
private fun CameraPreview(onCode: (String) -> Unit, paused: Boolean) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // One remembered thread runs every analyzer call in order; it is shut down when the preview
    // leaves composition.
    val exec = remember { Executors.newSingleThreadExecutor() }
    // Limiting the client to the QR format means other barcode types in view produce no result.
    val scanner = remember {
        BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE).build()
        )
    }
    // The analyzer lambda is built once inside the factory, so it reads the latest paused flag and
    // callback through these holders; the holders are rewritten on every recomposition.
    val pausedRef = remember { mutableStateOf(paused) }
    pausedRef.value = paused
    val cbRef = remember { mutableStateOf(onCode) }
    cbRef.value = onCode

    // On leaving composition this unbinds the camera use cases, then closes the scanner and stops
    // the executor; runCatching keeps a failure in the provider lookup from skipping the last two
    // steps.
    DisposableEffect(Unit) {
        onDispose {
            runCatching {
                ProcessCameraProvider.getInstance(ctx).get().unbindAll()
            }
            scanner.close()
            exec.shutdown()
        }
    }

    AndroidView(
        modifier = Modifier.fillMaxWidth().fillMaxSize(),
        factory = { context ->
            PreviewView(context).also { pv ->
                val fut = ProcessCameraProvider.getInstance(context)
                // The listener runs on the main executor because CameraX binding has to happen on
                // the main thread.
                fut.addListener({
                    val provider = fut.get()
                    val preview = Preview.Builder().build()
                        .also { it.setSurfaceProvider(pv.surfaceProvider) }
                    // With KEEP_ONLY_LATEST, CameraX holds back newer frames until the current
                    // proxy is closed, so at most one frame is with ML Kit at a time. Results are
                    // posted to the view so handle runs on the main thread.
                    val analysis = ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build()
                        .also { ia ->
                            ia.setAnalyzer(exec) { proxy ->
                                analyze(proxy, scanner, pausedRef.value) { c ->
                                    pv.post { cbRef.value(c) }
                                }
                            }
                        }
                    try {
                        // Clearing earlier bindings first leaves only this preview and analysis
                        // pair attached to the back camera.
                        provider.unbindAll()
                        // Tying the use cases to the owner's lifecycle starts and stops the camera
                        // along with the screen.
                        provider.bindToLifecycle(
                            owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis
                        )
                    } catch (_: Throwable) {
                        Toast.makeText(context, "تعذّر تشغيل الكاميرا", Toast.LENGTH_LONG).show()
                    }
                }, ContextCompat.getMainExecutor(context))
            }
        },
    )
}

// يمرّر أول قيمة مقروءة من الإطار، والإطار يتسكّر بكل الحالات
private fun analyze(
    proxy: ImageProxy,
    scanner: BarcodeScanner,
    paused: Boolean,
    onCode: (String) -> Unit,
) {
    val media = proxy.image
    // Skipped frames are closed at once; an unclosed proxy would stop CameraX from delivering any
    // further frames.
    if (paused || media == null) {
        proxy.close(); return
    }
    // Passing the frame's rotation lets ML Kit read codes that appear turned in the raw sensor
    // image.
    val input = InputImage.fromMediaImage(
        media, proxy.imageInfo.rotationDegrees
    )
    // process is asynchronous. On success, the first code with a non-null rawValue is passed on
    // and the rest are ignored; the complete listener closes the proxy whether decoding succeeds
    // or fails.
    scanner.process(input)
        .addOnSuccessListener { codes ->
            codes.firstNotNullOfOrNull { it.rawValue }
                ?.let { c -> onCode(c) }
        }
        .addOnCompleteListener { proxy.close() }
}
