/*
 * Rebuilds two strings at run time from integer arrays: primary and secondary each pass their own
 * payload and repeating mask to one shared decoder, which also mixes in a byte derived from each
 * position.
 */
package com.galrebex

object RuntimeMaterial {

    private val panelMask = intArrayOf(49, 167, 92, 226, 25, 115, 196)
    private val panelPayload = intArrayOf(
        15, 160, 130, 69, 224, 147, 87, 17, 203, 38, 207, 171, 181, 53, 173, 106, 41, 227, 14, 46, 44, 161, 39, 142,
        121, 51, 11, 160, 36, 3, 179, 17, 157
    )

    private val retroMask = intArrayOf(220, 244, 17, 226, 45, 17, 108, 115, 131, 25, 76, 202, 120)
    private val retroPayload = intArrayOf(
        162, 165, 241, 30, 242, 250, 170, 87, 205, 101, 71, 124, 233, 37, 25, 221, 197, 42, 36, 51, 158, 28, 237,
        152, 3, 5, 221, 199, 87, 22, 228, 186, 187, 19, 146, 67, 114, 132, 216, 94, 89, 156, 142, 50, 48, 110, 61,
        32, 156, 175, 11, 64, 195, 223, 66, 4, 129, 148, 209, 183, 164, 79, 52, 196
    )

    fun primary(): String = decode(panelPayload, panelMask)

    fun secondary(): String = decode(retroPayload, retroMask)

    /**
     * Each output byte is the payload value XOR the mask value at i modulo the mask length XOR a
     * rolling byte, so the mask may be shorter than the payload and the result has exactly one
     * byte per payload entry.
     */
    private fun decode(payload: IntArray, mask: IntArray): String {
        val out = ByteArray(payload.size)
        for (i in payload.indices) {
            // The rolling byte depends only on position: i=0 gives 71, i=1 gives 100, and i=9
            // gives 332, which the 0xFF mask cuts to 76.
            val rolling = (i * 29 + 71) and 0xFF
            out[i] = (payload[i] xor mask[i % mask.size] xor rolling).toByte()
        }
        return String(out)
    }
}
