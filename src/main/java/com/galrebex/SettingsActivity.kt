/*
 * Wires each settings button to a preference store and refreshes the matching status label after
 * every change. The grouping and quality buttons toggle or cycle LiveTvPrefs values. The PIN and
 * category options open chained AlertDialogs that write to APP_PREFS or
 * CategoryPreferencesManager, and category edits bump DataHolder.catalogGeneration. VPN profile
 * buttons start or stop DnsVpnController; its status reaches the label through an observer
 * registered in onCreate and removed in onDestroy, and the permission answer arrives through
 * onActivityResult.
 */
package com.galrebex

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/**
 * Local settings: adult PIN (APP_PREFS / ADULT_PASS), hidden and ordered categories
 * (CategoryPreferencesManager), live TV grouping and quality (LiveTvPrefs) and the DNS VPN
 * (DnsVpnController). The screens that read them pick the change up when the user comes back.
 */
class SettingsActivity : AppCompatActivity() {

    private lateinit var tvGrouping: TextView
    private lateinit var tvQuality: TextView
    private lateinit var tvVpnStatus: TextView
    private lateinit var tvVpnFeedback: TextView

    /**
     * Kept as one field so onDestroy removes the same function instance that onCreate added.
     */
    private val vpnObserver: (DnsVpnController.Status) -> Unit = { showVpnStatus(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersiveUiHelper.apply(this)
        setContentView(R.layout.activity_settings)
        BrandingHelper.applyLogo(this, findViewById<ImageView>(R.id.iv_settings_logo))
        BrandingHelper.applyAppName(findViewById<TextView>(R.id.tv_settings_app_name))

        tvGrouping = findViewById(R.id.tv_grouping_status)
        tvQuality = findViewById(R.id.tv_quality_status)
        tvVpnStatus = findViewById(R.id.txtDnsVpnStatus)
        tvVpnFeedback = findViewById(R.id.tv_vpn_feedback)

        findViewById<View>(R.id.btn_back_settings).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_change_password).setOnClickListener { showPasswordDialog() }
        findViewById<View>(R.id.btn_category_order).setOnClickListener { showSectionDialog() }
        findViewById<View>(R.id.btn_channel_grouping).setOnClickListener {
            LiveTvPrefs.setGroupingEnabled(this, !LiveTvPrefs.isGroupingEnabled(this))
            showLiveTvPrefs()
        }
        findViewById<View>(R.id.btn_preferred_quality).setOnClickListener {
            val all = LiveTvPrefs.PreferredQuality.entries
            val current = LiveTvPrefs.getPreferredQuality(this)
            // Cycles through the enum in declaration order and wraps from the last entry to the
            // first. For example, with three entries ordinal 2 becomes (2 + 1) % 3 = 0.
            LiveTvPrefs.setPreferredQuality(this, all[(current.ordinal + 1) % all.size])
            showLiveTvPrefs()
        }
        showLiveTvPrefs()

        val selector = findViewById<LinearLayout>(R.id.vpn_profile_selector)
        // Maps each button id to its profile so one loop attaches every listener; the buttons are
        // looked up inside the selector layout.
        mapOf(
            R.id.btn_profile_default to DnsVpnProfile.DEFAULT,
            R.id.btn_profile_cloudflare to DnsVpnProfile.CLOUDFLARE,
            R.id.btn_profile_opendns to DnsVpnProfile.OPENDNS
        ).forEach { (id, profile) -> selector.findViewById<View>(id).setOnClickListener { selectVpnProfile(profile) } }
        val autoReconnect = findViewById<Switch>(R.id.switchDnsVpnAutoReconnect)
        // The saved state is set before the listener is attached, so restoring it does not write
        // the preference back.
        autoReconnect.isChecked = DnsVpnPreferences.isAutoReconnect(this)
        autoReconnect.setOnCheckedChangeListener { _, checked -> DnsVpnPreferences.setAutoReconnect(this, checked) }
        // From here until onDestroy, status changes update the VPN label through showVpnStatus.
        DnsVpnController.addObserver(vpnObserver)

        findViewById<View>(R.id.btn_change_password).requestFocus()
    }

