/*
 * ConectaApp is the single process-wide host for a remote-assistance link. start loads or creates
 * the stored identity and known peers, reads the relay settings from assets, and starts a
 * RelayLink that reports back to this object. Each socket the relay hands over becomes a
 * HostSession. That session calls back through HostEnvironment for PIN checks, peer-key pinning,
 * user consent, screen frames, input, chat and files. Shared state is volatile and read by the UI,
 * which is told of changes by posting to the main looper. Input does nothing until consent has set
 * a capturer and ControlService has an instance.
 */
package br.com.ixtazo.conectapc

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import br.com.ixtazo.conectapc.proto.HostEnvironment
import br.com.ixtazo.conectapc.proto.HostSession
import br.com.ixtazo.conectapc.proto.Identity
import br.com.ixtazo.conectapc.proto.IncomingFile
import br.com.ixtazo.conectapc.proto.RelayConfig
import br.com.ixtazo.conectapc.proto.RelayLink
import br.com.ixtazo.conectapc.proto.RelayListener
import br.com.ixtazo.conectapc.proto.ScreenFrame
import java.io.File
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.math.hypot
import org.json.JSONObject

object ConectaApp : HostEnvironment, RelayListener {
    // Quanto esperar o usuário aceitar ou recusar o acesso.
    private const val CONSENT_TIMEOUT_S = 90L
    // Quanto esperar o usuário escolher um arquivo pedido pelo técnico.
    private const val FILE_REQUEST_TIMEOUT_MS = 120_000L
    /**
     * Largest distance, in screen pixels, a left press may travel from its first point and still
     * count as a tap.
     */
    private const val TAP_SLOP_PX = 24f

    /**
     * Set only after the relay is running, so later calls to start return early. An exception
     * before that point leaves it false, and the next call tries again.
     */
    private var started = false
    /**
     * Assigned in start; reading it earlier throws, because it is lateinit.
     */
    lateinit var identity: Identity
        private set

    private val main = Handler(Looper.getMainLooper())
    private val random = SecureRandom()

    /**
     * Six digits from SecureRandom, replaced after every accepted consumePin so each code works
     * once.
     */
    @Volatile var pin: String = newPin(); private set
    @Volatile var relayText = "Conectando ao servidor…"; private set
    @Volatile var relayOnline = false; private set
    @Volatile var session: HostSession? = null; private set
    @Volatile var pendingConsent: ConsentRequest? = null; private set
    /**
     * Every call on it is posted to the main looper, never made directly from session threads.
     */
    @Volatile var ui: UiListener? = null

    @Volatile private var capturer: ScreenCapturer? = null
    @Volatile var fileRequestPending = false; private set
    /** Counts file requests, so a timeout declines only the request that scheduled it. */
    @Volatile private var fileRequestSeq = 0
    @Volatile var fileText = ""; private set
    /**
     * Writers here lock the list itself. It is cleared when each session starts.
     */
    val chat = mutableListOf<ChatLine>()

    /**
     * True while ControlService has a live instance; every input method returns without effect
     * while it is null.
     */
    val controlEnabled: Boolean
        get() = ControlService.instance != null

    /**
     * Times of wrong PIN attempts, guarded by the object monitor through the synchronized
     * consumePin.
     */
    private val attempts = ArrayList<Long>()
    /**
     * Maps a peer id to the first public key accepted for it, mirrored to known_peers.json.
     */
    private val knownPeers = JSONObject()

    private var relay: RelayLink? = null
    private lateinit var appContext: Context

    // Toque/arrasto: o trajeto entre Down e Up é acumulado; se não se afastar
    // do ponto inicial além da folga vira um tap, senão vira um único swipe
    // com a duração real do gesto.
    private var pointerDown = false
    /**
     * pointerDown, pointerDownAt and pointerPath are changed only while holding the pointerPath
     * lock.
     */
    private var pointerDownAt = 0L
    private val pointerPath = ArrayList<Pair<Float, Float>>()
    /**
     * Last mapped pointer position, written outside the lock; scroll uses it as its anchor.
     */
    private var lastPointer: Pair<Float, Float>? = null

