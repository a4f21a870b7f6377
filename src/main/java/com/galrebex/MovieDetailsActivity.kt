/*
 * Shows the detail screen for one movie and lets the user play it, mark it as a favorite or jump
 * to a suggested title. The intent extras are rendered first, then a locally stored detail entry,
 * then the Xtream get_vod_info response, each filling the same views. The flag
 * remoteDetailRendered keeps a late stored entry from overwriting the server data. After a
 * successful response the rendered values are saved back to ContentDetailStore. Every async
 * callback checks canRender first, and closeDetails and onDestroy both set closingDetails so that
 * later results are dropped.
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
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Keeps its state in mutable fields that readIntentAndRender fills once per launch, so each
 * suggested movie opens a new instance of this activity instead of reusing this one.
 */
class MovieDetailsActivity : AppCompatActivity() {

    private val repository: DataRepository = UnitVApp.instance.repository

    private lateinit var ivBg: ImageView
    private lateinit var ivPoster: ImageView
    internal lateinit var ivTitleLogo: ImageView
    internal lateinit var tvTitle: TextView
    private lateinit var tvMeta: TextView
    private lateinit var tvCredits: TextView
    private lateinit var tvAudio: TextView
    private lateinit var tvSynopsis: TextView
    private lateinit var btnWatch: TextView
    private lateinit var btnFavorite: TextView
    private lateinit var rvSuggested: RecyclerView
    private lateinit var loadingView: View

    /**
     * Stays -1 when the STREAM_ID extra is missing, and fetchMovieDetails and openPlayer then do
     * nothing because they require an ID above 0.
     */
    private var currentStreamId: Int = -1
    /**
     * Built once in readIntentAndRender from the saved credentials and the intent, and openPlayer
     * passes it to the player unchanged.
     */
    private var currentStreamUrl: String = ""
    private var currentDns: String = ""
    private var currentUser: String = ""
    private var currentPass: String = ""
    private var currentContainer: String = "mp4"
    private var currentCategoryId: String = ""
    private var currentTitle: String = ""
    private var currentIcon: String? = null
    /**
     * Holds the last URL given to ivBg, so applyXuiBackdrop can skip a reload and openPlayer can
     * forward the same image as BACKDROP.
     */
    private var currentBackdropUrl: String? = null
    /**
     * Holds the untruncated text that a tap on tvSynopsis forwards to SynopsisFullActivity, and
     * stays blank until stored or remote detail arrives, so that tap does nothing before then.
     */
    private var fullSynopsis: String = ""

    private var isFavorite: Boolean = false
    private var isKidsContent: Boolean = false
    /**
     * Set only after a successful response that has an info body, and bindStoredDetail's callback
     * returns when it is true.
     */
    private var remoteDetailRendered: Boolean = false
    /**
     * Kept so that closeDetails and onDestroy can cancel the request, and onFailure then returns
     * because the call is canceled.
     */
    private var infoCall: Call<VodInfoResponse>? = null
    private var titleLogoTarget: CustomTarget<Drawable>? = null
    /**
     * Volatile so that callbacks reading canRender see the flag as soon as closeDetails or
     * onDestroy set it.
     */
    @Volatile private var closingDetails: Boolean = false
    internal fun canRender(): Boolean = !closingDetails && !isFinishing && !isDestroyed

    /**
     * Created once as a field so that removeCallbacks can find and drop the same pending instance.
     */
    private val titleLogoRunnable = Runnable {
        if (canRender()) loadTmdbTitleLogo(currentTitle)
    }

