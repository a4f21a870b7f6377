/*
 * Shows a title, meta line and full synopsis passed in as intent extras, with a back control that
 * closes the screen.
 */
package com.galrebex

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class SynopsisFullActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_synopsis_full)

        // A missing extra becomes an empty string, so its view shows blank text.
        val title = intent.getStringExtra("TITLE").orEmpty()
        val synopsis = intent.getStringExtra("SYNOPSIS").orEmpty()
        val meta = intent.getStringExtra("META").orEmpty()

        findViewById<TextView>(R.id.tv_full_title).text = title
        findViewById<TextView>(R.id.tv_full_meta).text = meta
        findViewById<TextView>(R.id.tv_full_synopsis).text = synopsis

        // The back control is a TextView, and finish returns to the screen that launched this one.
        findViewById<TextView>(R.id.btn_back_synopsis).setOnClickListener {
            finish()
        }
    }
}