    /**
     * Affects only single-character keys; reset when a session starts.
     */
    private var shiftDown = false

    // -------------------------------------------------------------------
    @Synchronized
    fun start(context: Context) {
        if (started) return
        appContext = context.applicationContext
        identity = loadIdentity()
        loadKnownPeers()
        // A missing or malformed relay_config.json throws out of start, leaving started false.
        val config = appContext.assets.open("relay_config.json").bufferedReader().use {
            RelayConfig.fromJson(JSONObject(it.readText()))
        }
        // From here the relay may call the RelayListener methods below from its own threads.
        relay = RelayLink(config, identity, deviceName, BuildConfig.VERSION_NAME, this).also { it.start() }
        started = true
    }

    private fun identityFile() = File(appContext.filesDir, "identity.json")

    /**
     * A file that fails to parse is renamed to identity.invalida.json and a fresh identity is
     * generated and saved. A corrupt file therefore gives the device a new identity.
     */
    private fun loadIdentity(): Identity {
        val file = identityFile()
        if (file.isFile) {
            try {
                return Identity.fromJson(JSONObject(file.readText()))
            } catch (e: Exception) {
                val broken = File(appContext.filesDir, "identity.invalida.json")
                file.renameTo(broken)
            }
        }
        val fresh = Identity.generate()
        saveIdentity(fresh)
        return fresh
    }

    /**
     * Writes a temp file and renames it, so identity.json is replaced by a complete file instead
     * of being written in place.
     */
    private fun saveIdentity(identity: Identity) {
        val tmp = File(appContext.filesDir, "identity.tmp")
        tmp.writeText(identity.toJson().toString())
        tmp.renameTo(identityFile())
    }

    private fun knownPeersFile() = File(appContext.filesDir, "known_peers.json")

    /**
     * A missing or unreadable file leaves the map empty, and then knownPeerMatches accepts any
     * key.
     */
    private fun loadKnownPeers() {
        try {
            val saved = JSONObject(knownPeersFile().readText())
            for (key in saved.keys()) knownPeers.put(key, saved.getString(key))
        } catch (_: Exception) {
        }
    }

    /**
     * Zero-padded: a random value of 4217 becomes "004217".
     */
    private fun newPin(): String = "%06d".format(random.nextInt(1_000_000))

    // -------------------------------------------------------------------
    // RelayListener
    // -------------------------------------------------------------------
    override fun relayStatus(text: String, online: Boolean) {
        relayText = text
        relayOnline = online
        notifyUi()
    }

    /**
     * Persists the identity reported by the relay through the same temp-file rename.
     */
    override fun identityChanged(identity: Identity) = saveIdentity(identity)

    override fun incomingSession(
        socket: Socket,
        sessionToken: String,
        controller: String,
        controllerId: String,
        controllerKey: String,
    ) {
        // Runs synchronously on the thread that delivered the socket. The lambda lets the session
        // close the socket itself, ignoring close errors.
        HostSession(
            this,
            socket.getInputStream(),
            socket.getOutputStream(),
            { try { socket.close() } catch (_: Exception) {} },
            identity,
            controllerKey,
            controller,
            controllerId,
            sessionToken,
        ).run()
    }

    // -------------------------------------------------------------------
    // HostEnvironment
    // -------------------------------------------------------------------
    override val deviceId: String
        get() = identity.deviceId

    override val deviceName: String
        get() {
            // Blank parts are skipped and the first letter uppercased, so "acme" and "X1" give
            // "Acme X1". The result is cut to 60 characters, and "Android" is used when both parts
            // are blank.
            val raw = listOf(Build.MANUFACTURER, Build.MODEL)
                .filter { !it.isNullOrBlank() }.joinToString(" ")
                .replaceFirstChar { it.uppercase() }
            return raw.take(60).ifEmpty { "Android" }
        }

