/*
 * Stand-in for the relay server (a plain JVM program, plain TCP, newline-delimited JSON), serving
 * what RelayLink and the technician stand-in send. Modes of a connection's first line:
 *  control     the enrollment token of relay_config.json gets a new device token; after that only
 *              that device's token is accepted. The link is kept and gets "incoming" lines.
 *  host_tunnel a session token it issued plus the device's token: after the ok line the tunnel is
 *              joined byte for byte to the technician's waiting connection.
 *  audit       device token checked, the event printed, one reply line.
 *  controller  a technician asks for a device ID, with its name, id and public key.
 * Device tokens are kept in target/relay-devices.json. It prints one line for each thing it does.
 */
package conectapc.stubs

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

object RelayStub {
    private val tokensFile = File("target/relay-devices.json")
    private val tokens = JSONObject()
    private val online = ConcurrentHashMap<String, Socket>()
    private val waiting = ConcurrentHashMap<String, Pair<String, Socket>>()

    @JvmStatic
    fun main(args: Array<String>) {
        if (tokensFile.isFile) JSONObject(tokensFile.readText()).let { saved -> saved.keys().forEach { tokens.put(it, saved.get(it)) } }
        val server = ServerSocket(StubNet.port)
        log("relay ouvindo em ${StubNet.port}")
        while (true) {
            val socket = server.accept()
            Thread { serve(socket) }.start()
        }
    }

    private fun log(text: String) = println("[relay] $text")

    private fun reply(socket: Socket, ok: Boolean, error: String = "", extra: JSONObject = JSONObject()) {
        if (!ok) extra.put("error", error)
        StubNet.writeLine(socket.getOutputStream(), extra.put("ok", ok))
    }

    private fun tokenOk(id: String, token: String) =
        synchronized(tokens) { token.isNotEmpty() && tokens.optString(id) == token }

    private fun serve(socket: Socket) {
        var keep = false
        try {
            val first = StubNet.readLine(socket.getInputStream())
            val id = first.optString("id")
            when (first.optString("mode")) {
                "control" -> { control(socket, first); return }
                "audit" -> if (tokenOk(id, first.optString("device_token"))) {
                    log("auditoria de $id: ${first.optString("event")} sessão=${first.optString("session")} ${first.optJSONObject("detail")}")
                    reply(socket, true)
                } else reply(socket, false, "Token do dispositivo inválido.")
                "host_tunnel" -> {
                    val entry = waiting.remove(first.optString("session"))
                    if (entry == null || entry.first != id || !tokenOk(id, first.optString("device_token"))) {
                        log("túnel recusado para $id")
                        return reply(socket, false, "Sessão inválida.")
                    }
                    reply(socket, true)
                    reply(entry.second, true)
                    log("túnel da sessão ${first.optString("session")} unido")
                    keep = true
                    join(socket, entry.second)
                }
                "controller" -> {
                    val target = first.optString("target")
                    val device = online[target]
                    if (device == null) {
                        log("técnico ${first.optString("name")} pediu $target: offline")
                        return reply(socket, false, "Dispositivo não encontrado ou offline.")
                    }
                    val session = UUID.randomUUID().toString()
                    waiting[session] = target to socket
                    keep = true
                    StubNet.writeLine(device.getOutputStream(), JSONObject().put("type", "incoming")
                        .put("session", session).put("controller", first.optString("name"))
                        .put("controller_id", first.optString("controller_id"))
                        .put("controller_key", first.optString("public_key")))
                    log("técnico ${first.optString("name")} pediu $target: sessão $session")
                }
                else -> reply(socket, false, "Modo desconhecido.")
            }
        } catch (e: Exception) {
            log("conexão encerrada: ${e.message}")
        } finally {
            if (!keep) runCatching { socket.close() }
        }
    }

    private fun control(socket: Socket, hello: JSONObject) {
        val id = hello.optString("id")
        val extra = JSONObject()
        val known = synchronized(tokens) { tokens.has(id) }
        when {
            tokenOk(id, hello.optString("device_token")) -> {}
            !known && hello.optString("enrollment_token") == StubNet.config.optString("enrollment_token") -> {
                val token = UUID.randomUUID().toString()
                synchronized(tokens) {
                    tokens.put(id, token)
                    tokensFile.parentFile.mkdirs()
                    tokensFile.writeText(tokens.toString())
                }
                extra.put("device_token", token)
                log("dispositivo $id inscrito")
            }
            else -> {
                log("registro de $id recusado")
                return reply(socket, false, "Registro recusado: token inválido.")
            }
        }
        online.put(id, socket)?.let { runCatching { it.close() } }
        reply(socket, true, extra = extra)
        log("dispositivo $id (${hello.optString("name")}) online")
        try {
            while (true) StubNet.readLine(socket.getInputStream())
        } finally {
            online.remove(id, socket)
            log("dispositivo $id offline")
        }
    }

    private fun join(a: Socket, b: Socket) {
        fun pump(from: Socket, to: Socket) = Thread {
            try { from.getInputStream().transferTo(to.getOutputStream()) } catch (_: Exception) {}
            runCatching { from.close() }
            runCatching { to.close() }
        }.start()
        pump(a, b)
        pump(b, a)
    }
}
