package com.galrebex

import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.io.StringReader

/**
 * Reads a list of texts that servers send as an array, a single text, a text holding a JSON
 * array, or a number. Blank entries are dropped; a single URL is never split on commas.
 */
class LenientStringListTypeAdapter : TypeAdapter<List<String>?>() {
    override fun write(out: JsonWriter, value: List<String>?) {
        if (value == null) { out.nullValue(); return }
        out.beginArray()
        value.forEach { out.value(it) }
        out.endArray()
    }

    override fun read(reader: JsonReader): List<String>? = when (reader.peek()) {
        JsonToken.BEGIN_ARRAY -> readLenientStrings(reader)
        JsonToken.STRING -> {
            val text = reader.nextString().trim()
            when {
                text.isEmpty() -> emptyList()
                text.startsWith("[") -> runCatching {
                    readLenientStrings(JsonReader(StringReader(text)).apply { isLenient = true })
                }.getOrDefault(listOf(text))
                else -> listOf(text)
            }
        }
        JsonToken.NUMBER, JsonToken.BOOLEAN -> listOf(JsonParser.parseReader(reader).asString)
        JsonToken.BEGIN_OBJECT -> {
            val values = mutableListOf<String>()
            reader.beginObject()
            while (reader.hasNext()) {
                reader.nextName()
                values += readLenientStrings(reader, single = true)
            }
            reader.endObject()
            values
        }
        else -> { reader.skipValue(); null }
    }
}

/**
 * The primitive values of an array (or, with [single], of one value), as trimmed non-blank texts;
 * nulls and nested containers are skipped.
 */
internal fun readLenientStrings(reader: JsonReader, single: Boolean = false): List<String> {
    val out = mutableListOf<String>()
    fun one() {
        when (reader.peek()) {
            JsonToken.STRING, JsonToken.NUMBER -> reader.nextString().trim().takeIf { it.isNotEmpty() }?.let { out += it }
            JsonToken.BOOLEAN -> out += reader.nextBoolean().toString()
            else -> reader.skipValue()
        }
    }
    if (single) { one(); return out }
    reader.beginArray()
    while (reader.hasNext()) one()
    reader.endArray()
    return out
}
