/*
 * Runs a PIX renewal as a chain of background calls whose results come back to the main thread:
 * plans are loaded, a tapped plan becomes a charge, and that charge is polled until it ends. All
 * shared state, including the views and paymentId, is touched only on the main thread. paymentId
 * ties the steps together: it names the only charge whose poll may go on, and clearing it stops
 * any loop. Each result handler first checks that the activity is still alive.
 */
package com.galrebex

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Renewal by PIX through PanelPaymentClient: lists the panel's plans, creates a charge for the
 * chosen one, shows its QR and copy-paste code and checks its status until the panel reports it
 * paid. The client blocks, so every call runs on a background thread.
 */
class PaymentActivity : AppCompatActivity() {
    /**
     * Runs the status poll on the main thread; onDestroy clears both the poll and the delayed exit
     * that onPaid posts.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * One thread, so plan loading, charge creation and status checks run one at a time, in the
     * order they were submitted.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    private lateinit var status: TextView
    private lateinit var progress: ProgressBar
    private lateinit var qr: ImageView
    private lateinit var pixText: TextView
    /**
     * The charge being polled; null means no poll should continue. createPix clears it before the
     * new charge exists, and onPaid clears it once the charge is paid.
     */
    private var paymentId: String? = null

    private val statusCheck = object : Runnable {
        override fun run() {
            // Nothing reposts from here, so a null id ends the loop.
            val id = paymentId ?: return
            io.execute {
                val result = PanelPaymentClient.fetchStatuses(applicationContext, listOf(id))
                runOnUiThread {
                    // The id is captured before the call, so a check that finishes after another
                    // plan was picked no longer matches and is dropped without reposting, leaving
                    // only the newest charge with a loop.
                    if (isFinishing || isDestroyed || id != paymentId) return@runOnUiThread
                    val payment = result.payments.firstOrNull { it.paymentId == id }
                    when {
                        payment?.isPaid == true -> onPaid(payment)
                        // A canceled or expired charge ends the loop because nothing is reposted.
                        payment?.status == "canceled" || payment?.status == "expired" ->
                            status.text = "Pagamento não concluído. Escolha um plano para gerar outro PIX."
                        else -> {
                            // Any other answer, including a failed call or a reply without this
                            // id, waits STATUS_INTERVAL_MS and checks again.
                            status.text = "Aguardando pagamento..."
                            // The next check is posted only after this answer arrives, so checks
                            // never overlap.
                            uiHandler.postDelayed(this, STATUS_INTERVAL_MS)
                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersiveUiHelper.apply(this)
        setContentView(R.layout.activity_payment)
        BrandingHelper.applyWallpaper(this, findViewById<ImageView>(R.id.bgPayment))
        BrandingHelper.applyLogo(this, findViewById<ImageView>(R.id.imgLogoPayment))
        status = findViewById(R.id.textStatus)
        progress = findViewById(R.id.progressPix)
        qr = findViewById(R.id.imgQR)
        pixText = findViewById(R.id.txtSubPix)
        loadPlans()
    }

    private fun loadPlans() {
        status.text = "Carregando planos..."
        progress.visibility = View.VISIBLE
        io.execute {
            val result = PanelPaymentClient.fetchPlans(applicationContext)
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                progress.visibility = View.GONE
                showPlans(result)
            }
        }
    }

    private fun showPlans(result: PanelPaymentClient.PlansResult) {
        if (!result.ok || result.plans.isEmpty()) {
            // A failed call with a blank error and an empty plan list both fall back to the same
            // message.
            status.text = result.error.ifBlank { "Nenhum plano disponível no momento." }
            return
        }
        status.text = "Escolha um plano para renovar."
        val container = findViewById<LinearLayout>(R.id.containerPlanos)
        container.removeAllViews()
        result.plans.forEach { plan ->
            val card = LayoutInflater.from(this).inflate(R.layout.item_plano, container, false)
            card.findViewById<TextView>(R.id.txtPlano).text =
                "${plan.name}\n${plan.days} dias\n${formatAmount(plan.amount)}"
            card.setOnClickListener { createPix(plan) }
            container.addView(card)
        }
        // The early return above ensures at least one card exists, so the first card gets focus.
        container.getChildAt(0)?.requestFocus()
    }

    private fun createPix(plan: PanelPaymentClient.PaymentPlan) {
        // Dropping the pending check and clearing the id before the new request makes any check
        // already in flight for the old charge fail the match at the top of statusCheck.
        uiHandler.removeCallbacks(statusCheck)
        paymentId = null
        status.text = "Gerando PIX do plano ${plan.name}..."
        progress.visibility = View.VISIBLE
        qr.visibility = View.INVISIBLE
        pixText.text = ""
        io.execute {
            val result = PanelPaymentClient.createPix(applicationContext, plan)
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                progress.visibility = View.GONE
                val payment = result.payment
                if (!result.ok || payment == null) {
                    status.text = result.error.ifBlank { "Não foi possível gerar o PIX" }
                    return@runOnUiThread
                }
                showPix(payment)
                // The id is set only after the PIX is shown, and the first check runs 5 s later.
                paymentId = payment.paymentId
                uiHandler.postDelayed(statusCheck, STATUS_INTERVAL_MS)
            }
        }
    }

    private fun showPix(payment: PanelPaymentClient.PixPayment) {
        status.text = "Pague o PIX de ${formatAmount(payment.amount)} (${payment.planName}) para renovar."
        pixText.text = "PIX copia e cola:\n${payment.pixCode}"
        // The panel's own QR image wins; without one the QR service draws the PIX code, or the
        // checkout link when the panel sent no code.
        val bitmap = runCatching {
            // substringAfter returns the whole string when there is no "base64," prefix, so a data
            // URI and bare Base64 both decode. Invalid Base64 throws inside runCatching, and bytes
            // that are not an image make decodeByteArray return null; both cases use the fallback.
            val bytes = Base64.decode(payment.qrBase64.substringAfter("base64,"), Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }.getOrNull()
        qr.visibility = View.VISIBLE
        if (bitmap != null) {
            qr.setImageBitmap(bitmap)
        } else {
            val data = payment.pixCode.ifBlank { payment.checkoutUrl }
            Glide.with(this)
                .load("https://api.qrserver.com/v1/create-qr-code/?size=360x360&margin=16&data=${Uri.encode(data)}")
                .into(qr)
        }
    }

    /**
     * Writes the new expiry where the profile dialog and the expiry notice read it, then goes on:
     * back to the screen that opened this one, or through the splash when this is the only screen.
     */
    private fun onPaid(payment: PanelPaymentClient.PixPayment) {
        paymentId = null
        // newExpiryDateBr is used only when newExpiryDate is blank; if both are blank, nothing is
        // written and the stored expiry is left unchanged.
        val expiry = payment.newExpiryDate.ifBlank { payment.newExpiryDateBr }
        if (expiry.isNotBlank()) {
            AppStateDatabase.get(this).putMeta("expiry_date", expiry)
            getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).edit()
                .putString("EXPIRY_DATE", expiry)
                .apply()
        }
        status.text = "Pagamento confirmado! Renovando sua conta..."
        // The guard covers an activity that finished during the 2000 ms wait.
        uiHandler.postDelayed({
            if (isFinishing || isDestroyed) return@postDelayed
            // As task root, this activity has no screen below it, so the splash starts in a
            // cleared task instead.
            if (isTaskRoot) {
                startActivity(Intent(this, SplashActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                })
            }
            finish()
        }, 2000)
    }

    /**
     * The pt-BR locale uses a comma as the decimal separator, so 29.9 becomes "R$ 29,90".
     */
    private fun formatAmount(amount: Double): String =
        String.format(Locale("pt", "BR"), "R$ %.2f", amount)

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) ImmersiveUiHelper.reapply(this)
    }

    override fun onDestroy() {
        uiHandler.removeCallbacksAndMessages(null)
        // Interrupts any call still running; a result that posts afterwards is dropped by its
        // isDestroyed guard.
        io.shutdownNow()
        super.onDestroy()
    }

    private companion object {
        /**
         * Measured from the end of one check to the start of the next.
         */
        const val STATUS_INTERVAL_MS = 5000L
    }
}
