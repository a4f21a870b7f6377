package com.galrebex

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * The launcher. Login and Maintenance hand over to it. Without a login handoff it opens
 * LoginActivity, which tries the saved login; after one it waits for the catalog the login started
 * and then picks the profile screen or the home.
 */
class SplashActivity : AppCompatActivity() {
    private val repository = UnitVApp.instance.repository
    private lateinit var status: TextView
    private var proceeded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersiveUiHelper.apply(this)
        setContentView(R.layout.activity_splash)
        BrandingAssetCache.restoreToMemory(applicationContext)
        BrandingHelper.applySplashWallpaper(this, findViewById<ImageView>(R.id.splash_bg))
        BrandingHelper.applyLogo(this, findViewById<ImageView>(R.id.splashLogo))
        status = findViewById(R.id.splash_status)

        // The grant is one-shot and must match the client account Login saved, so a restart or
        // another account goes through the login screen again.
        val clientPrefs = getSharedPreferences("CLIENT_LOGIN_PREFS", Context.MODE_PRIVATE)
        val user = clientPrefs.getString("USER", "").orEmpty()
        val pass = clientPrefs.getString("PASS", "").orEmpty()
        if (user.isBlank() || pass.isBlank() || !repository.consumeAuthenticatedSplashHandoff(user, pass)) {
            navigateTo(LoginActivity::class.java)
            return
        }
        status.text = "Preparando sua biblioteca..."
        // Both callbacks arrive on the main thread; a failed load still goes on, since the screens
        // fetch a category on demand.
        repository.observeCatalogLoad(
            onStatus = { text -> if (!proceeded && !isDestroyed) status.text = text },
            onReady = { loaded ->
                if (proceeded || isFinishing || isDestroyed) return@observeCatalogLoad
                if (!loaded) status.text = "Catálogo indisponível no momento."
                navigateAfterCatalogReady()
            }
        )
    }

    /** The routing LoginActivity.navigateAfterCatalogReady describes. */
    private fun navigateAfterCatalogReady() {
        val db = AppStateDatabase.get(this)
        val profiles = db.getProfiles()
        if (profiles.size == 1) {
            val profile = profiles.first()
            db.putMeta("active_profile_id", profile.id.toString())
            db.putMeta("active_profile_name", profile.name)
            db.putMeta("active_profile_avatar", profile.avatar)
            navigateTo(MainActivity::class.java)
        } else {
            navigateTo(ProfileActivity::class.java)
        }
    }

    private fun navigateTo(cls: Class<*>) {
        if (proceeded) return
        proceeded = true
        val intent = Intent(this, cls).apply {
            if (cls == MainActivity::class.java) {
                putExtra("STARTUP_LABEL", status.text.toString().ifBlank { "Carregando..." })
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            } else {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
        }
        startActivity(intent)
        finish()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) ImmersiveUiHelper.reapply(this)
    }

}
