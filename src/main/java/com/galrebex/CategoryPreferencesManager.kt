package com.galrebex

import android.content.Context

/**
 * Gestiona el ORDEN, VISIBILIDAD y NOMBRES PERSONALIZADOS de las categorías de cada sección.
 * Prioridad: remoto (DB/API via DataHolder.categoryPreferences) → local (SharedPreferences).
 * Categorías especiales (Favoritos, (+), todos) nunca se ocultan.
 */
object CategoryPreferencesManager {

    private const val PREF = "CATEGORY_ORDER_PREFS"
    private const val KEY_ORDER_PREFIX = "order_"
    private const val KEY_HIDDEN_PREFIX = "hidden_"

    const val TYPE_LIVE    = "live"
    const val TYPE_MOVIES  = "movies"
    const val TYPE_SERIES  = "series"
    const val TYPE_KIDS    = "kids"
    const val TYPE_NOVELAS = "novelas"
    const val TYPE_ANIME   = "anime"  // anime usa solo categoryId (sin prefijo)

    // IDs especiales que nunca se ocultan ni se filtran del listado final
    private val lockedIds = setOf("-1", "0", "__favorites__", "__continue__")

    /**
     * Aplica orden, visibilidad y nombre personalizado.
     * Si hay config remota → solo remoto.
     * Si no hay config remota → local.
     */
    fun apply(context: Context, type: String, categories: List<Category>): List<Category> {
        // Remote config replaces local entirely for this type, so local order and hidden ids are
        // ignored while any remote entry exists.
        val hasRemote = DataHolder.categoryPreferences?.forType(type)?.isNotEmpty() == true
        return if (hasRemote) applyGlobal(type, categories) else applyLocal(context, type, categories)
    }

    // ─── Remoto (DB/API) ─────────────────────────────────────────────────────

    fun applyGlobal(type: String, categories: List<Category>): List<Category> {
        if (categories.isEmpty()) return categories
        val list = DataHolder.categoryPreferences?.forType(type) ?: emptyList()
        if (list.isEmpty()) return categories

        // Índice de config por key (ej. "series:123")
        val globalOrderByKey = list.associateBy { it.key }

        // Prefijo de tipo según la convención de las keys remotas
        val keyPrefix = when (type) {
            // Keys are built as prefix plus categoryId, e.g. movies "12" becomes "vod:12". Kids
            // and movies share "vod:", and novelas and series share "series:", so the same remote
            // entries apply to both.
            TYPE_LIVE    -> ""
            TYPE_MOVIES  -> "vod:"
            TYPE_SERIES  -> "series:"
            TYPE_KIDS    -> "vod:"    // kids comparte prefijo vod con movies
            TYPE_NOVELAS -> "series:" // novelas comparte prefijo series con series
            TYPE_ANIME   -> ""        // anime usa solo categoryId
            else         -> ""
        }

        // Each category is paired with its input index so that categories with equal sort_order,
        // including all those without remote config, keep their original relative order.
        return categories.mapIndexedNotNull { idx, c ->
            val key = if (type == TYPE_ANIME) c.categoryId else "$keyPrefix${c.categoryId}"
            val pref = globalOrderByKey[key]

            // Filtrar si está oculto (salvo locked)
            if (pref != null && pref.is_visible == 0 && c.categoryId !in lockedIds) return@mapIndexedNotNull null

            // Aplicar nombre personalizado si existe
            val merged = if (pref != null && !pref.display_name.isNullOrBlank()) {
                c.copy(display_name = pref.display_name)
            } else c

            idx to merged
        }.sortedWith(compareBy({ (_, c) ->
            // Ordenar según sort_order; sin config van al final, manteniendo el orden original entre sí
            val key = if (type == TYPE_ANIME) c.categoryId else "$keyPrefix${c.categoryId}"
            // Categories without an entry sort after every configured one.
            globalOrderByKey[key]?.sort_order ?: Int.MAX_VALUE
        }, { (idx, _) -> idx })).map { (_, c) -> c }
    }

    // ─── Local (fallback SharedPreferences) ─────────────────────────────────

    private fun applyLocal(context: Context, type: String, categories: List<Category>): List<Category> {
        if (categories.isEmpty()) return categories
        val hidden = getHiddenIds(context, type)
        val savedOrder = getOrderIds(context, type)
        val orderMap = savedOrder.withIndex().associate { (i, id) -> id to i }

        // Las categorías "locked" (Favoritos, Todos, +) siempre van primero en su orden original
        val locked = categories.filter { c -> c.categoryId in lockedIds }
        val eligible = categories
            .withIndex()
            .filter { (_, c) -> c.categoryId !in lockedIds && c.categoryId !in hidden }
            .sortedWith(compareBy({ (_, c) -> orderMap[c.categoryId] ?: Int.MAX_VALUE }, { (idx, _) -> idx }))
            .map { (_, c) -> c }

        return locked + eligible
    }

    /**
     * Guarda el orden actual solo (sin tocar ocultos).
     */
    fun saveOrder(context: Context, type: String, categories: List<Category>) {
        // Locked ids are left out because applyLocal positions them itself.
        val ids = categories.filter { it.categoryId !in lockedIds }.map { it.categoryId }
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().putString(KEY_ORDER_PREFIX + type, ids.joinToString("||")).apply()
    }

    /**
     * Oculta o muestra una categoría (solo local).
     */
    fun setHidden(context: Context, type: String, categoryId: String, hidden: Boolean) {
        // Locked ids are never stored as hidden, so they cannot be filtered by applyLocal.
        if (categoryId in lockedIds) return
        val hiddenIds = getHiddenIds(context, type).toMutableSet()
        if (hidden) hiddenIds.add(categoryId) else hiddenIds.remove(categoryId)
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().putString(KEY_HIDDEN_PREFIX + type, hiddenIds.joinToString("||")).apply()
    }

    fun isHidden(context: Context, type: String, categoryId: String): Boolean =
        getHiddenIds(context, type).contains(categoryId)

    /**
     * A missing key reads as an empty string, which yields an empty list. Entries are trimmed and
     * blanks dropped.
     */
    fun getOrderIds(context: Context, type: String): List<String> =
        (context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getString(KEY_ORDER_PREFIX + type, "") ?: "")
            .split("||").map { it.trim() }.filter { it.isNotEmpty() }

    fun getHiddenIds(context: Context, type: String): Set<String> =
        (context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getString(KEY_HIDDEN_PREFIX + type, "") ?: "")
            .split("||").map { it.trim() }.filter { it.isNotEmpty() }.toSet()

    /**
     * Only local settings are cleared, so remote config for this type keeps applying.
     */
    fun reset(context: Context, type: String) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().remove(KEY_ORDER_PREFIX + type).remove(KEY_HIDDEN_PREFIX + type).apply()
    }
}