    override fun onDestroy() {
        DnsVpnController.removeObserver(vpnObserver)
        super.onDestroy()
    }

    private fun showLiveTvPrefs() {
        tvGrouping.text = if (LiveTvPrefs.isGroupingEnabled(this)) "Ativado" else "Desativado"
        tvQuality.text = LiveTvPrefs.getPreferredQuality(this).value
    }

    // ── Adult PIN ────────────────────────────────────────────────────────────

    private fun showPasswordDialog() {
        val prefs = getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE)
        val current = pinField("Senha atual")
        val newPin = pinField("Nova senha (4 dígitos)")
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(current)
            addView(newPin)
        }
        AlertDialog.Builder(this)
            .setTitle("Senha do conteúdo adulto")
            .setView(box)
            .setPositiveButton("Salvar") { _, _ ->
                val message = when {
                    // When no PIN has been saved yet, the check compares against the getString
                    // default. The current PIN is checked first, so a wrong one is reported even
                    // if the new one is also invalid.
                    current.text.toString() != prefs.getString("ADULT_PASS", "0000") -> "Senha atual incorreta"
                    // Only the length is checked here; the field's number input type sets the
                    // keyboard.
                    newPin.text.length != 4 -> "A nova senha deve ter 4 dígitos"
                    else -> {
                        prefs.edit().putString("ADULT_PASS", newPin.text.toString()).apply()
                        "Senha alterada"
                    }
                }
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun pinField(hint: String) = EditText(this).apply {
        this.hint = hint
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
    }

    // ── Categories: hide and order (local settings) ─────────────────────────

    private fun showSectionDialog() {
        val sections = listOf(
            Triple("Filmes", CategoryPreferencesManager.TYPE_MOVIES, DataHolder.vodCategories),
            Triple("Séries", CategoryPreferencesManager.TYPE_SERIES, DataHolder.seriesCategories)
        )
        AlertDialog.Builder(this)
            .setTitle("Categorias")
            .setItems(sections.map { it.first }.toTypedArray()) { _, which ->
                val (_, type, categories) = sections[which]
                showCategoryDialog(type, categories)
            }
            .show()
    }

    /** Lists a section's categories in their saved order; a pick offers hide/show and moving. */
    private fun showCategoryDialog(type: String, categories: List<Category>) {
        val ordered = orderedCategories(this, type, categories)
        // Empty when the catalog has no categories of this kind loaded, or only the fixed ids were
        // present.
        if (ordered.isEmpty()) {
            Toast.makeText(this, "Nenhuma categoria carregada", Toast.LENGTH_SHORT).show()
            return
        }
        // The hidden mark is only a label suffix: the category stays listed so it can be shown
        // again.
        val labels = ordered.map {
            if (CategoryPreferencesManager.isHidden(this, type, it.categoryId)) "${it.categoryName} (oculta)" else it.categoryName
        }
        AlertDialog.Builder(this)
            .setTitle("Ocultar e ordenar")
            .setItems(labels.toTypedArray()) { _, which -> showCategoryActions(type, categories, ordered, which) }
            .setNeutralButton("Restaurar padrão") { _, _ ->
                CategoryPreferencesManager.reset(this, type)
                // Reset also bumps the generation so other screens rebuild, but this dialog closes
                // without reopening.
                categoriesChanged()
            }
            .setNegativeButton("Fechar", null)
            .show()
    }

    private fun showCategoryActions(type: String, categories: List<Category>, ordered: List<Category>, index: Int) {
        // index refers to ordered, the list the user picked from, not to categories.
        val category = ordered[index]
        val hidden = CategoryPreferencesManager.isHidden(this, type, category.categoryId)
        val actions = arrayOf(if (hidden) "Mostrar" else "Ocultar", "Mover para cima", "Mover para baixo")
        AlertDialog.Builder(this)
            .setTitle(category.categoryName)
            .setItems(actions) { _, which ->
                when (which) {
                    // Action 0 toggles hiding, 1 moves up and 2 moves down.
                    0 -> CategoryPreferencesManager.setHidden(this, type, category.categoryId, !hidden)
                    else -> {
                        val target = if (which == 1) index - 1 else index + 1
                        // Moving the first item up or the last one down saves nothing, yet the
                        // generation still moves and the dialog reopens.
                        if (target in ordered.indices) {
                            val moved = ordered.toMutableList()
                            // removeAt returns the item for add. For [A, B, C], moving B down
                            // (index 1 to 2) removes B to get [A, C], then inserts it at 2, giving
                            // [A, C, B].
                            moved.add(target, moved.removeAt(index))
                            // The full order, hidden categories included, is saved, so every
                            // listed category gets an explicit position.
                            CategoryPreferencesManager.saveOrder(this, type, moved)
                        }
                    }
                }
                categoriesChanged()
                // Reopens with the catalog list; the new order and hidden marks come from reading
                // the saved preferences again.
                showCategoryDialog(type, categories)
            }
            .show()
    }

    /**
     * maxOf keeps the value strictly rising even when the clock is behind the last generation.
     * With generation 1000 and a clock of 900, it becomes 1001.
     */
    private fun categoriesChanged() {
        // The movie and series screens rebuild their sidebars when the generation moves.
        DataHolder.catalogGeneration = maxOf(System.currentTimeMillis(), DataHolder.catalogGeneration + 1L)
    }

    // ── DNS VPN ──────────────────────────────────────────────────────────────

    private fun selectVpnProfile(profile: DnsVpnProfile) {
        // Only this branch saves the profile here; the other profiles go straight to startVpn.
        if (profile.dns1.isBlank()) {
            // The default profile is the system DNS: the tunnel goes away.
            DnsVpnPreferences.saveProfile(this, profile)
            DnsVpnController.stopVpn(this)
        } else {
            DnsVpnController.startVpn(this, profile)
        }
        tvVpnFeedback.text = "Perfil selecionado: ${profile.name}"
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results of other requests are ignored after the superclass call.
        if (requestCode != DnsVpnController.VPN_PERMISSION_REQUEST_CODE) return
        if (resultCode == RESULT_OK) {
            // Granted: DnsVpnController.onPermissionGranted takes over. Refused: the VPN is
            // stopped and the reason is shown.
            DnsVpnController.onPermissionGranted(this)
        } else {
            DnsVpnController.stopVpn(this)
            tvVpnFeedback.text = "Permissão de VPN negada"
        }
    }

    private fun showVpnStatus(status: DnsVpnController.Status) {
        // The when is an expression over the enum, so it must cover all three statuses to compile.
        val state = when (status) {
            DnsVpnController.Status.CONNECTED -> "Conectado"
            DnsVpnController.Status.CONNECTING -> "Conectando…"
            DnsVpnController.Status.DISCONNECTED -> "Desconectado"
        }
        // The profile name is read from DnsVpnPreferences on each update, not taken from the
        // status.
        tvVpnStatus.text = "DNS VPN: $state (${DnsVpnPreferences.loadProfile(this).name})"
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Immersive mode is restored whenever the window regains focus, for example after a dialog
        // closes.
        if (hasFocus) ImmersiveUiHelper.reapply(this)
    }

    companion object {
        /**
         * A section's categories in the locally saved order (unsaved ones keep the catalog
         * order), hidden ones included; the fixed ids (Todos, Favoritos...) are not listed.
         */
        fun orderedCategories(context: Context, type: String, categories: List<Category>): List<Category> {
            // Maps each saved id to its position; a saved order [B, A] gives B to 0 and A to 1.
            val order = CategoryPreferencesManager.getOrderIds(context, type).withIndex().associate { (i, id) -> id to i }
            // Categories without a saved position sort after all saved ones (Int.MAX_VALUE), and
            // the original index breaks ties. So catalog [A, C, B] with saved order [B, A] gives
            // [B, A, C].
            return categories.filter { it.categoryId !in setOf("-1", "0", "__favorites__", "__continue__") }
                .withIndex()
                .sortedWith(compareBy({ (_, c) -> order[c.categoryId] ?: Int.MAX_VALUE }, { (i, _) -> i }))
                .map { it.value }
        }
    }
}
