/*
 * Stand-in for the technician program's end of the E2E channel, the mirror of
 * SecureChannel.openHost: it sends a signed hello (role "controller"), checks the phone's signed
 * hello, derives the same keys (0-31 to send, 32-63 to receive) and seals and opens 'E' frames
 * with in-order counters. Used by the technician stand-in, and by tests as the far end.
 */
package conectapc.stubs

import br.com.ixtazo.conectapc.proto.Frame
import br.com.ixtazo.conectapc.proto.Identity
import br.com.ixtazo.conectapc.proto.ProtocolException
import br.com.ixtazo.conectapc.proto.SecureChannel
import br.com.ixtazo.conectapc.proto.Wire
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject

/**
 * Runs the controller end of the E2E channel for tests and the technician side. Because this is a
 * stub, it shows nothing about the real technician program. handshake must run once before seal,
 * send or recv, since both keys are empty until then and the ephemeral key is fixed for each
 * instance. The 12-byte nonce is four zero bytes followed by the 8-byte big-endian counter, and
 * that counter is also appended to SecureChannel.CONTEXT to form the associated data.
 */
class ControllerChannel(private val input: InputStream, private val output: OutputStream, private val me: Identity) {
    private val random = SecureRandom()
    private val ephemeral = X25519PrivateKeyParameters(random)
    private var sendKey = ByteArray(0)
    private var recvKey = ByteArray(0)
    private var sendCounter = 0L
    private var recvCounter = 0L

    private fun canonical(role: String, hello: JSONObject) = listOf(String(SecureChannel.CONTEXT, Charsets.US_ASCII), role,
        hello.optString("static_key"), hello.optString("ephemeral_key"), hello.optString("nonce"))
        .joinToString("|").toByteArray(Charsets.US_ASCII)

    /** This side's signed hello; a test may change it before handing it to handshake. */
    fun hello(role: String = "controller"): JSONObject {
        val hello = JSONObject().put("version", 1).put("role", role).put("static_key", me.publicKey)
            .put("ephemeral_key", Wire.b64(ephemeral.generatePublicKey().encoded))
            .put("nonce", Wire.b64(ByteArray(24).also(random::nextBytes)))
        return hello.put("signature", Wire.b64(me.sign(canonical(role, hello))))
    }

    fun handshake(mine: JSONObject = hello()) {
        Wire.writeFrame(output, 'H', mine.toString().toByteArray())
        val frame = Wire.readFrame(input)
        if (frame.kind != 'H') throw ProtocolException("resposta inesperada: ${String(frame.payload)}")
        val host = JSONObject(String(frame.payload, Charsets.UTF_8))
        val text = canonical("host", host)
        val verifier = Ed25519Signer()
        verifier.init(false, Ed25519PublicKeyParameters(Wire.unb64(host.getString("static_key")), 0))
        verifier.update(text, 0, text.size)
        if (host.optString("role") != "host" || !verifier.verifySignature(Wire.unb64(host.getString("signature")))) {
            throw ProtocolException("assinatura do celular inválida")
        }
        val shared = ByteArray(32)
        X25519Agreement().apply { init(ephemeral) }.calculateAgreement(
            X25519PublicKeyParameters(Wire.unb64(host.getString("ephemeral_key")), 0), shared, 0)
        val transcript = Wire.canonicalJson(JSONObject().put("controller", mine).put("host", host))
        val salt = MessageDigest.getInstance("SHA-256").digest(transcript.toByteArray(Charsets.UTF_8))
        val keys = ByteArray(64)
        HKDFBytesGenerator(SHA256Digest()).apply { init(HKDFParameters(shared, salt, SecureChannel.CONTEXT)) }.generateBytes(keys, 0, 64)
        sendKey = keys.copyOfRange(0, 32)
        recvKey = keys.copyOfRange(32, 64)
    }

    private fun aead(encrypt: Boolean, key: ByteArray, counter: ByteArray, data: ByteArray): ByteArray {
        val engine = ChaCha20Poly1305()
        engine.init(encrypt, AEADParameters(KeyParameter(key), 128, ByteArray(4) + counter, SecureChannel.CONTEXT + counter))
        val out = ByteArray(engine.getOutputSize(data.size))
        val n = engine.processBytes(data, 0, data.size, out, 0)
        return out.copyOf(n + engine.doFinal(out, n))
    }

    private fun counterBytes(value: Long) = ByteArray(8) { (value ushr (8 * (7 - it))).toByte() }

    /** The next 'E' frame's payload (counter and ciphertext), spending a counter. */
    @Synchronized
    fun seal(kind: Char, payload: ByteArray): ByteArray {
        val counter = counterBytes(sendCounter++)
        return counter + aead(true, sendKey, counter, byteArrayOf(kind.code.toByte()) + payload)
    }

    fun send(kind: Char, payload: ByteArray) = synchronized(output) { Wire.writeFrame(output, 'E', seal(kind, payload)) }

    fun send(message: JSONObject) = send('J', message.toString().toByteArray(Charsets.UTF_8))

    fun recv(): Frame {
        val outer = Wire.readFrame(input)
        val nonce = outer.payload.copyOfRange(0, 8)
        if (!nonce.contentEquals(counterBytes(recvCounter++))) throw ProtocolException("sequência inválida")
        val plain = aead(false, recvKey, nonce, outer.payload.copyOfRange(8, outer.payload.size))
        return Frame(plain[0].toInt().toChar(), plain.copyOfRange(1, plain.size))
    }
}
