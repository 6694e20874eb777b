/*
 * Rules the link rests on, in plain JVM: the handshake's refusals, the E2E channel's counters and
 * tags, Wire's limits and short reads, canonical JSON, the stored identity and relay defaults.
 */
package br.com.ixtazo.conectapc.proto

import conectapc.stubs.ControllerChannel
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStream
import java.net.ServerSocket
import java.net.Socket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Checks the protocol layer's refusals and limits in plain JVM by building each input by hand,
 * feeding it to Wire, SecureChannel, Identity or RelayConfig, and asserting either the exact
 * result or the exact exception message. In each test, phone plays the host end and technician
 * plays the controller, and by default openWith pins the technician's key as the expected
 * controller. The handshake cases give openHost a single queued hello and a throwaway output, so
 * each case is decided on that one hello.
 */
class ProtoRulesTest {
    /**
     * JUnit 4 makes a new instance for each test method, so every test gets its own freshly
     * generated key pairs.
     */
    private val phone = Identity.generate()
    private val technician = Identity.generate()

    /** The technician's hello, as bytes on the wire, handed to openHost. */
    private fun openWith(hello: (ControllerChannel) -> JSONObject, pinned: String? = technician.publicKey): Exception {
        // The controller only builds and signs the hello here, so its input is empty, and the
        // buffer it holds as output becomes openHost's input.
        val wire = ByteArrayOutputStream()
        val controller = ControllerChannel(ByteArrayInputStream(ByteArray(0)), wire, technician)
        Wire.writeFrame(wire, 'H', hello(controller).toString().toByteArray())
        // The caught exception is returned so that the callers compare its message text.
        return assertThrows(ProtocolException::class.java) {
            // The empty lambda is the close callback, and the host's replies go to a buffer that
            // nothing reads.
            SecureChannel.openHost(ByteArrayInputStream(wire.toByteArray()), ByteArrayOutputStream(), {}, phone, pinned)
        }
    }

    @Test
    fun handshakeRefusesPinnedMismatchBadSignatureAndWrongRole() {
        // The hello is valid, but the pin names an unrelated fresh key, so the check against the
        // pinned key is what fails.
        assertEquals("A identidade do técnico não corresponde à informada pelo servidor",
            openWith({ it.hello() }, Identity.generate().publicKey).message)
        // The nonce is replaced after signing, so the signature still covers the old canonical
        // text and no longer verifies.
        assertEquals("Assinatura do handshake E2E inválida",
            openWith({ it.hello().put("nonce", Wire.b64(ByteArray(24))) }).message)
        // This hello is properly signed for role "host", the phone's own role, and it is refused
        // as incompatible rather than as a bad signature.
        assertEquals("Handshake E2E incompatível", openWith({ it.hello("host") }).message)
    }

    @Test
    fun channelRejectsReplayedAndAlteredFrames() {
        // Real loopback sockets are used because handshake and openHost each block until the
        // other's hello arrives.
        val server = ServerSocket(0)
        val near = Socket("localhost", server.localPort)
        val far = server.accept()
        // Closing the listening socket leaves the already accepted connection open.
        server.close()
        val controller = ControllerChannel(far.getInputStream(), far.getOutputStream(), technician)
        val thread = Thread { controller.handshake() }.apply { start() }
        val host = SecureChannel.openHost(near.getInputStream(), near.getOutputStream(), { near.close() }, phone, technician.publicKey)
        // Joining here means the controller has its keys before the test seals anything with them.
        thread.join()
        assertEquals(technician.publicKey, host.peerPublicKey)

        // The frame is sealed once and kept, so the same bytes (counter 0) can be sent a second
        // time as a replay.
        val first = controller.seal('J', "um".toByteArray())
        Wire.writeFrame(far.getOutputStream(), 'E', first)
        assertEquals("um", String(host.recv().payload))
        Wire.writeFrame(far.getOutputStream(), 'E', first)
        assertEquals("Sequência E2E inválida ou repetida", assertThrows(ProtocolException::class.java) { host.recv() }.message)

        val second = controller.seal('J', "dois".toByteArray())
        // Byte 12 lies past the 8-byte counter (1 here), inside the ciphertext, so the sequence
        // check passes and only the tag check can fail.
        Wire.writeFrame(far.getOutputStream(), 'E', second.copyOf().also { it[12] = (it[12] + 1).toByte() })
        assertEquals("Autenticação E2E do frame falhou", assertThrows(ProtocolException::class.java) { host.recv() }.message)
        // The untouched frame with counter 1 is then accepted. So neither the refused replay nor
        // the failed authentication used up the host's next counter.
        Wire.writeFrame(far.getOutputStream(), 'E', second)
        assertEquals("dois", String(host.recv().payload))

        // The reverse direction has its own key and its own counter, which starts from 0.
        host.send('J', "volta".toByteArray())
        assertEquals("volta", String(controller.recv().payload))
        host.close()
    }

