/*
 * Runs the login screen. It restores saved client credentials, loads the panel configuration,
 * signs the client in, and then hands the catalog credentials to the repository before opening the
 * splash screen. Sign-in is reached in several ways: the login button or Done on the password
 * field, a delayed silent retry with saved credentials after the first config fetch, credentials
 * returned by a trial request, and credentials picked up by the periodic auto-login poll. The
 * flags isAuthenticating, trialRequesting, liveCheckInFlight and proceeded are shared by all of
 * these paths and keep them from overlapping. navigateTo sets proceeded once, and from then on
 * every pending callback returns early. Repository results are moved onto the main thread before
 * they touch views or flags.
 */
package com.galrebex

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import kotlin.LazyThreadSafetyMode

class LoginActivity : AppCompatActivity() {
    private val repository = UnitVApp.instance.repository
    private val dnsManager = UnitVApp.instance.dnsManager
    /**
     * Every delayed task is posted through this one main-thread handler, so navigateTo and
     * onDestroy can cancel all of them with removeCallbacksAndMessages(null).
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * The value is computed on first use and then cached. NONE mode does no locking, which is
     * acceptable here because every caller of getMacAddress runs on the main thread.
     */
    private val deviceMac by lazy(LazyThreadSafetyMode.NONE) { MainActivity.getMacAddress(applicationContext) }
    
    private lateinit var progress: ProgressBar
    private lateinit var tvLoadingInfo: TextView
    private lateinit var supportQrCard: View
    private lateinit var supportQrImage: android.widget.ImageView
    private lateinit var tvAccessCode: TextView
    private lateinit var sidebarContainer: View
    private lateinit var mainContent: View
    /**
     * Set at the start of performClientLogin and cleared by resetLoginState or
     * beginClientCatalogSession. While it is set, the form is hidden and the other login triggers
     * are ignored.
     */
    private var isAuthenticating = false
    /**
     * Stays false after a failed fetch, so recoverLoginIfStuck knows to fetch again.
     */
    private var panelConfigLoaded = false
    private var liveLoginSyncRunnable: Runnable? = null
    /**
     * Allows only one auto-login poll request in flight at a time.
     */
    private var liveCheckInFlight = false
    /**
     * Counts poll runs; every third run also refreshes the panel config.
     */
    private var liveTick = 0
    /**
     * Set only by navigateTo. Once true, every callback and poll stops acting, so the screen is
     * never left twice.
     */
    private var proceeded = false
    private var trialRequesting = false
    /**
     * Holds the last auto-login user and password, joined by a newline. Together with the
     * timestamp below, it suppresses repeated attempts with the same pair.
     */
    private var lastAutoCredentials: String? = null
    private var lastAutoAttemptAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersiveUiHelper.apply(this)
        
        setContentView(R.layout.activity_login)
        BrandingAssetCache.restoreToMemory(applicationContext)
        
        initViews()
        setupListeners()
        displayAppVersion()
        applyDynamicTheme()
        
        // Previously accepted client credentials prefill the form and are reused below for a
        // silent login.
        val clientPrefs = getSharedPreferences("CLIENT_LOGIN_PREFS", Context.MODE_PRIVATE)
        val savedClientUser = clientPrefs.getString("USER", "") ?: ""
        val savedClientPass = clientPrefs.getString("PASS", "") ?: ""

        findViewById<EditText>(R.id.et_user).setText(savedClientUser)
        findViewById<EditText>(R.id.et_password).setText(savedClientPass)

        // Shows the form right away instead of waiting for the config fetch.
        applyUiMode()
        // The callback also runs when the fetch returned null, so it checks catalog access itself
        // before trying anything.
        fetchPanelConfig {
            if (proceeded || isFinishing || isDestroyed) return@fetchPanelConfig
            applyUiMode()
            updateTrialButton()
            if (DataHolder.catalogAccess?.isConfigured() != true) {
                tvLoadingInfo.text = "Lista global ainda não configurada no painel."
                return@fetchPanelConfig
            }

            if (savedClientUser.isNotBlank() && savedClientPass.isNotBlank() && !isAuthenticating) {
                // The 450 ms delay gives the screen time to settle. The state is checked again
                // because the user may have started a login in the meantime. silentFailure keeps a
                // stale saved password from producing an error toast.
                uiHandler.postDelayed({
                    if (!proceeded && !isFinishing && !isDestroyed && !isAuthenticating) {
                        performClientLogin(savedClientUser, savedClientPass, silentFailure = true)
                    }
                }, 450)
            }
        }

