/*
 * Shows the saved scheduled programs as a list of rows read from ScheduleManager. onCreate stops
 * before setting the layout when the license check fails; otherwise it applies branding and
 * renders the list. onResume renders again so the list reflects changes made elsewhere, and each
 * row's remove button deletes that entry and rebuilds the whole list.
 */
package com.galrebex

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Locale

class ScheduleActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Nothing below runs when the check fails, so no layout, branding or list is set up in
        // that case.
        if (!RuntimeLicenseGuard.check(this)) return
        setContentView(R.layout.activity_schedule)

        BrandingHelper.applyWallpaper(this, findViewById<ImageView>(R.id.iv_schedule_bg))
        BrandingHelper.applyLogo(this, findViewById<ImageView>(R.id.iv_schedule_logo))
        BrandingHelper.applyAppName(findViewById<TextView>(R.id.tv_schedule_app_name))

        findViewById<View>(R.id.btn_back_schedule).setOnClickListener { finish() }

        renderItems()
    }

    override fun onResume() {
        super.onResume()
        renderItems()
    }

    /**
     * The container is emptied before refilling, so the repeated calls from onCreate, onResume and
     * each removal never stack duplicate rows; the empty-state text shows only when there are no
     * items.
     */
    private fun renderItems() {
        val container = findViewById<LinearLayout>(R.id.schedule_list_container)
        val empty = findViewById<TextView>(R.id.tv_schedule_empty)
        container.removeAllViews()

        // getSchedules already returns entries sorted by startTimestamp, so this sort keeps the
        // same order.
        val items = ScheduleManager.getSchedules(this).sortedBy { it.startTimestamp }
        empty.visibility = if (items.isEmpty()) android.view.View.VISIBLE else android.view.View.GONE

        val inflater = layoutInflater
        items.forEach { item ->
            val row = inflater.inflate(R.layout.item_schedule, container, false)
            row.findViewById<TextView>(R.id.tv_schedule_channel).text = item.channelName
            row.findViewById<TextView>(R.id.tv_schedule_title).text = item.programTitle
            // startTimestamp is in seconds, hence the multiplication by 1000. Blank parts are
            // dropped before joining, so an empty endTime gives only the formatted start with no
            // separator.
            val times = listOf(format(item.startTimestamp * 1000L), item.endTime).filter { it.isNotBlank() }.joinToString(" - ")
            row.findViewById<TextView>(R.id.tv_schedule_time).text = times
            row.findViewById<android.widget.ImageView>(R.id.btn_remove_schedule).setOnClickListener {
                ScheduleManager.remove(this, item)
                renderItems()
            }
            container.addView(row)
        }
    }

    /**
     * A new formatter is built on each call using the device locale; the pattern shows day and
     * month with 24-hour time and no year.
     */
    private fun format(ms: Long): String {
        val sdf = SimpleDateFormat("dd/MM HH:mm", Locale.getDefault())
        return sdf.format(java.util.Date(ms))
    }
}
