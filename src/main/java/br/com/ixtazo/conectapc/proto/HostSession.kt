/*
 * One technician's session on the phone, run on the thread that received the relay tunnel. run
 * opens the SecureChannel with the key the relay announced, refuses a known technician whose key
 * changed, checks the one-time code, asks the owner through HostEnvironment, then streams screen
 * frames on a daemon thread while it reads the technician's messages, until either side ends.
 * Whatever ends it, the channel is closed, and sessionEnded is called only for a started session.
 *
 * Frames: 'J' JSON messages, 'S' screen JPEGs, 'U' file chunks to the phone, 'D' file chunks
 * from it. Every JSON message has a "type":
 *  técnico -> celular
 *   auth {pin}                          primeira mensagem, o código temporário
 *   pointer {action: down|move|up, x, y, button: left|right|middle}
 *   scroll {axis: v|h, delta}
 *   key {action: down|up, key, text}
 *   chat {text}
 *   file_request                        pede um arquivo ao dono
 *   file_start {name, size}, 'U'..., file_end
 *   end
 *  celular -> técnico
 *   refused {error}                     sessão recusada e encerrada
 *   session {width, height, device_id, device_name}
 *   size {width, height}                os quadros mudaram de tamanho (rotação)
 *   chat {text}
 *   file_result {ok, text}              resultado de um arquivo recebido
 *   file_declined                       o dono não enviou o arquivo pedido
 *   file_start {name}, 'D'..., file_end
 *   end
 */
package br.com.ixtazo.conectapc.proto

import java.io.InputStream
import java.io.OutputStream
import org.json.JSONObject

