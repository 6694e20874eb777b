/*
 * Stand-in for the technician's program (a plain JVM program driven by typed commands). It keeps
 * its own Ed25519 identity in target/tecnico.json (--fresh replaces the key, same technician id),
 * asks the relay for a phone ID, runs the controller's half of the E2E handshake (role
 * "controller", keys 0-31 to send and 32-63 to receive), sends the code and then speaks the
 * messages written at the top of HostSession. The newest screen frame goes to
 * target/tecnico-tela.jpg and files from the phone to target/tecnico-recebidos/.
 */
package conectapc.stubs

import br.com.ixtazo.conectapc.proto.Identity
import br.com.ixtazo.conectapc.proto.ProtocolException
import br.com.ixtazo.conectapc.proto.Wire
import java.io.File
import java.io.FileOutputStream
import java.net.Socket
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

object TechnicianStub {
    private val context = "ConectaPC-E2E-v1".toByteArray(Charsets.US_ASCII)
    private val random = SecureRandom()
    private lateinit var me: Identity
    private var socket: Socket? = null
    private var sendKey = ByteArray(0)
    private var recvKey = ByteArray(0)
    private var sendCounter = 0L
    private var receiving: FileOutputStream? = null

    @JvmStatic
    fun main(args: Array<String>) {
        val file = File("target/tecnico.json")
        me = if (file.isFile) Identity.fromJson(JSONObject(file.readText())) else Identity.generate()
        if ("--fresh" in args) me = Identity(me.deviceId, ByteArray(32).also(random::nextBytes))
        file.parentFile.mkdirs()
        file.writeText(me.toJson().toString())
        println("técnico ${me.deviceId}, chave ${me.publicKey}")
        println("comandos: connect ID CÓDIGO | click X Y | long X Y | drag X1 Y1 X2 Y2 | right X Y | middle X Y")
        println("  wheel N | hwheel N | keydown TECLA | keyup TECLA | type TEXTO | chat TEXTO | send ARQUIVO | ask | end | quit")
        while (true) {
            val line = readlnOrNull()?.trim() ?: break
            if (line.isEmpty()) continue
            try {
                if (!command(line.substringBefore(' '), line.substringAfter(' ', ""))) break
            } catch (e: Exception) {
                println("erro: ${e.message}")
            }
        }
        socket?.close()
    }

    private fun pointer(action: String, x: String, y: String, button: String = "left") = send(JSONObject()
        .put("type", "pointer").put("action", action).put("x", x.toDouble()).put("y", y.toDouble()).put("button", button))

    private fun key(action: String, key: String, text: String = "") =
        send(JSONObject().put("type", "key").put("action", action).put("key", key).put("text", text))

    private fun command(name: String, rest: String): Boolean {
        val a = rest.split(' ').filter { it.isNotEmpty() }
        when (name) {
            "connect" -> connect(a[0], a[1])
            "click", "long" -> {
                pointer("down", a[0], a[1])
                if (name == "long") Thread.sleep(900)
                pointer("up", a[0], a[1])
            }
            "drag" -> {
                pointer("down", a[0], a[1])
                for (step in 1..10) {
                    Thread.sleep(30)
                    val x = a[0].toDouble() + (a[2].toDouble() - a[0].toDouble()) * step / 10
                    val y = a[1].toDouble() + (a[3].toDouble() - a[1].toDouble()) * step / 10
                    pointer("move", x.toString(), y.toString())
                }
                pointer("up", a[2], a[3])
            }
            "right", "middle" -> { pointer("down", a[0], a[1], name); pointer("up", a[0], a[1], name) }
            "wheel", "hwheel" -> send(JSONObject().put("type", "scroll")
                .put("axis", if (name == "wheel") "v" else "h").put("delta", a[0].toInt()))
            "keydown" -> key("down", a[0])
            "keyup" -> key("up", a[0])
            "type" -> rest.forEach { key("down", it.toString()); key("up", it.toString()) }
            "chat" -> send(JSONObject().put("type", "chat").put("text", rest))
            "ask" -> send(JSONObject().put("type", "file_request"))
            "send" -> {
                val data = File(rest).readBytes()
                send(JSONObject().put("type", "file_start").put("name", File(rest).name).put("size", data.size))
                data.toList().chunked(64 * 1024).forEach { sendFrame('U', it.toByteArray()) }
                send(JSONObject().put("type", "file_end"))
            }
            "end" -> send(JSONObject().put("type", "end"))
            "quit" -> return false
            else -> println("comando desconhecido: $name")
        }
        return true
    }

