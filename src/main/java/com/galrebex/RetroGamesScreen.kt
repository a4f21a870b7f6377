/*
 * Exposes the inherited RetroGamesActivity behaviour under this class name, adding nothing.
 */
package com.galrebex

class RetroGamesScreen : RetroGamesActivity()
