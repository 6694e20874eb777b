/*
 * Maintains a device's link to a relay server using newline-delimited JSON messages over TLS, or
 * over plain TCP only in insecure development mode. start launches two daemon threads. controlLoop
 * registers the device, pings when idle, and spawns a thread per incoming session that opens a
 * separate tunnel and hands it to the RelayListener. eventLoop drains the audit queue filled by
 * recordEvent, sending each event on its own short connection while the control link is online.
 * The volatile fields online, stopped and controlSocket are shared between these threads.
 */
package br.com.ixtazo.conectapc.proto

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import org.json.JSONObject

/**
 * Keeps the control connection to the relay server, opens session tunnels
 * and delivers queued audit events.
 */
class RelayLink(
    private val config: RelayConfig,
    private val identity: Identity,
    private val deviceName: String,
    private val appVersion: String,
    private val listener: RelayListener
) {
    /**
     * Held only while a control connection is open, so stop can close it from another thread and
     * break the blocking read.
     */
    @Volatile private var controlSocket: Socket? = null
    /**
     * True from a successful registration reply until that control connection ends; eventLoop
     * holds events back while it is false.
     */
    @Volatile var online: Boolean = false
        private set
    @Volatile private var stopped = false
    /**
     * Audit events waiting to be sent; deferred or failed events are put back at the head, so
     * their order is kept.
     */
    private val events = LinkedBlockingDeque<JSONObject>()

    fun start() {
        Thread({ controlLoop() }, "conectapc-relay").apply { isDaemon = true }.start()
        Thread({ eventLoop() }, "conectapc-eventos").apply { isDaemon = true }.start()
    }

    fun stop() {
        // Closing the control socket makes the blocked read throw, so controlLoop sees stopped and
        // exits instead of retrying; the event thread notices within its five-second poll or after
        // its current sleep.
        stopped = true
        runCatching { controlSocket?.close() }
    }

    /**
     * Queues an audit event for the given session; ignored when the session token is empty.
     */
    fun recordEvent(event: String, sessionToken: String, detail: JSONObject) {
        if (sessionToken.isEmpty()) return
        // Timestamps are epoch seconds; a caller-supplied at in detail is kept, otherwise it gets
        // the same value as ts, and detail is modified in place.
        val now = System.currentTimeMillis() / 1000
        if (!detail.has("at")) detail.put("at", now)
        events.add(JSONObject()
            .put("ts", now)
            .put("event", event)
            .put("session", sessionToken)
            .put("detail", detail))
    }

    /**
     * The timeout serves as both connect and read timeout for the handshake and first reply;
     * callers change soTimeout afterwards.
     */
    private fun openSocket(timeoutMs: Int): Socket {
        if (config.host.isEmpty()) throw IOException("Servidor não configurado.")
        val tcp = Socket()
        tcp.connect(InetSocketAddress(config.host, config.port), timeoutMs)
        tcp.soTimeout = timeoutMs
        tcp.tcpNoDelay = true
        if (!config.tls) {
            if (!config.allowInsecureDev) {
                tcp.close()
                throw IOException("Conexão sem TLS bloqueada.")
            }
            return tcp
        }
        // The name used for TLS and the hostname check falls back to the host when no server name
        // is configured.
        val name = config.serverName.ifEmpty { config.host }
        try {
            // The SSL socket wraps the already-connected TCP socket with autoClose true, so
            // closing ssl also closes tcp.
            val ssl = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(tcp, name, config.port, true) as SSLSocket
            ssl.soTimeout = timeoutMs
            ssl.startHandshake()
            // The handshake validates the certificate chain; this extra check ties the certificate
            // to name.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(name, ssl.session)) {
                ssl.close()
                throw IOException("O certificado do servidor não corresponde a $name.")
            }
            return ssl
        } catch (exc: Exception) {
            // Closes the raw socket on any failure, including a hostname mismatch, then rethrows
            // the original error to the caller.
            runCatching { tcp.close() }
            throw exc
        }
    }

    private fun controlLoop() {
        // Reset to 1000 after each registration and multiplied by 1.7 per failure: 1000, 1700,
        // 2890, 4913, 8352, 14198, then capped at 15000 ms.
        var delay = 1000L
        // Reconnects until stopped, backing off between failed attempts.
        while (!stopped) {
            var socket: Socket? = null
            try {
                listener.relayStatus("Conectando ao servidor…", false)
                socket = openSocket(12000)
                controlSocket = socket
                val lines = LineReader(socket.getInputStream())
                // The enrollment token is sent only while the device has no device token, so a
                // registered device authenticates with its device token alone.
                sendLine(socket, JSONObject()
                    .put("mode", "control")
                    .put("id", identity.deviceId)
                    .put("name", deviceName)
                    .put("role", "client")
                    .put("version", appVersion)
                    .put("public_key", identity.publicKey)
                    .put("device_token", identity.deviceToken)
                    .put("enrollment_token", if (identity.deviceToken.isEmpty()) config.enrollmentToken else ""))

                // The first reply must carry ok; the server's already-online refusal is shown as a
                // reconnecting status and retried like any other failure.
                val hello = lines.readLine()
                if (!hello.optBoolean("ok")) {
                    val error = hello.optString("error", "Registro recusado pelo servidor.")
                    throw IOException(if ("já está online" in error) "Reconectando ao servidor…" else error)
                }
                // A non-empty token in the reply replaces the stored one, and the listener is told
                // about the changed identity.
                hello.optString("device_token").takeIf { it.isNotEmpty() }?.let {
                    identity.deviceToken = it
                    listener.identityChanged(identity)
                }
                // After registration, 15 seconds without a message triggers a ping rather than a
                // disconnect.
                socket.soTimeout = 15000
                online = true
                delay = 1000L
                listener.relayStatus("Pronto para receber acesso", true)

                while (!stopped) {
                    val message = try {
                        lines.readLine()
                    } catch (_: SocketTimeoutException) {
                        // Idle read timeout: keep the connection alive.
                        sendLine(socket, JSONObject().put("type", "ping"))
                        continue
                    }
                    // Only incoming messages that carry a session token are acted on; any other
                    // type is ignored.
                    if (message.optString("type") != "incoming") continue
                    val session = message.optString("session")
                    if (session.isEmpty()) continue
                    val controller = message.optString("controller", "Técnico")
                    val controllerId = message.optString("controller_id")
                    val controllerKey = message.optString("controller_key")
                    // Each session is accepted on its own thread, so tunnel setup does not block
                    // reading the control connection.
                    Thread(
                        { acceptSession(session, controller, controllerId, controllerKey) },
                        "conectapc-sessao"
                    ).apply { isDaemon = true }.start()
                }
            } catch (exc: Exception) {
                // Any failure, including the socket closed by stop, ends this connection; status
                // is reported only when not stopping.
                if (!stopped) listener.relayStatus(exc.message?.ifBlank { null } ?: "Sem conexão com o servidor", false)
            } finally {
                online = false
                runCatching { socket?.close() }
                // Clears the shared reference only if it still points at this attempt's socket.
                if (controlSocket === socket) controlSocket = null
            }
            if (stopped) break
            Thread.sleep(delay)
            delay = minOf(15000L, (delay * 1.7).toLong())
        }
    }

    /**
     * Reads one byte at a time, so nothing past the newline is taken from the stream; this matters
     * because the tunnel socket is handed on after its reply.
     */
    private class LineReader(private val input: InputStream) {
        private val pending = ByteArrayOutputStream()

        /**
         * Reads one newline-terminated JSON message.
         */
        fun readLine(): JSONObject {
            // Reaching 65536 buffered bytes without a newline throws instead of growing the buffer
            // further.
            while (pending.size() < MAX_LINE) {
                val value = input.read()
                if (value < 0) throw EOFException("Conexão com o servidor encerrada.")
                if (value == '\n'.code) {
                    // Bytes are decoded only once the whole line is in, so multi-byte UTF-8
                    // characters are never split.
                    val line = pending.toByteArray().toString(Charsets.UTF_8)
                    pending.reset()
                    return try {
                        JSONObject(line)
                    } catch (_: Exception) {
                        throw IOException("Resposta inválida do servidor.")
                    }
                }
                pending.write(value)
            }
            throw IOException("Mensagem de controle muito grande.")
        }
    }

    /**
     * Opens a second connection for the session; any failure before the relay accepts it drops the
     * session silently.
     */
    private fun acceptSession(session: String, controller: String, controllerId: String, controllerKey: String) {
        val tunnel = try {
            openSocket(15000)
        } catch (_: Exception) {
            return
        }
        var keepTunnel = false
        try {
            sendLine(tunnel, JSONObject()
                .put("mode", "host_tunnel")
                .put("session", session)
                .put("id", identity.deviceId)
                .put("public_key", identity.publicKey)
                .put("device_token", identity.deviceToken))
            val response = LineReader(tunnel.getInputStream()).readLine()
            if (!response.optBoolean("ok")) throw IOException(response.optString("error", "Túnel recusado."))
            // The read timeout is cleared before handing the tunnel over, so an idle session does
            // not time out.
            tunnel.soTimeout = 0
            // Marks ownership passing to the listener; until then the finally block closes the
            // tunnel on any error.
            keepTunnel = true
        } catch (_: Exception) {
            return
        } finally {
            if (!keepTunnel) runCatching { tunnel.close() }
        }
        try {
            // The listener owns the socket from here; exceptions it throws are swallowed so the
            // session thread ends quietly.
            listener.incomingSession(tunnel, session, controller, controllerId, controllerKey)
        } catch (_: Exception) {
        }
    }

    private fun eventLoop() {
        // Doubles per send failure, 1000, 2000, 4000, 8000, 16000, then capped at 30000 ms, and
        // resets on success.
        var delay = 1000L
        while (!stopped) {
            // The five-second poll lets the loop notice stopped even when the queue is empty.
            val event = events.poll(5, TimeUnit.SECONDS) ?: continue
            val ageSeconds = System.currentTimeMillis() / 1000 - event.optLong("ts")
            // Events whose ts is older than EVENT_MAX_AGE_S seconds are dropped without sending.
            if (ageSeconds > EVENT_MAX_AGE_S) continue
            // While offline or without a device token, the event returns to the head and the loop
            // waits 3 s, so it is held rather than lost.
            if (!online || identity.deviceToken.isEmpty()) {
                events.addFirst(event)
                Thread.sleep(3000L)
                continue
            }
            try {
                sendEvent(event)
                delay = 1000L
            } catch (_: Exception) {
                events.addFirst(event)
                Thread.sleep(delay)
                delay = minOf(30000L, delay * 2)
            }
        }
    }

    private fun sendEvent(event: JSONObject) {
        val socket = openSocket(8000)
        try {
            sendLine(socket, JSONObject()
                .put("mode", "audit")
                .put("id", identity.deviceId)
                .put("public_key", identity.publicKey)
                .put("device_token", identity.deviceToken)
                .put("session", event.optString("session"))
                .put("event", event.optString("event"))
                .put("detail", event.optJSONObject("detail") ?: JSONObject()))
            // A reply line must arrive and parse as JSON, otherwise the send counts as failed and
            // is retried; its fields are not checked.
            LineReader(socket.getInputStream()).readLine()
        } finally {
            runCatching { socket.close() }
        }
    }

    private fun sendLine(socket: Socket, obj: JSONObject) {
        val bytes = (obj.toString() + "\n").toByteArray(Charsets.UTF_8)
        // Writes are serialized per socket, so each message goes out whole.
        synchronized(socket) {
            socket.getOutputStream().run { write(bytes); flush() }
        }
    }

    companion object {
        private const val EVENT_MAX_AGE_S = 2592000L
        private const val MAX_LINE = 65536
    }
}
