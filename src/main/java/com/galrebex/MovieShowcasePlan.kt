package com.galrebex

object MovieShowcasePlan {

    // Four banner slots followed by two cinema slots, cycling through each pool.
    fun <T> slots(banners: List<T>, cinema: List<T>, fallback: List<T>): List<T> {
        // An empty pool borrows the fallback; if both stay empty, no slots are produced.
        val safeHeroPool = banners.ifEmpty { fallback }
        val safeCinemaPool = cinema.ifEmpty { fallback }
        if (safeHeroPool.isEmpty() || safeCinemaPool.isEmpty()) return emptyList()

        // Indexes wrap, so banners [A, B] fill the four slots as A, B, A, B.
        val hero = List(4) { safeHeroPool[it % safeHeroPool.size] }
        val cinemaSlots = List(2) { safeCinemaPool[it % safeCinemaPool.size] }
        return hero + cinemaSlots
    }
}
