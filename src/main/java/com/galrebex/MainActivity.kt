package com.galrebex

import android.content.Context
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * The id the panel knows this device by, in MAC form (AA:BB:CC:DD:EE:FF). Android hides the
         * real hardware address from apps, so it is derived from the device's ANDROID_ID; upper
         * case, so every panel call sends the same id.
         */
        fun getMacAddress(context: Context): String {
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
            val hex = androidId.filter { it.isLetterOrDigit() }.padStart(12, '0').takeLast(12)
            return hex.chunked(2).joinToString(":").uppercase(Locale.ROOT)
        }
    }
}