    /**
     * The early return makes repeated back presses harmless, and the isInitialized check covers
     * the case where onCreate returned before initUi ran.
     */
    private fun closeDetails() {
        if (closingDetails) return
        closingDetails = true
        infoCall?.cancel()
        if (this::ivTitleLogo.isInitialized) ivTitleLogo.removeCallbacks(titleLogoRunnable)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the license check fails, onCreate stops before any view is bound, so the lateinit
        // views stay uninitialized for the rest of the lifecycle.
        if (!RuntimeLicenseGuard.check(this)) return
        ImmersiveUiHelper.apply(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_movie_details)
        BrandingHelper.applyLogo(this, findViewById(R.id.iv_details_logo))

        val prefs = getSharedPreferences("XTREAM_PREFS", MODE_PRIVATE)
        // Any trailing slash is removed so that the DNS can be joined with "/movie/..." below
        // without a double slash.
        currentDns = prefs.getString("DNS", "")?.trimEnd('/').orEmpty()
        currentUser = prefs.getString("USER", "").orEmpty()
        currentPass = prefs.getString("PASS", "").orEmpty()

        // Must run before readIntentAndRender, because rendering writes to the lateinit views
        // assigned in initUi.
        initUi()
        readIntentAndRender()
    }

    private fun initUi() {
        ivBg = findViewById(R.id.iv_bg_wallpaper)
        ivPoster = findViewById(R.id.iv_poster)
        ivTitleLogo = findViewById(R.id.imgTitleLogo)
        tvTitle = findViewById(R.id.tv_title)
        tvMeta = findViewById(R.id.tv_meta)
        tvCredits = findViewById(R.id.tv_credits)
        tvAudio = findViewById(R.id.txtAudio)
        tvSynopsis = findViewById(R.id.tv_synopsis)
        btnWatch = findViewById(R.id.btn_watch)
        btnFavorite = findViewById(R.id.btn_favorite)
        rvSuggested = findViewById(R.id.rv_suggested)
        loadingView = findViewById(R.id.details_loading)

        // Item animations are off, and the fixed-size flag is false because the suggestion list is
        // replaced as a whole.
        rvSuggested.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvSuggested.setHasFixedSize(false)
        rvSuggested.itemAnimator = null

        findViewById<View>(R.id.btn_details_back).setOnClickListener { closeDetails() }
        btnWatch.setOnClickListener { openPlayer() }

        // The local flag flips first and the icon updates, then HistoryManager toggles the stored
        // entry, so the flag matches the store only if it was read from HistoryManager.isFavorite
        // at launch.
        btnFavorite.setOnClickListener {
            isFavorite = !isFavorite
            updateFavoriteUi()
            HistoryManager.toggleFavorite(
                this,
                HistoryItem(
                    currentStreamId,
                    currentTitle,
                    currentIcon,
                    ContentType.VOD,
                    container = currentContainer,
                    categoryId = currentCategoryId
                )
            )
            Toast.makeText(this, if (isFavorite) "Adicionado aos favoritos" else "Removido dos favoritos", Toast.LENGTH_SHORT).show()
        }

        // Posted so that focus is requested after the first layout pass, which gives D-pad users
        // the Watch button as the starting point.
        btnWatch.post {
            if (!isFinishing && !isDestroyed) btnWatch.requestFocus()
        }
        tvSynopsis.setOnClickListener {
            if (fullSynopsis.isNotBlank()) {
                startActivity(
                    android.content.Intent(this, SynopsisFullActivity::class.java).apply {
                        putExtra("TITLE", currentTitle)
                        putExtra("SYNOPSIS", fullSynopsis)
                        putExtra("META", tvMeta.text.toString())
                    }
                )
            }
        }
    }

