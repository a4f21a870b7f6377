package com.galrebex

import java.util.Locale

object CategoryNameUtils {

    private val nonLetterDigit = Regex("[^\\p{L}\\p{N}]+")

    /** Caracteres invisíveis/BOM (zero-width e word joiner). */
    private val stripInvisible = Regex("[\\uFEFF\\u200B-\\u200D\\u2060]+")

    /**
     * Setas `>`, `›`, `▶`, `➤`, `»` e espaços no início do nome.
     * `\uFF1E` = fullwidth `＞`.
     */
    private val leadingCategoryDecor =
        Regex("^([\\s>›▶➤\\uFF1E\\u25B6\\u25BA]|\\u00BB)+")

    private fun stripLeadingCategoryDecorations(s: String): String {
        var t = s.trimStart()
        // At most 12 passes. A pass stops early once it removes nothing or the text is empty, so
        // the loop always ends.
        repeat(12) {
            if (t.isEmpty()) return t
            val next = t.replaceFirst(leadingCategoryDecor, "").trimStart()
            if (next == t) return t
            t = next
        }
        return t
    }

    /**
     * Nome de grupo na UI: núcleo da **primeira letra/dígito até a última letra/dígito**,
     * sem setas/decoração no início.
     */
    fun displayCategoryLabel(raw: String): String {
        if (raw.isBlank()) return raw
        val cleaned = raw.trim().removePrefix("\uFEFF").replace(stripInvisible, "")
        val undecorated = stripLeadingCategoryDecorations(cleaned)
        // If the decoration strip leaves nothing, the span is taken from the cleaned text instead.
        // Example: "▶ Ação 4K ▶" gives "Ação 4K".
        val span = extractLetterDigitSpan(undecorated.ifEmpty { cleaned })
        // Text with no letter or digit falls back to the decoration-stripped text, which may be
        // empty (">>" gives "").
        return span.ifEmpty { undecorated.trim() }
    }

    /** Trecho entre o primeiro e o último `\p{L}` ou `\p{N}` (letras com acento contam). */
    private fun extractLetterDigitSpan(s: String): String {
        if (s.isEmpty()) return ""
        var start = -1
        var i = 0
        while (i < s.length) {
            // Walks by code point, so a letter outside the BMP (a surrogate pair) is tested as one
            // character and never split.
            val cp = Character.codePointAt(s, i)
            if (Character.isLetterOrDigit(cp)) {
                start = i
                break
            }
            i += Character.charCount(cp)
        }
        if (start < 0) return ""
        // Scans backwards from the end for the last letter or digit. If start was found, this scan
        // reaches at least that same character.
        var end = s.length
        var j = s.length
        while (j > 0) {
            val cp = Character.codePointBefore(s, j)
            val step = Character.charCount(cp)
            j -= step
            if (Character.isLetterOrDigit(cp)) {
                end = j + step
                break
            }
        }
        return if (end > start) s.substring(start, end) else ""
    }

    /**
     * Normalização antes de comparar com palavras-chave (Adulto/XXX/…).
     *
     * Remove setas do início, usa o mesmo núcleo de [displayCategoryLabel], passa para minúsculas
     * e troca o que não é letra/dígito por um espaço.
     */
    fun normalizeForMatch(name: String): String {
        if (name.isBlank()) return ""
        val cleaned = name.trim().removePrefix("\uFEFF").replace(stripInvisible, "")
        val undecorated = stripLeadingCategoryDecorations(cleaned)
        val core = extractLetterDigitSpan(undecorated.ifEmpty { cleaned })
        // Fallback order is letter/digit core, then the undecorated text, then the cleaned text.
        val base = core.ifEmpty { undecorated.ifEmpty { cleaned } }
        // Lowercasing uses the default locale, and keywords go through the same call, so both
        // sides match under one locale. Example: "> Ação/Aventura!" gives "ação aventura".
        return base
            .lowercase(Locale.getDefault())
            .replace(nonLetterDigit, " ")
            .trim()
            .replace(Regex("\\s+"), " ")
    }

    /** Procura o termo no nome da categoria, ambos após [normalizeForMatch] (trecho contido). */
    fun categoryContainsKeyword(categoryName: String, keyword: String): Boolean {
        val hay = normalizeForMatch(categoryName)
        val needle = normalizeForMatch(keyword)
        // An empty needle would match every name through contains(""), so it is rejected.
        if (needle.isEmpty()) return false
        // Plain substring match, not whole words, so "anime" also hits "animes". Accents are kept,
        // which is why keyword lists carry both "ação" and "acao".
        return hay.contains(needle)
    }

