/*
 * Lists three content kinds: LIVE, VOD and SERIES.
 */
package com.galrebex

enum class ContentType { LIVE, VOD, SERIES }