    /**
     * Order matters: currentDns, user and pass from onCreate must already be set when the stream
     * URL is built, and the views must be bound before anything is shown.
     */
    private fun readIntentAndRender() {
        currentStreamId = intent.getIntExtra("STREAM_ID", -1)
        currentTitle = intent.getStringExtra("MOVIE_NAME").orEmpty()
        currentIcon = intent.getStringExtra("STREAM_ICON")
        currentBackdropUrl = null
        // Maps both a missing and a blank CONTAINER to "mp4", so the URL always has a file
        // extension.
        currentContainer = intent.getStringExtra("CONTAINER")?.ifBlank { "mp4" } ?: "mp4"
        currentCategoryId = intent.getStringExtra("CATEGORY_ID").orEmpty()
        // For example, stream 42 with container mkv becomes the DNS followed by
        // /movie/user/pass/42.mkv.
        currentStreamUrl = "$currentDns/movie/$currentUser/$currentPass/$currentStreamId.$currentContainer"
        // Decided once here, and bindSuggestedMovies then uses it to limit suggestions to kids
        // categories.
        isKidsContent = isKidsCategory(currentCategoryId)

        isFavorite = HistoryManager.isFavorite(this, currentStreamId, ContentType.VOD)
        updateFavoriteUi()

        bindImmediateContent(currentTitle, currentIcon)
        // Starts the stored-detail load before the network fetch, so a cached entry can fill the
        // screen while the request is still running.
        bindStoredDetail()
        HistoryManager.addToHistory(
            this,
            HistoryItem(
                currentStreamId,
                currentTitle,
                currentIcon,
                ContentType.VOD,
                container = currentContainer,
                categoryId = currentCategoryId
            )
        )
        // Suggestions come only from the in-memory DataHolder list and do not wait for the detail
        // request.
        bindSuggestedMovies()
        fetchMovieDetails()
    }

    /**
     * Fills views from a previously saved entry, but it stops if the activity is closing, the
     * server response has already been rendered, or no entry exists.
     */
    private fun bindStoredDetail() {
        ContentDetailStore.loadAsync(applicationContext, "movie", currentStreamId) { stored ->
            if (!canRender() || remoteDetailRendered || stored == null) return@loadAsync
            if (stored.title.isNotBlank()) {
                currentTitle = stored.title
                tvTitle.text = stored.title
            }
            // Reloads the poster only when the stored URL differs from the one already requested
            // from the intent.
            if (!stored.posterUrl.isNullOrBlank() && stored.posterUrl != currentIcon) {
                currentIcon = stored.posterUrl
                Glide.with(this)
                    .load(currentIcon)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .override(if (DeviceMemory.isLowRam(this)) 220 else 320, if (DeviceMemory.isLowRam(this)) 330 else 480)
                    .dontAnimate()
                    .fitCenter()
                    .into(ivPoster)
            }
            if (stored.meta.isNotBlank()) tvMeta.text = stored.meta
            if (stored.synopsis.isNotBlank()) {
                fullSynopsis = stored.synopsis
                tvSynopsis.text = stored.synopsis
            }
            // Credits and audio are copied even when blank, and a blank value hides its view
            // instead of showing an empty line.
            tvCredits.text = stored.credits
            tvCredits.visibility = if (stored.credits.isBlank()) View.GONE else View.VISIBLE
            tvAudio.text = stored.audio
            tvAudio.visibility = if (stored.audio.isBlank()) View.GONE else View.VISIBLE
            // Hides the spinner as soon as stored data is shown, before the network answer
            // arrives.
            loadingView.visibility = View.GONE
        }
    }

    /**
     * Shows placeholder text and the spinner until detail arrives, and the poster size drops from
     * 320x480 to 220x330 on low-RAM devices.
     */
    private fun bindImmediateContent(name: String, icon: String?) {
        tvTitle.text = name
        tvTitle.isSelected = true
        tvMeta.text = "Carregando informações..."
        tvSynopsis.text = "Sinopse indisponível no momento."
        tvCredits.visibility = View.GONE
        tvAudio.visibility = View.GONE
        loadingView.visibility = View.VISIBLE
        Glide.with(this)
            .load(icon)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .thumbnail(0.25f)
            .override(if (DeviceMemory.isLowRam(this)) 220 else 320, if (DeviceMemory.isLowRam(this)) 330 else 480)
            .dontAnimate()
            .fitCenter()
            .into(ivPoster)

        // Uses the backdrop passed by the caller, or the poster at reduced opacity when none
        // resolves.
        applyXuiBackdrop(intent.getStringExtra("BACKDROP_XUI"))

        // Show the text title until the TMDB logo has loaded.
        ivTitleLogo.visibility = View.GONE
        tvTitle.visibility = View.VISIBLE
        // Clearing before posting keeps only one logo lookup pending, with a delay of 180 ms on
        // low-RAM devices and 80 ms on others.
        ivTitleLogo.removeCallbacks(titleLogoRunnable)
        ivTitleLogo.postDelayed(titleLogoRunnable, if (DeviceMemory.isLowRam(this)) 180L else 80L)
    }

