package com.galrebex

/** The panel's home buttons (config field `main_buttons`); kept in DataHolder, read by no screen. */
data class MainButtons(
    val movies: Int = 1,
    val series: Int = 1,
    val live: Int = 1
)
