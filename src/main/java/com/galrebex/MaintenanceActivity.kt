/*
 * Shows a maintenance screen built from DataHolder's maintenance info and app name, using
 * Portuguese fallback texts when those are blank. While the screen is open, a main-looper Handler
 * asks the repository for the panel config every 60 seconds. Once a fetched config no longer
 * reports active maintenance, the app restarts at SplashActivity in a cleared task. onDestroy
 * clears the handler so the polling chain stops, and back presses are ignored.
 */
package com.galrebex

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions

class MaintenanceActivity : AppCompatActivity() {

    private val repository = UnitVApp.getInstance().repository
    /**
     * Bound to the main looper, so the check runs on the UI thread; the config callback still goes
     * through runOnUiThread before it touches the activity.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersiveUiHelper.apply(this)
        setContentView(R.layout.activity_maintenance)
        applyMaintenanceData()

        // Re-checks the panel config every minute and returns to the splash once maintenance is over.
        val check = object : Runnable {
            override fun run() {
                // Returning here also skips the reschedule below, so a check that fires during
                // teardown ends the chain.
                if (isFinishing || isDestroyed) return
                repository.getPanelConfig { config ->
                    // Only a failed fetch keeps the screen; a config without a maintenance object
                    // means no maintenance, as LoginActivity reads it.
                    val isMaintenance = if (config == null) true else config.maintenance?.isActive() == true
                    if (!isMaintenance) {
                        runOnUiThread {
                            val intent = Intent(this@MaintenanceActivity, SplashActivity::class.java)
                            // NEW_TASK with CLEAR_TASK drops this task, so back cannot lead to the
                            // maintenance screen again.
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            startActivity(intent)
                            finish()
                        }
                    }
                }
                // Reschedules after every fetch, whatever its result; onDestroy removes the pending
                // check, which ends the chain.
                handler.postDelayed(this, 60_000)
            }
        }
        // The first check waits a full minute; nothing is fetched at creation.
        handler.postDelayed(check, 60_000)
    }

    private fun applyMaintenanceData() {
        val maintenance = DataHolder.maintenance
        val tvMessage = findViewById<TextView>(R.id.tv_maintenance_message)
        val ivBg = findViewById<ImageView>(R.id.iv_maintenance_bg)
        val btnDownload = findViewById<Button>(R.id.btn_maintenance_download)
        val tvAppName = findViewById<TextView>(R.id.tv_maintenance_appname)

        // takeIf turns a blank name into null, so for example "  " shows "Em Manutenção".
        val appName = DataHolder.appName?.takeIf { it.isNotBlank() } ?: "Em Manutenção"
        tvAppName.text = appName

        val message = maintenance?.message?.takeIf { it.isNotBlank() }
            ?: "Sistema em manutenção.\nVoltamos em breve!"
        tvMessage.text = message

        // A URL made only of spaces becomes null here, so it counts as absent and the background
        // is cleared.
        val imgUrl = maintenance?.image?.takeIf { it.isNotBlank() }
        if (!imgUrl.isNullOrEmpty()) {
            Glide.with(this)
                .load(imgUrl)
                .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).transform(CenterCrop()))
                .into(ivBg)
        } else {
            ivBg.setImageDrawable(null)
        }

        val downloadUrl = maintenance?.download_url?.takeIf { it.isNotBlank() }
        if (!downloadUrl.isNullOrEmpty()) {
            btnDownload.visibility = View.VISIBLE
            btnDownload.setOnClickListener {
                try {
                    // Opens the link in whichever app handles ACTION_VIEW; when none is installed,
                    // a toast reports it instead of the exception ending the activity.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)))
                } catch (_: ActivityNotFoundException) {
                    Toast.makeText(this, "Nenhum app instalado abre este link", Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            btnDownload.visibility = View.GONE
        }
    }

    override fun onDestroy() {
        // Passing null removes every pending callback, including the rescheduled check.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * The empty override ignores back presses, so back cannot leave this screen.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {}
}