    /**
     * Builds up to 15 suggestions, first from the current category, then topped up from the whole
     * catalog when fewer than 10 matched.
     */
    private fun bindSuggestedMovies() {
        val movies = DataHolder.allMovies
        if (movies.isEmpty()) {
            rvSuggested.adapter = SuggestedAdapter(emptyList())
            return
        }

        val sameGenre = movies.asSequence()
            .filter { it.streamId != currentStreamId }
            .filter { !it.name.isNullOrBlank() }
            .filter {
                // A kids title gets suggestions from any kids category, while other titles use
                // only their own category, or any category when they have none.
                if (isKidsContent) {
                    isKidsCategory(it.categoryId)
                } else {
                    currentCategoryId.isBlank() || it.categoryId == currentCategoryId
                }
            }
            .filterNot { isAdultContent(it.name, it.categoryId) }
            .take(15)
            .toList()

        // For example, 6 same-category matches fall below 10, so up to 9 more are taken from the
        // complement for a total of 15.
        val list = if (sameGenre.size >= 10) {
            sameGenre
        } else {
            // Deduplicates before concatenating: the same VodStream may already be in sameGenre
            // if it belongs to the current movie's category (avoids a duplicate adapter item)
            val usedIds = sameGenre.map { it.streamId }.toHashSet()
            // usedIds.add returns false for an ID already seen, so this filter drops both the
            // same-category items and repeats inside the complement itself.
            val complement = movies.asSequence()
                .filter { it.streamId != currentStreamId && usedIds.add(it.streamId) }
                .filter { !it.name.isNullOrBlank() }
                .filterNot { isAdultContent(it.name, it.categoryId) }
                .take(15 - sameGenre.size)
                .toList()
            sameGenre + complement
        }

        // The take(15) repeats the limit that both branches already keep.
        rvSuggested.adapter = SuggestedAdapter(list.take(15))
    }

    /**
     * Counts as adult when the name contains a keyword, matched without regard to case, or when
     * the category name is adult. A null ID or an ID missing from both category lists counts as
     * not adult.
     */
    private fun isAdultContent(name: String?, categoryId: String?): Boolean {
        val safeName = name.orEmpty()
        val adultKeywords = listOf("Adulto", "Adultos", "XXX", "Onlyfans", "Erotico")
        if (adultKeywords.any { safeName.contains(it, ignoreCase = true) }) return true

        return categoryId?.let { id ->
            val allCats = DataHolder.vodCategories + DataHolder.seriesCategories
            allCats.find { it.categoryId == id }?.let { cat ->
                CategoryNameUtils.isAdultCategoryName(cat.categoryName)
            }
        } ?: false
    }

    /**
     * Looks only at VOD categories, and a category whose name reads as both kids and adult is not
     * treated as kids.
     */
    private fun isKidsCategory(categoryId: String?): Boolean {
        if (categoryId.isNullOrBlank()) return false
        val cat = DataHolder.vodCategories.find { it.categoryId == categoryId } ?: return false
        return CategoryNameUtils.isKidsVodCategoryName(cat.categoryName) &&
            !CategoryNameUtils.isAdultCategoryName(cat.categoryName)
    }