    @Synchronized
    override fun consumePin(candidate: String, peerKey: String): String? {
        val now = System.currentTimeMillis()
        // Failures older than 300_000 ms are dropped. With five left in the window, every try is
        // refused, even a correct one, until the oldest expires.
        attempts.removeAll { it < now - 300_000 }
        if (attempts.size >= 5) return "Muitas tentativas. Aguarde cinco minutos."
        // Comparação em tempo constante.
        if (!MessageDigest.isEqual(candidate.toByteArray(), pin.toByteArray())) {
            // Only failures are recorded. A null return means the PIN was accepted.
            attempts.add(now)
            return "ID ou código temporário incorreto."
        }
        attempts.clear()
        pin = newPin()   // PIN de uso único
        notifyUi()
        return null
    }

    @Synchronized
    override fun knownPeerMatches(peerId: String, publicKey: String): Boolean {
        // optString gives "" for an unknown id, so a first-seen peer matches any key. Once
        // rememberPeer stores a key, only that key matches.
        val recorded = knownPeers.optString(peerId)
        return recorded.isEmpty() || recorded == publicKey
    }

    @Synchronized
    override fun rememberPeer(peerId: String, publicKey: String) {
        // Memory is updated first, so a failed write keeps the key only until the process
        // restarts.
        knownPeers.put(peerId, publicKey)
        try {
            knownPeersFile().writeText(knownPeers.toString())
        } catch (_: Exception) {
        }
    }

    /**
     * Returns null when a session or consent is already in progress. Otherwise it publishes the
     * ConsentRequest, notifies, and waits up to CONSENT_TIMEOUT_S. A null capture, from refusal or
     * timeout, returns null; success stores the capturer and returns its size.
     */
    override fun requestAccess(session: HostSession, controllerLabel: String): Pair<Int, Int>? {
        val consent = ConsentRequest(session, controllerLabel)
        synchronized(this) {
            if (this.session != null || pendingConsent != null) return null
            pendingConsent = consent
        }
        Notifier.accessRequested(appContext, session.controllerName)
        main.post { ui?.askConsent(consent) }
        val capture = consent.await(CONSENT_TIMEOUT_S)
        pendingConsent = null
        Notifier.clearAccessRequest(appContext)
        if (capture == null) {
            notifyUi()
            return null
        }
        capturer = capture
        // A capture stopped on the device ends the session as if the owner had ended it.
        capture.onStopped = { session.endByOwner() }
        return capture.width to capture.height
    }

    override fun nextFrame(): ScreenFrame? {
        val capture = capturer
        if (capture == null) {
            // Until consent sets a capturer, callers polling for frames are slowed to one null
            // every 200 ms.
            Thread.sleep(200)
            return null
        }
        return capture.nextFrame()
    }

    override fun pointerDown(x: Float, y: Float, button: String) {
        val control = ControlService.instance ?: return
        val capture = capturer ?: return
        val point = capture.toScreen(x, y)
        // Right and middle act on press, and left starts a new path. lastPointer is updated for
        // every button.
        when (button) {
            "right" -> control.back()
            "middle" -> control.home()
            else -> synchronized(pointerPath) {
                pointerDown = true
                pointerDownAt = System.currentTimeMillis()
                pointerPath.clear()
                pointerPath.add(point)
            }
        }
        lastPointer = point
    }

    override fun pointerMove(x: Float, y: Float) {
        val capture = capturer ?: return
        val point = capture.toScreen(x, y)
        lastPointer = point
        synchronized(pointerPath) {
            // Points are kept only between down and up, at most 400 of them. Later moves are
            // dropped, but the release point is still appended.
            if (pointerDown && pointerPath.size < 400) pointerPath.add(point)
        }
    }

