/*
 * Holds, in one process-wide singleton, the loaded streaming catalog (live, movie and series lists
 * with their categories) and the panel configuration that the rest of the app reads. applyConfig
 * copies a ConfigResponse into the config fields, turning blank strings into null, clamping ranges
 * and then setting isPanelConfigLoaded. clearStreamingData resets the catalog lists and flags but
 * leaves the config fields untouched. Only allMovies, allSeries and catalogGeneration are
 * @Volatile; the other fields have no synchronization.
 */
package com.galrebex

object DataHolder {
    var liveCategories: List<Category> = emptyList()
    var liveStreams: List<LiveStream> = emptyList()
    var vodCategories: List<Category> = emptyList()
    @Volatile var allMovies: List<VodStream> = emptyList()
    var seriesCategories: List<Category> = emptyList()
    @Volatile var allSeries: List<SeriesStream> = emptyList()
    var isDataLoaded: Boolean = false
    @Volatile var catalogGeneration: Long = 0L

    var appName: String? = null
    var appLogoUrl: String? = null
    var appBackgroundUrl: String? = null
    var loginBackgroundUrl: String? = null
    var splashBackgroundUrl: String? = null
    var brandingRevision: String? = null
    /**
     * applyConfig replaces this only with "MAC" or "USER", so any other value keeps the current
     * one.
     */
    var loginType: String = "USER"
    var catalogAccess: CatalogAccess? = null
    var loginTrial: LoginTrialConfig? = null
    var focusColor: String? = null
    var supportWhatsapp: String? = null
    var supportMessage: String? = null
    var supportQrUrl: String? = null
    var accessCode: String? = null
    var eventsUrl: String? = null
    var newsBannerUrl: String? = null
    var globalNotice: GlobalNotice? = null
    var globalMessage: String? = null
    var maintenance: MaintenanceInfo? = null
    var tabsVisibility: TabsVisibility? = null
    var mainButtons: MainButtons? = null
    var categoryPreferences: CategoryPreferences? = null
    var newsSections: NewsSections? = null
    var expiryNoticeEnabled: Boolean = true
    var expiryNoticeDays: Int = 3
    var expiryNoticeMessage: String? = null
    var expiryNoticeShowQr: Boolean = true
    /**
     * These defaults mark the key as already loaded with validation off, and applyConfig never
     * changes any of these three fields.
     */
    var purchaseKey: String? = "LOCAL_NO_KEY"
    var purchaseKeyLoaded: Boolean = true
    var purchaseKeyValidationEnabled: Boolean = false
    var isPanelConfigLoaded: Boolean = false

    fun clearStreamingData() {
        liveCategories = emptyList()
        liveStreams = emptyList()
        vodCategories = emptyList()
        allMovies = emptyList()
        seriesCategories = emptyList()
        allSeries = emptyList()
        isDataLoaded = false
        catalogGeneration = 0L
    }

    fun applyConfig(config: ConfigResponse) {
        // A missing or blank name keeps the previous appName, while the URLs below are reset to
        // null in that case.
        config.app_name?.takeIf { it.isNotBlank() }?.let { appName = it }
        appLogoUrl = config.app_logo?.takeIf { it.isNotBlank() }
        appBackgroundUrl = config.app_background?.takeIf { it.isNotBlank() }
        brandingRevision = config.branding_revision?.takeIf { it.isNotBlank() }
        // This must be assigned before splashBackgroundUrl, which reads it as its fallback.
        loginBackgroundUrl = config.login_background?.takeIf { it.isNotBlank() }
        // Splash falls back to the login background when not set
        splashBackgroundUrl = config.splash_background?.takeIf { it.isNotBlank() } ?: loginBackgroundUrl
        catalogAccess = config.catalog?.takeIf { it.isConfigured() }
        // A null here keeps the previous value, as with tabs_visibility and main_buttons below.
        config.login_trial?.let { loginTrial = it }
        // Uppercasing comes before trimming, so " mac " becomes "MAC" and is accepted, while a
        // value such as "EMAIL" gives null.
        val requestedLoginType = config.login_type
            ?.uppercase()
            ?.trim()
            ?.takeIf { it == "MAC" || it == "USER" }
        requestedLoginType?.let { loginType = it }
        focusColor = config.focus_color?.takeIf { it.isNotBlank() }
        supportWhatsapp = config.support_whatsapp
        supportMessage = config.support_message
        supportQrUrl = config.support_qr_url
        accessCode = config.access_code
        eventsUrl = config.events_url
        newsBannerUrl = config.news_banner_url
        globalNotice = config.global_notice
        // A non-blank global_notice message wins over messageGlobal, and if both are blank the
        // result is null.
        globalMessage = config.global_notice?.message?.takeIf { it.isNotBlank() }
            ?: config.messageGlobal?.takeIf { it.isNotBlank() }
        maintenance = config.maintenance
        config.tabs_visibility?.let { tabsVisibility = it }
        config.main_buttons?.let { mainButtons = it }
        categoryPreferences = config.category_preferences
        newsSections = config.novidades_banners ?: config.news_sections
        // A missing flag counts as 1 (enabled), and any value other than 1, such as 0 or 2,
        // disables the notice.
        expiryNoticeEnabled = (config.expiry_notice_enabled ?: 1) == 1
        // For example, 45 becomes 30, -2 becomes 0, and null becomes 3.
        expiryNoticeDays = (config.expiry_notice_days ?: 3).coerceIn(0, 30)
        expiryNoticeMessage = config.expiry_notice_message
        expiryNoticeShowQr = (config.expiry_notice_show_qr ?: 1) == 1
        isPanelConfigLoaded = true
    }

}
