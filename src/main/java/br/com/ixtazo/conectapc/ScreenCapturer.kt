/*
 * Mirrors the device screen through a MediaProjection into a downscaled ImageReader and turns the
 * newest image into a JPEG ScreenFrame on demand. start registers the stop callback and builds the
 * reader and virtual display. A caller then loops on nextFrame, which also rebuilds both when the
 * real screen size changes. One lock guards the reader, the display and the last-frame state, and
 * configure, nextFrame and stop all use it. toScreen maps viewer coordinates back to real pixels,
 * and stop releases everything and ends the projection and the capture thread.
 */
package br.com.ixtazo.conectapc

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.HandlerThread
import android.view.WindowManager
import br.com.ixtazo.conectapc.proto.ScreenFrame
import java.io.ByteArrayOutputStream

/**
 * Captura a tela do celular via MediaProjection e devolve quadros comprimidos
 * em JPEG, prontos para virar ScreenFrame.
 *
 *  - VirtualDisplay espelha a tela inteira para um ImageReader;
 *  - o tamanho é limitado a MAX_SIDE px no maior lado;
 *  - quando não há imagem nova, nenhum quadro é gerado;
 *  - após KEEPALIVE_MS sem imagem nova, reenvia o último quadro.
 */
class ScreenCapturer(private val context: Context, private val projection: MediaProjection) {

    /**
     * Projection callbacks and virtual display events run on this thread. It starts at
     * construction and is quit only in stop.
     */
    private val thread = HandlerThread("conectapc-captura").also { it.start() }
    private val handler = Handler(thread.looper)

    private var reader: ImageReader? = null
    private var display: VirtualDisplay? = null
    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    /**
     * Real screen pixels, refreshed by configure. They are kept at least 1, so the scale and
     * coordinate divisions never divide by zero.
     */
    private var realWidth = 1
    private var realHeight = 1
    @Volatile var width = 1       // tamanho dos quadros enviados (saída)
        private set
    @Volatile var height = 1
        private set

    @Volatile private var stopped = false
    /** Chamado quando o Android para a projeção. */
    @Volatile var onStopped: (() -> Unit)? = null

    private val lock = Object()
    /**
     * The last JPEG produced and when it was built or resent, used by the keepalive resend.
     * configure clears it, so a frame of an old size is never resent.
     */
    private var lastJpeg: ByteArray? = null
    private var lastSentAt = 0L

    // Marca a captura como parada e avisa quando o Android encerra a projeção.
    private val callback = object : MediaProjection.Callback() {
        override fun onStop() {
            stopped = true
            onStopped?.invoke()
        }
    }

    fun start() {
        projection.registerCallback(callback, handler)
        // Runs under the lock because nextFrame and stop also read and replace reader and display.
        synchronized(lock) { configure() }
    }

    fun stop() {
        // Set before taking the lock, so any later nextFrame call returns at once without touching
        // the reader.
        stopped = true
        synchronized(lock) {
            try { display?.release() } catch (_: Exception) {}
            try { reader?.close() } catch (_: Exception) {}
            display = null
            reader = null
        }
        try { projection.unregisterCallback(callback) } catch (_: Exception) {}
        try { projection.stop() } catch (_: Exception) {}
        thread.quitSafely()
    }

    /** Converte coordenada vinda do viewer (no tamanho dos quadros) para a tela real. */
    fun toScreen(x: Float, y: Float): Pair<Float, Float> {
        // Example: with a 1080x2400 screen and 576x1280 frames, x = 288 gives 288*1080/576 = 540.
        // Results are clamped to 0..realWidth-1.
        val sx = (x * realWidth / width.coerceAtLeast(1)).coerceIn(0f, (realWidth - 1).toFloat())
        val sy = (y * realHeight / height.coerceAtLeast(1)).coerceIn(0f, (realHeight - 1).toFloat())
        return sx to sy
    }

    val screenSize get() = realWidth to realHeight

    /**
     * Gives the full physical display size, including areas used by system decorations.
     */
    private fun realSize(): Point {
        val p = Point()
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getRealSize(p)
        return p
    }

