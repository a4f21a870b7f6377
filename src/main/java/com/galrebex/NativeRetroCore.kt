/*
 * Binds a native bridge library and exposes its JNI entry points; every entry point except
 * nativeCreate takes the handle that nativeCreate returns. The library load runs once, when the
 * object initialises. A failed load is captured rather than thrown, and available() and
 * loadError() report it. resolveCore maps a platform name through retroPlatformKey to a platform
 * key and the path of the first usable core library in the app's native library directory.
 */
package com.galrebex

import android.content.Context
import android.os.Build
import java.io.File

object NativeRetroCore {
    /**
     * runCatching stops a missing or incompatible library from failing the object's
     * initialisation.
     */
    private val loadResult: Result<Unit> = runCatching { System.loadLibrary("native_retro_bridge") }
    private val loaded = loadResult.isSuccess

    fun available(): Boolean = loaded
    /**
     * Empty when the load succeeded or when the error carried no message.
     */
    fun loadError(): String = loadResult.exceptionOrNull()?.message.orEmpty()

    external fun nativeCreate(
        corePath: String,
        romPath: String,
        saveDir: String,
        systemDir: String,
        lowMemory: Boolean,
        requestedPlayers: Int,
        allowHardwareRender: Boolean,
    ): Long

    external fun nativeRunFrame(handle: Long, pixels: IntArray, width: Int, height: Int): Int
    external fun nativeSerialize(handle: Long): ByteArray?
    external fun nativeUnserialize(handle: Long, bytes: ByteArray): Boolean
    external fun nativeSetButton(handle: Long, button: Int, pressed: Boolean)
    external fun nativeSetButtonForPlayer(handle: Long, player: Int, button: Int, pressed: Boolean)
    external fun nativeSetAnalogForPlayer(handle: Long, player: Int, stick: Int, x: Float, y: Float)
    external fun nativeReset(handle: Long)
    external fun nativeDestroy(handle: Long)
    external fun nativeGetFrameWidth(handle: Long): Int
    external fun nativeGetFrameHeight(handle: Long): Int
    external fun nativeGetFps(handle: Long): Float
    external fun nativeGetSampleRate(handle: Long): Int
    external fun nativeReadAudio(handle: Long, outSamples: ShortArray, maxSamples: Int): Int
    external fun nativeClearAudio(handle: Long)

    fun resolveCore(context: Context, platform: String): Pair<String, String>? {
        // Without the bridge no core can run, so null is returned instead of a path.
        if (!loaded) return null
        val key = retroPlatformKey(platform) ?: return null
        // First entry is the platform key, the rest are core libraries in order of preference.
        val candidates = when (key) {
            "snes" -> listOf("snes", "libsnes9x_libretro_android.so", "libsnes9x2002_libretro_android.so")
            "megadrive" -> listOf("megadrive", "libgenesis_plus_gx_libretro_android.so", "libpicodrive_libretro_android.so")
            "gba" -> listOf("gba", "libmgba_libretro_android.so", "libgpsp_libretro_android.so")
            "ps1" -> listOf("ps1", "libpcsx_rearmed_libretro_android.so")
            else -> return null
        }
        val nativeDir = context.applicationInfo.nativeLibraryDir.orEmpty()
        // Skips the key entry and keeps the first candidate that is a file larger than 16 KiB
        // (16384 bytes). For example, for gba a missing mgba core falls back to gpsp. When no
        // candidate qualifies, it throws instead of returning null as the unknown-platform cases
        // do.
        return candidates.drop(1)
            .mapNotNull { name -> File(nativeDir, name).takeIf { it.isFile && it.length() > 16 * 1024 } }
            .firstOrNull()
            ?.let { candidates.first() to it.absolutePath }
            ?: throw IllegalStateException(
                "Core ${candidates.first()} ausente no APK instalado (${Build.SUPPORTED_ABIS.joinToString()}). " +
                    "Recompile e instale o APK com extração das bibliotecas nativas habilitada."
            )
    }
}
