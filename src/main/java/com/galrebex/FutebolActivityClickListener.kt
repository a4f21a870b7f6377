/*
 * Forwards a view click to FutebolActivity.onStreamClick together with the stream, id, game and
 * dialog it was built with.
 */
package com.galrebex

import android.app.Dialog
import android.view.View

class FutebolActivityClickListener(
    private val stream: LiveStream,
    private val id: Long,
    private val activity: FutebolActivity,
    private val jogo: Jogo,
    private val dialog: Dialog
) : View.OnClickListener {

    override fun onClick(view: View) {
        FutebolActivity.onStreamClick(stream, id, activity, jogo, dialog, view)
    }
}
