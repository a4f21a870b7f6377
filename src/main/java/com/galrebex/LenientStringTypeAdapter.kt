package com.galrebex

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * Reads a text field that servers send as text, a number or an array of ids. An array becomes its
 * values joined by commas (CatalogMembership splits them again); an object becomes null.
 */
class LenientStringTypeAdapter : TypeAdapter<String?>() {
    override fun write(out: JsonWriter, value: String?) {
        if (value == null) out.nullValue() else out.value(value)
    }

    override fun read(reader: JsonReader): String? = when (reader.peek()) {
        JsonToken.STRING, JsonToken.NUMBER -> reader.nextString()
        JsonToken.BOOLEAN -> reader.nextBoolean().toString()
        JsonToken.BEGIN_ARRAY -> readLenientStrings(reader).joinToString(",")
        else -> { reader.skipValue(); null }
    }
}
