/*
 * Shows one series' details screen in three passes. It first paints what the launching Intent
 * carries, then overlays a locally stored detail entry, and then replaces both with the server's
 * series-info response, which it saves back for the next visit. The response's episode map is
 * regrouped into sorted, de-duplicated seasons in seasons and episodesBySeason. These feed the
 * season and episode lists and the ordered episode list handed to the player. Saved playback
 * progress picks the preselected episode and drives the progress bars and badges. Callbacks check
 * canRender(), and closeDetails and onDestroy set closingDetails, cancel the info call and drop
 * the pending title-logo work.
 */
package com.galrebex

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SeriesDetailsActivity : AppCompatActivity() {
    /**
     * Taken from the application singleton when the activity is constructed; it is used only to
     * build the API client in fetchSeriesInfo.
     */
    private val repository: DataRepository = UnitVApp.instance.repository

    private lateinit var ivBg: ImageView
    private lateinit var ivPoster: ImageView
    
    internal lateinit var tvTitle: TextView
    /**
     * Last URL applied to ivBg. applyXuiBackdrop compares against it to skip reloading the same
     * image, and it is passed to the player as BACKDROP.
     */
    private var currentBackdropUrl: String? = null
    private lateinit var tvMeta: TextView
    private lateinit var tvCredits: TextView
    private lateinit var tvAudio: TextView
    private lateinit var tvSynopsis: TextView
    private lateinit var btnFavorite: TextView
    private lateinit var tvSeasonCount: TextView
    private lateinit var rvSeasons: RecyclerView
    private lateinit var rvEpisodes: RecyclerView
    private lateinit var rvSuggested: RecyclerView
    private lateinit var loadingView: View

    /**
     * -1 means no series. fetchSeriesInfo makes no request for values <= 0, and
     * progressKeyForEpisode returns null for them.
     */
    private var currentSeriesId = -1
    private var currentDns = ""
    private var currentUser = ""
    private var currentPass = ""
    /**
     * The episode the player will open. It is set from saved progress, from the first episode or
     * from a tap; an empty id means none is chosen yet.
     */
    private var currentEpisodeId = ""
    private var currentEpisodeExt = "mp4"
    private var currentEpisodeName = ""
    internal var currentCategoryId: String? = null

    private var fullSynopsis = ""
    private val seasons = mutableListOf<Int>()
    /**
     * Raw server map keyed by season strings. buildSeasons turns it into episodesBySeason, whose
     * insertion order is ascending season number.
     */
    private var episodesMap: Map<String, List<Episode>> = emptyMap()
    private val episodesBySeason = linkedMapOf<Int, List<Episode>>()
    /**
     * Null until seasons are built. SeasonsAdapter reads it once, when it is constructed, to
     * choose the highlighted row.
     */
    private var selectedSeasonNumber: Int? = null

    private var isFavorite = false
    private var titleLogoTarget: CustomTarget<Drawable>? = null
    internal lateinit var ivTitleLogo: ImageView
    private var currentCover: String? = null
    private var infoCall: Call<SeriesInfoResponse>? = null
    /**
     * Set when the server response is rendered, so a stored entry that loadAsync delivers later
     * cannot overwrite the fresher data.
     */
    private var remoteDetailRendered = false
    @Volatile
    private var closingDetails = false
    /**
     * Posted with a delay on ivTitleLogo. It reads tvTitle when it runs, so a stored title applied
     * in the meantime is the one looked up.
     */
    private val titleLogoRunnable = Runnable {
        if (canRender()) loadTmdbTitleLogo(tvTitle.text.toString())
    }

    /**
     * Gate for every callback that touches views. It is false once closing has started or the
     * activity is finishing or destroyed.
     */
    internal fun canRender(): Boolean = !closingDetails && !isFinishing && !isDestroyed

    /**
     * Runs its teardown only once. A second back press or tap returns early because closingDetails
     * is already set.
     */
    private fun closeDetails() {
        if (closingDetails) return
        closingDetails = true
        infoCall?.cancel()
        if (::ivTitleLogo.isInitialized) ivTitleLogo.removeCallbacks(titleLogoRunnable)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the check returns false, onCreate stops here, so no layout, view or fetch is set
        // up.
        if (!RuntimeLicenseGuard.check(this)) return
        ImmersiveUiHelper.apply(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_series_details)
        BrandingHelper.applyLogo(this, findViewById(R.id.iv_details_logo))

        // Credentials are read before rendering because the backdrop resolution, fetchSeriesInfo
        // and the stream URL all use currentDns. trimEnd turns "host/" into "host", so
        // "$currentDns/series/..." never gets a doubled slash.
        getSharedPreferences("XTREAM_PREFS", MODE_PRIVATE).run {
            currentDns = getString("DNS", "").orEmpty().trimEnd('/')
            currentUser = getString("USER", "").orEmpty()
            currentPass = getString("PASS", "").orEmpty()
        }

        // initUi must run first, because the render methods write to the lateinit views it
        // assigns.
        initUi()
        readIntentAndRender()
    }

    private fun initUi() {
        ivBg = findViewById(R.id.iv_bg_wallpaper)
        ivPoster = findViewById(R.id.iv_poster)
        ivTitleLogo = findViewById(R.id.imgSerieTitleLogo)
        tvTitle = findViewById(R.id.tv_title)
        tvMeta = findViewById(R.id.tv_meta)
        tvCredits = findViewById(R.id.tv_credits)
        tvAudio = findViewById(R.id.txtAudio)
        tvSynopsis = findViewById(R.id.tv_synopsis)
        btnFavorite = findViewById(R.id.btn_favorite)
        tvSeasonCount = findViewById(R.id.tv_season_count)
        rvSeasons = findViewById(R.id.rv_seasons)
        rvEpisodes = findViewById(R.id.rv_episodes)
        rvSuggested = findViewById(R.id.rv_suggested)
        loadingView = findViewById(R.id.details_loading)

        rvSeasons.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        rvEpisodes.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        rvSuggested.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)

        rvSeasons.setHasFixedSize(false)
        rvEpisodes.setHasFixedSize(false)
        rvSuggested.setHasFixedSize(false)
        // With no item animator, the notifyItemChanged and notifyDataSetChanged calls in the
        // adapters redraw rows immediately.
        rvSeasons.itemAnimator = null
        rvEpisodes.itemAnimator = null
        rvSuggested.itemAnimator = null

        findViewById<View>(R.id.btn_details_back).setOnClickListener { closeDetails() }
        // The local flag and button are flipped first, then the change is persisted with the
        // current title and cover, and the toast text follows the new state.
        btnFavorite.setOnClickListener {
            isFavorite = !isFavorite
            updateFavoriteUi()
            HistoryManager.toggleFavorite(
                this,
                HistoryItem(currentSeriesId, tvTitle.text.toString(), currentCover, ContentType.SERIES, categoryId = currentCategoryId)
            )
            Toast.makeText(this, if (isFavorite) "Adicionado aos favoritos" else "Removido dos favoritos", Toast.LENGTH_SHORT).show()
        }
        // Opens the full view only when fullSynopsis is non-blank. The placeholder text in
        // tvSynopsis does not count, so taps before any stored or remote synopsis arrives do
        // nothing.
        tvSynopsis.setOnClickListener {
            if (fullSynopsis.isBlank()) return@setOnClickListener
            startActivity(Intent(this, SynopsisFullActivity::class.java).apply {
                putExtra("TITLE", tvTitle.text.toString())
                putExtra("SYNOPSIS", fullSynopsis)
                putExtra("META", tvMeta.text.toString())
            })
        }
    }

    /**
     * Order matters: Intent content is painted synchronously, the stored entry and the network
     * fetch arrive later, and the history entry records the Intent name rather than any later
     * title.
     */
    private fun readIntentAndRender() {
        currentSeriesId = intent.getIntExtra("SERIES_ID", -1)
        currentCategoryId = intent.getStringExtra("CATEGORY_ID")
        val initialName = intent.getStringExtra("SERIES_NAME") ?: ""
        currentCover = intent.getStringExtra("SERIES_COVER")
        currentBackdropUrl = null
        isFavorite = HistoryManager.isFavorite(this, currentSeriesId, ContentType.SERIES)

        updateFavoriteUi()
        bindImmediateContent(initialName, currentCover)
        bindStoredDetail()
        HistoryManager.addToHistory(
            this,
            HistoryItem(currentSeriesId, initialName, currentCover, ContentType.SERIES, categoryId = currentCategoryId)
        )
        bindSuggestedSeries()
        fetchSeriesInfo()
    }

    private fun bindStoredDetail() {
        // The stored entry is skipped when the server result already rendered or nothing is
        // stored. Otherwise it overwrites only its non-blank text fields, while credits and audio
        // are always written and hidden when blank.
        ContentDetailStore.loadAsync(applicationContext, "series", currentSeriesId) { cached ->
            if (!canRender() || remoteDetailRendered || cached == null) return@loadAsync
            if (!cached.title.isNullOrBlank()) tvTitle.text = cached.title
            // Reloads the poster only when the stored URL differs from the one already shown from
            // the Intent.
            if (!cached.posterUrl.isNullOrBlank() && cached.posterUrl != currentCover) {
                currentCover = cached.posterUrl
                Glide.with(this)
                    .load(currentCover)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .override(if (DeviceMemory.isLowRam(this)) 220 else 320, if (DeviceMemory.isLowRam(this)) 330 else 480)
                    .dontAnimate()
                    .fitCenter()
                    .into(ivPoster)
            }
            if (!cached.meta.isNullOrBlank()) tvMeta.text = cached.meta
            if (!cached.synopsis.isNullOrBlank()) {
                fullSynopsis = cached.synopsis
                tvSynopsis.text = cached.synopsis
            }
            tvCredits.text = cached.credits
            tvCredits.visibility = if (cached.credits.isNullOrBlank()) View.GONE else View.VISIBLE
            tvAudio.text = cached.audio
            tvAudio.visibility = if (cached.audio.isNullOrBlank()) View.GONE else View.VISIBLE
            if (!cached.seasonSummary.isNullOrBlank()) tvSeasonCount.text = cached.seasonSummary
            // Hides the spinner even though the network request may still be in flight, because
            // cached content is now on screen.
            loadingView.visibility = View.GONE
        }
    }

    /**
     * Fills every view with placeholder text and shows the spinner, so the screen is complete
     * before any asynchronous source answers.
     */
    private fun bindImmediateContent(name: String, cover: String?) {
        tvTitle.text = name
        tvTitle.isSelected = true
        tvMeta.text = "Carregando informações..."
        tvSynopsis.text = "Sinopse indisponível no momento."
        tvCredits.visibility = View.GONE
        tvAudio.visibility = View.GONE
        tvSeasonCount.text = "Carregando episódios..."
        loadingView.visibility = View.VISIBLE

        Glide.with(this)
            .load(cover)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .thumbnail(0.25f)
            .override(if (DeviceMemory.isLowRam(this)) 220 else 320, if (DeviceMemory.isLowRam(this)) 330 else 480)
            .dontAnimate()
            .fitCenter()
            .into(ivPoster)

        // Uses the Intent's BACKDROP_XUI value; applyXuiBackdrop falls back to the cover when that
        // value resolves to nothing.
        applyXuiBackdrop(intent.getStringExtra("BACKDROP_XUI"))

        // The text title stays visible until a logo actually loads. The logo lookup waits 180 ms
        // on low-RAM devices and 80 ms otherwise.
        ivTitleLogo.visibility = View.GONE
        tvTitle.visibility = View.VISIBLE
        if (::ivTitleLogo.isInitialized) {
            ivTitleLogo.removeCallbacks(titleLogoRunnable)
            ivTitleLogo.postDelayed(titleLogoRunnable, if (DeviceMemory.isLowRam(this)) 180L else 80L)
        }
    }

    private fun fetchSeriesInfo() {
        // Without a valid id there is nothing to request, so only the spinner is cleared and the
        // placeholders stay.
        if (currentSeriesId <= 0) {
            loadingView.visibility = View.GONE
            return
        }

        val call = repository.getXtreamApi(currentDns).getSeriesInfo(
            currentUser,
            currentPass,
            "get_series_info",
            currentSeriesId
        )
        // Kept so closeDetails and onDestroy can cancel the request.
        infoCall = call

        call.enqueueCached(object : Callback<SeriesInfoResponse> {
            override fun onResponse(call: Call<SeriesInfoResponse>, response: Response<SeriesInfoResponse>) {
                // Checked first so nothing touches views after the screen began closing.
                if (!canRender()) return
                loadingView.visibility = View.GONE
                // On an HTTP error or an empty body, the spinner is hidden but the placeholder or
                // stored texts remain.
                if (!response.isSuccessful) return
                val body = response.body() ?: return
                val info = body.info

                remoteDetailRendered = true
                // Falls back to the 5-star rating scaled to 10
                val rating = info?.rating?.takeIf { it.isNotBlank() }
                    ?: info?.rating5based?.toDoubleOrNull()?.let { (it * 2.0).toString() }
                    ?: "N/A"
                val year = info?.releaseDate?.takeIf { it.isNotBlank() } ?: "N/A"
                val genre = info?.genre?.takeIf { it.isNotBlank() } ?: "Série"
                // For example, with a blank rating, rating5based "4.5", no date and no genre, the
                // line reads "9.0 • N/A • Série".
                tvMeta.text = "$rating • $year • $genre"

                fullSynopsis = normalizeSynopsis(info?.plot)
                tvSynopsis.text = fullSynopsis

                // Director and cast are each trimmed and dropped when empty. With both missing,
                // credits is "" and the view is hidden.
                val credits = listOfNotNull(
                    info?.director?.trim()?.takeIf { it.isNotEmpty() }?.let { "Direção: $it" },
                    info?.cast?.trim()?.takeIf { it.isNotEmpty() }?.let { "Elenco: $it" }
                ).joinToString(" • ")
                tvCredits.text = credits
                tvCredits.visibility = if (credits.isBlank()) View.GONE else View.VISIBLE

                val audio = listOfNotNull(
                    info?.quality?.takeIf { it.isNotBlank() },
                    info?.audio?.takeIf { it.isNotBlank() }
                ).joinToString(" • ")
                tvAudio.text = audio
                tvAudio.visibility = if (audio.isBlank()) View.GONE else View.VISIBLE

                // Passes the first server backdrop, the Intent backdrop and the server cover as
                // candidates. applyXuiBackdrop then skips the load when the chosen URL equals the
                // one already shown.
                applyXuiBackdrop(
                    XuiDetailBackdrop.resolve(
                        currentDns,
                        info?.backdropPath?.firstOrNull(),
                        intent.getStringExtra("BACKDROP_XUI"),
                        info?.cover
                    )
                )

                // A missing episodes map becomes empty, which leaves seasons empty and skips the
                // season selection below.
                episodesMap = body.episodes ?: emptyMap()
                buildSeasons()
                updateSeasonsAdapter()

                // Prefer the episode with the most saved progress, otherwise the first one
                val allEpisodes = episodesInPlaybackOrder()
                // Only episodes with a positive percentage qualify, which needs both saved
                // progress and a parseable duration. Among them, the one with the largest saved
                // position wins. An episode with progress but no duration is not chosen here.
                val continueEpisode = allEpisodes
                    .filter { getEpisodeProgressPercent(it) > 0 }
                    .maxByOrNull { getEpisodeProgressMs(it) }

                if (continueEpisode != null) {
                    currentEpisodeId = continueEpisode.id ?: ""
                    currentEpisodeExt = continueEpisode.containerExtension?.takeIf { it.isNotBlank() } ?: "mp4"
                    currentEpisodeName = continueEpisode.title ?: ""
                } else if (allEpisodes.isNotEmpty()) {
                    val first = allEpisodes.first()
                    currentEpisodeId = first.id ?: ""
                    currentEpisodeExt = first.containerExtension?.takeIf { it.isNotBlank() } ?: "mp4"
                    currentEpisodeName = first.title ?: ""
                }

                // Counts only non-empty seasons and episodes after de-duplication, for example "2
                // temporadas • 18 episódios".
                tvSeasonCount.text = "${seasons.size} temporadas • ${allEpisodes.size} episódios"

                // The cover is updated before saving so the stored poster URL matches the
                // server's.
                currentCover = info?.cover?.takeIf { it.isNotBlank() } ?: currentCover
                // Saves the texts as rendered. The title comes from tvTitle, which holds the
                // Intent or stored name, because the server info title is never applied.
                ContentDetailStore.saveAsync(
                    applicationContext,
                    "series",
                    currentSeriesId,
                    ContentDetailStore.Entry(
                        title = tvTitle.text.toString(),
                        posterUrl = currentCover,
                        synopsis = fullSynopsis,
                        meta = tvMeta.text.toString(),
                        credits = credits,
                        audio = audio,
                        seasonSummary = tvSeasonCount.text.toString()
                    )
                )

                // Prefers the season holding the chosen episode, then the earlier selection, then
                // the lowest season. The season adapter is rebuilt because it reads
                // selectedSeasonNumber only when it is constructed.
                if (seasons.isNotEmpty()) {
                    val targetSeason = seasonForPreferredEpisode() ?: selectedSeasonNumber ?: seasons.first()
                    selectedSeasonNumber = targetSeason
                    updateSeasonsAdapter()
                    updateEpisodesAdapter(targetSeason, requestEpisodeFocus = true)
                }
            }

            override fun onFailure(call: Call<SeriesInfoResponse>, t: Throwable) {
                // A cancelled call comes from closing the screen, so it is ignored rather than
                // shown as a failure.
                if (call.isCanceled || !canRender()) return
                loadingView.visibility = View.GONE
                tvMeta.text = "Informações indisponíveis"
                tvSeasonCount.text = "Episódios indisponíveis"
            }
        })
    }

    /**
     * Rebuilds both season structures from episodesMap. Each episode goes to its own positive
     * season number, else to the number in its map key, else to season 1. For example, key
     * "season_2" with a null episode season gives 2, and a digitless key with season 0 gives 1.
     */
    private fun buildSeasons() {
        seasons.clear()
        episodesBySeason.clear()

        val groupedRaw = linkedMapOf<Int, MutableList<Episode>>()
        // Keys without digits sort last, so numbered keys claim their episodes first.
        episodesMap.entries
            .sortedBy { seasonNumberFromKey(it.key) ?: Int.MAX_VALUE }
            .forEach { (seasonKey, episodeList) ->
                val keySeason = seasonNumberFromKey(seasonKey)
                episodeList.forEach { episode ->
                    val seasonNumber = episode.season?.takeIf { it > 0 } ?: keySeason ?: 1
                    groupedRaw.getOrPut(seasonNumber) { mutableListOf() }.add(episode)
                }
            }

        // Seasons are processed in ascending order. Duplicates are dropped by id, or by
        // "episodeNum:title" when the id is blank; the first copy is kept. Episodes then sort by
        // number, with missing numbers last, and by title.
        groupedRaw.toSortedMap().forEach { (seasonNumber, rawEpisodes) ->
            val normalizedEpisodes = rawEpisodes
                .distinctBy { it.id.orEmpty().ifBlank { "${it.episodeNum}:${it.title}" } }
                .sortedWith(compareBy<Episode>({ it.episodeNum ?: Int.MAX_VALUE }, { it.title ?: "" }))

            if (normalizedEpisodes.isNotEmpty()) {
                episodesBySeason[seasonNumber] = normalizedEpisodes
            }
        }

        // An earlier selection is kept only if that season still exists after the rebuild.
        seasons.addAll(episodesBySeason.keys)
        if (selectedSeasonNumber == null || selectedSeasonNumber !in seasons) {
            selectedSeasonNumber = seasons.firstOrNull()
        }
    }

    /**
     * Takes the first run of digits, so "S02E" gives 2. "0" and numbers too large for Int give
     * null.
     */
    private fun seasonNumberFromKey(key: String): Int? {
        val number = Regex("\\d+").find(key)?.value?.toIntOrNull()
        return number?.takeIf { it > 0 }
    }

    /**
     * Flattens the seasons in ascending order. Both preselection and the player's episode list
     * follow this order.
     */
    private fun episodesInPlaybackOrder(): List<Episode> =
        seasons.flatMap { episodesBySeason[it].orEmpty() }

    /**
     * Episodes without a usable id are left out, so the player list can be shorter than the
     * episode count shown.
     */
    private fun episodeRefsForPlayer(): List<SeriesEpisodeRef> =
        episodesInPlaybackOrder().mapNotNull { ep ->
            val id = ep.id ?: return@mapNotNull null
            if (id.isBlank()) return@mapNotNull null
            SeriesEpisodeRef(
                id = id,
                ext = ep.containerExtension?.takeIf { it.isNotBlank() } ?: "mp4",
                title = ep.title ?: ""
            )
        }

    /**
     * A fresh adapter is built each time. Its click handler stores the season and rebuilds the
     * episode list with focus on it.
     */
    private fun updateSeasonsAdapter() {
        rvSeasons.adapter = SeasonsAdapter(seasons) { season ->
            selectedSeasonNumber = season
            updateEpisodesAdapter(season, requestEpisodeFocus = true)
        }
    }

    /**
     * Returns null when no episode is chosen or its id is not in any season.
     */
    private fun seasonForPreferredEpisode(): Int? {
        val targetId = currentEpisodeId.takeIf { it.isNotBlank() } ?: return null
        return seasons.firstOrNull { season ->
            episodesBySeason[season].orEmpty().any { it.id == targetId }
        }
    }

    /**
     * Replaces the adapter with the season's episodes. Focus goes to the current episode's row, or
     * row 0 if that episode is in another season. The request is posted so the list has laid out;
     * if the row has no view holder yet, the list itself gets focus.
     */
    private fun updateEpisodesAdapter(season: Int, requestEpisodeFocus: Boolean = false) {
        val filtered = episodesBySeason[season].orEmpty()
        rvEpisodes.adapter = EpisodesAdapter(filtered) { episode ->
            currentEpisodeId = episode.id ?: ""
            currentEpisodeExt = episode.containerExtension?.takeIf { it.isNotBlank() } ?: "mp4"
            currentEpisodeName = episode.title ?: ""
            openPlayerForSelectedEpisode()
        }
        if (requestEpisodeFocus && filtered.isNotEmpty()) {
            val targetIndex = filtered.indexOfFirst { it.id == currentEpisodeId }.takeIf { it >= 0 } ?: 0
            rvEpisodes.post {
                if (canRender() && rvEpisodes.isAttachedToWindow) {
                    rvEpisodes.scrollToPosition(targetIndex)
                    rvEpisodes.findViewHolderForAdapterPosition(targetIndex)?.itemView?.requestFocus()
                        ?: rvEpisodes.requestFocus()
                }
            }
        }
    }

    /**
     * Suggestions come from the in-memory catalogue. An empty catalogue still sets an empty
     * adapter so the row has one.
     */
    private fun bindSuggestedSeries() {
        val full = DataHolder.allSeries
        if (full.isEmpty()) {
            rvSuggested.adapter = SuggestedSeriesAdapter(emptyList())
            return
        }
        val animeIds = CategoryNameUtils.animeSeriesCategoryIds(DataHolder.seriesCategories)
        // In an anime category, any anime category counts as the same. Otherwise only the exact
        // category id does, and a null category matches only series whose category is also null.
        val isAnimeContext = currentCategoryId in animeIds
        val same = full.asSequence()
            .filter { it.seriesId != currentSeriesId }
            .filter { if (isAnimeContext) it.categoryId in animeIds else it.categoryId == currentCategoryId }
            .filterNot { isAdultContent(it.name, it.categoryId) }
            .take(15)
            .toList()
        // Top up with other series when the same category yields too few
        val suggestions =
            if (same.size >= 10) {
                same
            } else {
                // used.add returns false for ids already present, so the top-up skips series
                // already suggested. For example, 4 matches are followed by up to 11 others from
                // any category in catalogue order.
                val used = same.map { it.seriesId }.toHashSet()
                same + full.asSequence()
                    .filter { it.seriesId != currentSeriesId && used.add(it.seriesId) }
                    .filterNot { isAdultContent(it.name, it.categoryId) }
                    .take(15 - same.size)
            }
        rvSuggested.adapter = SuggestedSeriesAdapter(suggestions.take(15))
    }

    /**
     * Normalizes line endings and collapses three or more newlines to two. For example,
     * "a\r\n\r\n\r\nb" becomes "a\n\nb". Null or blank text becomes the placeholder, so
     * fullSynopsis is never blank after a remote render.
     */
    private fun normalizeSynopsis(raw: String?): String {
        return raw
            ?.replace("\r\n", "\n")
            ?.replace("\r", "\n")
            ?.replace(Regex("\n{3,}"), "\n\n")
            ?.trim()
            .orEmpty()
            .ifBlank { "Sem sinopse disponível." }
    }

    private fun openPlayerForSelectedEpisode() {
        var episodeId = currentEpisodeId
        var ext = currentEpisodeExt
        var episodeName = currentEpisodeName

        // Falls back to the first episode in playback order and remembers it as the current one.
        if (episodeId.isBlank()) {
            val first = episodesInPlaybackOrder().firstOrNull()
            episodeId = first?.id ?: ""
            ext = first?.containerExtension?.takeIf { c -> c.isNotBlank() } ?: "mp4"
            episodeName = first?.title ?: ""
            currentEpisodeId = episodeId
            currentEpisodeExt = ext
            currentEpisodeName = episodeName
        }

        if (episodeId.isBlank()) {
            Toast.makeText(this, "Selecione um episódio primeiro", Toast.LENGTH_SHORT).show()
            return
        }

        // For example, episode "55" with extension "mkv" gives
        // "<dns>/series/<user>/<pass>/55.mkv". The saved position uses the same per-episode key as
        // the progress bars.
        val streamUrl = "$currentDns/series/$currentUser/$currentPass/$episodeId.$ext"
        val seriesProgressKey = PlaybackProgressStore.seriesEpisodeKey(currentSeriesId, episodeId)
        val savedPosition = PlaybackProgressStore.getMs(this, seriesProgressKey)
        startActivity(Intent(this, PlayerActivity::class.java).apply {
            putExtra("VIDEO_URL", streamUrl)
            putExtra("START_POSITION", savedPosition)
            putExtra("SERIES_ID", currentSeriesId)
            putExtra("EPISODE_ID", episodeId)
            // The whole ordered episode list is sent as JSON, together with the id of the episode
            // being opened.
            putExtra("SERIES_EPISODES_JSON", Gson().toJson(episodeRefsForPlayer()))
            putExtra("TITLE", tvTitle.text.toString())
            putExtra("POSTER", currentCover)
            putExtra("BACKDROP", currentBackdropUrl)
            putExtra("CONTENT_TYPE", "series")
            putExtra("EPISODE_NAME", episodeName)
        })
    }

    private fun updateFavoriteUi() {
        btnFavorite.text = if (isFavorite) "Favoritada" else "Favoritar"
        applyFavoriteIcon()
    }

    /**
     * The given URL is preferred, then the cover. When neither resolves, the previous background
     * stays untouched. Images load at 640x360 on low-RAM devices and 960x540 otherwise.
     */
    private fun applyXuiBackdrop(primary: String?) {
        val preferred = XuiDetailBackdrop.resolve(currentDns, primary)
        val url = preferred
            ?: XuiDetailBackdrop.resolve(currentDns, currentCover)
            ?: return
        if (url == currentBackdropUrl) return
        currentBackdropUrl = url
        // Dim the backdrop when it falls back to the cover image
        ivBg.alpha = if (preferred != null) 1f else 0.35f
        val sizeW = if (DeviceMemory.isLowRam(this)) 640 else 960
        val sizeH = if (DeviceMemory.isLowRam(this)) 360 else 540
        Glide.with(this)
            .load(url)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .override(sizeW, sizeH)
            .dontAnimate()
            .centerCrop()
            .into(ivBg)
    }

    /**
     * The lookup may answer after the screen closed, so canRender is rechecked both in the
     * callback and when the image is ready. Any earlier target is cleared before a new one
     * replaces it, and the text title is hidden only once the logo drawable has arrived.
     */
    private fun loadTmdbTitleLogo(title: String) {
        TmdbArtworkResolver.resolveTitleLogo(this, title, "tv") { logoUrl ->
            if (!canRender() || logoUrl.isNullOrBlank()) return@resolveTitleLogo
            titleLogoTarget?.let {
                runCatching { Glide.with(applicationContext).clear(it) }
            }
            val target = object : CustomTarget<Drawable>() {
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    if (!canRender()) return
                    ivTitleLogo.setImageDrawable(resource)
                    ivTitleLogo.visibility = View.VISIBLE
                    tvTitle.visibility = View.GONE
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                    ivTitleLogo.setImageDrawable(placeholder)
                }
            }
            titleLogoTarget = target
            Glide.with(this)
                .load(logoUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .override(if (DeviceMemory.isLowRam(this)) 360 else 500, if (DeviceMemory.isLowRam(this)) 140 else 190)
                .dontAnimate()
                .into(target)
        }
    }

    /**
     * Sets the same flag as closeDetails so any late callback is ignored. It then cancels the
     * request, drops the pending logo runnable and releases the Glide target through the
     * application context.
     */
    override fun onDestroy() {
        closingDetails = true
        infoCall?.cancel()
        infoCall = null
        if (::ivTitleLogo.isInitialized) {
            ivTitleLogo.removeCallbacks(titleLogoRunnable)
        }
        titleLogoTarget?.let {
            runCatching { Glide.with(applicationContext).clear(it) }
        }
        titleLogoTarget = null
        super.onDestroy()
    }

    @Deprecated("Use OnBackPressedDispatcher")
    override fun onBackPressed() {
        closeDetails()
    }

    /**
     * mutate() gives this button its own drawable state. Bounds are 20 dp, for example 40 px at
     * density 2.0, and are needed because setCompoundDrawablesRelative uses the drawable's own
     * bounds.
     */
    private fun applyFavoriteIcon() {
        val star = ContextCompat.getDrawable(
            this,
            if (isFavorite) R.drawable.btn_star_big_on else R.drawable.btn_star_big_off
        )?.mutate()
        val size = (20 * resources.displayMetrics.density).toInt()
        star?.setBounds(0, 0, size, size)
        btnFavorite.setCompoundDrawablesRelative(star, null, null, null)
    }

    /**
     * A case-insensitive keyword in the name is enough. Otherwise the category's name decides, and
     * an unknown or null category counts as not adult.
     */
    private fun isAdultContent(name: String?, categoryId: String?): Boolean {
        val safeName = name.orEmpty()
        val adultKeywords = listOf("Adulto", "Adultos", "XXX", "Onlyfans", "Erotico")
        if (adultKeywords.any { keyword -> safeName.contains(keyword, ignoreCase = true) }) return true
        return categoryId
            ?.let { id -> DataHolder.seriesCategories.find { it.categoryId == id } }
            ?.let { cat -> CategoryNameUtils.isAdultCategoryName(cat.categoryName) }
            ?: false
    }

    /**
     * Returns null without an episode id or a valid series, so such episodes read as having no
     * progress.
     */
    private fun progressKeyForEpisode(episode: Episode): String? {
        val id = episode.id ?: return null
        if (id.isBlank() || currentSeriesId <= 0) return null
        return PlaybackProgressStore.seriesEpisodeKey(currentSeriesId, id)
    }

    private fun getEpisodeProgressMs(episode: Episode): Long {
        val key = progressKeyForEpisode(episode) ?: return 0L
        return PlaybackProgressStore.getMs(this, key)
    }

    /**
     * For example, 600000 ms saved with a duration of "45:00" (2700000 ms) gives 22. Saved time
     * past the duration is capped at 100, and an unknown duration gives 0.
     */
    private fun getEpisodeProgressPercent(episode: Episode): Int {
        val saved = getEpisodeProgressMs(episode)
        if (saved <= 0L) return 0
        val durationMs = parseDurationMs(episode.info?.duration)
        if (durationMs <= 0L) return 0
        return ((saved * 100L) / durationMs).toInt().coerceIn(0, 100)
    }

    // Accepts "ss", "mm:ss" or "hh:mm:ss"
    private fun parseDurationMs(raw: String?): Long {
        if (raw.isNullOrBlank()) return 0L
        // Non-numeric parts are dropped rather than failing, which shifts the fields. Four or more
        // parts use only the first number as seconds. For example, "1:02:03" gives 3723000 ms.
        val parts = raw.trim().split(":").mapNotNull { it.toLongOrNull() }
        if (parts.isEmpty()) return 0L
        val totalSeconds = when (parts.size) {
            3 -> parts[0] * 3600L + parts[1] * 60L + parts[2]
            2 -> parts[0] * 60L + parts[1]
            else -> parts[0]
        }
        return totalSeconds * 1000L
    }

    /**
     * Regaining focus after another window, such as the player, reapplies the immersive mode.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            ImmersiveUiHelper.reapply(this)
        }
    }

    /**
     * Shows season numbers and keeps one highlighted row. On a click, only the old and new rows
     * are redrawn before the activity's callback runs.
     */
    inner class SeasonsAdapter(
        private val items: List<Int>,
        private val onSelected: (Int) -> Unit
    ) : RecyclerView.Adapter<SeasonsAdapter.VH>() {

        /**
         * Starts on the row for selectedSeasonNumber, or row 0 when there is no selection or it is
         * not in the list.
         */
        private var selectedPos = selectedSeasonNumber?.let { items.indexOf(it) }?.takeIf { it >= 0 } ?: 0

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tv: TextView = v.findViewById(R.id.tv_season_name)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_season, parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.tv.text = "Temporada ${items[position]}"
            holder.tv.isSelected = selectedPos == position
            holder.itemView.setOnClickListener {
                // The bind-time position can be stale when the click arrives, so the live adapter
                // position is read, and clicks on detached rows are ignored.
                val pos = holder.bindingAdapterPosition
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                val previous = selectedPos
                selectedPos = pos
                if (previous in items.indices) notifyItemChanged(previous)
                notifyItemChanged(selectedPos)
                onSelected(items[pos])
            }
        }

        override fun getItemCount(): Int = items.size
    }

    inner class EpisodesAdapter(
        private val items: List<Episode>,
        private val onClick: (Episode) -> Unit
    ) : RecyclerView.Adapter<EpisodesAdapter.VH>() {

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tv: TextView = v.findViewById(R.id.tv_episode_num)
            val subtitle: TextView = v.findViewById(R.id.tv_episode_title)
            val badge: TextView = v.findViewById(R.id.tv_episode_badge)
            val progress: ProgressBar = v.findViewById(R.id.progress_episode)
            val root: View = v.findViewById(R.id.layout_episode_item)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_episode, parent, false))

        /**
         * Progress is read from the store on every bind, so a redraw shows progress saved by the
         * player.
         */
        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            val progressPercent = getEpisodeProgressPercent(item)
            val progressMs = getEpisodeProgressMs(item)

            // Falls back to the 1-based row position when the episode has no number.
            holder.tv.text = "EP ${item.episodeNum ?: (position + 1)}"
            holder.subtitle.text = item.title ?: "Episódio"
            holder.subtitle.isSelected = holder.root.hasFocus()
            holder.root.isSelected = item.id == currentEpisodeId
            holder.progress.progress = progressPercent

            // The current episode with saved time gets the continue badge. Other watched episodes
            // show their percentage, which is 0% when the duration is unknown.
            when {
                item.id == currentEpisodeId && progressMs > 0L -> {
                    holder.badge.visibility = View.VISIBLE
                    holder.badge.text = "Continuar assistindo"
                }
                progressMs > 0L -> {
                    holder.badge.visibility = View.VISIBLE
                    holder.badge.text = "Assistido $progressPercent%"
                }
                else -> holder.badge.visibility = View.GONE
            }

            holder.root.setOnFocusChangeListener { _, hasFocus ->
                holder.subtitle.isSelected = hasFocus
            }
            // The tap sets this episode as current and opens the player. Redrawing every row then
            // moves the highlight and badge to it.
            holder.root.setOnClickListener {
                onClick(item)
                notifyDataSetChanged()
            }
        }

        override fun getItemCount(): Int = items.size
    }

    /**
     * Shows up to 15 other series. A tap opens another details screen for that series, using the
     * same extras readIntentAndRender reads.
     */
    inner class SuggestedSeriesAdapter(private val items: List<SeriesStream>) :
        RecyclerView.Adapter<SuggestedSeriesAdapter.VH>() {

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val iv: ImageView = v.findViewById(R.id.iv_poster)
            val tv: TextView = v.findViewById(R.id.tv_name)
            val root: CardView = v.findViewById(R.id.card_root)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_suggested_movie, parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            holder.tv.text = item.name
            // Resets any scale left on a reused card, so a recycled view starts at normal size.
            holder.root.animate().cancel()
            holder.root.scaleX = 1f
            holder.root.scaleY = 1f
            SafeImageLoader.load(
                context = holder.itemView.context,
                url = item.cover ?: item.backdropPath?.firstOrNull(),
                target = holder.iv,
                width = 300,
                height = 450
            )
            holder.itemView.setOnFocusChangeListener { _, hasFocus ->
                holder.tv.isSelected = hasFocus
            }
            holder.itemView.setOnClickListener {
                startActivity(
                    Intent(this@SeriesDetailsActivity, SeriesDetailsActivity::class.java).apply {
                        putExtra("SERIES_ID", item.seriesId)
                        putExtra("SERIES_NAME", item.name)
                        putExtra("SERIES_COVER", item.cover)
                        putExtra("CATEGORY_ID", item.categoryId)
                        putExtra("BACKDROP_XUI", item.backdropPath?.firstOrNull())
                    }
                )
            }
        }

        /**
         * Releases the poster load when the row is recycled, so a late image cannot land in a
         * reused view.
         */
        override fun onViewRecycled(holder: VH) {
            SafeImageLoader.clear(holder.itemView.context, holder.iv)
            super.onViewRecycled(holder)
        }

        override fun getItemCount(): Int = items.size
    }
}
