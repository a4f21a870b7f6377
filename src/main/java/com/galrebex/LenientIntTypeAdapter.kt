package com.galrebex

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * Reads an id or number that servers send as a number, a numeric text or junk. Anything that is
 * not a whole number in Int range becomes null instead of failing the whole list.
 */
class LenientIntTypeAdapter : TypeAdapter<Int?>() {
    override fun write(out: JsonWriter, value: Int?) {
        if (value == null) out.nullValue() else out.value(value)
    }

    override fun read(reader: JsonReader): Int? = when (reader.peek()) {
        JsonToken.NUMBER, JsonToken.STRING -> reader.nextString().trim().toDoubleOrNull()
            ?.takeIf { it % 1.0 == 0.0 && it >= Int.MIN_VALUE && it <= Int.MAX_VALUE }?.toInt()
        else -> { reader.skipValue(); null }
    }
}
