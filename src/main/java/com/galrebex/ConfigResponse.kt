/*
 * Holds the remote configuration payload as Gson maps it from JSON: each property takes the value
 * of its same-named key, or of any alternate name listed in its @SerializedName annotation. Keys
 * absent from the JSON leave nullable properties null, and nested objects such as maintenance,
 * tabs and buttons are parsed into their own types.
 */
package com.galrebex

import com.google.gson.annotations.SerializedName

/**
 * When one JSON object carries several of a property's accepted names, Gson keeps the value it
 * reads last. The expiry flags are Int rather than Boolean, so true/false in the JSON fails to
 * parse where a number like 0 or 1 succeeds.
 */
data class ConfigResponse(
    val dns: List<String>?,
    val catalog: CatalogAccess? = null,
    val status: String?,
    val ts: Long = 0,
    val app_name: String?,
    val app_logo: String?,
    val app_background: String?,
    val branding_revision: String? = null,
    val login_background: String?,
    val splash_background: String?,
    val login_type: String?,
    val support_whatsapp: String?,
    val support_message: String? = null,
    val support_qr_url: String? = null,
    val access_code: String? = null,
    val events_url: String?,
    val news_banner_url: String?,
    val focus_color: String?,
    @SerializedName(value = "message_global", alternate = ["global_message", "messageGlobal", "alert", "alerta", "mensagem", "mensagem_global", "aviso", "notice"]) val messageGlobal: String?,
    val global_notice: GlobalNotice?,
    val maintenance: MaintenanceInfo?,
    val tabs_visibility: TabsVisibility?,
    val category_preferences: CategoryPreferences? = null,
    val main_buttons: MainButtons?,
    val news_sections: NewsSections?,
    val novidades_banners: NewsSections?,
    @SerializedName(value = "expiry_notice_enabled", alternate = ["expiry_enabled", "vencimento_enabled", "vencimento_ativo", "show_expiry_notice", "enable_expiry_notice"]) val expiry_notice_enabled: Int?,
    @SerializedName(value = "expiry_notice_days", alternate = ["expiry_days", "vencimento_dias", "dias_vencimento", "days_before_expiry", "notice_days"]) val expiry_notice_days: Int?,
    @SerializedName(value = "expiry_notice_message", alternate = ["expiry_message", "vencimento_message", "mensagem_vencimento", "expiry_notice_text", "notice_message"]) val expiry_notice_message: String?,
    @SerializedName(value = "expiry_notice_show_qr", alternate = ["expiry_show_qr", "show_qr", "show_qrcode", "vencimento_qr", "vencimento_show_qr", "qr_enabled"]) val expiry_notice_show_qr: Int?,
    val login_trial: LoginTrialConfig? = null
)