    @Test
    fun wireEnforcesLimitsAndReadsAcrossShortReads() {
        // 1,048,577 bytes is too many for kind 'U', and kind 'X' is refused even with a single
        // byte.
        assertThrows(ProtocolException::class.java) { Wire.writeFrame(ByteArrayOutputStream(), 'U', ByteArray(1024 * 1024 + 1)) }
        assertThrows(ProtocolException::class.java) { Wire.writeFrame(ByteArrayOutputStream(), 'X', ByteArray(1)) }
        // 0x80 in the first length byte, and a length over the kind's limit, are refused unread.
        assertThrows(ProtocolException::class.java) { Wire.readFrame(ByteArrayInputStream(byteArrayOf('J'.code.toByte(), -128, 0, 0, 1))) }
        // Read as a big-endian length, bytes 0,4,0,1 give 262,145, which is more than kind 'J'
        // accepts.
        assertThrows(ProtocolException::class.java) { Wire.readFrame(ByteArrayInputStream(byteArrayOf('J'.code.toByte(), 0, 4, 0, 1))) }

        val out = ByteArrayOutputStream()
        Wire.writeFrame(out, 'D', byteArrayOf(1, 2, 3))
        // Each read returns at most one byte, so readFrame must loop until the header and the
        // payload are both complete.
        val oneByteAtATime = object : InputStream() {
            val data = ByteArrayInputStream(out.toByteArray())
            override fun read() = data.read()
            override fun read(b: ByteArray, off: Int, len: Int) = data.read(b, off, minOf(len, 1))
        }
        val frame = Wire.readFrame(oneByteAtATime)
        assertEquals('D', frame.kind)
        assertArrayEquals(byteArrayOf(1, 2, 3), frame.payload)
        // The frame is 8 bytes (1 kind, 4 length, 3 payload). Keeping 6 ends the stream after one
        // payload byte, so the read fails with EOF rather than returning a short frame.
        assertThrows(EOFException::class.java) { Wire.readFrame(ByteArrayInputStream(out.toByteArray().copyOf(6))) }
    }

    @Test
    fun canonicalJsonSortsEscapesAndRefusesFractions() {
        // Keys go in as b, a, c. The string holds a quote, a backslash, a newline and a non-ASCII
        // letter.
        val value = JSONObject().put("b", 1).put("a", JSONArray().put(true).put(JSONObject.NULL))
            .put("c", "x\"\\\né")
        assertEquals("{\"a\":[true,null],\"b\":1,\"c\":\"x\\\"\\\\\\n\\u00e9\"}", Wire.canonicalJson(value))
        // A fractional number has no accepted canonical form, so 1.5 is refused rather than
        // written out.
        assertThrows(ProtocolException::class.java) { Wire.canonicalJson(JSONObject().put("n", 1.5)) }
    }

    @Test
    fun identityRefusesEditedOrMalformedData() {
        val saved = phone.toJson()
        // Identity data survives a round trip through text and parsing and keeps the same public
        // key.
        assertEquals(phone.publicKey, Identity.fromJson(JSONObject(saved.toString())).publicKey)
        // Another identity's public_key placed into otherwise intact saved data must be refused.
        val edited = JSONObject(saved.toString()).put("public_key", technician.publicKey)
        assertThrows(IllegalArgumentException::class.java) { Identity.fromJson(edited) }
        // Elsewhere "123456789" is accepted as an id, so the letter alone is what makes this one
        // invalid.
        val badId = JSONObject(saved.toString()).put("device_id", "12345678a")
        assertThrows(IllegalArgumentException::class.java) { Identity.fromJson(badId) }
    }

    @Test
    fun relayConfigDefaults() {
        // Spaces are trimmed from host but kept in enrollment_token. Port defaults to 443, TLS to
        // on, and insecure dev mode to off.
        val config = RelayConfig.fromJson(JSONObject().put("host", " relay.exemplo ").put("enrollment_token", " t "))
        assertEquals("relay.exemplo", config.host)
        assertEquals(443, config.port)
        assertTrue(config.tls)
        assertEquals(false, config.allowInsecureDev)
        assertEquals(" t ", config.enrollmentToken)
    }
}
