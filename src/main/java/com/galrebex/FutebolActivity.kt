/*
 * Shows football games for today, live and tomorrow, a league picker, upcoming games per league
 * and league standings, all in one RecyclerView whose layout manager and adapter are swapped per
 * mode string. loadMode handles every mode change. It updates the header, then serves the
 * in-memory cache and starts a background refresh. On a cache miss it instead reads the local
 * database and then the network on a single-thread executor. Results are posted back to the main
 * thread and applied only if that mode is still current. Tapping a game opens a dialog that
 * matches the game's channel text against the loaded live streams to enable watching or to
 * schedule an alarm. The top bar adds a global message, a profile dialog and a logout that clears
 * session stores and the football memory cache.
 */
package com.galrebex

import android.app.AlarmManager
import android.app.Dialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.Gson
import okhttp3.OkHttpClient
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Mode strings drive loading, caching and display: "today", "live", "tomorrow", "leagues",
 * "league:<slug>" for one league's upcoming games and "table:<slug>" for its standings, with the
 * slug after the colon.
 */
class FutebolActivity : AppCompatActivity() {

    private lateinit var rvJogos: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmpty: TextView
    private lateinit var tvToday: TextView
    private lateinit var tvTitle: TextView
    private lateinit var notificationBadge: View

    /**
     * Holds the load that loadMode starts on a cache miss; it is cancelled when another mode is
     * loaded and on destroy. Tasks from bgRefresh are not stored here, so a mode switch does not
     * cancel them; their results are dropped by the currentMode check when posted.
     */
    private var pendingIo: Future<*>? = null
    /**
     * A single thread, so database reads, network fetches and refreshes run one at a time in
     * submission order, and a slow fetch delays any load submitted after it.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Carries results from the io thread back to the main thread, the only thread where views are
     * touched.
     */
    private val ui = Handler(Looper.getMainLooper())
    private val gson = Gson()
    /**
     * Built on first access, normally from fetchNet on the io thread; reading it in onDestroy
     * builds it there if no request ever ran.
     */
    private val http: OkHttpClient by lazy(FutebolHttpClientFactory())

    /**
     * The three adapters are created once and reused; applyContent attaches whichever one the mode
     * needs to the single list.
     */
    private val jogosAdapter = JogosAdapter()
    private val tabelaAdapter = TabelaAdapter()
    private val leagueAdapter = LeagueAdapter()

    /**
     * Three-column grid for game cards, created lazily because it needs the activity as context.
     */
    private val gridLM by lazy {
        GridLayoutManager(this, 3).apply { initialPrefetchItemCount = 6 }
    }

    /**
     * Separate three-column grid for league cards, so switching between games and leagues swaps
     * layout managers by identity.
     */
    private val leagueGridLM by lazy {
        GridLayoutManager(this, 3).apply { initialPrefetchItemCount = 9 }
    }

    /**
     * Single-column list for standings rows.
     */
    private val linearLM by lazy {
        LinearLayoutManager(this).apply { initialPrefetchItemCount = 10 }
    }

    /**
     * Fixed league list. Each slug appears in mode strings, cache keys and API paths, and
     * leagueForMode only resolves slugs listed here.
     */
    private val leagues = listOf(
        FutebolLeague("Brasileirão Série A", "brasileirao", "Brasil • Série A"),
        FutebolLeague("Copa Libertadores", "libertadores", "CONMEBOL • América do Sul"),
        FutebolLeague("Copa do Brasil", "copa-do-brasil", "Mata-mata • Brasil"),
        FutebolLeague("Copa Sul-Americana", "sulamericana", "CONMEBOL • América do Sul"),
        FutebolLeague("Premier League", "premier-league", "Inglaterra"),
        FutebolLeague("La Liga", "la-liga", "Espanha"),
        FutebolLeague("Ligue 1", "ligue-1", "França"),
        FutebolLeague("Bundesliga", "bundesliga", "Alemanha")
    )

    /**
     * Starts as the first league ("brasileirao"); a league card tap changes it, and the table
     * button always opens standings for this league.
     */
    private var selectedLeague: FutebolLeague = leagues.first()
    /**
     * Empty at start so the first loadMode never returns early; posted results compare against it
     * to drop data for a mode no longer shown.
     */
    private var currentMode = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When the check fails, onCreate returns before setContentView, so no view is bound and
        // nothing is loaded.
        if (!RuntimeLicenseGuard.check(this)) return

        setContentView(R.layout.activity_futebol)
        BrandingHelper.applyLogo(this, findViewById(R.id.iv_futebol_logo))

        rvJogos = findViewById(R.id.rv_jogos)
        progressBar = findViewById(R.id.pb_futebol)
        tvEmpty = findViewById(R.id.tv_futebol_empty)
        tvToday = findViewById(R.id.tv_futebol_today)
        tvTitle = findViewById(R.id.tv_futebol_title)
        notificationBadge = findViewById(R.id.notification_badge)

        // Must run after the views are bound and before loadMode, which attaches adapters to this
        // list.
        setupRecyclerView()

        findViewById<View>(R.id.btn_futebol_back).setOnClickListener {
            finish()
        }

        findViewById<View>(R.id.btn_menu_today).setOnClickListener {
            loadMode("today")
        }

        findViewById<View>(R.id.btn_menu_live).setOnClickListener {
            loadMode("live")
        }

        findViewById<View>(R.id.btn_menu_tomorrow).setOnClickListener {
            loadMode("tomorrow")
        }

        findViewById<View>(R.id.btn_menu_leagues).setOnClickListener {
            loadMode("leagues")
        }

