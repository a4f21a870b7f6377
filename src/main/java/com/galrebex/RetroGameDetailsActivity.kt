/*
 * Shows a dimmed overlay for one retro game: it fetches the game's full record by slug, downloads
 * the ROM with live progress, then opens the player screen with the local file. onCreate first
 * fills title, platform and cover from intent extras. loadDetail then merges the fetched record
 * with those extras and, for a supported platform, calls startDownload. The flags
 * downloadInProgress and openingPlayer guard the entry points and the late callbacks, and
 * showError clears both so retry can start again. Cancel, back and escape all go through
 * cancelAndClose.
 */
package com.galrebex

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import okhttp3.Call
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Internal screen that fetches a retro game's details, downloads the ROM and opens the player.
 */
class RetroGameDetailsActivity : AppCompatActivity() {
    /**
     * Lazy, so the client is built on first use with this activity as its argument.
     */
    private val api: RetroApiClient by lazy { RetroApiClient(this) }

    private lateinit var cover: ImageView
    private lateinit var title: TextView
    private lateinit var meta: TextView
    private lateinit var kicker: TextView
    private lateinit var status: TextView
    private lateinit var bytes: TextView
    private lateinit var percent: TextView
    private lateinit var progress: ProgressBar
    private lateinit var retryButton: Button
    private lateinit var cancelButton: Button
    private lateinit var actions: View

    private var game: RetroGame? = null
    /**
     * Holds the in-flight download so cancel, a new download and onDestroy can cancel it; null
     * when nothing is running.
     */
    private var downloadCall: Call? = null
    private var downloadInProgress = false
    /**
     * Set once the ROM is downloaded; from then on cancel is ignored and late fetch, progress and
     * result callbacks are dropped.
     */
    private var openingPlayer = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On a failed check onCreate returns before setContentView, so the lateinit views stay
        // unset; onDestroy guards for this.
        if (!RuntimeLicenseGuard.check(this)) return
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window.attributes = window.attributes.apply { dimAmount = 0.72f }
        ImmersiveUiHelper.apply(this)
        setContentView(R.layout.activity_retro_game_detail)
        bindViews()
        bindActions()
        populateImmediateContent()