    private fun connect(target: String, pin: String) {
        socket?.close()
        val s = Socket(StubNet.host, StubNet.port)
        socket = s
        StubNet.writeLine(s.getOutputStream(), JSONObject().put("mode", "controller").put("target", target)
            .put("name", "Técnico ${me.deviceId.take(3)}").put("controller_id", me.deviceId).put("public_key", me.publicKey))
        val answer = StubNet.readLine(s.getInputStream())
        if (!answer.optBoolean("ok")) throw ProtocolException(answer.optString("error"))
        handshake(s)
        send(JSONObject().put("type", "auth").put("pin", pin))
        println("conectado a $target, aguardando o celular…")
        Thread { receive(s) }.apply { isDaemon = true }.start()
    }

    private fun canonical(role: String, hello: JSONObject) = listOf("ConectaPC-E2E-v1", role,
        hello.optString("static_key"), hello.optString("ephemeral_key"), hello.optString("nonce"))
        .joinToString("|").toByteArray(Charsets.US_ASCII)

    private fun handshake(s: Socket) {
        val ephemeral = X25519PrivateKeyParameters(random)
        val mine = JSONObject().put("version", 1).put("role", "controller").put("static_key", me.publicKey)
            .put("ephemeral_key", Wire.b64(ephemeral.generatePublicKey().encoded))
            .put("nonce", Wire.b64(ByteArray(24).also(random::nextBytes)))
        mine.put("signature", Wire.b64(me.sign(canonical("controller", mine))))
        Wire.writeFrame(s.getOutputStream(), 'H', mine.toString().toByteArray())
        val frame = Wire.readFrame(s.getInputStream())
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
        HKDFBytesGenerator(SHA256Digest()).apply { init(HKDFParameters(shared, salt, context)) }.generateBytes(keys, 0, 64)
        sendKey = keys.copyOfRange(0, 32)
        recvKey = keys.copyOfRange(32, 64)
        sendCounter = 0
    }

    private fun aead(encrypt: Boolean, key: ByteArray, counter: ByteArray, data: ByteArray): ByteArray {
        val engine = ChaCha20Poly1305()
        engine.init(encrypt, AEADParameters(KeyParameter(key), 128, ByteArray(4) + counter, context + counter))
        val out = ByteArray(engine.getOutputSize(data.size))
        val n = engine.processBytes(data, 0, data.size, out, 0)
        return out.copyOf(n + engine.doFinal(out, n))
    }

    private fun counterBytes(value: Long) = ByteArray(8) { (value ushr (8 * (7 - it))).toByte() }

    @Synchronized
    private fun sendFrame(kind: Char, payload: ByteArray) {
        val s = socket ?: throw ProtocolException("sem conexão: use connect")
        val counter = counterBytes(sendCounter++)
        Wire.writeFrame(s.getOutputStream(), 'E', counter + aead(true, sendKey, counter, byteArrayOf(kind.code.toByte()) + payload))
    }

    private fun send(message: JSONObject) = sendFrame('J', message.toString().toByteArray(Charsets.UTF_8))

    private fun receive(s: Socket) {
        var counter = 0L
        val files = File("target/tecnico-recebidos").apply { mkdirs() }
        try {
            while (true) {
                val outer = Wire.readFrame(s.getInputStream())
                val nonce = outer.payload.copyOfRange(0, 8)
                if (!nonce.contentEquals(counterBytes(counter++))) throw ProtocolException("sequência inválida")
                val plain = aead(false, recvKey, nonce, outer.payload.copyOfRange(8, outer.payload.size))
                val payload = plain.copyOfRange(1, plain.size)
                when (plain[0].toInt().toChar()) {
                    'S' -> File("target/tecnico-tela.jpg").writeBytes(payload)
                    'D' -> receiving?.write(payload)
                    'J' -> {
                        val msg = JSONObject(String(payload, Charsets.UTF_8))
                        println("celular: $msg")
                        when (msg.optString("type")) {
                            "file_start" -> receiving = FileOutputStream(File(files, File(msg.optString("name")).name))
                            "file_end" -> { receiving?.close(); receiving = null; println("arquivo salvo em ${files.path}") }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            println("conexão encerrada: ${e.message}")
        }
    }
}