    override fun pointerUp(x: Float, y: Float, button: String) {
        // Only left releases make gestures; right and middle already acted on press.
        if (button != "left") return
        val control = ControlService.instance ?: return
        val capture = capturer ?: return
        val point = capture.toScreen(x, y)
        val path: List<Pair<Float, Float>>
        val duration: Long
        synchronized(pointerPath) {
            // A release with no recorded down, for example one whose down arrived before the
            // capturer existed, is ignored.
            if (!pointerDown) return
            pointerDown = false
            pointerPath.add(point)
            path = pointerPath.toList()
            duration = System.currentTimeMillis() - pointerDownAt
        }
        // Folga para o dedo tremer/deslizar sem virar arrasto.
        val start = path.first()
        // Uses the farthest point from the start, so a drag that returns near its origin still
        // swipes. Start (100,100) with farthest point (110,118) gives about 20.6, below 24, so it
        // becomes a tap.
        val extent = path.maxOf { hypot(it.first - start.first, it.second - start.second) }
        if (extent < TAP_SLOP_PX) {
            // The tap lands on the start point. Presses under 500 ms become a 60 ms tap, while an
            // 800 ms press keeps its 800 ms, giving a long press.
            control.tap(start.first, start.second, if (duration < 500) 60L else duration)
        } else {
            control.swipe(path, duration)
        }
    }

    override fun scroll(axis: String, delta: Int) {
        if (delta == 0) return
        val control = ControlService.instance ?: return
        val capture = capturer ?: return
        val (sw, sh) = capture.screenSize
        // Anchored at the last pointer, or at the screen centre when none exists yet.
        val anchor = lastPointer ?: (sw / 2f to sh / 2f)
        // Cada clique da roda rola 1/12 da altura da tela, no máximo seis por evento.
        val step = delta.coerceIn(-6, 6) * sh / 12f
        val end = if (axis == "h") {
            (anchor.first + step).coerceIn(1f, sw - 2f) to anchor.second
        } else {
            anchor.first to (anchor.second + step).coerceIn(1f, sh - 2f)
        }
        control.swipe(listOf(anchor, end), 180)
    }

    /**
     * Returns before tracking Shift when ControlService is absent, while keyUp always clears
     * Shift. Keys that match no case and are longer than one character are ignored.
     */
    override fun keyDown(key: String, text: String) {
        val control = ControlService.instance ?: return
        when (key) {
            "shift", "shiftleft", "shiftright" -> shiftDown = true
            "backspace" -> control.backspace()
            "return", "enter" -> control.enter()
            "escape" -> control.back()
            "space" -> control.typeText(" ")
            "tab" -> control.typeText("\t")
            else -> {
                when {
                    key.length == 1 -> {
                        // Só a caixa depende do Shift.
                        control.typeText(if (shiftDown) key.uppercase() else key)
                    }
                    // Tecla sem nome: injeta o texto recebido.
                    key.isEmpty() && text.isNotEmpty() && text.length <= 8 -> control.typeText(text)
                }
            }
        }
    }

    override fun keyUp(key: String) {
        when (key) {
            "shift", "shiftleft", "shiftright" -> shiftDown = false
        }
    }

    /**
     * Incoming lines are stored with false, and the owner's own lines with true in sendChat.
     */
    override fun chatReceived(session: HostSession, text: String) {
        synchronized(chat) { chat.add(ChatLine(false, text, System.currentTimeMillis())) }
        Notifier.chatMessage(appContext, session.controllerName, text)
        main.post { ui?.chatChanged() }
    }

    override fun openIncomingFile(name: String, size: Long): IncomingFile =
        FileStore.openIncoming(appContext, name, size)