        // A missing or blank slug shows the error state without fetching anything.
        val slug = intent.getStringExtra(EXTRA_SLUG).orEmpty().trim()
        if (slug.isBlank()) {
            showError("Jogo inválido")
            return
        }
        loadDetail(slug)
    }

    private fun bindViews() {
        cover = findViewById(R.id.iv_retro_detail_cover)
        title = findViewById(R.id.tv_retro_detail_title)
        meta = findViewById(R.id.tv_retro_detail_meta)
        kicker = findViewById(R.id.tv_retro_download_kicker)
        status = findViewById(R.id.tv_retro_download_status)
        bytes = findViewById(R.id.tv_retro_download_bytes)
        percent = findViewById(R.id.tv_retro_download_percent)
        progress = findViewById(R.id.retro_download_progress)
        retryButton = findViewById(R.id.btn_retro_download_retry)
        cancelButton = findViewById(R.id.btn_back_retro_detail)
        actions = findViewById(R.id.retro_download_actions)
    }

    private fun bindActions() {
        cancelButton.setOnClickListener { cancelAndClose() }
        retryButton.setOnClickListener {
            // With a game already loaded, retry only repeats the download; otherwise it refetches
            // the detail from the slug extra and does nothing if that is blank.
            game?.let { startDownload(it) } ?: intent.getStringExtra(EXTRA_SLUG)
                ?.takeIf { it.isNotBlank() }
                ?.let { loadDetail(it) }
        }
    }

    private fun populateImmediateContent() {
        val incomingTitle = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        title.text = incomingTitle.ifBlank { "Preparando jogo" }
        // The platform is trimmed and uppercased in the device locale, and becomes an empty string
        // when absent.
        meta.text = intent.getStringExtra(EXTRA_PLATFORM)?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.uppercase(Locale.getDefault())
            .orEmpty()
        intent.getStringExtra(EXTRA_COVER)?.takeIf { it.isNotBlank() }?.let(::loadCover)
        setPreparingState("Buscando informações do jogo…")
    }

    private fun loadDetail(slug: String) {
        // Blocks a second fetch while a download runs or the player is about to open.
        if (openingPlayer || downloadInProgress) return
        retryButton.visibility = View.GONE
        cancelButton.text = "Cancelar"
        setPreparingState("Buscando informações do jogo…")

        // The callback can arrive after the user has left or the player launch is scheduled, and
        // its result is then discarded. Blank server fields fall back to the intent extras, so an
        // empty server title keeps the title that was passed in.
        api.getGame(slug) { result ->
            if (isFinishing || isDestroyed || openingPlayer) return@getGame
            result.onSuccess { loaded ->
                val fullGame = loaded.copy(
                    platform = loaded.platform.ifBlank {
                        intent.getStringExtra(EXTRA_PLATFORM).orEmpty()
                    },
                    title = loaded.title.ifBlank {
                        intent.getStringExtra(EXTRA_TITLE).orEmpty()
                    },
                    coverImage = loaded.coverImage.ifBlank {
                        intent.getStringExtra(EXTRA_COVER).orEmpty()
                    }
                )

                // An unsupported platform stops before game is stored, so retry fetches the detail
                // again instead of downloading.
                if (!fullGame.platform.isSupportedRetroPlatform()) {
                    showError("Esta plataforma não está disponível neste aplicativo.")
                    return@onSuccess
                }
                game = fullGame
                bindGame(fullGame)
                startDownload(fullGame)
            }
            result.onFailure { error ->
                showError(error.message ?: "Não foi possível preparar o jogo")
            }
        }
    }

    private fun bindGame(item: RetroGame) {
        title.text = item.title.ifBlank { "Jogo retrô" }
        // Joins the uppercased platform and the file size with a bullet and drops either one when
        // blank, e.g. "snes" and "2 MB" give "SNES  •  2 MB".
        meta.text = listOfNotNull(
            item.platform.takeIf { it.isNotBlank() }?.uppercase(Locale.getDefault()),
            item.fileSize.takeIf { it.isNotBlank() }
        ).joinToString("  •  ")

        item.coverImage.takeIf { it.isNotBlank() }?.let(::loadCover)
    }

    private fun startDownload(item: RetroGame) {
        if (downloadInProgress || openingPlayer || isFinishing || isDestroyed) return
        // Cancels any earlier call first, so only one download is tracked at a time.
        downloadCall?.cancel()
        downloadCall = null
        downloadInProgress = true
        retryButton.visibility = View.GONE
        cancelButton.text = "Cancelar"
        actions.visibility = View.VISIBLE

        kicker.text = "BAIXANDO ROM"
        status.text = "Preparando o jogo para iniciar…"
        bytes.text = "Conectando ao servidor"
        percent.text = ""
        progress.isIndeterminate = true
        progress.progress = 0

        // onProgress ignores updates once the download is no longer in progress, as after a
        // cancel. onResult clears the flag and call before the lifecycle check, so the state is
        // reset even when the result is dropped.
        downloadCall = api.downloadRom(
            game = item,
            onProgress = { downloaded, total ->
                if (!isFinishing && !isDestroyed && !openingPlayer && downloadInProgress) {
                    updateProgress(downloaded, total)
                }
            },
            onResult = { result ->
                downloadInProgress = false
                downloadCall = null
                if (isFinishing || isDestroyed || openingPlayer) return@downloadRom
                result.onSuccess { file -> showReadyAndOpen(item, file.absolutePath) }
                result.onFailure { error -> showError(error.message ?: "Falha ao baixar a ROM") }
            }
        )
    }

    /**
     * With a positive total, downloaded is clamped to total and turned into a rounded percentage
     * in 0..100, e.g. 1,572,864 of 3,145,728 bytes gives 50% and "1.5 MB de 3.0 MB". A total of
     * zero or less means the size is unknown, so the bar turns indeterminate and only the byte
     * count is shown.
     */
    private fun updateProgress(downloaded: Long, total: Long) {
        if (total > 0L) {
            val safeDownloaded = downloaded.coerceAtMost(total)
            val value = ((safeDownloaded.toDouble() / total.toDouble()) * 100.0)
                .roundToInt()
                .coerceIn(0, 100)
            progress.isIndeterminate = false
            progress.progress = value
            percent.text = "$value%"
            status.text = if (value >= 100) "Finalizando…" else "Baixando ROM…"
            bytes.text = "${formatBytes(downloaded)} de ${formatBytes(total)}"
        } else {
            progress.isIndeterminate = true
            percent.text = ""
            status.text = "Baixando ROM…"
            bytes.text = formatBytes(downloaded)
        }
    }

    private fun showReadyAndOpen(item: RetroGame, localPath: String) {
        // Set first, so cancel, back and any late callback do nothing during the pause before
        // launch.
        openingPlayer = true
        progress.isIndeterminate = false
        progress.progress = 100
        percent.text = "100%"
        kicker.text = "PRONTO"
        status.text = "Abrindo o jogo…"
        bytes.text = "Download concluído"
        // INVISIBLE rather than GONE keeps the layout from shifting while the buttons are hidden.
        actions.visibility = View.INVISIBLE

        // Opens the player after a short pause.
        progress.postDelayed({
            // The activity may have finished during the 140 ms pause, so the launch is skipped in
            // that case.
            if (isFinishing || isDestroyed) return@postDelayed
            val player = Intent(this, NativeGameScreen::class.java).apply {
                putExtra("LOCAL_ROM_PATH", localPath)
                putExtra("ROM_NAME", item.title)
                putExtra("ROM_SLUG", item.slug)
                putExtra("ROM_COVER", item.coverImage)
                putExtra("RETRO_PLATFORM", item.platform)
            }
            startActivity(player)
            // Finishing with a zero transition swaps the overlay for the player without an
            // animation.
            finish()
            overridePendingTransition(0, 0)
        }, 140)
    }

    private fun setPreparingState(message: String) {
        kicker.text = "PREPARANDO JOGO"
        status.text = message
        bytes.text = "Aguarde um momento"
        percent.text = ""
        progress.progress = 0
        progress.isIndeterminate = true
    }

    private fun showError(message: String) {
        // Resets both flags and drops the call reference so retry can start again; the call itself
        // is not cancelled here.
        downloadInProgress = false
        downloadCall = null
        openingPlayer = false
        kicker.text = "NÃO FOI POSSÍVEL INICIAR"
        status.text = "Verifique a conexão e tente novamente."
        bytes.text = message
        percent.text = ""
        progress.isIndeterminate = false
        progress.progress = 0
        retryButton.visibility = View.VISIBLE
        cancelButton.text = "Voltar"
        actions.visibility = View.VISIBLE
        // Moves focus to retry so key navigation starts on it.
        retryButton.requestFocus()
    }

    private fun loadCover(url: String) {
        SafeImageLoader.load(
            this,
            url,
            cover,
            android.R.drawable.ic_menu_gallery,
            252,
            352,
            true,
            false
        )
    }

    private fun cancelAndClose() {
        // Once the player launch is scheduled, cancel does nothing.
        if (openingPlayer) return
        downloadInProgress = false
        downloadCall?.cancel()
        downloadCall = null
        finish()
        overridePendingTransition(0, 0)
    }

    override fun onBackPressed() = cancelAndClose()

    /**
     * Back and escape are consumed and handled like the cancel button.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> {
                cancelAndClose()
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun onDestroy() {
        downloadCall?.cancel()
        downloadCall = null
        // The check is needed because onCreate can return before bindViews when the license check
        // fails.
        if (::cover.isInitialized) SafeImageLoader.clear(this, cover)
        super.onDestroy()
    }

    /**
     * Divides by 1024 until the value is below 1024 or GB is reached. Plain bytes print as an
     * integer and larger units with one decimal in US format, e.g. 1,572,864 becomes 1536 KB and
     * then "1.5 MB"; zero or negative values give "0 B".
     */
    private fun formatBytes(value: Long): String {
        if (value <= 0L) return "0 B"
        val units = arrayOf("B", "KB", "MB", "GB")
        var amount = value.toDouble()
        var unit = 0
        while (amount >= 1024.0 && unit < units.lastIndex) {
            amount /= 1024.0
            unit += 1
        }
        return if (unit == 0) "${amount.toLong()} ${units[unit]}"
        else String.format(Locale.US, "%.1f %s", amount, units[unit])
    }

    companion object {
        /**
         * Keys of the extras read from the launching intent.
         */
        const val EXTRA_SLUG = "RETRO_SLUG"
        const val EXTRA_TITLE = "RETRO_TITLE"
        const val EXTRA_COVER = "RETRO_COVER"
        const val EXTRA_PLATFORM = "RETRO_PLATFORM"
    }
}
