/*
 * Talks to the panel's api.php endpoint to list payment plans, create PIX charges and poll their
 * status for this device, which is identified by a normalized MAC. Each public call builds a GET
 * or form POST through the shared OkHttp client, runs it through execute for one retry, then maps
 * the JSON reply into a result object. Failures are returned as ok=false with a message, not
 * thrown. Status strings from any source are reduced by normalizeStatus to four values: paid,
 * canceled, expired or pending.
 */
package com.galrebex

import android.content.Context
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object PanelPaymentClient {
    data class PaymentPlan(
        val id: Int,
        val name: String,
        val days: Int,
        val amount: Double
    )

    /**
     * Fields missing from a reply become empty strings or come from the fallback plan; see
     * parsePayment.
     */
    data class PixPayment(
        val paymentId: String,
        val gateway: String,
        val planId: Int,
        val planName: String,
        val days: Int,
        val amount: Double,
        val pixCode: String,
        val qrBase64: String,
        val status: String,
        val newExpiryDate: String = "",
        val newExpiryDateBr: String = "",
        val checkoutUrl: String = ""
    ) {
        /**
         * Normalizes again, so a status of "Approved" also counts as paid.
         */
        val isPaid: Boolean
            get() = normalizeStatus(status) == "paid"
    }

    /**
     * The three result types share one shape. ok=false carries a message in error. ok=true carries
     * the data, which may be an empty list.
     */
    data class PlansResult(
        val ok: Boolean,
        val plans: List<PaymentPlan> = emptyList(),
        val error: String = ""
    )

    data class CreateResult(
        val ok: Boolean,
        val payment: PixPayment? = null,
        val error: String = ""
    )

    data class StatusResult(
        val ok: Boolean,
        val payments: List<PixPayment> = emptyList(),
        val error: String = ""
    )

    /**
     * The 50 s call timeout caps each attempt, including the body read. The retry in execute can
     * add another attempt on top of that.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .callTimeout(50, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Any exception from the lookup gives an empty string, so callers must check for blank.
     * Upper-casing keeps the MAC in one form across requests.
     */
    fun resolveMac(context: Context): String {
        return runCatching { MainActivity.getMacAddress(context.applicationContext) }
            .getOrDefault("")
            .trim()
            .uppercase()
    }

    fun fetchPlans(context: Context): PlansResult {
        return try {
            // Plans are requested even when the MAC is blank; only createPix refuses that case.
            val response = get(context, "payment_plans", mapOf("mac" to resolveMac(context)))
            if (!response.optBoolean("success", false)) {
                return PlansResult(false, error = message(response, "Não foi possível carregar os planos"))
            }
            val plans = response.optJSONArray("plans") ?: JSONArray()
            val out = mutableListOf<PaymentPlan>()
            // Only the first three array entries are read. Invalid ones are dropped, not replaced,
            // so fewer than three plans may be returned.
            for (index in 0 until plans.length().coerceAtMost(3)) {
                val item = plans.optJSONObject(index) ?: continue
                PaymentPlan(
                    id = item.optInt("id"),
                    name = item.optString("name").trim(),
                    days = item.optInt("days"),
                    amount = item.optDouble("amount", 0.0)
                ).takeIf { it.id > 0 && it.name.isNotBlank() && it.amount > 0 }?.let(out::add)
            }
            PlansResult(true, out)
        } catch (error: Exception) {
            PlansResult(false, error = error.message ?: "Não foi possível carregar os planos")
        }
    }

    fun createPix(context: Context, plan: PaymentPlan): CreateResult {
        val mac = resolveMac(context)
        // Stops before any network call, because the panel needs the MAC to tie the charge to this
        // device.
        if (mac.isBlank()) return CreateResult(false, error = "MAC do dispositivo não encontrado")
        return try {
            val response = post(
                context,
                "payment_create",
                mapOf(
                    "mac" to mac,
                    "plan_id" to plan.id.toString()
                )
            )
            if (!response.optBoolean("success", false)) {
                return CreateResult(false, error = message(response, "Não foi possível gerar o PIX"))
            }
            // The chosen plan fills in any plan fields the reply leaves out. A reply without
            // payment_id is treated as failure even when success is true.
            val payment = parsePayment(response, plan)
                ?: return CreateResult(false, error = "O painel não retornou o ID do pagamento")
            CreateResult(true, payment)
        } catch (error: Exception) {
            CreateResult(false, error = error.message ?: "Falha ao gerar PIX")
        }
    }

    fun fetchStatuses(context: Context, paymentIds: Collection<String>): StatusResult {
        val ids = paymentIds.filter { it.isNotBlank() }
        // An empty or all-blank list counts as success with no payments and makes no request.
        if (ids.isEmpty()) return StatusResult(true)
        return try {
            val response = get(
                context,
                "payment_status",
                mapOf(
                    "mac" to resolveMac(context),
                    "payment_ids" to ids.joinToString(",")
                )
            )
            if (!response.optBoolean("success", false)) {
                return StatusResult(false, error = message(response, "Falha ao consultar pagamentos"))
            }
            val array = response.optJSONArray("payments") ?: JSONArray()
            val payments = buildList {
                for (index in 0 until array.length()) {
                    // There is no fallback plan here, so missing plan fields become 0 or empty.
                    // Null entries and entries without an ID are skipped.
                    parsePayment(array.optJSONObject(index), null)?.let(::add)
                }
            }
            StatusResult(true, payments)
        } catch (error: Exception) {
            StatusResult(false, error = error.message ?: "Falha ao consultar pagamentos")
        }
    }

    /**
     * The input is trimmed and lower-cased first. For example, " Approved " becomes "paid", and
     * any unknown value such as "in_process" becomes "pending".
     */
    fun normalizeStatus(raw: String): String {
        return when (raw.trim().lowercase()) {
            "approved", "paid", "accredited", "completed", "pago" -> "paid"
            "canceled", "cancelled", "rejected", "refunded", "charged_back" -> "canceled"
            "expired" -> "expired"
            else -> "pending"
        }
    }

    /**
     * Returns null for a missing object or a blank payment_id. Callers treat null as an unusable
     * entry.
     */
    private fun parsePayment(json: JSONObject?, fallbackPlan: PaymentPlan?): PixPayment? {
        if (json == null) return null
        val paymentId = json.optString("payment_id").trim()
        if (paymentId.isBlank()) return null
        return PixPayment(
            paymentId = paymentId,
            gateway = json.optString("gateway"),
            planId = json.optInt("plan_id", fallbackPlan?.id ?: 0),
            planName = json.optString("plan_name").ifBlank { fallbackPlan?.name.orEmpty() },
            days = json.optInt("days", fallbackPlan?.days ?: 0),
            amount = json.optDouble("amount", fallbackPlan?.amount ?: 0.0),
            pixCode = json.optString("pix_code"),
            qrBase64 = json.optString("qr_code_base64"),
            status = normalizeStatus(json.optString("status", "pending")),
            newExpiryDate = json.optString("new_expiry_date"),
            newExpiryDateBr = json.optString("new_expiry_date_br"),
            checkoutUrl = json.optString("checkout_url")
        )
    }

    /**
     * The panel URL is joined directly to "api.php", so it has to end with a slash for the path to
     * come out right.
     */
    private fun baseApi(context: Context): String =
        PanelRuntimeConfig.panelUrl(context) + "api.php"

    private fun get(context: Context, action: String, params: Map<String, String>): JSONObject {
        // A config URL that cannot be parsed throws here. The public callers catch this and report
        // it as a failed result.
        val url = baseApi(context).toHttpUrlOrNull()?.newBuilder()
            ?: throw IllegalStateException("URL do painel inválida")
        url.addQueryParameter("action", action)
        params.forEach { (key, value) -> url.addQueryParameter(key, value) }
        val request = Request.Builder()
            .url(url.build())
            .get()
            .header("Accept", "application/json")
            .header("X-GalreBex-Token", PanelRuntimeConfig.apiToken(context))
            .build()
        return execute(request)
    }

    private fun post(context: Context, action: String, params: Map<String, String>): JSONObject {
        // The action is sent both in the form body and in the query string.
        val body = FormBody.Builder().add("action", action)
        params.forEach { (key, value) -> body.add(key, value) }
        val url = baseApi(context).toHttpUrlOrNull()?.newBuilder()
            ?.addQueryParameter("action", action)
            ?.build()
            ?: throw IllegalStateException("URL do painel inválida")
        val request = Request.Builder()
            .url(url)
            .post(body.build())
            .header("Accept", "application/json")
            .header("X-GalreBex-Token", PanelRuntimeConfig.apiToken(context))
            .build()
        return execute(request)
    }

    private fun execute(request: Request): JSONObject {
        var lastError: Exception? = null
        // Two attempts at most. A transport error, an unreadable body or an early "slow down" each
        // cost one 400 ms pause before the second try.
        repeat(2) { attempt ->
            try {
                val json = client.newCall(request).execute().use { response ->
                    val raw = response.body?.string().orEmpty()
                    val json = runCatching { JSONObject(raw) }.getOrNull()
                    // The panel asks to back off once; wait and try again without counting it as an error.
                    if (json?.optString("error") == "slow down" && attempt == 0) {
                        Thread.sleep(400)
                        // Returning null signals the loop to go to attempt 1 without recording an
                        // error.
                        return@use null
                    }
                    // A body that is not JSON fails, and the message depends on the HTTP code. A
                    // JSON error body with a non-2xx code is still returned, so callers read its
                    // success flag.
                    json ?: throw IllegalStateException(
                        if (response.isSuccessful) "Resposta inválida do painel"
                        else "Painel retornou HTTP ${response.code}"
                    )
                }
                // On attempt 1 even a "slow down" reply is returned. Callers then see success
                // false and show that text through message.
                if (json != null) return json
            } catch (error: Exception) {
                lastError = error
                if (attempt == 0) Thread.sleep(400)
            }
        }
        throw lastError ?: IllegalStateException("Painel ocupado, tente novamente")
    }

    /**
     * Prefers message, then error, then the caller's default text, skipping blank values at each
     * step.
     */
    private fun message(json: JSONObject, fallback: String): String =
        json.optString("message").ifBlank { json.optString("error") }.ifBlank { fallback }
}