    /**
     * Without a valid ID no request is sent, and the spinner is hidden so the placeholders stay on
     * screen.
     */
    private fun fetchMovieDetails() {
        if (currentStreamId <= 0) {
            loadingView.visibility = View.GONE
            return
        }

        val call = repository.getXtreamApi(currentDns)
            .getVodInfo(currentUser, currentPass, "get_vod_info", currentStreamId)
        infoCall = call
        call.enqueueCached(object : Callback<VodInfoResponse> {
            override fun onResponse(call: Call<VodInfoResponse>, response: Response<VodInfoResponse>) {
                // Hides the spinner even for an unsuccessful response or a missing body, leaving
                // the earlier text in place.
                if (!canRender()) return
                loadingView.visibility = View.GONE
                if (!response.isSuccessful) return
                val info = response.body()?.info ?: return

                remoteDetailRendered = true

                val year = info.releaseDate?.takeIf { it.isNotBlank() } ?: "N/A"
                // Falls back to the 5-point rating doubled, so "4.5" becomes "9.0". Only when both
                // are missing or unparsable is it "N/A".
                val rating = info.rating?.takeIf { it.isNotBlank() }
                    ?: info.rating5based?.toDoubleOrNull()?.times(2)?.toString()
                    ?: "N/A"
                val genre = info.genre?.takeIf { it.isNotBlank() } ?: "Filme"
                val duration = info.duration?.trim().orEmpty()
                // Blank parts are dropped before joining, so an empty duration adds no trailing
                // separator. An example result is "9.0 • 2020 • Filme".
                tvMeta.text = listOf(rating, year, genre, duration)
                    .filter { it.isNotBlank() }
                    .joinToString(" • ")

                fullSynopsis = normalizeSynopsis(info.plot)
                tvSynopsis.text = fullSynopsis

                val director = info.director?.trim()?.takeIf { it.isNotEmpty() }?.let { "Direção: $it" }
                val cast = info.cast?.trim()?.takeIf { it.isNotEmpty() }?.let { "Elenco: $it" }
                // Gives "Direção: X • Elenco: Y", or just one part, or an empty string that hides
                // the view.
                val credits = listOfNotNull(director, cast).joinToString(" • ")
                tvCredits.text = credits
                tvCredits.visibility = if (credits.isBlank()) View.GONE else View.VISIBLE

                val quality = info.quality?.takeIf { it.isNotBlank() }
                val audio = info.audio?.takeIf { it.isNotBlank() }
                val qualityBadges = listOfNotNull(quality, audio).joinToString(" • ")
                tvAudio.text = qualityBadges
                tvAudio.visibility = if (qualityBadges.isBlank()) View.GONE else View.VISIBLE

                // Prefers the server backdrop, then the caller's backdrop, then the movie image.
                // applyXuiBackdrop ignores the result if it matches the URL already shown.
                applyXuiBackdrop(
                    XuiDetailBackdrop.resolve(
                        currentDns,
                        info.backdropPath?.firstOrNull(),
                        intent.getStringExtra("BACKDROP_XUI"),
                        info.movieImage
                    )
                )
                // Runs after the backdrop call, so the fallback inside applyXuiBackdrop still sees
                // the previous icon. The saved entry below gets the new one.
                currentIcon = info.movieImage?.takeIf { it.isNotBlank() } ?: currentIcon

                // Saves what was just rendered, including the combined meta text read back from
                // tvMeta, so the next visit can show it at once through bindStoredDetail.
                ContentDetailStore.saveAsync(
                    applicationContext,
                    "movie",
                    currentStreamId,
                    ContentDetailStore.Entry(
                        title = currentTitle,
                        posterUrl = currentIcon,
                        synopsis = fullSynopsis,
                        meta = tvMeta.text.toString(),
                        credits = credits,
                        audio = qualityBadges,
                        seasonSummary = ""
                    )
                )
            }

            // A canceled call returns quietly. Any other failure hides the spinner and replaces
            // only the meta line, keeping stored detail if it was shown.
            override fun onFailure(call: Call<VodInfoResponse>, t: Throwable) {
                if (!canRender()) return
                if (call.isCanceled) return
                loadingView.visibility = View.GONE
                tvMeta.text = "Informações indisponíveis"
            }
        })
    }

