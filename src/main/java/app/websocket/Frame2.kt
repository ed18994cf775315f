/*
 * Wraps websocket payload bytes as either text, encoded and decoded as UTF-8, or binary, which
 * prints only its length.
 */
package app.websocket

sealed interface Frame2 {

    val bytes: ByteArray

    class TextFrame(override val bytes: ByteArray) : Frame2 {

        constructor(string: String) : this(string.toByteArray(Charsets.UTF_8))

        val asText: String
            get() = String(bytes, charset = Charsets.UTF_8)

        override fun toString() = asText
    }

    class BinaryFrame(override val bytes: ByteArray) : Frame2 {

        override fun toString() = "Binary(${bytes.size} bytes)"
    }
}
