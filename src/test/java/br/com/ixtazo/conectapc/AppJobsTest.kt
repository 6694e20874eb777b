/*
 * The app's jobs under Robolectric, through ConectaApp as the program joins it: the screen, a
 * technician on a loopback tunnel handed over as RelayLink does, the owner's consent, capture,
 * control, chat, files and the end of a session; then the rules those jobs rest on.
 */
package br.com.ixtazo.conectapc

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import br.com.ixtazo.conectapc.proto.Frame
import br.com.ixtazo.conectapc.proto.HostSession
import br.com.ixtazo.conectapc.proto.Identity
import br.com.ixtazo.conectapc.proto.RelayLink
import conectapc.stubs.ControllerChannel
import conectapc.stubs.FocusedNode
import conectapc.stubs.MirroredImageReader
import conectapc.stubs.ProjectionGrant
import conectapc.stubs.ScreenMirror
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * Native graphics let Bitmap and JPEG code run for real. The qualifiers give a 360x800 dp screen
 * at xxhdpi (3x), which is 1080x2400 px, and the frame and pointer numbers in the tests below
 * depend on that size.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xxhdpi", shadows = [MirroredImageReader::class, FocusedNode::class])
class AppJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var screen: ActivityController<MainActivity>
    /**
     * These stay null until allow or controlOn builds them, and close destroys control only if it
     * was built.
     */
    private var service: ServiceController<SessionService>? = null
    private var control: ServiceController<ControlService>? = null
    /**
     * This collects, in order, each full text set on the focused field that controlOn installs.
     */
    private val edits = LinkedBlockingQueue<String>()
    /**
     * A new grant is made for each session in allow, so the "android" ending stops the capture of
     * the session that is currently running.
     */
    private var grant = ProjectionGrant()

    @Before
    fun launch() {
        // ConectaApp lives on between tests of one sandbox: each test starts it as a new process would.
        (field("relay").get(ConectaApp) as RelayLink?)?.stop()
        // With started cleared, setup's onCreate runs ConectaApp.start again as it would in a new
        // process.
        field("started").setBoolean(ConectaApp, false)
        (field("attempts").get(ConectaApp) as ArrayList<*>).clear()
        // The permission is granted up front so onCreate does not start a permission request.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        // setup runs create, start and resume, so ConectaApp is started and the screen is
        // registered as ui and visible.
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun close() {
        // Any session a test left open is ended, and the wait lasts until its thread has cleared
        // ConectaApp.session, so the next test starts with no session.
        ConectaApp.session?.endByOwner()
        until { ConectaApp.session == null }
        control?.destroy()
        screen.pause().stop().destroy()
    }

    private fun field(name: String) = ConectaApp::class.java.getDeclaredField(name).apply { isAccessible = true }

    /**
     * This polls done every 10 ms and idles the main looper each round, because UI work posted by
     * session threads runs only when the looper is idled. After ms (8 s by default) it fails with
     * "tempo esgotado".
     */
    private fun until(ms: Long = 8000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            check(System.currentTimeMillis() < end) { "tempo esgotado" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * The view tree is flattened depth-first, each parent followed by its children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /**
     * This lists the texts of the TextViews on screen, buttons included. Views set GONE are left
     * out, which lets tests check a button's visibility by its label.
     */
    private fun shown() = views(screen.get().window.decorView).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    /**
     * These are the titles of the notifications currently posted.
     */
    private fun notes() = app.getSystemService(NotificationManager::class.java)!!.activeNotifications
        .map { it.notification.extras.getCharSequence("android.title").toString() }

    /** The technician's program, on a loopback tunnel that ConectaApp takes as RelayLink hands it. */
    inner class Tech(val me: Identity = Identity.generate()) {
        private val inbox = LinkedBlockingQueue<Frame>()
        val frames = LinkedBlockingQueue<ByteArray>()
        val download = java.io.ByteArrayOutputStream()
        val channel: ControllerChannel

        init {
            // Port 0 picks a free port. The connected pair runs over loopback: phone goes to
            // ConectaApp as a relay tunnel, and mine is the technician's end.
            val server = ServerSocket(0)
            val phone = Socket("localhost", server.localPort)
            val mine = server.accept()
            // Only one connection is needed, so the listening socket is closed right after accept.
            server.close()
            // incomingSession gets its own thread because it blocks for the whole session. "Ana"
            // becomes the controllerName that later tests check.
            Thread { ConectaApp.incomingSession(phone, "sessao", "Ana", me.deviceId, me.publicKey) }.start()
            channel = ControllerChannel(mine.getInputStream(), mine.getOutputStream(), me)
            channel.handshake()
            Thread {
                try {
                    // The reader runs until the channel fails or closes. It is a daemon thread, so
                    // a channel left open never keeps the test JVM alive.
                    while (true) channel.recv().let { if (it.kind == 'S') frames.put(it.payload) else inbox.put(it) }
                } catch (_: Exception) {
                }
            }.apply { isDaemon = true }.start()
        }

        fun send(type: String, vararg values: Pair<String, Any>) = channel.send(JSONObject(mapOf("type" to type, *values)))

        /** Waits for a message of this type, passing over others (file chunks are kept). */
        fun expect(type: String): JSONObject {
            // Frames of other types are dropped, except that 'D' chunks are appended to download.
            // A message that arrives before the wanted one is therefore lost to later calls, so
            // callers expect messages in the order they arrive.
            var found: JSONObject? = null
            until {
                val frame = inbox.poll()
                if (frame?.kind == 'D') download.write(frame.payload)
                if (frame?.kind == 'J') JSONObject(String(frame.payload)).let { if (it.optString("type") == type) found = it }
                found != null
            }
            return found!!
        }
    }

    /**
     * This returns the latest dialog only while it is still showing, so an answered dialog counts
     * as gone.
     */
    private fun dialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } as AlertDialog?

    private fun connect(pin: String = ConectaApp.pin) = Tech().apply { send("auth", "pin" to pin) }

    /** The owner allows; the system grants capture and runs the foreground service it starts. */
    private fun allow(tech: Tech): Tech {
        until { dialog() != null }
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // "Permitir" started the screen-capture intent. Feeding RESULT_OK back makes
        // onActivityResult call SessionService.start, and Robolectric only records that service
        // start, so the service is built from the recorded intent.
        val capture = shadowOf(screen.get()).nextStartedActivityForResult.intent
        grant = ProjectionGrant()
        shadowOf(screen.get()).receiveResult(capture, Activity.RESULT_OK, grant.resultIntent())
        service = Robolectric.buildService(SessionService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // The "session" message arrives only after the consent was granted and the capture
        // started.
        tech.expect("session")
        return tech
    }

    private fun controlOn() {
        // The fake root window is an editable field that has focus, and every text set on it goes
        // into edits. onServiceConnected is protected, so it is called by reflection; it sets
        // instance and tells ConectaApp.
        control = Robolectric.buildService(ControlService::class.java).create().also {
            shadowOf(it.get()).setRootInActiveWindow(FocusedNode.field({ text -> edits.put(text) }, {}))
            ControlService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it.get())
        }
    }

    private fun click(text: String) = views(screen.get().window.decorView).first { it is TextView && it.text == text }.performClick()

    /**
     * Only the first stroke of each dispatched gesture is taken.
     */
    private fun gestures() = shadowOf(control!!.get()).gesturesDispatched.map { it.description().getStroke(0) }

    // ------------------------------------------------------------------- jobs

    @Test
    fun openTheApp() {
        // The shown texts serve as the failure message.
        assertTrue(shown().toString(), "ID: ${ConectaApp.identity.deviceId}" in shown())
        assertTrue("Código: ${ConectaApp.pin}" in shown())
        assertTrue(ConectaApp.relayText in shown())
        val saved = File(app.filesDir, "identity.json")
        assertEquals(ConectaApp.identity.toJson().toString(), saved.readText())

        // The next start reuses it; a corrupt one is set aside and replaced.
        val load = ConectaApp::class.java.getDeclaredMethod("loadIdentity").apply { isAccessible = true }
        assertEquals(ConectaApp.identity.deviceId, (load.invoke(ConectaApp) as Identity).deviceId)
        // Content that cannot be parsed makes loadIdentity create a new identity and keep the old
        // bytes in identity.invalida.json.
        saved.writeText("{corrompido")
        assertNotEquals(ConectaApp.identity.deviceId, (load.invoke(ConectaApp) as Identity).deviceId)
        assertEquals("{corrompido", File(app.filesDir, "identity.invalida.json").readText())
    }

    @Test
    fun technicianConnectsWithTheCodeOnce() {
        val pin = ConectaApp.pin
        // The wrong code is chosen so it can never equal the live one.
        assertEquals("ID ou código temporário incorreto.", connect("000000".takeIf { it != pin } ?: "000001").expect("refused").getString("error"))
        val tech = connect(pin)
        until { dialog() != null }
        // An accepted code is used up at once: a new code is already on screen while the dialog is
        // still waiting.
        assertNotEquals(pin, ConectaApp.pin)
        assertTrue(shown().contains("Código: ${ConectaApp.pin}"))
        dialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        tech.expect("refused")

        // Pinned at first use: the same technician id with another key is refused.
        val impostor = Tech(Identity(tech.me.deviceId, ByteArray(32) { 7 }))
        impostor.send("auth", "pin" to ConectaApp.pin)
        assertEquals("A identidade deste técnico mudou. Acesso bloqueado.", impostor.expect("refused").getString("error"))
    }

    @Test
    fun ownerAllowsOrRefuses() {
        val tech = allow(connect())
        assertEquals("Ana", ConectaApp.session?.controllerName)
        // The foreground service shows the ongoing notification built by Notifier.session.
        assertEquals("Sessão de acesso remoto ativa", shadowOf(service!!.get()).lastForegroundNotification.extras.getString("android.title"))
        until { "Sessão ativa com Ana" in shown() }
        tech.send("end")
        until { ConectaApp.session == null }

        val refused = connect()
        until { dialog() != null }
        // The access request is posted as a notification while the dialog waits, and it is cleared
        // once the owner answers.
        assertTrue("Pedido de acesso" in notes())
        dialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals("O acesso foi recusado no celular.", refused.expect("refused").getString("error"))
        assertFalse("Pedido de acesso" in notes())
    }

    @Test
    fun screenGoesToTheTechnicianAndFollowsRotation() {
        // The reader is cleared so the wait below sees the reader of this session's capture.
        ScreenMirror.reader = null
        val tech = allow(connect())
        val picture = Bitmap.createBitmap(1080, 2400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        until { ScreenMirror.reader != null }
        assertTrue(ScreenMirror.show(picture))
        val first = tech.frames.take()
        val frame = BitmapFactory.decodeByteArray(first, 0, first.size)
        // Frames are scaled by 1280/2400, so 1080x2400 arrives as 576x1280.
        assertEquals(576 to 1280, frame.width to frame.height)
        // Nothing new: the same frame goes again 3 s later.
        val started = System.currentTimeMillis()
        assertTrue(first.contentEquals(tech.frames.take()))
        // The check uses a margin below the 3 s to avoid timing flakes.
        assertTrue(System.currentTimeMillis() - started > 2000)

        // Landscape makes the capture rebuild its reader 1280 wide. The next frame's new size is
        // announced with width and height swapped.
        RuntimeEnvironment.setQualifiers("+land")
        until { ScreenMirror.reader?.width == 1280 }
        assertTrue(ScreenMirror.show(picture))
        val size = tech.expect("size")
        assertEquals(1280, size.getInt("width"))
        assertEquals(576, size.getInt("height"))
    }

    @Test
    fun remoteControlActsOnlyWithTheServiceOn() {
        val tech = allow(connect())
        tech.send("pointer", "action" to "down", "x" to 100, "y" to 100, "button" to "left")
        tech.send("pointer", "action" to "up", "x" to 100, "y" to 100, "button" to "left")
        tech.send("key", "action" to "down", "key" to "a", "text" to "a")
        // Messages are handled in order on one thread, so when the chat line arrives, the pointer
        // and key messages before it have already been handled, and they were ignored while
        // control was off.
        tech.send("chat", "text" to "depois das teclas")
        until { ConectaApp.chat.isNotEmpty() }
        controlOn()
        until { "Controle remoto: ativado" in shown() }
        tech.send("pointer", "action" to "down", "x" to 100, "y" to 100, "button" to "left")
        tech.send("pointer", "action" to "up", "x" to 100, "y" to 100, "button" to "left")
        tech.send("pointer", "action" to "down", "x" to 5, "y" to 5, "button" to "right")
        tech.send("key", "action" to "down", "key" to "a", "text" to "a")
        until { shadowOf(control!!.get()).globalActionsPerformed.isNotEmpty() && edits.isNotEmpty() }
        // Only the second batch's left tap made a gesture. The right-button down became a global
        // action, and the key became an edit.
        val tap = gestures().single()
        assertEquals(60L, tap.duration)
        // Path.approximate returns fraction, x, y triples, so items 1 and 2 are the first point.
        // The frame point 100 maps to 100 × 1080/576 = 187.5 px.
        assertEquals(listOf(187.5f, 187.5f), tap.path.approximate(1f).slice(1..2))
        // Action 1 is GLOBAL_ACTION_BACK, which the right button produced.
        assertEquals(listOf(1), shadowOf(control!!.get()).globalActionsPerformed)
        assertEquals("a", edits.take())
    }

    @Test
    fun chatBothWays() {
        val tech = allow(connect())
        // A blank line is trimmed away and never reaches the chat list, so the list holds only
        // "Olá", marked as not from the owner.
        tech.send("chat", "text" to "   ")
        tech.send("chat", "text" to "Olá")
        until { ConectaApp.chat.isNotEmpty() }
        assertEquals(listOf(ChatLine(false, "Olá", ConectaApp.chat[0].time)), ConectaApp.chat)
        until { "Mensagem de Ana" in notes() }
        ConectaApp.sendChat("  ")
        ConectaApp.sendChat("Oi, Ana")
        assertEquals("Oi, Ana", tech.expect("chat").getString("text"))
        until { shown().any { "Técnico: Olá\nVocê: Oi, Ana" in it } }
    }

    @Test
    fun fileToThePhone() {
        val tech = allow(connect())
        // The path part is stripped, so the file is saved as nota.txt. The size 5 must match the 5
        // bytes sent, or the file is aborted as incomplete.
        tech.send("file_start", "name" to "../nota.txt", "size" to 5)
        tech.channel.send('U', "ola!!".toByteArray())
        tech.send("file_end")
        val result = tech.expect("file_result")
        assertTrue(result.getBoolean("ok"))
        until { ConectaApp.fileText.startsWith("Arquivo recebido: nota.txt") && "Arquivo recebido" in notes() }
        // The result text is FileStore's "<name> em <dir>", so the folder is whatever follows " em
        // ".
        val saved = File(result.getString("text").substringAfter(" em "), "nota.txt")
        assertEquals("ola!!", saved.readText())
    }

    @Test
    fun fileFromThePhoneOrDeclined() {
        val tech = allow(connect())
        val picked = File(app.filesDir, "foto.jpg").apply { writeText("imagem") }
        tech.send("file_request")
        until { shadowOf(screen.get()).peekNextStartedActivityForResult() != null }
        val picker = shadowOf(screen.get()).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        shadowOf(app.contentResolver).registerInputStreamSupplier(Uri.fromFile(picked)) { picked.inputStream() }
        shadowOf(screen.get()).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // The name is taken from the display name, or failing that from the uri's last path
        // segment, which is foto.jpg here.
        assertEquals("foto.jpg", tech.expect("file_start").getString("name"))
        tech.expect("file_end")
        // The 'D' chunks were gathered into download while expect waited for file_end.
        assertEquals("imagem", tech.download.toString())

        tech.send("file_request")
        until { shadowOf(screen.get()).peekNextStartedActivityForResult() != null }
        // A cancelled pick passes a null uri, which makes ConectaApp decline the request.
        shadowOf(screen.get()).receiveResult(shadowOf(screen.get()).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        tech.expect("file_declined")
        assertEquals("Nenhum arquivo foi enviado.", ConectaApp.fileText)

        // Unanswered, the request expires after 120 s.
        screen.pause()
        tech.send("file_request")
        until {
            // Advancing the main looper's clock by 121 s lets the 120 s expiry run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121))
            ConectaApp.fileText == "O pedido de arquivo do técnico expirou."
        }
        tech.expect("file_declined")
        screen.resume()
    }

    @Test
    fun endingASessionCleansUpOnBothSides() {
        // Each of the four ways to end a session runs in turn, with a fresh technician and service
        // each time.
        for (end in listOf("button", "notification", "technician", "android")) {
            val tech = allow(connect())
            when (end) {
                "button" -> { until { "Encerrar sessão" in shown() }; click("Encerrar sessão") }
                "notification" -> {
                    // The end action is sent first, and then the recorded intent is handed to the
                    // live service the way the system would deliver it.
                    shadowOf(service!!.get()).lastForegroundNotification.actions[0].actionIntent.send()
                    service!!.get().onStartCommand(shadowOf(app).nextStartedService, 0, 2)
                }
                "technician" -> tech.send("end")
                "android" -> grant.stopCapture()
            }
            // Only the phone-side endings send "end" to the technician.
            if (end != "technician") tech.expect("end")
            until { ConectaApp.session == null && shadowOf(app).nextStoppedService != null }
            // The assertion message names the ending that left a capturer behind.
            assertNull(end, field("capturer").get(ConectaApp))
            until { "Nenhuma sessão ativa" in shown() }
            // The service is destroyed so that the next round starts a fresh one.
            service!!.destroy()
        }
    }

    // ------------------------------------------------------------------- rules

    @Test
    fun oneTimeCodeLocksAfterFiveWrongTries() {
        val pin = ConectaApp.pin
        val wrong = if (pin == "000000") "000001" else "000000"
        // The key argument is irrelevant here: every wrong try returns the same message.
        repeat(5) { assertEquals("ID ou código temporário incorreto.", ConectaApp.consumePin(wrong, "")) }
        // After five failures, even the right code is refused and is not used up, so the pin stays
        // the same.
        assertEquals("Muitas tentativas. Aguarde cinco minutos.", ConectaApp.consumePin(pin, ""))
        assertEquals(pin, ConectaApp.pin)
    }

    @Test
    fun pointerAndKeyRules() {
        val tech = allow(connect())
        controlOn()
        // Down, an optional hold, then move and up at the same target point.
        fun press(x: Int, y: Int, toX: Int, toY: Int, holdMs: Long) {
            tech.send("pointer", "action" to "down", "x" to x, "y" to y, "button" to "left")
            Thread.sleep(holdMs)
            tech.send("pointer", "action" to "move", "x" to toX, "y" to toY)
            tech.send("pointer", "action" to "up", "x" to toX, "y" to toY, "button" to "left")
        }
        // A move of 8 px stays within the slop, so the gesture is a tap at the start point.
        press(100, 100, 108, 108, 0)      // within the slop: a tap at the start
        press(100, 100, 100, 100, 600)    // held: a long press
        // A move of 300 px is beyond the slop, so this is a swipe ending at 400 × 1.875 = 750 px.
        press(100, 100, 100, 400, 0)      // beyond the slop: a swipe
        tech.send("scroll", "axis" to "v", "delta" to -40)
        until { shadowOf(control!!.get()).gesturesDispatched.size == 4 }
        // Gestures come in dispatch order. The scroll starts where the pointer last was, at
        // (187.5, 750), and its end is held at y = 1 on the screen.
        val (tap, long, swipe, scroll) = gestures()
        assertEquals(60L, tap.duration)
        assertTrue(long.duration >= 500)
        assertEquals(750f, swipe.path.approximate(1f).let { it[it.size - 1] })
        // Six wheel steps at most, and never past the screen's edge.
        assertEquals(listOf(187.5f, 750f, 187.5f, 1f), scroll.path.approximate(1f).let { listOf(it[1], it[2], it[it.size - 2], it[it.size - 1]) })

        // Each key sets the field to its current text plus one character. Shift turns a into A,
        // and b, typed after shift is released, stays lowercase.
        for ((action, key) in listOf("down" to "shift", "down" to "a", "up" to "shift", "down" to "b")) {
            tech.send("key", "action" to action, "key" to key, "text" to "")
        }
        until { edits.size == 2 }
        assertEquals(listOf("A", "Ab"), edits.toList())
    }

    @Test
    fun consentTimesOutAndLateGrantsAreTurnedAway() {
        // The session is never run. It exists only so the consent request has a session to refer
        // to.
        val session = HostSession(ConectaApp, "".byteInputStream(), java.io.ByteArrayOutputStream(), {},
            ConectaApp.identity, "", "Ana", "1", "sessao")
        val consent = ConsentRequest(session, "Ana")
        // A wait of zero returns at once with no capturer and marks the request answered.
        assertNull(consent.await(0))
        assertTrue(consent.answered)

        // Capture granted after the answer: no consent waits for it, so the service stops itself.
        SessionService.start(app, Activity.RESULT_OK, ProjectionGrant().resultIntent())
        val service = Robolectric.buildService(SessionService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertNull(ConectaApp.session)
    }
}
