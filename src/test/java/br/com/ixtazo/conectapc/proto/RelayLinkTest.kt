/*
 * RelayLink against a relay played by the test on a loopback port: registration and the stored
 * device token (job 2), its refusals, and audit events (job 11).
 */
package br.com.ixtazo.conectapc.proto

import conectapc.stubs.StubNet
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

/**
 * Plays the relay with a ServerSocket on a free loopback port. Each test starts a RelayLink
 * against it, accepts the link's connections one at a time, reads the first JSON line of each and
 * answers with a JSON line of its own. Status texts from the listener queue up and are drained by
 * awaitStatus. The link helper always passes TLS as false, so whether a connection happens depends
 * on the dev flag.
 */
class RelayLinkTest {
    private val statuses = LinkedBlockingQueue<String>()
    /**
     * Written from the link's callback and read by the test thread, so it is volatile to make the
     * write visible.
     */
    @Volatile private var changed: Identity? = null
    private val listener = object : RelayListener {
        override fun identityChanged(identity: Identity) { changed = identity }
        override fun relayStatus(text: String, online: Boolean) = statuses.put(text)
        override fun incomingSession(socket: Socket, sessionToken: String, controller: String, controllerId: String, controllerKey: String) {}
    }

    private fun link(relay: ServerSocket, identity: Identity, dev: Boolean = true) =
        RelayLink(RelayConfig("localhost", relay.localPort, false, "", dev, "inscricao"), identity, "Celular", "2.3.3", listener)
            .apply { start() }

    private fun accept(relay: ServerSocket): Pair<Socket, JSONObject> {
        // The ten-second read timeout makes a link that never writes fail the test instead of
        // hanging it.
        val socket = relay.accept().apply { soTimeout = 10_000 }
        return socket to StubNet.readLine(socket.getInputStream())
    }

    private fun awaitStatus(text: String) {
        // Any other text is skipped. A 10-second gap with no new status fails with "sem …".
        while (true) if ((statuses.poll(10, TimeUnit.SECONDS) ?: error("sem \"$text\"")) == text) return
    }

    @Test
    fun registersAndKeepsTheDeviceToken() {
        val relay = ServerSocket(0)
        val identity = Identity.generate()
        val link = link(relay, identity)
        val (control, hello) = accept(relay)
        assertEquals("control", hello.getString("mode"))
        assertEquals("inscricao", hello.getString("enrollment_token"))
        StubNet.writeLine(control.getOutputStream(), JSONObject().put("ok", true).put("device_token", "tok"))
        awaitStatus("Pronto para receber acesso")
        // The token is stored in the very Identity object the link was given, and identityChanged
        // hands back that same object.
        assertEquals("tok", identity.deviceToken)
        assertSame(identity, changed)

        // After the control socket closes, the link connects again. The new hello carries the
        // stored token and an empty enrollment token.
        control.close()
        val (_, again) = accept(relay)
        assertEquals("tok", again.getString("device_token"))
        assertEquals("", again.getString("enrollment_token"))
        link.stop()
    }

    @Test
    fun refusesPlainTcpWithoutTheDevFlagAndRetriesARefusedRegistration() {
        // Only the status is awaited here; this relay socket is never accepted.
        link(ServerSocket(0), Identity.generate(), dev = false).also { awaitStatus("Conexão sem TLS bloqueada.") }.stop()

        val relay = ServerSocket(0)
        val link = link(relay, Identity.generate())
        val (control, _) = accept(relay)
        // The relay's own error text is what reaches the listener as the status.
        StubNet.writeLine(control.getOutputStream(), JSONObject().put("ok", false).put("error", "Token de inscrição inválido."))
        awaitStatus("Token de inscrição inválido.")
        // After the refusal the link dials again and opens a new control connection.
        assertEquals("control", accept(relay).second.getString("mode"))
        link.stop()
    }

    @Test
    fun auditEventsWaitForTheLinkAndGoOnTheirOwnConnection() {
        val relay = ServerSocket(0)
        // This identity already holds a device token, so the audit event can carry it.
        val link = link(relay, Identity("123456789", ByteArray(32), "tok"))
        // The event is recorded before the control connection is even accepted. Its audit
        // connection only appears after the relay answers ok:true.
        link.recordEvent("session_start", "s1", JSONObject().put("controller", "Ana"))
        val (control, _) = accept(relay)
        StubNet.writeLine(control.getOutputStream(), JSONObject().put("ok", true))
        val (audit, event) = accept(relay)
        assertEquals("audit", event.getString("mode"))
        assertEquals("tok", event.getString("device_token"))
        assertEquals("session_start", event.getString("event"))
        assertEquals("s1", event.getString("session"))
        assertEquals("Ana", event.getJSONObject("detail").getString("controller"))
        StubNet.writeLine(audit.getOutputStream(), JSONObject().put("ok", true))
        link.stop()
    }
}