    private fun configure() {
        val real = realSize()
        realWidth = real.x.coerceAtLeast(1)
        realHeight = real.y.coerceAtLeast(1)

        // The scale never exceeds 1, so small screens are not upscaled. Example: 1080x2400 gives
        // 1280/2400 ≈ 0.533, so frames are 576x1280.
        val scale = minOf(1.0f, MAX_SIDE.toFloat() / maxOf(realWidth, realHeight))
        // Arredonda para dimensões pares.
        val w = ((realWidth * scale).toInt() / 2 * 2).coerceAtLeast(2)
        val h = ((realHeight * scale).toInt() / 2 * 2).coerceAtLeast(2)

        // Room for two images lets acquireLatestImage skip ahead to the newest one.
        val newReader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2)
        val dpi = context.resources.displayMetrics.densityDpi
        val existing = display
        if (existing == null) {
            display = projection.createVirtualDisplay(
                "ConectaPC", w, h, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                newReader.surface, null, handler,
            )
        } else {
            // Tamanho real mudou (ex.: rotação): reaproveita o VirtualDisplay.
            existing.resize(w, h, dpi)
            // The display is pointed at the new surface before the old reader is closed below, so
            // it never writes into a closed surface.
            existing.surface = newReader.surface
        }
        try { reader?.close() } catch (_: Exception) {}
        reader = newReader
        width = w
        height = h
        lastJpeg = null
    }

    /**
     * Espera o próximo quadro a ser capturado e o comprime. Retorna null quando:
     *  - a projeção já parou;
     *  - não há imagem nova e o heartbeat ainda não venceu.
     * Bloqueia no máximo o tempo necessário para respeitar a taxa de quadros.
     */
    fun nextFrame(): ScreenFrame? {
        // After stop or the end of the projection, it sleeps 200 ms so a polling loop does not
        // spin.
        if (stopped) {
            Thread.sleep(200)
            return null
        }
        val t0 = System.currentTimeMillis()
        val frame: ScreenFrame?
        synchronized(lock) {
            // Rotação: reconfigura antes de pegar a imagem.
            val real = realSize()
            // Checked on every call because nothing here is told about rotation. configure also
            // drops lastJpeg. Skipped once stop has begun, so nothing is built on the ended
            // projection.
            if (!stopped && (real.x != realWidth || real.y != realHeight)) configure()

            val image: Image? = try {
                // Any failure here is treated as no new image.
                reader?.acquireLatestImage()
            } catch (_: Exception) { null }

            if (image != null) {
                try {
                    val plane = image.planes[0]
                    // O buffer pode ter padding por linha: cria no tamanho do stride e recorta.
                    val padded = Bitmap.createBitmap(
                        plane.rowStride / plane.pixelStride, image.height,
                        Bitmap.Config.ARGB_8888,
                    )
                    padded.copyPixelsFromBuffer(plane.buffer)
                    // Example: a 576-wide image with rowStride 2368 and pixelStride 4 gives a
                    // 592-wide padded bitmap, which is cropped back to 576.
                    val bitmap = if (padded.width == image.width) padded else {
                        val cropped = Bitmap.createBitmap(padded, 0, 0, image.width, image.height)
                        padded.recycle()
                        cropped
                    }
                    val out = ByteArrayOutputStream(96 * 1024)
                    bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)
                    frame = ScreenFrame(bitmap.width, bitmap.height, out.toByteArray())
                    bitmap.recycle()
                    lastJpeg = frame.jpeg
                    // lastSentAt takes the call start time, so the keepalive interval counts from
                    // this fresh frame.
                    lastSentAt = t0
                } finally {
                    // Closing in finally returns the buffer to the reader even if compression
                    // throws. With only two buffers, an unclosed image would stall capture.
                    image.close()
                }
            } else {
                // Sem imagem nova: reaproveita a última se já venceu o intervalo de heartbeat.
                val last = lastJpeg
                // Example: a fresh frame at t=10000 ms and no new image until t=13000 causes a
                // resend. lastSentAt moves to 13000, so the next resend waits another 3000 ms.
                frame = if (last != null && t0 - lastSentAt >= KEEPALIVE_MS) {
                    lastSentAt = t0
                    ScreenFrame(width, height, last)
                } else null
            }
        }
        if (frame != null) {
            // Pacing: completa o intervalo mínimo desde o começo da chamada.
            val elapsed = System.currentTimeMillis() - t0
            // Example: compression took 30 ms, so it sleeps 70 ms, which caps output at about 10
            // frames per second.
            if (elapsed < FRAME_INTERVAL_MS) Thread.sleep(FRAME_INTERVAL_MS - elapsed)
            return frame
        }
        // A short sleep keeps polling for new images without a busy loop.
        Thread.sleep(IDLE_WAIT_MS)
        return null
    }

    companion object {
        /**
         * MAX_SIDE caps the larger frame side. QUALITY is the JPEG quality, from 0 to 100.
         */
        private const val MAX_SIDE = 1280
        private const val QUALITY = 55
        private const val FRAME_INTERVAL_MS = 100L   // intervalo mínimo entre quadros
        private const val KEEPALIVE_MS = 3000L       // heartbeat sem imagem nova
        private const val IDLE_WAIT_MS = 40L
    }
}