    /** Palavras-chave de categoria adulta no catálogo. */
    private val ADULT_CATEGORY_KEYWORDS = listOf(
        "Adulto",
        "Adultos",
        "XXX",
        "Onlyfans",
        "Erotico",
    )

    fun categoryContainsAnyKeyword(categoryName: String, keywords: Iterable<String>): Boolean =
        keywords.any { categoryContainsKeyword(categoryName, it) }

    fun isAdultCategoryName(name: String): Boolean = categoryContainsAnyKeyword(name, ADULT_CATEGORY_KEYWORDS)

    /**
     * Candidatos infantis/família (nome do **grupo** completo), usados em [selectKidsVodMovies].
     */
    val KIDS_VOD_CATEGORY_KEYWORDS: List<String> = listOf(
        "INFANTIL",
        "INFANTIS",
        "KIDS",
        "KIDZ",
        "CHILDREN",
        "CHILD",
        "ANIMAÇÃO",
        "ANIMACAO",
        "ANIMATION",
        "DESENHO",
        "CARTOON",
        "CRIANÇA",
        "CRIANCA",
        "FAMILIA",
        "FAMÍLIA",
        "FAMILY",
        "PEQUENOS",
        "BABY",
        "BEBÊ",
        "BEBE",
    )

    fun isKidsVodCategoryName(name: String): Boolean = categoryContainsAnyKeyword(name, KIDS_VOD_CATEGORY_KEYWORDS)

    /** Termos no *título* do filme (comparação sem diferenciar maiúsculas). */
    private val KIDS_TITLE_HINTS = listOf(
        "desenho",
        "animacao",
        "animação",
        "infantil",
        "kids",
        "criança",
        "crianca",
        "cartoon",
        "pixar",
        "snoopy",
        "patrulha",
        "turma",
        "bob esponja",
        "disney",
    )

    /**
     * **Filmes elegíveis à Kidzinha** — união de (1) filme ligado a uma **categoria** infantil
     * (nome x [KIDS_VOD_CATEGORY_KEYWORDS]) e (2) filme cujo **título** indica conteúdo
     * infantil/família ([KIDS_TITLE_HINTS]), ambos sem categoria adulta.
     * Se nenhum dos dois encontrar algo, devolve os filmes fora das categorias adultas.
     */
    fun selectKidsVodMovies(
        allMovies: List<VodStream>,
        vodCategories: List<Category>,
        adultPredicate: (String) -> Boolean = { isAdultCategoryName(it) },
        limit: Int = Int.MAX_VALUE,
    ): List<VodStream> {
        val kidsIds: Set<String> = vodCategories
            .filter { !adultPredicate(it.categoryName) && isKidsVodCategoryName(it.categoryName) }
            .mapNotNull { it.categoryId }
            .toSet()
        // If a category id is duplicated, the last name wins. Unknown ids resolve to "", which the
        // default predicate does not treat as adult.
        val categoryNames = vodCategories.associate { it.categoryId to it.categoryName }
        fun catName(movie: VodStream) = categoryNames[movie.categoryId].orEmpty()

        val titleHintIds = allMovies
            .asSequence()
            .filter { m ->
                val ids = CatalogMembership.categories(m)
                // Every category the movie belongs to is checked, not only its main categoryId.
                !ids.any { adultPredicate(categoryNames[it].orEmpty()) } &&
                    KIDS_TITLE_HINTS.any { h -> m.name.contains(h, ignoreCase = true) }
            }
            .map { it.streamId }
            .toHashSet()
        // When neither categories nor titles find anything, all movies outside adult categories
        // are returned.
        if (kidsIds.isEmpty() && titleHintIds.isEmpty()) {
            val restricted = vodCategories
                .filter { adultPredicate(it.categoryName) }
                .mapNotNull { it.categoryId }
                .toSet()
            return allMovies
                .asSequence()
                .filter { m -> CatalogMembership.categories(m).none { it in restricted } }
                .distinctBy { it.streamId }
                .take(limit)
                .toList()
        }

        // Keeps the order of allMovies. distinctBy keeps the first entry per streamId, and the
        // limit counts only after duplicates are removed.
        return allMovies
            .asSequence()
            .filter { m ->
                val ids = CatalogMembership.categories(m)
                val noAdult = ids.none { adultPredicate(categoryNames[it].orEmpty()) }
                val byCategory = ids.any { it in kidsIds }
                // Title hits are stored by streamId, but each entry still has to pass the adult
                // check on its own.
                val byTitle = titleHintIds.contains(m.streamId)
                noAdult && (byCategory || byTitle)
            }
            .distinctBy { it.streamId }
            .take(limit)
            .toList()
    }