    /**
     * Marks a request as pending, notifies, and opens the picker at once when MainActivity is
     * visible. It also schedules a timeout on the main looper.
     */
    override fun fileRequested(session: HostSession) {
        val request = ++fileRequestSeq
        fileRequestPending = true
        fileText = "O técnico pediu um arquivo. Toque em \"Enviar arquivo ao técnico\" para escolher."
        Notifier.fileRequested(appContext, session.controllerName)
        main.post {
            ui?.stateChanged()
            // Janela aberta: já abre o seletor.
            if (MainActivity.visible) ui?.pickFileForTechnician()
        }
        // Pedido sem resposta expira e é recusado ao técnico.
        main.postDelayed({
            // Declines only if this request is still the pending one and the same session is
            // still current. The decline runs on its own thread.
            if (fileRequestPending && fileRequestSeq == request && ConectaApp.session === session) {
                fileRequestPending = false
                fileText = "O pedido de arquivo do técnico expirou."
                Thread { session.declineFileRequest() }.start()
                notifyUi()
            }
        }, FILE_REQUEST_TIMEOUT_MS)
    }

    override fun fileStatus(session: HostSession, text: String) {
        fileText = text
        if (text.startsWith("Arquivo recebido")) Notifier.fileReceived(appContext, text)
        notifyUi()
    }

    /**
     * Clears the pending flag first, so the timeout will not decline afterwards. A cancelled
     * picker declines only if a request was pending. Reading and sending run on a named thread,
     * and a failure only updates fileText.
     */
    fun sendFile(uri: Uri?) {
        val session = this.session ?: return
        val hadRequest = fileRequestPending
        fileRequestPending = false
        if (uri == null) {
            // Cancelou o seletor: libera o técnico em vez de prometer um
            // arquivo que não virá.
            if (hadRequest) {
                fileText = "Nenhum arquivo foi enviado."
                Thread { session.declineFileRequest() }.start()
                notifyUi()
            }
            return
        }
        Thread({
            try {
                session.sendFile(FileStore.outgoing(appContext, uri))
            } catch (e: Exception) {
                fileText = "Não foi possível ler o arquivo escolhido."
                notifyUi()
            }
        }, "conectapc-arquivo").start()
    }

    /**
     * Resets per-session state before publishing the new session.
     */
    override fun sessionStarted(session: HostSession) {
        synchronized(chat) { chat.clear() }
        fileText = ""
        fileRequestPending = false
        shiftDown = false
        this.session = session
        notifyUi()
    }

    override fun sessionEnded(session: HostSession) {
        // A late end from an older session does not clear a newer current one.
        if (this.session === session) this.session = null
        fileRequestPending = false
        val capture = capturer
        // The capturer is cleared before stopping, so concurrent input and frame calls see null.
        // Stop errors are ignored.
        capturer = null
        try { capture?.stop() } catch (_: Exception) {}
        SessionService.stop(appContext)
        notifyUi()
    }

    /**
     * Dropped when start has not created the relay.
     */
    override fun recordEvent(event: String, sessionToken: String, detail: JSONObject) {
        relay?.recordEvent(event, sessionToken, detail)
    }

    // -------------------------------------------------------------------
    // Ações da interface
    // -------------------------------------------------------------------
    fun sendChat(text: String) {
        // Text is trimmed and empty text ignored. The line is added to chat only after sendChat
        // returns without an exception, so a failed send leaves no trace.
        val session = this.session ?: return
        val clean = text.trim()
        if (clean.isEmpty()) return
        Thread {
            try {
                session.sendChat(clean)
                synchronized(chat) { chat.add(ChatLine(true, clean, System.currentTimeMillis())) }
                main.post { ui?.chatChanged() }
            } catch (_: Exception) {
            }
        }.start()
    }

    fun endSession() {
        val session = this.session ?: return
        // The owner's end is carried out on a separate thread.
        Thread { session.endByOwner() }.start()
    }

    fun controlChanged() = notifyUi()

    /**
     * Posting keeps every UI callback on the main thread, whatever thread changed the state.
     */
    private fun notifyUi() = main.post { ui?.stateChanged() }
}