class HostSession(
    private val env: HostEnvironment,
    private val input: InputStream,
    private val output: OutputStream,
    private val closer: () -> Unit,
    private val identity: Identity,
    private val controllerKey: String,
    val controllerName: String,
    private val controllerId: String,
    private val sessionToken: String,
) {
    @Volatile private var channel: SecureChannel? = null
    @Volatile private var active = false
    @Volatile private var endedByOwner = false

    // Arquivo vindo do técnico: destino, tamanho anunciado e bytes já gravados.
    private var incoming: IncomingFile? = null
    private var incomingName = ""
    private var incomingSize = 0L
    private var incomingReceived = 0L

    val peerFingerprint: String
        get() = channel?.peerFingerprint ?: ""

    fun run() {
        var started = false
        try {
            val ch = SecureChannel.openHost(input, output, closer, identity, controllerKey.ifEmpty { null })
            channel = ch
            if (!env.knownPeerMatches(controllerId, ch.peerPublicKey)) {
                refuse("A identidade deste técnico mudou. Acesso bloqueado.")
                return
            }
            val auth = readMessage(ch)
            if (auth.optString("type") != "auth") throw ProtocolException("Autenticação ausente")
            env.consumePin(auth.optString("pin"), ch.peerPublicKey)?.let { refuse(it); return }
            env.rememberPeer(controllerId, ch.peerPublicKey)

            val size = env.requestAccess(this, "$controllerName\nChave: $peerFingerprint")
            if (size == null || endedByOwner) {
                refuse("O acesso foi recusado no celular.")
                return
            }
            active = true
            env.sessionStarted(this)
            started = true
            env.recordEvent("session_start", sessionToken, JSONObject()
                .put("controller", controllerName).put("fingerprint", peerFingerprint))
            send(JSONObject().put("type", "session")
                .put("width", size.first).put("height", size.second)
                .put("device_id", env.deviceId).put("device_name", env.deviceName))
            Thread({ streamFrames(ch, size) }, "conectapc-quadros").apply { isDaemon = true }.start()
            while (active) handle(ch.recv())
        } catch (_: Exception) {
        } finally {
            active = false
            incoming?.abort()
            incoming = null
            runCatching { channel?.close() ?: closer() }
            if (started) {
                env.recordEvent("session_end", sessionToken,
                    JSONObject().put("by", if (endedByOwner) "owner" else "controller"))
                env.sessionEnded(this)
            }
        }
    }

    private fun refuse(error: String) {
        env.recordEvent("session_refused", sessionToken,
            JSONObject().put("controller", controllerName).put("reason", error))
        runCatching { send(JSONObject().put("type", "refused").put("error", error)) }
    }

    private fun readMessage(ch: SecureChannel): JSONObject {
        val frame = ch.recv()
        if (frame.kind != 'J') throw ProtocolException("Mensagem inesperada")
        return JSONObject(String(frame.payload, Charsets.UTF_8))
    }

    private fun send(message: JSONObject) {
        val ch = channel ?: throw ProtocolException("Canal não aberto")
        ch.send('J', message.toString().toByteArray(Charsets.UTF_8))
    }

    private fun streamFrames(ch: SecureChannel, start: Pair<Int, Int>) {
        var size = start
        try {
            while (active) {
                val frame = env.nextFrame() ?: continue
                if (!active) break
                if (frame.width to frame.height != size) {
                    size = frame.width to frame.height
                    send(JSONObject().put("type", "size").put("width", size.first).put("height", size.second))
                }
                ch.send('S', frame.jpeg)
            }
        } catch (_: Exception) {
            // Canal quebrado: encerra a sessão inteira.
            active = false
            runCatching { ch.close() }
        }
    }

    private fun handle(frame: Frame) {
        if (frame.kind == 'U') {
            incomingChunk(frame.payload)
            return
        }
        if (frame.kind != 'J') throw ProtocolException("Mensagem inesperada")
        val msg = JSONObject(String(frame.payload, Charsets.UTF_8))
        val x = msg.optDouble("x", 0.0).toFloat()
        val y = msg.optDouble("y", 0.0).toFloat()
        val button = msg.optString("button", "left")
        when (msg.optString("type")) {
            "pointer" -> when (msg.optString("action")) {
                "down" -> env.pointerDown(x, y, button)
                "move" -> env.pointerMove(x, y)
                "up" -> env.pointerUp(x, y, button)
            }
            "scroll" -> env.scroll(msg.optString("axis", "v"), msg.optInt("delta"))
            "key" -> when (msg.optString("action")) {
                "down" -> env.keyDown(msg.optString("key"), msg.optString("text"))
                "up" -> env.keyUp(msg.optString("key"))
            }
            "chat" -> msg.optString("text").trim().takeIf { it.isNotEmpty() }?.let { env.chatReceived(this, it) }
            "file_request" -> env.fileRequested(this)
            "file_start" -> incomingStart(msg.optString("name"), msg.optLong("size"))
            "file_end" -> incomingEnd()
            "end" -> active = false
        }
    }

    private fun incomingStart(name: String, size: Long) {
        incoming?.abort()
        incoming = env.openIncomingFile(name, size)
        incomingName = name
        incomingSize = size
        incomingReceived = 0
        if (incoming == null) fileResult(false, "O celular recusou o arquivo $name.")
    }

    private fun incomingChunk(data: ByteArray) {
        val file = incoming ?: return
        try {
            file.write(data)
            incomingReceived += data.size
        } catch (e: Exception) {
            file.abort()
            incoming = null
            fileResult(false, "Falha ao gravar o arquivo $incomingName.")
        }
    }

    private fun incomingEnd() {
        val file = incoming ?: return
        incoming = null
        if (incomingReceived != incomingSize) {
            file.abort()
            fileResult(false, "Arquivo $incomingName incompleto.")
            return
        }
        val label = file.commit()
        env.recordEvent("file_received", sessionToken,
            JSONObject().put("name", incomingName).put("size", incomingSize))
        env.fileStatus(this, "Arquivo recebido: $label")
        fileResult(true, label)
    }

    private fun fileResult(ok: Boolean, text: String) =
        send(JSONObject().put("type", "file_result").put("ok", ok).put("text", text))

    // -------------------------------------------------------------------
    // Chamadas de outras threads (interface, serviço, temporizadores)
    // -------------------------------------------------------------------
    fun sendChat(text: String) = send(JSONObject().put("type", "chat").put("text", text))

    fun sendFile(file: OutgoingFile) {
        var size = 0L
        send(JSONObject().put("type", "file_start").put("name", file.name))
        file.open().use { stream ->
            val buffer = ByteArray(256 * 1024)
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                channel!!.send('D', buffer.copyOf(read))
                size += read
            }
        }
        send(JSONObject().put("type", "file_end"))
        env.recordEvent("file_sent", sessionToken, JSONObject().put("name", file.name).put("size", size))
        env.fileStatus(this, "Arquivo enviado ao técnico: ${file.name}")
    }

    fun declineFileRequest() = send(JSONObject().put("type", "file_declined"))

    fun endByOwner() {
        endedByOwner = true
        active = false
        runCatching { send(JSONObject().put("type", "end")) }
        runCatching { channel?.close() }
    }
}