    /** Palavras-chave para o grupo de categoria de animes (nome normalizado contém o termo). */
    val ANIME_SERIES_CATEGORY_KEYWORDS: List<String> = listOf(
        "> ANIMES",
        "> ANIMES,",
        "> ANIME",
        "> Animes",
        "> Anime",
        "ANIMES",
        "ANIME",
        "Animes",
        "Anime",
        "Crunchyroll",
    )

    /**
     * IDs (sem espaços nas pontas) das categorias cujo nome contém alguma de [ANIME_SERIES_CATEGORY_KEYWORDS].
     */
    fun animeSeriesCategoryIds(categories: List<Category>): Set<String> =
        categories
            .filter { categoryContainsAnyKeyword(it.categoryName, ANIME_SERIES_CATEGORY_KEYWORDS) }
            .map { it.categoryId.trim() }
            .toSet()

    /**
     * Série conta como anime se o categoryId ou alguma categoria de [CatalogMembership.categories]
     * está em [animeCategoryIds], ou se o nome da categoria ou o **nome da série** casa com
     * [ANIME_SERIES_CATEGORY_KEYWORDS].
     */
    fun isAnimeSeriesStream(s: SeriesStream, animeCategoryIds: Set<String>): Boolean {
        // A blank id counts as absent. Trimming matches the trimmed ids built by
        // animeSeriesCategoryIds.
        val cid = s.categoryId?.trim()?.takeIf { it.isNotEmpty() }
        if (cid != null && cid in animeCategoryIds) return true
        if (CatalogMembership.categories(s).any { it in animeCategoryIds }) {
            return true
        }
        val categoryNameMatches = s.categoryName
            ?.takeIf { it.isNotBlank() }
            ?.let { categoryContainsAnyKeyword(it, ANIME_SERIES_CATEGORY_KEYWORDS) } == true
        if (categoryNameMatches) return true
        // The series' own name is tested last, so a title containing "anime" counts even when its
        // category does not.
        return s.name?.takeIf { it.isNotBlank() }
            ?.let { categoryContainsAnyKeyword(it, ANIME_SERIES_CATEGORY_KEYWORDS) } == true
    }

    /**
     * Palavras-chave **sem** prefixo "> " para temas amplos de séries (drama, suspense, ação…).
     */
    val BROAD_SERIES_SHOWCASE_KEYWORDS: List<String> = listOf(
        "drama",
        "suspense",
        "ação",
        "acao",
        "action",
        "aventura",
        "adventure",
        "ficção",
        "ficcao",
        "novela",
        "serie",
        "series",
        "série",
        "temporada",
    )

    fun matchesBroadShowcaseTopic(text: String?): Boolean =
        text?.isNotBlank() == true && categoryContainsAnyKeyword(text, BROAD_SERIES_SHOWCASE_KEYWORDS)

    /** Primeira categoria cujo nome bate em qualquer uma das palavras‑chave (ordem da lista). */
    fun findSeriesCategoryByKeywords(categories: List<Category>, keywords: Iterable<String>): Category? {
        // Keyword order sets priority. A match on an earlier keyword wins over any category
        // matched only by a later keyword.
        for (k in keywords) {
            val hit = categories.firstOrNull { categoryContainsKeyword(it.categoryName, k) }
            if (hit != null) return hit
        }
        return null
    }

    /**
     * Heurística: nome do **grupo** de séries contém `novela` após normalização.
     */
    fun categoryNameLooksLikeNovela(name: String?): Boolean {
        if (name.isNullOrBlank()) return false
        return normalizeForMatch(name).contains("novela")
    }

    /**
     * Ids are trimmed, and empty ids are dropped.
     */
    fun novelaSeriesCategoryIds(categories: List<Category>): Set<String> =
        categories.filter { categoryNameLooksLikeNovela(it.categoryName) }.map { it.categoryId.trim() }.filter { it.isNotEmpty() }.toSet()
}
