/*
 * Keeps this device's identity: a nine-digit ID, a 32-byte Ed25519 seed from which the public key
 * is derived, and a device token. generate creates a fresh identity, toJson stores it, and
 * fromJson reloads it, rejecting data whose ID or public key does not check out.
 */
package br.com.ixtazo.conectapc.proto

import java.security.SecureRandom
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject

/** Identidade local: ID de 9 dígitos e par de chaves Ed25519 derivado da semente. */
class Identity(
    val deviceId: String,
    private val seed: ByteArray,
    var deviceToken: String = "",
) {
    /**
     * Reads the private key from the seed starting at offset 0.
     */
    private val privateKey = Ed25519PrivateKeyParameters(seed, 0)
    val publicKey: String = Wire.b64(privateKey.generatePublicKey().encoded)

    fun sign(data: ByteArray): ByteArray =
        Ed25519Signer().apply {
            // Passing true puts the signer in signing mode.
            init(true, privateKey)
            update(data, 0, data.size)
        }.generateSignature()

    fun toJson(): JSONObject = JSONObject()
        .put("version", 1)
        .put("device_id", deviceId)
        .put("private_key", Wire.b64(seed))
        .put("public_key", publicKey)
        .put("device_token", deviceToken)

    companion object {
        fun generate(): Identity {
            val rng = SecureRandom()
            val seed = ByteArray(32).also(rng::nextBytes)
            // 9 dígitos, de 100000000 a 999999999.
            val deviceId = (100_000_000 + rng.nextInt(900_000_000)).toString()
            return Identity(deviceId, seed)
        }

        fun fromJson(data: JSONObject): Identity {
            val id = data.getString("device_id")
            require(id.length == 9 && id.all(Char::isDigit)) { "Identidade local possui ID inválido" }
            val identity = Identity(id, Wire.unb64(data.getString("private_key")), data.optString("device_token"))
            // Re-derives the public key from the stored seed and compares it with the saved one,
            // so an edited seed or key fails here.
            require(data.optString("public_key") == identity.publicKey) { "Identidade local foi alterada ou corrompida" }
            return identity
        }
    }
}
