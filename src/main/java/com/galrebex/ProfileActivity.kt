/*
 * Lists the profiles stored in AppStateDatabase as one button each and shows the create panel only
 * while the count is below the "profile_limit" meta value. render builds the screen from the
 * database and runs on create and again when a creation hits the limit. createProfile checks the
 * count against the database again rather than relying on the panel's visibility. Both picking and
 * creating end in enter, which writes the active profile meta keys, starts MainActivity and closes
 * this screen.
 */
package com.galrebex

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/**
 * Who is watching: lists the local profiles, creates one while the account's profile_limit leaves
 * room, stores the chosen one as the active profile and opens the home.
 */
class ProfileActivity : AppCompatActivity() {
    /**
     * Lazy, so the database is first opened from onCreate, when the activity can serve as context.
     */
    private val db by lazy { AppStateDatabase.get(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersiveUiHelper.apply(this)
        setContentView(R.layout.activity_profile)
        BrandingHelper.applyWallpaper(this, findViewById<ImageView>(R.id.profile_bg))
        BrandingHelper.applyLogo(this, findViewById<ImageView>(R.id.profile_logo))
        BrandingHelper.applyAppName(findViewById(R.id.profile_app_name))

        findViewById<Button>(R.id.profile_continue).setOnClickListener { createProfile() }
        // The keyboard's Done action goes through the same path as the continue button.
        findViewById<EditText>(R.id.profile_name).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                findViewById<Button>(R.id.profile_continue).performClick()
                true
            } else false
        }
        render()
    }

    /** Login stores the limit already clamped to 1..8; the clamp here covers a missing value. */
    private fun profileLimit(): Int = db.getMeta("profile_limit")?.toIntOrNull()?.coerceIn(1, 8) ?: 1

    /**
     * Empties the list before adding buttons, so calling it again never duplicates them. Example:
     * three profiles with limit 3 hide the create panel and read "(3 de 3 perfis)".
     */
    private fun render() {
        val profiles = db.getProfiles()
        val limit = profileLimit()
        val list = findViewById<LinearLayout>(R.id.profile_list)
        list.removeAllViews()
        profiles.forEach { profile ->
            list.addView(Button(this).apply {
                text = "${profile.avatar}  ${profile.name}"
                isAllCaps = false
                setOnClickListener { enter(profile) }
            })
        }
        findViewById<TextView>(R.id.profile_empty).visibility = if (profiles.isEmpty()) View.VISIBLE else View.GONE
        val hasRoom = profiles.size < limit
        findViewById<View>(R.id.profile_create_panel).visibility = if (hasRoom) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.profile_subtitle).text = "Quem está assistindo? (${profiles.size} de $limit perfis)"
        // Focus goes to the first profile, or to the name field when there are none.
        if (profiles.isNotEmpty()) list.getChildAt(0).requestFocus()
        else findViewById<EditText>(R.id.profile_name).requestFocus()
    }

    private fun createProfile() {
        val name = findViewById<EditText>(R.id.profile_name).text.toString().trim()
        if (name.isEmpty()) {
            Toast.makeText(this, "Digite um nome para o perfil", Toast.LENGTH_SHORT).show()
            return
        }
        // Checked again here: with limit 1 and one stored profile, the toast shows and render
        // hides the panel.
        if (db.getProfiles().size >= profileLimit()) {
            Toast.makeText(this, "Limite de perfis atingido", Toast.LENGTH_SHORT).show()
            render()
            return
        }
        // The avatar is the initial, as the profile dialog draws it when none is stored.
        enter(db.addProfile(name, name.take(1).uppercase()))
    }

    private fun enter(profile: LocalProfile) {
        // All three keys are written before MainActivity starts.
        db.putMeta("active_profile_id", profile.id.toString())
        db.putMeta("active_profile_name", profile.name)
        db.putMeta("active_profile_avatar", profile.avatar)
        startActivity(Intent(this, MainActivity::class.java).apply {
            putExtra("STARTUP_LABEL", "Carregando...")
            // With CLEAR_TOP and SINGLE_TOP, a MainActivity already in the task has the activities
            // above it cleared and receives this intent, instead of a second instance starting.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        })
        // Finishing removes the profile screen from the back stack.
        finish()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) ImmersiveUiHelper.reapply(this)
    }
}