    /**
     * CRLF and bare CR become LF, then runs of 3 or more newlines collapse to one blank line.
     * Example: "a\r\n\r\n\r\nb" becomes "a\n\nb". A blank result becomes the placeholder,
     * so the synopsis is never blank after a response.
     */
    private fun normalizeSynopsis(raw: String?): String {
        // Trimming happens after the newline runs are collapsed, so leading and trailing blank
        // lines are removed too.
        val cleaned = raw
            ?.replace("\r\n", "\n")
            ?.replace("\r", "\n")
            ?.replace(Regex("\\n{3,}"), "\n\n")
            ?.trim()
            .orEmpty()

        return cleaned.ifBlank { "Sem sinopse disponível." }
    }

    /**
     * Requires a valid ID and a built URL. The start position comes from the saved playback
     * progress for this VOD, so playback resumes where it stopped.
     */
    private fun openPlayer() {
        if (currentStreamId <= 0 || currentStreamUrl.isBlank()) return

        val startPos = PlaybackProgressStore.getMs(this, PlaybackProgressStore.vodKey(currentStreamId))
        val intent = Intent(this, PlayerActivity::class.java).apply {
            putExtra("VIDEO_URL", currentStreamUrl)
            putExtra("START_POSITION", startPos)
            putExtra("VOD_STREAM_ID", currentStreamId)
            putExtra("TITLE", currentTitle)
            putExtra("POSTER", currentIcon)
            putExtra("BACKDROP", currentBackdropUrl)
            putExtra("CONTENT_TYPE", "movie")
        }
        startActivity(intent)
    }

    private fun updateFavoriteUi() {
        btnFavorite.text = if (isFavorite) "Favoritado" else "Favoritar"
        applyFavoriteIcon()
    }

    /**
     * When the primary value resolves, the backdrop is shown at full opacity. Otherwise the poster
     * fills in at 0.35 alpha, and if neither resolves the current background stays. Size is
     * 960x540, or 640x360 on low-RAM devices.
     */
    private fun applyXuiBackdrop(primary: String?) {
        val preferred = XuiDetailBackdrop.resolve(currentDns, primary)
        val url = preferred
            ?: XuiDetailBackdrop.resolve(currentDns, currentIcon)
            ?: return
        // Skips a repeat request when the resolved URL equals the one already loaded, for example
        // when the response repeats the intent's backdrop.
        if (url == currentBackdropUrl) return
        currentBackdropUrl = url

        ivBg.alpha = if (preferred != null) 1f else 0.35f
        val w = if (DeviceMemory.isLowRam(this)) 640 else 960
        val h = if (DeviceMemory.isLowRam(this)) 360 else 540

        Glide.with(this)
            .load(url)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .override(w, h)
            .dontAnimate()
            .centerCrop()
            .into(ivBg)
    }

