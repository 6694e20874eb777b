/*
 * Defines the length-prefixed frame format used by both channel layers and the encodings the
 * handshake signs. writeFrame and readFrame enforce a size table per kind, and readExact fills
 * buffers across partial reads. b64 and unb64 handle URL-safe base64. canonicalJson produces
 * deterministic JSON text, so both sides hash identical transcripts.
 */
package br.com.ixtazo.conectapc.proto

import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.util.Base64

import org.json.JSONArray
import org.json.JSONObject

object Wire {
    /**
     * Gives the maximum payload bytes for each frame kind, and a kind missing here is refused both
     * when reading and when writing. The 'E' entry allows 64 bytes over 12 MiB for the counter,
     * kind byte and tag, which need 25.
     */
    private val limits = mapOf(
        'J' to 256 * 1024,
        'H' to 64 * 1024,
        'S' to 12 * 1024 * 1024,
        'T' to 12 * 1024 * 1024,
        'U' to 1024 * 1024,
        'D' to 1024 * 1024,
        'E' to (12 * 1024 * 1024) + 64
    )

    fun limitOf(kind: Char): Int = limits[kind] ?: throw ProtocolException("Tipo de frame não permitido")

    fun writeFrame(out: OutputStream, kind: Char, payload: ByteArray) {
        if (payload.size > limitOf(kind)) throw ProtocolException("Frame excede o limite permitido")
        // 1-byte kind, 4-byte big-endian length, then the payload
        val frame = ByteArray(payload.size + 5)
        frame[0] = kind.code.toByte()
        frame[1] = (payload.size ushr 24).toByte()
        frame[2] = (payload.size ushr 16).toByte()
        frame[3] = (payload.size ushr 8).toByte()
        frame[4] = payload.size.toByte()
        payload.copyInto(frame, 5)
        out.write(frame)
        out.flush()
    }

    fun readFrame(input: InputStream): Frame {
        val header = readExact(input, 5)
        val kind = (header[0].toInt() and 0xff).toChar()
        val length = ((header[1].toInt() and 0xff) shl 24) or
            ((header[2].toInt() and 0xff) shl 16) or
            ((header[3].toInt() and 0xff) shl 8) or
            (header[4].toInt() and 0xff)
        // A first length byte of 0x80 or more makes the Int negative, so that case is rejected
        // together with oversized lengths before any buffer is allocated.
        if (length < 0 || length > limitOf(kind)) throw ProtocolException("Frame excede o limite permitido")
        return Frame(kind, readExact(input, length))
    }

    fun readExact(input: InputStream, count: Int): ByteArray {
        val result = ByteArray(count)
        var offset = 0
        // read may return fewer bytes than requested, so the loop continues, and -1 means the
        // stream ended in the middle of a frame.
        while (offset < count) {
            val read = input.read(result, offset, count - offset)
            if (read < 0) throw EOFException("Conexão encerrada")
            offset += read
        }
        return result
    }

    fun b64(data: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(data)

    /**
     * Trailing '=' is stripped so padded input decodes too, and any invalid character makes the
     * decoder throw.
     */
    fun unb64(value: String): ByteArray =
        Base64.getUrlDecoder().decode(value.trimEnd('='))

    fun canonicalJson(value: Any?): String = buildString { writeCanonical(this, value) }

    /**
     * Keys are sorted and no whitespace is written, so {"b":1,"a":true} always becomes
     * {"a":true,"b":1}. Only Int and Long numbers are accepted, and other numbers or unknown types
     * throw.
     */
    private fun writeCanonical(out: StringBuilder, value: Any?) {
        when (value) {
            null, JSONObject.NULL -> out.append("null")
            is Boolean -> out.append(if (value) "true" else "false")
            is Int, is Long -> out.append(value.toString())
            is Number -> throw ProtocolException("Número não suportado no handshake")
            is String -> writeString(out, value)
            is JSONObject -> {
                out.append('{')
                value.keys().asSequence().toList().sorted().forEachIndexed { index, key ->
                    if (index > 0) out.append(',')
                    writeString(out, key)
                    out.append(':')
                    writeCanonical(out, value.get(key))
                }
                out.append('}')
            }
            is JSONArray -> {
                out.append('[')
                for (index in 0 until value.length()) {
                    if (index > 0) out.append(',')
                    writeCanonical(out, value.get(index))
                }
                out.append(']')
            }
            else -> throw ProtocolException("Valor não suportado no handshake")
        }
    }

    private fun writeString(out: StringBuilder, text: String) {
        out.append('"')
        text.forEach { character ->
            when (character) {
                '"' -> out.append("\\\"")
                '\\' -> out.append("\\\\")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                '\b' -> out.append("\\b")
                '\u000C' -> out.append("\\f")
                in ' '..'~' -> out.append(character)
                else -> out.append("\\u").append("%04x".format(character.code))
            }
        }
        out.append('"')
    }
}
