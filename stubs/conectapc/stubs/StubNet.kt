/*
 * Stand-in helper shared by the relay and technician stand-ins: the relay settings from the app's
 * own relay_config.json, and newline-delimited JSON lines read a byte at a time, so nothing past
 * the newline is taken from a socket that is handed on.
 */
package conectapc.stubs

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import org.json.JSONObject

object StubNet {
    val config: JSONObject by lazy { JSONObject(File("src/main/assets/relay_config.json").readText()) }
    val host: String get() = config.optString("host", "localhost")
    val port: Int get() = config.optInt("port")

    fun readLine(input: InputStream): JSONObject {
        val line = ByteArrayOutputStream()
        while (true) {
            val value = input.read()
            if (value < 0) throw EOFException("conexão encerrada")
            if (value == '\n'.code) return JSONObject(line.toString(Charsets.UTF_8))
            line.write(value)
        }
    }

    fun writeLine(output: OutputStream, message: JSONObject) = synchronized(output) {
        output.write((message.toString() + "\n").toByteArray(Charsets.UTF_8))
        output.flush()
    }
}
