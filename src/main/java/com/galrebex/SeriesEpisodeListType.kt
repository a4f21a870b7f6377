/*
 * A Gson TypeToken subclass that keeps List<SeriesEpisodeRef> available after generic type
 * erasure.
 */
package com.galrebex

import com.google.gson.reflect.TypeToken

class SeriesEpisodeListType : TypeToken<List<SeriesEpisodeRef>>()