        // A one-shot safety net 6 s after creation, in case the first config fetch failed.
        uiHandler.postDelayed({ recoverLoginIfStuck() }, 6000)
        startLiveLoginSync()
    }

    private fun initViews() {
        progress = findViewById(R.id.login_progress)
        tvLoadingInfo = findViewById(R.id.tv_loading_info)

        supportQrCard = findViewById(R.id.support_qr_card)
        supportQrImage = findViewById(R.id.iv_support_qr)
        tvAccessCode = findViewById(R.id.tv_access_code)
        sidebarContainer = findViewById(R.id.sidebar_container)
        mainContent = findViewById(R.id.main_content)
        // Both binders check isInitialized because they are also called from fetch callbacks and
        // onResume.
        bindSupportQr()
        bindAccessCode()
        applyDynamicTheme()
    }
    
    private fun displayAppVersion() {
        try {
            // If the package lookup fails, the version label keeps its layout default.
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            findViewById<TextView>(R.id.tv_version_login).text = "v${pInfo.versionName}"
        } catch (e: android.content.pm.PackageManager.NameNotFoundException) {}
    }

    private fun applyUiMode() {
        sidebarContainer.visibility = View.VISIBLE
        mainContent.visibility = View.VISIBLE

        findViewById<View>(R.id.layout_user_login).visibility = if (isAuthenticating) View.GONE else View.VISIBLE
        findViewById<Button>(R.id.btn_login).visibility = if (isAuthenticating) View.GONE else View.VISIBLE
        // The spinner is left alone while a trial request is running, so that request's progress
        // stays visible.
        if (!isAuthenticating && !trialRequesting) progress.visibility = View.GONE
        setLoginExtrasVisible(!isAuthenticating)
        bindSupportQr()
    }


    private fun setupListeners() {
        findViewById<Button>(R.id.btn_login).setOnClickListener {
            if (isAuthenticating) return@setOnClickListener
            // Fields are trimmed, and both must be non-empty before a login is attempted.
            val user = findViewById<EditText>(R.id.et_user).text.toString().trim()
            val pass = findViewById<EditText>(R.id.et_password).text.toString().trim()
            if (user.isNotEmpty() && pass.isNotEmpty()) {
                performClientLogin(user, pass)
            } else {
                Toast.makeText(this, "Preencha usuário e senha", Toast.LENGTH_SHORT).show()
            }
        }
        findViewById<Button>(R.id.btn_trial).setOnClickListener { requestTrialAccess() }

        findViewById<EditText>(R.id.et_password).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Routing Done through the button click reuses its isAuthenticating guard and
                // empty-field check.
                findViewById<Button>(R.id.btn_login).performClick()
                true
            } else false
        }
    }

    private fun fetchPanelConfig(onConfigReady: (() -> Unit)? = null) {
        repository.getPanelConfig(getMacAddress()) { config ->
            runOnUiThread {
                // The fetch may finish after the screen has already moved on; in that case nothing
                // is applied.
                if (proceeded || isFinishing || isDestroyed) return@runOnUiThread
                // A failed fetch (null) leaves it unloaded, so the stuck-login recovery fetches again.
                panelConfigLoaded = config != null
                applyDynamicTheme()
                bindSupportQr()
                bindAccessCode()
                
                // The purchase key is set to a fixed local value with validation off on every
                // fetch, whether or not config arrived.
                DataHolder.purchaseKey = "LOCAL_NO_KEY"
                DataHolder.purchaseKeyLoaded = true
                DataHolder.purchaseKeyValidationEnabled = false

                // Checks maintenance mode
                if (DataHolder.maintenance?.isActive() == true) {
                    Log.i("LoginActivity", "Modo manutenção ativo")
                    // Maintenance navigation skips onConfigReady, so no auto-login follows it.
                    navigateTo(MaintenanceActivity::class.java, true)
                    return@runOnUiThread
                }

                // The login mode is rewritten on every completed fetch.
                getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
                    .edit()
                    .putString("LOGIN_MODE", "USER")
                    .apply()

                // Runs for both successful and null results; callers decide what to do from
                // DataHolder.
                onConfigReady?.invoke()
            }
        }
    }

    private fun recoverLoginIfStuck() {
        if (proceeded || isFinishing || isDestroyed || isAuthenticating) return
        // The retry fetch passes no callback, so recovery only reloads config and never starts a
        // login itself.
        if (!panelConfigLoaded) {
            fetchPanelConfig()
            return
        }

        if (DataHolder.catalogAccess?.isConfigured() != true) {
            tvLoadingInfo.text = "A lista global ainda não está pronta no painel."
        }
    }

    private fun performClientLogin(clientUser: String, clientPass: String, silentFailure: Boolean = false) {
        // The flag is set synchronously, before the UI update is queued, so a second trigger in
        // the same frame returns here.
        if (isAuthenticating) return
        isAuthenticating = true
        runOnUiThread {
            progress.visibility = View.VISIBLE
            tvLoadingInfo.text = "Validando sua conta..."
            findViewById<View>(R.id.layout_user_login).visibility = View.GONE
            findViewById<Button>(R.id.btn_login).visibility = View.GONE
            setLoginExtrasVisible(false)
        }

        // If the account is null, the state is reset. If it is successful and active, metadata is
        // stored, config is fetched again and the catalog session begins. If the reason is
        // expired, the payment screen opens. Anything else resets the state.
        repository.loginClient(getMacAddress(), clientUser, clientPass) { account ->
            runOnUiThread {
                if (proceeded || isFinishing || isDestroyed) return@runOnUiThread
                if (account == null) {
                    // silentFailure only hides messages for the account check; later failures
                    // after a successful account check are always shown.
                    resetLoginState(if (!silentFailure) "Não foi possível consultar sua conta no painel." else null)
                    return@runOnUiThread
                }
                if (account.success && account.active) {
                    // Credentials are stored only after the panel accepts the account, so onCreate
                    // prefills only working pairs.
                    saveClientCredentials(clientUser, clientPass)
                    val db = AppStateDatabase.get(this)
                    // The profile limit is clamped to 1..8, e.g. 0 becomes 1 and 12 becomes 8.
                    db.putMeta("profile_limit", account.profileLimit.coerceIn(1, 8).toString())
                    db.putMeta("expiry_date", account.expiryDate ?: "")
                    // The trial flag compares the account type against the panel value ignoring
                    // case.
                    db.putMeta("is_trial", if (account.accountType.equals("teste", true)) "1" else "0")
                    getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).edit()
                        .putString("EXPIRY_DATE", account.expiryDate ?: "")
                        .apply()
                    tvLoadingInfo.text = "Preparando sua biblioteca..."
                    // Config is fetched again once the account is accepted. Only a non-null result
                    // with configured catalog access continues to the catalog session.
                    repository.getPanelConfig(getMacAddress()) { config ->
                        runOnUiThread {
                            if (proceeded || isFinishing || isDestroyed) return@runOnUiThread
                            if (config == null) {
                                resetLoginState("Conta liberada, mas não foi possível obter a configuração da biblioteca.")
                                return@runOnUiThread
                            }
                            val catalog = DataHolder.catalogAccess?.takeIf { it.isConfigured() }
                            if (catalog == null) {
                                resetLoginState("Conta liberada, mas a lista global ainda não está configurada no painel.")
                            } else {
                                beginClientCatalogSession(catalog)
                            }
                        }
                    }
                } else {
                    if (account.reason.equals("expired", true)) {
                        tvLoadingInfo.text = "Conta vencida. Abrindo pagamentos..."
                        // isAuthenticating is not cleared on this path; proceeded, set by
                        // navigateTo, blocks further work instead.
                        navigateTo(PaymentActivity::class.java, true)
                    } else {
                        resetLoginState(if (silentFailure) null else (account.message ?: "Conta ainda não liberada no painel."))
                    }
                }
            }
        }
    }

    private fun beginClientCatalogSession(catalog: CatalogAccess) {
        val dns = catalog.dns.orEmpty().trim().trimEnd('/')
        val user = catalog.username.orEmpty().trim()
        val pass = catalog.password.orEmpty().trim()
        if (dns.isBlank() || user.isBlank() || pass.isBlank()) {
            resetLoginState("Lista global incompleta no painel.")
            return
        }

        // The order is: register the single DNS, start the authenticated catalog, persist the
        // catalog credentials, then begin warm-up.
        dnsManager.setDnsList(listOf(dns))
        repository.beginAuthenticatedCatalog(dns, user, pass)
        saveCredentials(dns, user, pass)
        repository.warmUpCatalog(dns, user, pass)

        val clientPrefs = getSharedPreferences("CLIENT_LOGIN_PREFS", Context.MODE_PRIVATE)
        // These are the client credentials just written by saveClientCredentials in
        // performClientLogin, not the catalog credentials.
        val savedUser = clientPrefs.getString("USER", "").orEmpty()
        val savedPass = clientPrefs.getString("PASS", "")
        repository.grantAuthenticatedSplashHandoff(savedUser, savedPass.orEmpty())
        isAuthenticating = false
        navigateTo(SplashActivity::class.java, true)
    }

    private fun navigateAfterCatalogReady() {
        val db = AppStateDatabase.get(this)
        val profiles = db.getProfiles()
        when {
            profiles.size == 1 -> {
                val profile = profiles.first()
                db.putMeta("active_profile_id", profile.id.toString())
                db.putMeta("active_profile_name", profile.name)
                db.putMeta("active_profile_avatar", profile.avatar)
                navigateTo(MainActivity::class.java, true)
            }
            else -> navigateTo(ProfileActivity::class.java, true)
        }
    }

    private fun resetLoginState(message: String?) {
        // The flag is cleared immediately so a new attempt can start even before the UI update
        // runs.
        isAuthenticating = false
        runOnUiThread {
            if (proceeded || isFinishing || isDestroyed) return@runOnUiThread
            progress.visibility = View.GONE
            tvLoadingInfo.text = ""
            applyUiMode()
            findViewById<Button>(R.id.btn_login).requestFocus()
            // A null or blank message restores the form without a toast; silent failures rely on
            // this.
            if (!message.isNullOrBlank()) {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun navigateTo(cls: Class<*>, clearTask: Boolean = false) {
        // Guarded so that competing callbacks cannot start two activities.
        if (proceeded) return
        proceeded = true
        val goingToMain = cls == MainActivity::class.java
        // The current loading text is forwarded as the main screen's startup label, falling back
        // to a default when blank.
        val transitionLabel = tvLoadingInfo.text.toString().ifBlank { "Carregando..." }
        // Cancels the poll, the recovery check and any pending silent login. The delayed finish
        // below is posted afterwards, so it is not cancelled by this.
        uiHandler.removeCallbacksAndMessages(null)
        val intent = Intent(this, cls).apply {
            if (goingToMain) {
                putExtra("STARTUP_LABEL", transitionLabel)
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            } else if (clearTask) {
                // Only non-main targets with clearTask get a fresh task; without clearTask no
                // flags are set.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
        }
        startActivity(intent)
        overridePendingTransition(0, 0)
        if (goingToMain) {
            // For the main screen, finishing waits 500 ms. The isFinishing check avoids finishing
            // twice.
            uiHandler.postDelayed({
                if (!isFinishing && !isDestroyed) finish()
            }, 500)
        } else {
            finish()
        }
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
    }

    /**
     * The first run is after 2.5 s, then one every 4 s. On ticks 3, 6, 9 and so on (about every 12
     * s), a config refresh follows 1.2 s later to update the branding and the trial button. The
     * loop ends once proceeded is set or the activity is finishing, and it is cancelled by
     * navigateTo and onDestroy.
     */
    private fun startLiveLoginSync() {
        liveLoginSyncRunnable?.let { uiHandler.removeCallbacks(it) }
        liveLoginSyncRunnable = object : Runnable {
            override fun run() {
                if (isFinishing || isDestroyed || proceeded) return
                liveTick++
                checkLiveLogin()
                if (liveTick % 3 == 0) {
                    uiHandler.postDelayed({
                        if (!isFinishing && !isDestroyed && !proceeded) {
                            repository.getPanelConfig(getMacAddress()) { _ ->
                                runOnUiThread {
                                    if (!isFinishing && !isDestroyed && !proceeded) {
                                        applyDynamicTheme()
                                        updateTrialButton()
                                    }
                                }
                            }
                        }
                    }, 1200)
                }
                uiHandler.postDelayed(this, 4000)
            }
        }
        uiHandler.postDelayed(liveLoginSyncRunnable!!, 2500)
    }

    private fun checkLiveLogin() {
        // Skips the poll while a login, a trial request or an earlier poll is running.
        if (isAuthenticating || proceeded || liveCheckInFlight || trialRequesting) return
        liveCheckInFlight = true
        repository.clientAutoLogin(getMacAddress()) { result ->
            runOnUiThread {
                // Cleared before the other checks so the next tick can poll even when this result
                // is discarded.
                liveCheckInFlight = false
                if (isFinishing || isDestroyed || proceeded || isAuthenticating || result == null) return@runOnUiThread
                if (!result.hasCredentials()) return@runOnUiThread

                val user = result.username.orEmpty().trim()
                val pass = result.password.orEmpty().trim()
                val key = "$user\n$pass"
                val now = System.currentTimeMillis()
                // The same pair within 30 s is ignored. For example, an attempt at t=0 blocks the
                // same pair at t=12 s but allows it at t=32 s; a different pair goes through at
                // once.
                if (key == lastAutoCredentials && now - lastAutoAttemptAt < 30000) return@runOnUiThread
                lastAutoCredentials = key
                lastAutoAttemptAt = now

                findViewById<EditText>(R.id.et_user).setText(user)
                findViewById<EditText>(R.id.et_password).setText(pass)
                Toast.makeText(this, "Conta liberada! Entrando...", Toast.LENGTH_SHORT).show()

                if (DataHolder.catalogAccess?.isConfigured() == true) {
                    performClientLogin(user, pass)
                } else {
                    // fetchPanelConfig invokes the callback even on failure, so performClientLogin
                    // runs and reports the missing catalog itself.
                    fetchPanelConfig { performClientLogin(user, pass) }
                }
            }
        }
    }

    private fun requestTrialAccess() {
        if (isAuthenticating || trialRequesting || proceeded) return
        trialRequesting = true
        val btn = findViewById<Button>(R.id.btn_trial)
        // The button stays disabled until the request returns, in addition to the trialRequesting
        // guard.
        btn.isEnabled = false
        progress.visibility = View.VISIBLE
        tvLoadingInfo.text = "Gerando seu teste grátis..."

        repository.requestTrial(getMacAddress()) { result ->
            runOnUiThread {
                // Cleared before the proceeded check so the button and the flag are restored in
                // every case.
                trialRequesting = false
                btn.isEnabled = true
                if (isFinishing || isDestroyed || proceeded) return@runOnUiThread
                if (result == null || !result.hasCredentials()) {
                    progress.visibility = View.GONE
                    tvLoadingInfo.text = ""
                    // The server message is used when present; a null or blank message falls back
                    // to the fixed text.
                    val toastMsg = result?.message.takeUnless { it.isNullOrBlank() }
                        ?: "Não foi possível gerar o teste agora. Tente novamente."
                    Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show()
                    btn.requestFocus()
                    return@runOnUiThread
                }

                val user = result.username.orEmpty().trim()
                val pass = result.password.orEmpty().trim()
                findViewById<EditText>(R.id.et_user).setText(user)
                findViewById<EditText>(R.id.et_password).setText(pass)
                // The server message replaces the default notice when present, then the login
                // proceeds the same way as the auto-login path.
                tvLoadingInfo.text = result.message ?: "Teste liberado!"

                if (DataHolder.catalogAccess?.isConfigured() == true) {
                    performClientLogin(user, pass)
                } else {
                    fetchPanelConfig { performClientLogin(user, pass) }
                }
            }
        }
    }

    private fun setLoginExtrasVisible(visible: Boolean) {
        // Hides the button row together with the trial button, which has its own visibility rules.
        findViewById<View>(R.id.layout_login_buttons).visibility = if (visible) View.VISIBLE else View.GONE
        updateTrialButton(visible)
    }

    private fun updateTrialButton(formVisible: Boolean = !isAuthenticating) {
        val btn = findViewById<Button>(R.id.btn_trial)
        val primary = findViewById<Button>(R.id.btn_login)
        val trialCfg = DataHolder.loginTrial
        // The trial button shows only when the form is visible, no login is running, and trial
        // config exists and is active.
        val visible = formVisible && !isAuthenticating && trialCfg != null && trialCfg.isActive
        if (visible && trialCfg != null) {
            val d = trialCfg.daysSafe()
            // daysSafe picks the singular only for exactly 1, e.g. 1 gives "Testar 1 dia" and 7
            // gives "Testar 7 dias".
            btn.text = "Testar $d ${if (d == 1) "dia" else "dias"}"
        }

        // Avoids focus getting stuck on an invisible button.
        if (!visible && btn.hasFocus()) {
            primary.requestFocus()
        }

        btn.visibility = if (visible) View.VISIBLE else View.GONE
        // D-pad right from the login button reaches the trial button only while it is visible; the
        // down link is always cleared.
        primary.nextFocusRightId = if (visible) R.id.btn_trial else View.NO_ID
        primary.nextFocusDownId = View.NO_ID
    }

    private fun applyDynamicTheme() {
        val title = findViewById<TextView>(R.id.tv_login_app_name)
        val logo = findViewById<ImageView>(R.id.login_logo)
        val bg = findViewById<ImageView>(R.id.login_bg)
        
        // All branding comes from BrandingHelper, so calling this again after each config fetch
        // picks up new values.
        BrandingHelper.applyAppName(title)
        BrandingHelper.applyLogo(this, logo)
        BrandingHelper.applyLoginSplashWallpaper(this, bg)
    }

    private fun bindSupportQr() {
        if (!::supportQrCard.isInitialized || !::supportQrImage.isInitialized) return
        val card = supportQrCard
        val image = supportQrImage

        // Only digits of the phone number are kept, so spaces, plus signs, dashes and parentheses
        // are dropped.
        val whatsapp = DataHolder.supportWhatsapp.orEmpty().filter { it.isDigit() }
        val message = DataHolder.supportMessage.orEmpty().trim()
        val whatsappLink = if (whatsapp.isBlank()) {
            ""
        } else {
            buildString {
                append("https://wa.me/")
                append(whatsapp)
                if (message.isNotBlank()) {
                    append("?text=")
                    append(Uri.encode(message))
                }
            }
        }
        // An explicit QR image URL from the panel takes priority. Otherwise the chat link is
        // encoded into a 360x360 QR image from a public QR generator. With neither, the card is
        // hidden.
        val qrImage = DataHolder.supportQrUrl
            .orEmpty()
            .trim()
            .takeIf { it.isNotBlank() }
            ?: if (whatsappLink.isBlank()) {
                null
            } else {
                "https://api.qrserver.com/v1/create-qr-code/?size=360x360&margin=16&data=${Uri.encode(whatsappLink)}"
            }

        card.visibility = if (qrImage == null) View.GONE else View.VISIBLE
        if (qrImage != null) {
            Glide.with(this)
                .load(qrImage)
                .into(image)
        }
    }

    private fun bindAccessCode() {
        if (!::tvAccessCode.isInitialized) return
        // Shown only when exactly six digits remain after stripping, e.g. "123-456" becomes
        // "123456", while "12345" shows the dash placeholder.
        val code = DataHolder.accessCode
            ?.filter { it.isDigit() }
            ?.takeIf { it.length == 6 }
        tvAccessCode.text = code ?: "------"
    }


    override fun onResume() {
        super.onResume()
        // Rebinds from the current DataHolder values whenever the screen comes back to the front.
        bindSupportQr()
        bindAccessCode()
        ImmersiveUiHelper.reapply(this)
    }

    override fun onDestroy() {
        // Stops the poll and any queued tasks so none of them run against a destroyed activity;
        // repository callbacks still check isDestroyed themselves.
        liveLoginSyncRunnable?.let { uiHandler.removeCallbacks(it) }
        uiHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun getMacAddress(): String = deviceMac

    private fun saveClientCredentials(user: String, pass: String) {
        // The MAC is stored next to the client credentials and is also copied into the XTREAM
        // preferences.
        val mac = getMacAddress()
        getSharedPreferences(
            "CLIENT_LOGIN_PREFS",
            Context.MODE_PRIVATE
        ).edit()
            .putString("USER", user)
            .putString("PASS", pass)
            .putString("MAC", mac)
            .apply()

        getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
            .edit()
            .putString("MAC", mac)
            .apply()
    }

    /**
     * Catalog credentials and the login mode are written in one editor and applied together.
     */
    private fun saveCredentials(dns: String, user: String, pass: String) {
        val prefs = getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).edit()
        prefs.putString("DNS", dns)
        prefs.putString("USER", user)
        prefs.putString("PASS", pass)
        prefs.putString("LOGIN_MODE", "USER")
        prefs.apply()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Immersive mode is reapplied whenever the window regains focus, for example after a
        // dialog or a toast.
        if (hasFocus) ImmersiveUiHelper.reapply(this)
    }
}
