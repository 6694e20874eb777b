/*
 * Turns a framed byte stream into an encrypted, authenticated channel after a signed X25519
 * handshake. openHost reads the controller's hello frame, checks its Ed25519 signature and the
 * optional pinned key, and replies with its own signed hello. It then derives two 32-byte keys
 * with HKDF-SHA256, salted by a hash of both hellos. Each send wraps an inner frame in an 'E'
 * frame that carries an 8-byte counter and a ChaCha20-Poly1305 ciphertext. recv accepts only the
 * next expected counter.
 */
package br.com.ixtazo.conectapc.proto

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
 * Instances come only from openHost, and each direction's counter starts at zero and advances on
 * its own.
 */
class SecureChannel private constructor(
    private val input: InputStream,
    private val output: OutputStream,
    private val closer: () -> Unit,
    sendKey: ByteArray,
    recvKey: ByteArray,
    val peerPublicKey: String
) : FrameChannel {
    private val sendKey = KeyParameter(sendKey)
    private val recvKey = KeyParameter(recvKey)
    private var sendCounter = 0L
    private var recvCounter = 0L
    /**
     * Holding this lock around both the counter increment and the write means concurrent senders
     * never reuse a nonce, and frames leave in counter order.
     */
    private val sendLock = Any()

    val peerFingerprint: String get() = fingerprint(peerPublicKey)

    override fun send(kind: Char, payload: ByteArray) {
        if (kind == 'E') throw ProtocolException("Frame E não pode ser encapsulado novamente")
        // Rejects kinds missing from Wire's table before a counter value is spent.
        Wire.limitOf(kind)
        synchronized(sendLock) {
            val counter = sendCounter++
            val nonceCounter = counter.toBE(8)
            // The kind byte goes inside the ciphertext, so it is hidden and authenticated, while
            // the counter travels in clear ahead of it.
            val plain = byteArrayOf(kind.code.toByte()) + payload
            val encrypted = aead(true, sendKey, nonceCounter, plain)
            Wire.writeFrame(output, 'E', nonceCounter + encrypted)
        }
    }

    override fun recv(): Frame {
        val outer = Wire.readFrame(input)
        // 8-byte counter, 16-byte tag and at least the inner kind byte
        if (outer.kind != 'E' || outer.payload.size < 8 + 16 + 1) {
            throw ProtocolException("Frame E2E inválido")
        }
        // Counters must arrive strictly in order: with recvCounter at 3, only 00 00 00 00 00 00 00
        // 03 passes, so replayed, skipped or reordered frames are rejected.
        val counter = outer.payload.copyOfRange(0, 8)
        if (!counter.contentEquals(recvCounter.toBE(8))) {
            throw ProtocolException("Sequência E2E inválida ou repetida")
        }
        val plain = try {
            aead(false, recvKey, counter, outer.payload.copyOfRange(8, outer.payload.size))
        } catch (_: Exception) {
            throw ProtocolException("Autenticação E2E do frame falhou")
        }
        // Advanced only after authentication succeeds, so a forged frame cannot move the expected
        // sequence forward.
        recvCounter++
        val type = (plain[0].toInt() and 0xff).toChar()
        // The minimum length above guarantees that plain holds the kind byte, and that kind must
        // also be one Wire allows.
        Wire.limitOf(type)
        return Frame(type, plain.copyOfRange(1, plain.size))
    }

    override fun close() = closer()

    /**
     * Binds CONTEXT plus the counter as associated data with a 128-bit tag, so a frame only opens
     * under the same label and position. A fresh engine on each call keeps the two directions from
     * sharing cipher state.
     */
    private fun aead(encrypt: Boolean, key: KeyParameter, counter: ByteArray, data: ByteArray): ByteArray {
        // 12-byte nonce: four zero bytes followed by the big-endian counter
        val nonce = ByteArray(4) + counter
        val engine = ChaCha20Poly1305()
        engine.init(encrypt, AEADParameters(key, 128, nonce, CONTEXT + counter))
        // getOutputSize adds the 16-byte tag when encrypting and removes it when decrypting, and
        // the copy trims only if fewer bytes were produced.
        val out = ByteArray(engine.getOutputSize(data.size))
        val first = engine.processBytes(data, 0, data.size, out, 0)
        val total = first + engine.doFinal(out, first)
        return if (total == out.size) out else out.copyOf(total)
    }

    companion object {
        private const val VERSION = 1
        val CONTEXT = "ConectaPC-E2E-v1".toByteArray(Charsets.US_ASCII)
        private val random = SecureRandom()

        /**
         * Takes the first 20 uppercase hex digits of the key's SHA-256 and groups them in fours,
         * giving XXXX-XXXX-XXXX-XXXX-XXXX.
         */
        fun fingerprint(publicKey: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(Wire.unb64(publicKey))
            return digest.joinToString("") { "%02X".format(it) }
                .take(20)
                .chunked(4)
                .joinToString("-")
        }

        fun openHost(
            input: InputStream,
            output: OutputStream,
            closer: () -> Unit,
            identity: Identity,
            expectedPeerKey: String?
        ): SecureChannel {
            // The host always reads first and sends nothing until the controller's hello has
            // passed validation.
            val first = Wire.readFrame(input)
            if (first.kind != 'H') throw ProtocolException("Handshake E2E ausente")
            val controller = JSONObject(String(first.payload, Charsets.UTF_8))
            val controllerParts = validateHello(controller, "controller", expectedPeerKey)
            val ephemeral = X25519PrivateKeyParameters(random)
            val host = makeHello(identity, ephemeral, "host")
            Wire.writeFrame(output, 'H', host.toString().toByteArray(Charsets.UTF_8))

            val shared = ByteArray(32)
            val agreement = X25519Agreement()
            agreement.init(ephemeral)
            agreement.calculateAgreement(controllerParts.second, shared, 0)
            // Both hello messages, canonically encoded, salt the key derivation
            val transcript = Wire.canonicalJson(JSONObject().put("controller", controller).put("host", host))
                .toByteArray(Charsets.UTF_8)
            // The X25519 secret is the HKDF input key, the transcript hash is the salt and CONTEXT
            // is the info, so a change to either hello yields different keys.
            val hash = MessageDigest.getInstance("SHA-256").digest(transcript)
            val keys = ByteArray(64)
            HKDFBytesGenerator(SHA256Digest()).apply {
                init(HKDFParameters(shared, hash, CONTEXT))
                generateBytes(keys, 0, keys.size)
            }
            // Bytes 0-31 open controller frames and bytes 32-63 seal host frames, so the
            // controller must use them the opposite way for frames to authenticate.
            return SecureChannel(
                input,
                output,
                closer,
                sendKey = keys.copyOfRange(32, 64),
                recvKey = keys.copyOfRange(0, 32),
                peerPublicKey = controllerParts.first
            )
        }

        /**
         * Joins the fixed label, the role and the three base64 fields with '|', as in
         * ConectaPC-E2E-v1|host|<static>|<ephemeral>|<nonce>. Because the role is part of the
         * signed text, a hello signed as one role never verifies as the other.
         */
        private fun canonicalHandshake(
            role: String,
            staticKey: String,
            ephemeralKey: String,
            nonce: String
        ): ByteArray = listOf(
            "ConectaPC-E2E-v1",
            role,
            staticKey,
            ephemeralKey,
            nonce
        ).joinToString("|").toByteArray(Charsets.US_ASCII)

        private fun makeHello(
            identity: Identity,
            ephemeral: X25519PrivateKeyParameters,
            role: String
        ): JSONObject {
            val staticKey = identity.publicKey
            val ephemeralKey = Wire.b64(ephemeral.generatePublicKey().encoded)
            val nonce = ByteArray(24).also(random::nextBytes)
            val nonceText = Wire.b64(nonce)
            val signature = identity.sign(
                canonicalHandshake(role, staticKey, ephemeralKey, nonceText)
            )
            return JSONObject()
                .put("version", VERSION)
                .put("role", role)
                .put("static_key", staticKey)
                .put("ephemeral_key", ephemeralKey)
                .put("nonce", nonceText)
                .put("signature", Wire.b64(signature))
        }

        private fun validateHello(
            message: JSONObject,
            expectedRole: String,
            expectedKey: String?
        ): Pair<String, X25519PublicKeyParameters> {
            // A missing field reads as -1 or an empty string and fails this check.
            if (message.optInt("version", -1) != VERSION || message.optString("role") != expectedRole) {
                throw ProtocolException("Handshake E2E incompatível")
            }
            val staticKey = message.optString("static_key")
            val ephemeralKey = message.optString("ephemeral_key")
            val nonce = message.optString("nonce")
            // Pinning applies only when expectedKey is non-empty, and MessageDigest.isEqual
            // compares the base64 texts in constant time.
            if (
                !expectedKey.isNullOrEmpty() &&
                !MessageDigest.isEqual(
                    staticKey.toByteArray(Charsets.UTF_8),
                    expectedKey.toByteArray(Charsets.UTF_8)
                )
            ) {
                throw ProtocolException("A identidade do técnico não corresponde à informada pelo servidor")
            }
            // Bad base64, wrong sizes (32-byte keys, 24-byte nonce) and a failed signature all
            // surface as the same exception, because require and decoding errors are caught below.
            try {
                val staticRaw = Wire.unb64(staticKey)
                val ephemeralRaw = Wire.unb64(ephemeralKey)
                val nonceRaw = Wire.unb64(nonce)
                require(staticRaw.size == 32 && ephemeralRaw.size == 32 && nonceRaw.size == 24)
                val text = canonicalHandshake(expectedRole, staticKey, ephemeralKey, nonce)
                val verifier = Ed25519Signer()
                verifier.init(false, Ed25519PublicKeyParameters(staticRaw, 0))
                verifier.update(text, 0, text.size)
                require(verifier.verifySignature(Wire.unb64(message.optString("signature"))))
                return staticKey to X25519PublicKeyParameters(ephemeralRaw, 0)
            } catch (_: Exception) {
                throw ProtocolException("Assinatura do handshake E2E inválida")
            }
        }

        /**
         * Writes the low size bytes in big-endian order, so 1L.toBE(8) gives seven zero bytes
         * followed by 01.
         */
        private fun Long.toBE(size: Int): ByteArray =
            ByteArray(size) { index -> (this ushr (8 * (size - 1 - index))).toByte() }
    }
}