    /**
     * Replaces the text title with a logo image only once the logo drawable is ready. A blank or
     * missing logo URL leaves the text title showing.
     */
    private fun loadTmdbTitleLogo(title: String) {
        TmdbArtworkResolver.resolveTitleLogo(this, title, mediaType = "movie") { logoUrl ->
            if (!canRender()) return@resolveTitleLogo
            if (logoUrl.isNullOrBlank()) return@resolveTitleLogo
            // Clears the previous target first, so an earlier logo load cannot finish after a
            // newer one and overwrite it.
            titleLogoTarget?.let { runCatching { Glide.with(applicationContext).clear(it) } }
            val target = object : CustomTarget<Drawable>() {
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    if (!canRender()) return
                    ivTitleLogo.setImageDrawable(resource)
                    ivTitleLogo.visibility = View.VISIBLE
                    tvTitle.visibility = View.GONE
                }

                // Runs when Glide releases the resource, so the view stops showing a bitmap that
                // may be recycled.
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
     * Repeats the shutdown steps of closeDetails without calling finish, covering a destroy that
     * did not go through the back button.
     */
    override fun onDestroy() {
        closingDetails = true
        infoCall?.cancel()
        infoCall = null
        if (this::ivTitleLogo.isInitialized) {
            ivTitleLogo.removeCallbacks(titleLogoRunnable)
        }
        // Uses applicationContext for the clear, which still works while this activity is being
        // destroyed.
        titleLogoTarget?.let { runCatching { Glide.with(applicationContext).clear(it) } }
        titleLogoTarget = null
        super.onDestroy()
    }

    /**
     * Routes the system back action through closeDetails so that the pending request and the logo
     * lookup are stopped before finishing.
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        closeDetails()
    }

    /**
     * The drawable is mutated so that its bounds do not change other users of the same resource.
     * At density 2.0 the 20 dp size gives 40 px.
     */
    private fun applyFavoriteIcon() {
        val drawable = ContextCompat.getDrawable(
            this,
            if (isFavorite) R.drawable.btn_star_big_on else R.drawable.btn_star_big_off
        )?.mutate()
        val sizePx = (20 * resources.displayMetrics.density).toInt()
        drawable?.setBounds(0, 0, sizePx, sizePx)
        btnFavorite.setCompoundDrawablesRelative(drawable, null, null, null)
    }

    /**
     * Applies immersive mode again whenever the window regains focus, for example after a dialog
     * or the player closes.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) ImmersiveUiHelper.reapply(this)
    }

    /**
     * An inner class, so that item clicks can start another detail screen through the outer
     * activity.
     */
    inner class SuggestedAdapter(private val list: List<VodStream>) : RecyclerView.Adapter<SuggestedAdapter.VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_suggested_movie, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]
            holder.tv.text = item.name
            // Resets any scale a recycled ViewHolder may have inherited
            holder.root.animate().cancel()
            holder.root.scaleX = 1f
            holder.root.scaleY = 1f
            SafeImageLoader.load(
                context = holder.itemView.context,
                url = item.streamIcon,
                target = holder.iv,
                width = 300,
                height = 450,
                skipMemoryCache = false,
                downsampleToView = false
            )
            // Marquee for long text on the card: scrolls when it gains TV focus
            holder.itemView.setOnFocusChangeListener { _, hasFocus ->
                holder.tv.isSelected = hasFocus
            }
            // Passes the same extras that readIntentAndRender reads, including the first backdrop
            // path as BACKDROP_XUI.
            holder.itemView.setOnClickListener {
                startActivity(Intent(this@MovieDetailsActivity, MovieDetailsActivity::class.java).apply {
                    putExtra("STREAM_ID", item.streamId)
                    putExtra("MOVIE_NAME", item.name)
                    putExtra("STREAM_ICON", item.streamIcon)
                    putExtra("CONTAINER", item.containerExtension)
                    putExtra("CATEGORY_ID", item.categoryId)
                    putExtra("BACKDROP_XUI", item.backdropPath?.firstOrNull())
                })
            }
        }

        override fun getItemCount(): Int = list.size

        /**
         * Clears the poster request of a recycled holder so that a late load does not land on a
         * card that now shows another movie.
         */
        override fun onViewRecycled(holder: VH) {
            SafeImageLoader.clear(holder.itemView.context, holder.iv)
            super.onViewRecycled(holder)
        }

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val root: CardView = v.findViewById(R.id.card_root)
            val iv: ImageView = v.findViewById(R.id.iv_poster)
            val tv: TextView = v.findViewById(R.id.tv_name)
        }
    }
}
