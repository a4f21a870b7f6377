/*
 * Callable action that only dismisses its dialog, as the close action does.
 */
package com.galrebex

import android.app.Dialog

internal class ContinueDismissAction(
    private val dialog: Dialog
) : Function0<Unit> {

    override fun invoke() {
        dialog.dismiss()
    }
}
