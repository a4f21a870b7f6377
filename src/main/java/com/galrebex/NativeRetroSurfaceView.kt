/*
 * A view that runs a background loop asking the native core to render frames into a fixed int
 * buffer, copies the visible region into a bitmap under a lock, and draws that bitmap scaled to
 * fit. attachCore stores the handle and starts the loop thread, setCorePaused idles it, and
 * detachCore stops it. Frame pacing follows the fps the core reports.
 */
package com.galrebex

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min

class NativeRetroSurfaceView(context: Context) : View(context), Runnable {
    private var handle: Long = 0
    private val running = AtomicBoolean(false)
    private val paused = AtomicBoolean(false)
    private var thread: Thread? = null
    // Fixed-size buffer the core renders into; the actual frame occupies the top-left frameW x frameH
    private val bufferW = 1024
    private val bufferH = 768
    private var frameW = 256
    private var frameH = 240
    private val pixels = IntArray(bufferW * bufferH)
    private var bitmap = Bitmap.createBitmap(frameW, frameH, Bitmap.Config.ARGB_8888)
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    @Volatile
    private var hasFrame = false
    private val lock = Any()

    fun attachCore(value: Long) {
        handle = value
        hasFrame = false
        paused.set(false)
        // compareAndSet starts at most one thread, so a repeated attachCore only swaps the handle
        // and clears pause for the loop already running.
        if (running.compareAndSet(false, true)) {
            thread = Thread(this, "unitv-libretro-video").apply {
                priority = Thread.NORM_PRIORITY
                start()
            }
        }
    }

    fun detachCore() {
        running.set(false)
        paused.set(false)
        // Waits at most 700 ms for the loop to notice running is false, and ignores any exception
        // from the join.
        try { thread?.join(700) } catch (e: Throwable) {}
        thread = null
        handle = 0
    }

    fun setCorePaused(value: Boolean) {
        paused.set(value)
    }

    override fun run() {
        var nextFrameAt = System.nanoTime()
        while (running.get() && handle != 0L) {
            if (paused.get()) {
                // Moving the deadline to now while paused stops a burst of catch-up frames on
                // resume.
                nextFrameAt = System.nanoTime()
                try { Thread.sleep(16) } catch (e: InterruptedException) { Thread.currentThread().interrupt(); break }
                continue
            }

            // A native failure counts as 0, so only a result of exactly 1 copies pixels and
            // triggers a redraw.
            val updated = try {
                NativeRetroCore.nativeRunFrame(handle, pixels, bufferW, bufferH)
            } catch (e: Throwable) {
                0
            }
            if (updated == 1) {
                // Both sizes are clamped to the buffer so setPixels never reads past pixels, and
                // the last known size is reused if a query throws.
                val currentW = try { NativeRetroCore.nativeGetFrameWidth(handle) } catch (e: Throwable) { frameW }.coerceIn(1, bufferW)
                val currentH = try { NativeRetroCore.nativeGetFrameHeight(handle) } catch (e: Throwable) { frameH }.coerceIn(1, bufferH)
                synchronized(lock) {
                    if (currentW != frameW || currentH != frameH || bitmap.width != currentW || bitmap.height != currentH) {
                        frameW = currentW; frameH = currentH
                        bitmap = Bitmap.createBitmap(frameW, frameH, Bitmap.Config.ARGB_8888)
                    }
                    // The stride is bufferW because rows in pixels are 1024 ints apart, so a
                    // 256x240 frame takes the first 256 ints of each of 240 rows.
                    bitmap.setPixels(pixels, 0, bufferW, 0, 0, frameW, frameH)
                    hasFrame = true
                }
                postInvalidateOnAnimation()
            }

            val fps = try { NativeRetroCore.nativeGetFps(handle) } catch (e: Throwable) { 60f }
            // fps is clamped to 20–120 and defaults to 60 if the query throws, and 60 gives
            // 16,666,666 ns per frame.
            val frameNanos = (1_000_000_000L / fps.coerceIn(20f, 120f)).toLong()
            nextFrameAt += frameNanos
            val sleepNanos = nextFrameAt - System.nanoTime()
            // Sleeps only when more than 2 ms ahead, and when more than 50 ms behind it resets the
            // deadline instead of rushing frames.
            if (sleepNanos > 2_000_000L) {
                Thread.sleep(sleepNanos / 1_000_000L)
            } else if (sleepNanos < -50_000_000L) {
                nextFrameAt = System.nanoTime()
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.BLACK)
        synchronized(lock) {
            // Returning here leaves only the black fill until the first frame arrives.
            if (!hasFrame || bitmap.isRecycled) return
            // The scale keeps the aspect ratio, so a 1920x1080 view and a 256x240 frame give
            // min(7.5, 4.5)=4.5, which is 1152x1080 drawn at left 384, top 0.
            val scale = min(width.toFloat() / frameW.toFloat(), height.toFloat() / frameH.toFloat())
            val drawW = frameW * scale
            val drawH = frameH * scale
            val left = (width - drawW) / 2f
            val top = (height - drawH) / 2f
            val dst = RectF(left, top, left + drawW, top + drawH)
            canvas.drawBitmap(bitmap, null, dst, paint)
        }
    }

    override fun onDetachedFromWindow() {
        detachCore()
        super.onDetachedFromWindow()
    }
}
