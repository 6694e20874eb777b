/*
 * Stand-in for the technician's program (a plain JVM program driven by typed commands). It keeps
 * its own Ed25519 identity in target/tecnico.json (--fresh replaces the key, same technician id),
 * asks the relay for a phone ID, runs the controller's half of the E2E handshake
 * (ControllerChannel), sends the code and then speaks the messages written at the top of
 * HostSession. The newest screen frame goes to target/tecnico-tela.jpg and files from the phone
 * to target/tecnico-recebidos/.
 */
package conectapc.stubs

import br.com.ixtazo.conectapc.proto.Identity
import br.com.ixtazo.conectapc.proto.ProtocolException
import java.io.File
import java.io.FileOutputStream
import java.net.Socket
import java.security.SecureRandom
import org.json.JSONObject

object TechnicianStub {
    private val random = SecureRandom()
    private lateinit var me: Identity
    private var socket: Socket? = null
    private var channel: ControllerChannel? = null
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
                for (start in data.indices step 64 * 1024) {
                    channel!!.send('U', data.copyOfRange(start, minOf(start + 64 * 1024, data.size)))
                }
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
        channel = ControllerChannel(s.getInputStream(), s.getOutputStream(), me).apply { handshake() }
        send(JSONObject().put("type", "auth").put("pin", pin))
        println("conectado a $target, aguardando o celular…")
        Thread { receive(channel!!) }.apply { isDaemon = true }.start()
    }

    private fun send(message: JSONObject) =
        (channel ?: throw ProtocolException("sem conexão: use connect")).send(message)

    private fun receive(ch: ControllerChannel) {
        val files = File("target/tecnico-recebidos").apply { mkdirs() }
        try {
            while (true) {
                val frame = ch.recv()
                val payload = frame.payload
                when (frame.kind) {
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
