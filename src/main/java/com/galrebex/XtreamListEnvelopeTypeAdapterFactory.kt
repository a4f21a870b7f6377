package com.galrebex

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.io.StringReader
import java.lang.reflect.ParameterizedType

/**
 * Reads lists that may come wrapped in an envelope object under one of [envelopeKeys],
 * as an object whose values are the list rows, or encoded inside a JSON string.
 * Objects without a known envelope key are scanned for object values that look like
 * Xtream rows (numeric key, or a stream_id / series_id / category_id property).
 *
 * Plain JSON arrays (`[{...},...]`) are handed to Gson's normal list adapter.
 */
object XtreamListEnvelopeTypeAdapterFactory : TypeAdapterFactory {

    private val envelopeKeys = listOf(
        "data", "results", "items", "categories", "movies", "vod",
        "series", "streams", "channels", "response", "output",
    )

    override fun <T : Any?> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        // Non-list types return null so Gson falls through to other factories.
        if (!List::class.java.isAssignableFrom(type.rawType)) return null

        // The delegate skips this factory, so plain arrays are read without recursing back here.
        val delegate = gson.getDelegateAdapter(this, type) as TypeAdapter<Any?>
        // A raw List has no element type to convert rows with, so it is left to other factories.
        val pt = type.type as? ParameterizedType ?: return null
        val elemType = pt.actualTypeArguments.firstOrNull() ?: return null
        val elemAdapter = gson.getAdapter(TypeToken.get(elemType)) as TypeAdapter<Any?>

        @Suppress("UNCHECKED_CAST")
        return object : TypeAdapter<Any?>() {
            override fun write(out: JsonWriter, value: Any?) {
                // Writing always emits a plain array, never an envelope.
                delegate.write(out, value)
            }

            // A top-level JSON null never reaches here, because nullSafe returns null for it.
            override fun read(reader: JsonReader): Any? = readList(reader, depth = 0)

            private fun readList(reader: JsonReader, depth: Int): List<Any?> {
                // Caps recursion through nested envelopes and JSON-in-string values; past 8 levels
                // the value is skipped and read as empty.
                if (depth > 8) {
                    reader.skipValue()
                    return emptyList()
                }
                return when (reader.peek()) {
                    JsonToken.BEGIN_ARRAY -> {
                        // Simple [{...},...] — let Gson's normal list adapter handle it.
                        val result = delegate.read(reader)
                        @Suppress("UNCHECKED_CAST")
                        result as? List<Any?> ?: emptyList()
                    }
                    JsonToken.BEGIN_OBJECT -> {
                        var fromKnownKey: List<Any?>? = null
                        val fromGeneric = mutableListOf<Any?>()
                        reader.beginObject()
                        while (reader.hasNext()) {
                            val name = reader.nextName()
                            when {
                                // A null envelope value leaves the slot open for a later envelope
                                // key.
                                name in envelopeKeys && fromKnownKey == null -> {
                                    fromKnownKey = if (reader.peek() == JsonToken.NULL) {
                                        reader.nextNull()
                                        null
                                    } else {
                                        readList(reader, depth + 1)
                                    }
                                }
                                // Once an envelope list is taken, other members are skipped
                                // without parsing.
                                fromKnownKey == null && reader.peek() == JsonToken.BEGIN_OBJECT -> {
                                    // Check if this object "looks like" an Xtream item (has stream_id,
                                    // series_id or category_id, OR the key itself is a numeric ID like "0", "1", ...).
                                    val je = JsonParser.parseReader(reader)
                                    val jo = je.asJsonObject
                                    val isNumKey = name.toLongOrNull() != null
                                    if (isNumKey || jo.has("stream_id") || jo.has("series_id") || jo.has("category_id")) {
                                        // Each row is converted on its own; rows converting to
                                        // null are dropped.
                                        val converted: Any? = elemAdapter.fromJsonTree(je)
                                        converted?.let { fromGeneric.add(it) }
                                    }
                                }
                                else -> reader.skipValue()
                            }
                        }
                        reader.endObject()
                        // An envelope list wins even when empty, so {"0":{...},"data":[]} reads as
                        // empty.
                        fromKnownKey ?: fromGeneric
                    }
                    JsonToken.STRING -> {
                        // The list may arrive encoded inside a JSON string.
                        val raw = reader.nextString().trim()
                        if (raw.startsWith("[") || raw.startsWith("{")) {
                            JsonReader(StringReader(raw)).use { inner: JsonReader -> readList(inner, depth + 1) }
                        } else {
                            // Any other string, such as "" or "none", reads as an empty list.
                            emptyList()
                        }
                    }
                    else -> {
                        // Numbers, booleans and nested nulls read as an empty list.
                        reader.skipValue()
                        emptyList()
                    }
                }
            }
        }.nullSafe() as TypeAdapter<T>
    }
}