        // The slug is read at click time, so after a league is picked the table button opens that
        // league's standings.
        findViewById<View>(R.id.btn_menu_table).setOnClickListener {
            loadMode("table:${selectedLeague.slug}")
        }

        setupTopBarActions()
        checkNotifications()

        // Only "tomorrow" and "leagues" are accepted from the extra; any other value, including a
        // missing extra, falls back to "today", so live and table modes can't be opened directly
        // this way.
        val initialMode = when (intent.getStringExtra(EXTRA_INITIAL_MODE)) {
            "tomorrow" -> "tomorrow"
            "leagues" -> "leagues"
            else -> "today"
        }

        loadMode(initialMode)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The current load and this instance's executor stop on every destroy. In-flight HTTP calls
        // are cancelled only when the activity is not being recreated for a configuration change.
        pendingIo?.cancel(true)
        io.shutdownNow()

        if (!isChangingConfigurations) {
            http.dispatcher.cancelAll()
        }
    }

    private fun setupRecyclerView() {
        // setHasFixedSize assumes data changes never resize the list itself, and a null
        // itemAnimator makes content swaps instant rather than animated.
        rvJogos.apply {
            setHasFixedSize(true)
            itemAnimator = null
            overScrollMode = View.OVER_SCROLL_NEVER
            setItemViewCacheSize(18)
            recycledViewPool.setMaxRecycledViews(0, 20)
            recycledViewPool.setMaxRecycledViews(1, 16)
            recycledViewPool.setMaxRecycledViews(2, 12)
            // The list itself takes no focus, and FOCUS_AFTER_DESCENDANTS lets item views take
            // D-pad focus first.
            isFocusable = false
            isFocusableInTouchMode = false
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
    }

    private fun loadMode(mode: String) {
        // Re-selecting the shown mode is a no-op, so repeated clicks don't restart a load or
        // redraw the list.
        if (currentMode == mode) return
        currentMode = mode

        // cancel(true) interrupts the io thread, but runnables this task already posted still run;
        // the currentMode check inside them filters those out.
        pendingIo?.cancel(true)
        updateHeaderAndMenu(mode)

        // The league list is static, so it bypasses the caches and the network.
        if (mode == "leagues") {
            applyContent(mode, leagues)
            return
        }

        val mem = getMemory(mode)
        // Memory hit: shown at once with no loading state, then bgRefresh may replace it.
        if (mem != null) {
            applyContent(mode, mem)
            bgRefresh(mode)
            return
        }

        // showLoading leaves the adapter attached, so the previous mode's rows stay visible under
        // the progress bar until new data or the empty message arrives.
        showLoading()

        pendingIo = io.submit {
            // The database read comes first so stored data can appear before the slower network
            // call finishes.
            val cached = loadDb(mode)

            if (cached != null) {
                saveMemory(mode, cached)

                ui.post {
                    // Checked on the main thread, because the user may have switched modes or left
                    // the activity while the task ran.
                    if (currentMode == mode && !isFinishing && !isDestroyed) {
                        applyContent(mode, cached)
                    }
                }
            }

            // The network fetch runs even after a database hit, so a stale stored copy is
            // refreshed in the same task.
            val fresh = fetchNet(mode)

            // List equality compares elements with their equals, so identical network data is
            // neither saved again nor redrawn. An empty fresh list still counts as new data and
            // makes applyContent show the mode's empty message.
            if (fresh != null && fresh != cached) {
                saveMemory(mode, fresh)
                saveDb(mode, fresh)

                ui.post {
                    if (currentMode == mode && !isFinishing && !isDestroyed) {
                        applyContent(mode, fresh)
                    }
                }
            } else if (cached == null && fresh == null) {
                ui.post {
                    if (currentMode == mode && !isFinishing && !isDestroyed) {
                        showEmpty(networkError = true)
                    }
                }
            }
        }
    }

    /**
     * Runs on the same executor as loadMode's task and waits behind it. It compares against the
     * memory copy at run time rather than against what is on screen.
     */
    private fun bgRefresh(mode: String) {
        if (mode == "leagues") return

        io.submit {
            // A failed fetch returns null and keeps the existing memory and database copies
            // untouched.
            val fresh = fetchNet(mode) ?: return@submit
            val old = getMemory(mode)

            if (fresh == old) return@submit

            saveMemory(mode, fresh)
            saveDb(mode, fresh)

            ui.post {
                if (currentMode == mode && !isFinishing && !isDestroyed) {
                    applyContent(mode, fresh)
                }
            }
        }
    }

    /**
     * substringAfter returns the default when the mode has no colon, and an unknown slug also
     * falls back. Example: "table:la-liga" resolves to La Liga; "today" and "table:xyz" both
     * resolve to selectedLeague.
     */
    private fun leagueForMode(mode: String): FutebolLeague {
        val slug = mode.substringAfter(':', selectedLeague.slug)

        return leagues.firstOrNull { it.slug == slug } ?: selectedLeague
    }

    private fun isTableMode(mode: String): Boolean = mode.startsWith("table:")

    private fun isLeagueGamesMode(mode: String): Boolean = mode.startsWith("league:")

    /**
     * Returns null for "leagues" and unrecognised modes, which loadMode treats as a miss.
     */
    private fun getMemory(mode: String): Any? {
        return when {
            mode == "today" -> FutMemCache.today
            mode == "live" -> FutMemCache.live
            mode == "tomorrow" -> FutMemCache.tomorrow
            isLeagueGamesMode(mode) -> FutMemCache.leagueGames[leagueForMode(mode).slug]
            isTableMode(mode) -> {
                val slug = leagueForMode(mode).slug
                // The Brasileirão table also falls back to the single FutMemCache.table field when
                // the per-slug map has no entry.
                FutMemCache.tables[slug] ?: if (slug == "brasileirao") FutMemCache.table else null
            }
            else -> null
        }
    }

    /**
     * The three date modes use safe casts and store null for a non-list value. The league and
     * table branches use unchecked casts, and every caller here passes a non-null list.
     */
    private fun saveMemory(mode: String, data: Any?) {
        when {
            mode == "today" -> FutMemCache.today = data as? List<Jogo>
            mode == "live" -> FutMemCache.live = data as? List<Jogo>
            mode == "tomorrow" -> FutMemCache.tomorrow = data as? List<Jogo>
            isLeagueGamesMode(mode) -> FutMemCache.leagueGames[leagueForMode(mode).slug] = data as List<Jogo>
            isTableMode(mode) -> {
                val slug = leagueForMode(mode).slug
                val rows = data as List<ClassificacaoItem>
                FutMemCache.tables[slug] = rows
                // Brasileirão standings are written to both the map and the single field, so
                // getMemory finds them either way.
                if (slug == "brasileirao") {
                    FutMemCache.table = rows
                }
            }
        }
    }

    /**
     * Date modes keep their names, and league modes get a prefixed slug, e.g. "table:la-liga"
     * becomes "table_la-liga" and "league:bundesliga" becomes "league_bundesliga". Anything else
     * is used as given.
     */
    private fun dbKey(mode: String): String {
        return when {
            mode == "today" -> "today"
            mode == "live" -> "live"
            mode == "tomorrow" -> "tomorrow"
            isLeagueGamesMode(mode) -> "league_" + leagueForMode(mode).slug
            isTableMode(mode) -> "table_" + leagueForMode(mode).slug
            else -> mode
        }
    }

    /**
     * Runs on the io thread. Any database or Gson exception yields null, which loadMode treats as
     * having no stored copy.
     */
    private fun loadDb(mode: String): Any? {
        return try {
            val db = AppStateDatabase.get(this)

            val json = db.getFootballCache(dbKey(mode))
                ?: if (isTableMode(mode) && leagueForMode(mode).slug == "brasileirao") {
                    db.getFootballCache("table")
                } else {
                    null
                }

            if (json.isNullOrBlank()) {
                null
            } else if (isTableMode(mode)) {
                // A stored response without classificacao gives an empty list rather than null, so
                // loadMode applies it and the empty message shows.
                gson.fromJson(json, ClassificationResponse::class.java)?.classificacao.orEmpty()
            } else {
                parseJogosJson(json, mode)
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Wraps the list in the same response types the API returns, so loadDb parses stored JSON with
     * the same code paths as fetchNet. Any failure is ignored, and the data then lives only in
     * memory.
     */
    private fun saveDb(mode: String, data: Any?) {
        try {
            val json = if (isTableMode(mode)) {
                val league = leagueForMode(mode)
                gson.toJson(
                    ClassificationResponse(
                        classificacao = data as List<ClassificacaoItem>,
                        liga = league.nome,
                        slug = league.slug
                    )
                )
            } else {
                gson.toJson(
                    FutebolResponse(
                        jogos = data as List<Jogo>,
                        liga = if (isLeagueGamesMode(mode)) leagueForMode(mode).nome else null
                    )
                )
            }

            AppStateDatabase.get(this).putFootballCache(dbKey(mode), json)
        } catch (_: Exception) {
        }
    }

    /**
     * Maps the mode to an API path, e.g. "table:ligue-1" becomes "/classification/ligue-1".
     * "leagues" and unknown modes return null before any request is made.
     */
    private fun fetchNet(mode: String): Any? {
        val path = when {
            mode == "today" -> "/jogos-hoje?limit=120"
            mode == "live" -> "/ao-vivo"
            mode == "tomorrow" -> "/jogos-amanha?limit=120"
            isLeagueGamesMode(mode) -> "/proximos-jogos/${leagueForMode(mode).slug}?limit=30"
            isTableMode(mode) -> "/classification/${leagueForMode(mode).slug}"
            else -> return null
        }

        return try {
            // execute() blocks, so this must run on the io thread. Non-success codes, a blank body
            // and any exception all yield null, which callers read as a failed fetch.
            http.newCall(FutebolApiConfig.request(this, path)).execute().use { resp ->
                if (!resp.isSuccessful) return null

                val body = resp.body?.string()

                if (body.isNullOrBlank()) {
                    null
                } else if (isTableMode(mode)) {
                    gson.fromJson(body, ClassificationResponse::class.java)?.classificacao.orEmpty()
                } else {
                    parseJogosJson(body, mode)
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Accepts several response shapes and returns null only when parsing fails or the JSON is
     * null. When no list matches, the result is an empty list.
     */
    private fun parseJogosJson(json: String, mode: String): List<Jogo>? {
        return try {
            val parsed = gson.fromJson(json, FutebolResponse::class.java) ?: return null

            // "tomorrow" prefers top-level jogos, then amanha.jogos; "live" prefers aoVivo, then
            // jogos; "today" prefers jogos, then hoje.jogos; league modes read only jogos.
            val selected = when (mode) {
                "tomorrow" -> parsed.jogos ?: parsed.amanha?.jogos ?: emptyList()
                "live" -> parsed.aoVivo ?: parsed.jogos ?: emptyList()
                "today" -> parsed.jogos ?: parsed.hoje?.jogos ?: emptyList()
                else -> parsed.jogos ?: emptyList()
            }

            // Drops games missing either team name, then keeps the first of any games sharing the
            // same id, date, time and both teams.
            selected
                .filter { !it.timeCasa.isNullOrBlank() && !it.timeFora.isNullOrBlank() }
                .distinctBy { "${it.idEvento}|${it.data}|${it.hora}|${it.timeCasa}|${it.timeFora}" }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Called before any data arrives, so the header and highlighted menu button change as soon as
     * the mode changes.
     */
    private fun updateHeaderAndMenu(mode: String) {
        val league = leagueForMode(mode)
        // Formatted with the device locale and default time zone.
        val now = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date())

        when {
            mode == "today" -> {
                tvTitle.text = "JOGOS DE HOJE"
                tvToday.text = now
            }

            mode == "live" -> {
                tvTitle.text = "FUTEBOL AO VIVO"
                tvToday.text = "Placar em tempo real"
            }

            mode == "tomorrow" -> {
                // Adds one calendar day, so month and year boundaries roll over correctly.
                val cal = Calendar.getInstance().apply {
                    add(Calendar.DAY_OF_YEAR, 1)
                }
                tvTitle.text = "JOGOS DE AMANHÃ"
                tvToday.text = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(cal.time)
            }

            mode == "leagues" -> {
                tvTitle.text = "LIGAS & CAMPEONATOS"
                tvToday.text = "Escolha uma liga"
            }

            isLeagueGamesMode(mode) -> {
                tvTitle.text = league.nome.uppercase(Locale.getDefault())
                tvToday.text = "Próximos jogos"
            }

            isTableMode(mode) -> {
                tvTitle.text = "CLASSIFICAÇÃO"
                tvToday.text = league.nome
            }
        }

        findViewById<View>(R.id.btn_menu_today).isSelected = mode == "today"
        findViewById<View>(R.id.btn_menu_live).isSelected = mode == "live"
        findViewById<View>(R.id.btn_menu_tomorrow).isSelected = mode == "tomorrow"
        // The leagues button stays highlighted while one league's upcoming games are shown.
        findViewById<View>(R.id.btn_menu_leagues).isSelected = mode == "leagues" || isLeagueGamesMode(mode)
        findViewById<View>(R.id.btn_menu_table).isSelected = isTableMode(mode)
    }

    private fun showLoading() {
        progressBar.visibility = View.VISIBLE
        tvEmpty.visibility = View.GONE
    }

    /**
     * networkError overrides the mode-specific text, which is chosen from currentMode rather than
     * from the data's mode.
     */
    private fun showEmpty(networkError: Boolean = false) {
        progressBar.visibility = View.GONE

        tvEmpty.text = when {
            networkError -> "Não foi possível carregar os dados. Verifique a conexão e tente novamente."
            isTableMode(currentMode) -> "Classificação indisponível para ${leagueForMode(currentMode).nome}."
            isLeagueGamesMode(currentMode) -> "Nenhum próximo jogo disponível para ${leagueForMode(currentMode).nome}."
            currentMode == "live" -> "Nenhum jogo ao vivo neste momento."
            currentMode == "tomorrow" -> "Nenhum jogo encontrado para amanhã."
            else -> "Nenhum jogo encontrado para hoje."
        }

        tvEmpty.visibility = View.VISIBLE
        // Detaching the adapter removes the previous rows; applyContent reattaches it later
        // because its identity check then fails.
        rvJogos.adapter = null
    }

    /**
     * Layout manager and adapter are swapped only when they differ, so refreshing the same kind of
     * mode doesn't reset the list.
     */
    private fun applyContent(mode: String, data: Any?) {
        progressBar.visibility = View.GONE
        tvEmpty.visibility = View.GONE

        if (mode == "leagues") {
            if (rvJogos.layoutManager !== leagueGridLM) {
                rvJogos.layoutManager = leagueGridLM
            }

            if (rvJogos.adapter !== leagueAdapter) {
                rvJogos.adapter = leagueAdapter
            }

            // Passing a new list instance matters because ListAdapter ignores a resubmission of
            // the same instance.
            leagueAdapter.submitList((data as? List<FutebolLeague>).orEmpty().toList())
            // The league objects don't change when selectedLeague does, so the diff finds nothing
            // to update; the full rebind refreshes each card's selected label and state.
            leagueAdapter.notifyDataSetChanged()
            return
        }

        if (isTableMode(mode)) {
            // A non-list value returns with the progress bar already hidden and the previous
            // adapter still attached.
            val rows = data as? List<ClassificacaoItem> ?: return

            if (rows.isEmpty()) {
                showEmpty()
                return
            }

            if (rvJogos.layoutManager !== linearLM) {
                rvJogos.layoutManager = linearLM
            }

            if (rvJogos.adapter !== tabelaAdapter) {
                rvJogos.adapter = tabelaAdapter
            }

            tabelaAdapter.submitList(rows.toList())
            return
        }

        val jogos = data as? List<Jogo> ?: return

        if (jogos.isEmpty()) {
            showEmpty()
            return
        }

        if (rvJogos.layoutManager !== gridLM) {
            rvJogos.layoutManager = gridLM
        }

        if (rvJogos.adapter !== jogosAdapter) {
            rvJogos.adapter = jogosAdapter
        }

        jogosAdapter.submitList(jogos.toList())
    }

    /**
     * Binding reads selectedLeague from the activity, so the highlighted card reflects whichever
     * league was tapped last.
     */
    inner class LeagueAdapter : ListAdapter<FutebolLeague, LeagueAdapter.VH>(LeagueDiff) {

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val nome: TextView = v.findViewById(R.id.tv_league_name)
            val destaque: TextView = v.findViewById(R.id.tv_league_hint)
            val action: TextView = v.findViewById(R.id.tv_league_action)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            return VH(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_futebol_liga, parent, false)
            )
        }

        override fun onBindViewHolder(h: VH, position: Int) {
            val league = getItem(position)

            h.nome.text = league.nome
            h.destaque.text = league.destaque

            val selected = league.slug == selectedLeague.slug
            h.action.text = if (selected) {
                "Selecionada • abrir jogos"
            } else {
                "Jogos • classificação"
            }

            h.itemView.isSelected = selected
            h.itemView.setOnClickListener {
                // Set before loadMode so leagueForMode and the table button both resolve to this
                // league. A tap opens the league's upcoming games, not its standings.
                selectedLeague = league
                loadMode("league:${league.slug}")
            }
        }
    }

    inner class TabelaAdapter : ListAdapter<ClassificacaoItem, TabelaAdapter.VH>(TabelaDiff) {

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val posicao: TextView = v.findViewById(R.id.tv_posicao)
            val escudo: ImageView = v.findViewById(R.id.iv_escudo)
            val time: TextView = v.findViewById(R.id.tv_time)
            val jogos: TextView = v.findViewById(R.id.tv_j)
            val saldo: TextView = v.findViewById(R.id.tv_sg)
            val pontos: TextView = v.findViewById(R.id.tv_pts)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            return VH(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_brasileirao_row, parent, false)
            )
        }

        override fun onBindViewHolder(h: VH, position: Int) {
            val item = getItem(position)

            h.posicao.text = item.posicao ?: "-"
            h.time.text = item.time ?: "-"
            h.jogos.text = "J ${item.jogos ?: "-"}"
            h.saldo.text = "SG ${item.saldo ?: "-"}"
            h.pontos.text = item.pontos ?: "-"
            // The name's selected state follows the row's focus. It is also set on bind, because a
            // recycled row keeps its focus while showing a new team.
            h.time.isSelected = h.itemView.hasFocus()
            h.itemView.setOnFocusChangeListener { _, hasFocus ->
                h.time.isSelected = hasFocus
            }

            loadLogo(item.escudo, h.escudo)
        }
    }

    inner class JogosAdapter : ListAdapter<Jogo, JogosAdapter.VH>(JogoDiff) {

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvLiga: TextView = v.findViewById(R.id.tv_jogo_liga)
            val tvData: TextView = v.findViewById(R.id.tv_jogo_data)
            val tvHora: TextView = v.findViewById(R.id.tv_jogo_hora)

            val ivCasa: ImageView = v.findViewById(R.id.iv_logo_casa)
            val tvCasa: TextView = v.findViewById(R.id.tv_time_casa)

            val tvVs: TextView = v.findViewById(R.id.tv_vs)

            val ivFora: ImageView = v.findViewById(R.id.iv_logo_fora)
            val tvFora: TextView = v.findViewById(R.id.tv_time_fora)

            val tvCanal: TextView = v.findViewById(R.id.tv_jogo_canal)
            val ivCanal: ImageView = v.findViewById(R.id.iv_logo_canal)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            return VH(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_jogo, parent, false)
            )
        }

        override fun onBindViewHolder(h: VH, position: Int) {
            val j = getItem(position)
            // Lower-cased with the default locale before matching the live and finished status
            // values below.
            val status = j.status.orEmpty().lowercase(Locale.getDefault())

            h.tvLiga.text = j.liga ?: ""
            // A three-part hyphenated date becomes day/month, and the round is appended when
            // present, giving e.g. "<day>/<month> • Rodada 8".
            val dataTexto = StringBuilder(formatData(j.data))
            if (!j.rodada.isNullOrBlank()) {
                dataTexto.append(" • Rodada ").append(j.rodada)
            }
            h.tvData.text = dataTexto.toString()
            h.tvCasa.text = j.timeCasa ?: ""
            h.tvFora.text = j.timeFora ?: ""
            // Falls back to the stadium, then to a fixed "to be confirmed" text when neither
            // channels nor stadium are given.
            h.tvCanal.text = j.canaisTexto().ifBlank {
                (j.estadio ?: "").takeIf { it.isNotBlank() } ?: "Transmissão a confirmar"
            }

            when (status) {
                "ao_vivo", "live" -> {
                    h.tvHora.text = "AO VIVO"
                    h.tvVs.text = j.placarTexto() ?: "×"
                }

                "finished", "encerrado" -> {
                    h.tvHora.text = "FIM"
                    h.tvVs.text = j.placarTexto() ?: "×"
                }

                else -> {
                    // Only the first five characters are kept, so "16:00:00" shows as "16:00".
                    h.tvHora.text = (j.hora ?: "").take(5)
                    h.tvVs.text = "×"
                }
            }

            loadLogo(j.logoCasa, h.ivCasa)
            loadLogo(j.logoFora, h.ivFora)

            val logoCanal = j.logoCanal

            if (!logoCanal.isNullOrEmpty()) {
                h.ivCanal.visibility = View.VISIBLE
                loadLogo(logoCanal, h.ivCanal)
            } else {
                h.ivCanal.visibility = View.GONE

                // The tag is cleared so that loadLogo, which skips a view whose tag already equals
                // the URL, reloads when this row later gets a channel logo.
                if (h.ivCanal.tag != null) {
                    h.ivCanal.tag = null
                    h.ivCanal.setImageDrawable(null)
                }
            }

            h.itemView.setOnClickListener {
                // The listener captures the game bound at this position, and rebinding replaces
                // it.
                showGameDialog(j)
            }
        }
    }

    /**
     * Uses the view's tag as the last requested URL. Rebinding a row with the same logo therefore
     * doesn't restart Glide, and an empty URL clears a previous image so recycled rows don't keep
     * another team's logo.
     */
    private fun loadLogo(url: String?, iv: ImageView) {
        if (url.isNullOrEmpty()) {
            if (iv.tag != null) {
                iv.tag = null
                Glide.with(iv.context).clear(iv)
                iv.setImageDrawable(null)
            }
            return
        }

        if (iv.tag == url) return

        iv.tag = url

        // Images are decoded at 48x48 and cached on disk in both source and decoded form.
        Glide.with(iv.context)
            .load(url)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .override(48, 48)
            .dontAnimate()
            .dontTransform()
            .into(iv)
    }

    private fun formatData(raw: String?): String {
        if (raw.isNullOrEmpty()) return ""

        return try {
            // Only an input with exactly three hyphen-separated parts is reordered, year-month-day
            // to day/month with the year dropped. Any other input, such as a slash-separated date,
            // is returned unchanged.
            val parts = raw.split("-")

            if (parts.size == 3) {
                "${parts[2]}/${parts[1]}"
            } else {
                raw
            }
        } catch (_: Exception) {
            raw
        }
    }

    /**
     * minutesUntilStart is Long.MAX_VALUE when the start can't be parsed, and zero or negative
     * once the game has started.
     */
    private data class GameStatus(
        val minutesUntilStart: Long,
        val isEnded: Boolean
    )

    private fun normalizeName(value: String): String {
        /**
         * Decomposes accents with NFD and strips the combining marks, then collapses each run of
         * other characters to one space. Example: "Canal Ação-2" becomes "canal acao 2".
         */
        return Normalizer.normalize(value.lowercase(Locale.getDefault()), Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .replace(Regex("[^a-z0-9]+"), " ")
            .trim()
    }

    private fun formatMinutes(minutes: Long): String {
        // Long.MAX_VALUE is the unknown-start value from resolveGameStatus.
        if (minutes == Long.MAX_VALUE) return "um tempo indefinido"
        if (minutes < 60) return "$minutes minutos"
        val h = minutes / 60
        val m = minutes % 60
        // Examples: 45 gives "45 minutos", 120 gives "2h" and 135 gives "2h 15min".
        return if (m == 0L) "${h}h" else "${h}h ${m}min"
    }

    private fun resolveGameStatus(jogo: Jogo): GameStatus {
        val start = parseGameStartMillis(jogo) ?: return GameStatus(Long.MAX_VALUE, false)
        val now = System.currentTimeMillis()
        // Integer division truncates toward zero, so a start 59.9 minutes away reads as 59 and one
        // 30 seconds past reads as 0.
        val minutesUntilStart = (start - now) / 60_000L
        // A game counts as ended once two hours have passed since its start, whatever its status
        // field says.
        val endEstimate = start + (2L * 60L * 60L * 1000L)
        return GameStatus(minutesUntilStart, now > endEstimate)
    }

    private fun parseGameStartMillis(jogo: Jogo): Long? {
        val date = jogo.data?.trim().orEmpty()
        val time = jogo.hora?.trim().orEmpty()
        if (date.isEmpty() || time.isEmpty()) return null

        // Tried in this order against "date time"; a pattern that doesn't fit throws, and the
        // catch moves on to the next one. Parsing uses the default locale, time zone and lenient
        // mode.
        val patterns = listOf("yyyy-MM-dd HH:mm", "dd/MM/yyyy HH:mm", "dd/MM HH:mm")

        for (pattern in patterns) {
            try {
                val sdf = SimpleDateFormat(pattern, Locale.getDefault())
                val parsed = sdf.parse("$date $time") ?: continue
                // The day/month pattern carries no year, so the current year is set, which can
                // place a game just after New Year in the past year.
                if (pattern.startsWith("dd/MM ")) {
                    val cal = Calendar.getInstance()
                    cal.time = parsed
                    cal.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR))
                    return cal.timeInMillis
                }
                return parsed.time
            } catch (_: Throwable) {
            }
        }

        return null
    }

    /**
     * Returns null when the game has no channel text. Otherwise every loaded live stream is scored
     * against it.
     */
    private fun findChannelForGame(jogo: Jogo): LiveStream? {
        val chanName = normalizeName(jogo.canaisTexto())
        if (chanName.isBlank()) return null

        // Split before normalizing, which turns the separators into spaces.
        val tokens = jogo.canaisTexto().lowercase(Locale.getDefault()).split(",", "/", "|", "+", " e ")
            .map { normalizeName(it) }
            .filter { it.length >= 3 }

        // Higher score means the stream name is a closer match for the game's channel text
        fun score(streamName: String): Int {
            return when {
                tokens.any { streamName.contains(it) || it.contains(streamName) } -> 100
                streamName.contains(chanName) || chanName.contains(streamName) -> 80
                else -> tokens.count { streamName.contains(it) } * 10
            }
        }

        // maxByOrNull keeps the first stream with the top score, so ties go to list order, and the
        // winner is kept only if its score reaches 10.
        return DataHolder.liveStreams
            .maxByOrNull { score(normalizeName(it.name)) }
            ?.takeIf { score(normalizeName(it.name)) >= 10 }
    }

    private fun addFootballSchedule(jogo: Jogo, channel: LiveStream, startMs: Long) {
        // Blank team names are dropped. Two teams become "Time A x Time B", and if neither is
        // present the league name or "Futebol" is used.
        val matchName = listOfNotNull(jogo.timeCasa, jogo.timeFora)
            .filter { it.isNotBlank() }
            .joinToString(" x ")
            .ifBlank { jogo.liga ?: "Futebol" }

        // The stored timestamp is in seconds, while startMs and the alarm use milliseconds.
        ScheduleManager.add(
            this,
            ScheduledProgram(
                channelId = channel.streamId,
                channelName = channel.name,
                channelLogo = channel.streamIcon ?: jogo.logoCanal,
                programTitle = matchName,
                startTime = jogo.hora.orEmpty(),
                endTime = "",
                startTimestamp = startMs / 1000L,
                channelCategoryId = channel.categoryId,
                scheduleType = "football"
            )
        )

        scheduleFootballAlarm(channel, matchName, startMs)

        Toast.makeText(this, "Jogo agendado: $matchName", Toast.LENGTH_SHORT).show()
    }

    private fun scheduleFootballAlarm(channel: LiveStream, title: String, startMs: Long) {
        val am = getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return

        val intent = Intent(this, FootballScheduleReceiver::class.java).apply {
            putExtra("extra_open_channel_id", channel.streamId)
            putExtra("extra_open_category_id", channel.categoryId ?: "0")
            putExtra("STARTUP_LABEL", title)
        }

        // The request code hashes channel id and start time, so scheduling the same channel and
        // start again updates the same pending intent and replaces its alarm.
        val pi = PendingIntent.getBroadcast(
            this,
            "football_${channel.streamId}_$startMs".hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // set() may be delivered inexactly on newer API levels. Any failure is swallowed, and the
        // entry already added to ScheduleManager stays.
        try {
            am.set(AlarmManager.RTC_WAKEUP, startMs, pi)
        } catch (_: Throwable) {
        }
    }

    private fun showGameDialog(jogo: Jogo) {
        val view =
            LayoutInflater.from(this).inflate(R.layout.layout_futebol_game_dialog, null)

        val dialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
        dialog.setContentView(view)

        view.findViewById<TextView>(R.id.tv_dialog_liga).text =
            jogo.liga ?: ""

        view.findViewById<TextView>(R.id.tv_dialog_casa).text =
            jogo.timeCasa ?: ""

        view.findViewById<TextView>(R.id.tv_dialog_fora).text =
            jogo.timeFora ?: ""

        val canal = jogo.canaisTexto()
        view.findViewById<TextView>(R.id.tv_dialog_canal).text =
            "Aonde assistir: ${canal.ifBlank { "Canal não informado" }}"

        loadLogo(
            jogo.logoCasa,
            view.findViewById(R.id.iv_dialog_casa)
        )

        loadLogo(
            jogo.logoFora,
            view.findViewById(R.id.iv_dialog_fora)
        )

        // The status text is chosen in priority order: ended, then more than 60 minutes away, then
        // no matching channel, then available.
        val gameStatus = resolveGameStatus(jogo)
        val matchedChannel = findChannelForGame(jogo)
        val btnWatch = view.findViewById<Button>(R.id.btn_dialog_watch)
        val btnSchedule = view.findViewById<Button>(R.id.btn_dialog_schedule)

        view.findViewById<TextView>(R.id.tv_dialog_status).text = when {
            gameStatus.isEnded -> "Evento encerrado."
            gameStatus.minutesUntilStart > 60L -> "Faltam ${formatMinutes(gameStatus.minutesUntilStart)} para começar."
            matchedChannel == null -> "Canal não encontrado na sua lista."
            else -> "Disponível para assistir agora."
        }

        // Watching needs a game not yet past its two-hour window, a start at most 60 minutes away
        // (already started counts) and a matched channel. Example: 90 minutes before kickoff shows
        // "Faltam 1h 30min…" with the button disabled.
        btnWatch.isEnabled = !gameStatus.isEnded && gameStatus.minutesUntilStart <= 60L && matchedChannel != null
        btnWatch.alpha = if (btnWatch.isEnabled) 1f else 0.45f
        matchedChannel?.let {
            // The listener is attached only when a channel matched; a disabled button has none.
            btnWatch.setOnClickListener(FutebolActivityClickListener(it, it.streamId.toLong(), this, jogo, dialog))
        }

        // 0 stands for an unknown start, which keeps scheduling disabled.
        val gameStartMs = parseGameStartMillis(jogo) ?: 0L
        btnSchedule.isEnabled = matchedChannel != null && gameStartMs > System.currentTimeMillis()
        btnSchedule.alpha = if (btnSchedule.isEnabled) 1f else 0.45f
        btnSchedule.setOnClickListener {
            val ch = matchedChannel
            // Rechecked inside the click because this listener is attached whatever the button's
            // enabled state.
            if (ch != null && gameStartMs > 0L) {
                addFootballSchedule(jogo, ch, gameStartMs)
                dialog.dismiss()
            }
        }

        view.findViewById<Button>(R.id.btn_dialog_close)
            .setOnClickListener {
                dialog.dismiss()
            }

        dialog.setOnShowListener {
            ImmersiveUiHelper.applyDialog(dialog)
            dialog.window?.apply {
                setBackgroundDrawableResource(
                    android.R.color.transparent
                )

                setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT
                )

                setGravity(Gravity.CENTER)
            }

            // Focus goes to the first enabled button, so a remote's select key lands on a usable
            // action.
            if (btnWatch.isEnabled) {
                btnWatch.requestFocus()
            } else if (btnSchedule.isEnabled) {
                btnSchedule.requestFocus()
            } else {
                view.findViewById<Button>(R.id.btn_dialog_close).requestFocus()
            }
        }

        dialog.show()
    }

    private fun openChannelInMain(channel: LiveStream) {
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task and clears the
        // activities above it, and this activity then finishes.
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("extra_open_channel_id", channel.streamId)
            putExtra("extra_open_category_id", channel.categoryId ?: "0")
        }

        startActivity(intent)
        finish()
    }

    private fun setupTopBarActions() {
        findViewById<View>(R.id.btn_messages).setOnClickListener { showGlobalMessage() }
        findViewById<View>(R.id.iv_profile).setOnClickListener { showProfileDialog() }
        findViewById<View>(R.id.iv_settings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
    }

    private fun checkNotifications() {
        // Evaluated once in onCreate. An active notice or a non-blank message shows the badge.
        notificationBadge.visibility = if (
            (DataHolder.globalNotice?.isActive == true) || !DataHolder.globalMessage.isNullOrBlank()
        ) View.VISIBLE else View.GONE
    }

    private fun showGlobalMessage() {
        val notice = DataHolder.globalNotice
        // An active notice takes precedence over the plain message.
        if (notice?.isActive == true) {
            GlobalNoticeHelper.showIfActive(this, immediate = true)
            notificationBadge.visibility = View.GONE
            return
        }

        val msg = DataHolder.globalMessage
        if (msg.isNullOrBlank()) {
            Toast.makeText(this, "Nenhuma mensagem nova", Toast.LENGTH_SHORT).show()
            notificationBadge.visibility = View.GONE
            return
        }

        val view = LayoutInflater.from(this).inflate(R.layout.layout_dialog_message, null)
        val dialog = AlertDialog.Builder(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen).setView(view).create()

        val cleanMsg = msg.trim()
        val tv = view.findViewById<TextView>(R.id.tv_dialog_message)
        try {
            // HTML is parsed only when the text contains both '<' and '>'; a parse failure falls
            // back to plain text.
            tv.text = if (cleanMsg.contains('<') && cleanMsg.contains('>')) {
                Html.fromHtml(cleanMsg, Html.FROM_HTML_MODE_LEGACY)
            } else cleanMsg
        } catch (_: Exception) {
            tv.text = cleanMsg
        }

        val btnClose = view.findViewById<Button>(R.id.btn_dialog_close)
        btnClose.setOnClickListener { dialog.dismiss() }

        dialog.show()
        ImmersiveUiHelper.applyDialog(dialog)

        btnClose.requestFocus()
        // Every path through this method hides the badge.
        notificationBadge.visibility = View.GONE
    }

    private fun showProfileDialog() {
        // Reads the same preferences file that logout clears.
        val prefs = getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        val view = LayoutInflater.from(this).inflate(R.layout.layout_profile_dialog, null)
        val dialog = AlertDialog.Builder(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen).setView(view).create()

        view.findViewById<TextView>(R.id.tv_profile_user).text = prefs.getString("USER", "") ?: ""
        view.findViewById<TextView>(R.id.tv_profile_mac).text = MainActivity.getMacAddress(this)

        view.findViewById<Button>(R.id.btn_logout).setOnClickListener {
            dialog.dismiss()
            logout()
        }

        view.findViewById<Button>(R.id.btn_close_profile).setOnClickListener { dialog.dismiss() }
        dialog.show()
        ImmersiveUiHelper.applyDialog(dialog)
        // Logout gets focus first, so a remote's select key activates it.
        view.findViewById<Button>(R.id.btn_logout).requestFocus()
    }

    /**
     * Tears down player, session cache, DNS state, stored showcase, favorites, history,
     * preferences and the football memory cache before leaving.
     */
    private fun logout() {
        SharedPlayerManager.release()
        UnitVApp.getInstance().repository.clearLocalSessionCache(this)
        UnitVApp.getInstance().dnsManager.clear()
        ShowcaseDatabase.get(this).clearAll()
        FavoriteManager.clearAll(this)
        HistoryManager.clearAllSessionData(this)
        getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).edit().clear().apply()
        FutMemCache.clear()
        val intent = Intent(this, LoginActivity::class.java).apply {
            // NEW_TASK with CLEAR_TASK empties the task, so back from the login screen can't
            // return here.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)
        finish()
    }

    private object JogoDiff : DiffUtil.ItemCallback<Jogo>() {
        override fun areItemsTheSame(o: Jogo, n: Jogo): Boolean {
            // The event id identifies a game only when both sides have one; otherwise teams, date
            // and time must all match.
            return if (!o.idEvento.isNullOrBlank() && !n.idEvento.isNullOrBlank()) {
                o.idEvento == n.idEvento
            } else {
                o.timeCasa == n.timeCasa &&
                        o.timeFora == n.timeFora &&
                        o.data == n.data &&
                        o.hora == n.hora
            }
        }

        override fun areContentsTheSame(o: Jogo, n: Jogo): Boolean = o == n
    }

    private object LeagueDiff : DiffUtil.ItemCallback<FutebolLeague>() {
        override fun areItemsTheSame(o: FutebolLeague, n: FutebolLeague): Boolean = o.slug == n.slug
        override fun areContentsTheSame(o: FutebolLeague, n: FutebolLeague): Boolean = o == n
    }

    private object TabelaDiff : DiffUtil.ItemCallback<ClassificacaoItem>() {
        /**
         * Rows are matched by team name, so two rows with null names count as the same item.
         */
        override fun areItemsTheSame(o: ClassificacaoItem, n: ClassificacaoItem): Boolean = o.time == n.time
        override fun areContentsTheSame(o: ClassificacaoItem, n: ClassificacaoItem): Boolean = o == n
    }

    companion object {
        /**
         * Intent extra read in onCreate to pick the first mode.
         */
        const val EXTRA_INITIAL_MODE = "futebol_initial_mode"

        /** The watch button's click: close the game dialog and open the channel on the home. */
        fun onStreamClick(stream: LiveStream, id: Long, activity: FutebolActivity, jogo: Jogo, dialog: Dialog, view: View) {
            dialog.dismiss()
            activity.openChannelInMain(stream)
        }
    }
}
