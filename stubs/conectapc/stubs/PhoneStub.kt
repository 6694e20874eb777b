/*
 * Stand-in for the phone: Android's system side around the app, under Robolectric. Run with
 * JUnitCore (stdin reaches it), it launches MainActivity as the launcher does and pumps the main
 * looper in step with real time until "quit". It prints the screen's texts and an open dialog's
 * whenever they change, and each notification; grants the screen-capture permission; runs the
 * services the app starts and destroys those it stops; mirrors the screen into the capture; and
 * prints the gestures, global actions and text edits that ControlService dispatches.
 */
package conectapc.stubs

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import br.com.ixtazo.conectapc.ControlService
import br.com.ixtazo.conectapc.MainActivity
import br.com.ixtazo.conectapc.SessionService
import java.io.File
import java.io.FileInputStream
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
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
 * Drives MainActivity from stdin commands in a single loop. Each turn takes at most one command
 * within 50 ms, advances the main looper by the real time elapsed since the last turn, then lets
 * playSystem answer what the app asked of the system and print what changed. picker, session and
 * control hold the system's side of an open file chooser, the running SessionService and the
 * accessibility service from one turn to the next. The counters remember how much of each output
 * was already printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xxhdpi", shadows = [MirroredImageReader::class, FocusedNode::class])
class PhoneStub {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var screen: ActivityController<MainActivity>
    private val activity: Activity get() = screen.get()
    private val commands = LinkedBlockingQueue<String>()
    private var session: ServiceController<SessionService>? = null
    private var control: ServiceController<ControlService>? = null
    private val grant = ProjectionGrant()
    private var picker: Intent? = null
    private var shownScreen = ""
    private val shownNotes = HashMap<Int, String>()
    private var gestures = 0
    private var globals = 0
    private var mirrored = 0
    private var mirroredAt = 0L

    @Test
    fun run() {
        // The notification permission is granted before launch, as if the person had already
        // allowed it, whereas on Android the app must request it.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Os arquivos do app (identidade, técnicos conhecidos) duram entre execuções.
        val saved = File("target/celular-dados")
        if (saved.isDirectory) saved.copyRecursively(app.filesDir, overwrite = true)
        Runtime.getRuntime().addShutdownHook(Thread { app.filesDir.copyRecursively(saved, overwrite = true) })
        Thread {
            val input = System.`in`.bufferedReader()
            while (true) commands.put(input.readLine()?.trim() ?: "quit")
        }.apply { isDaemon = true }.start()
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        println("celular: comandos tap TEXTO | type TEXTO | pick ARQUIVO | cancel | control on|off | rotate")
        println("  stopcapture | endnotif | screenshot [ARQUIVO.png] | quit")
        var last = System.currentTimeMillis()
        while (true) {
            val line = commands.poll(50, TimeUnit.MILLISECONDS)
            if (line == "quit") break
            if (!line.isNullOrEmpty()) {
                try { command(line.substringBefore(' '), line.substringAfter(' ', "")) } catch (e: Exception) { say("erro: $e") }
            }
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            playSystem()
        }
        control?.destroy()
        session?.destroy()
    }

    private fun say(text: String) = println("[celular] $text")

    private fun command(name: String, rest: String) {
        when (name) {
            "tap" -> {
                val target = (views(dialog()?.window?.decorView) + views(activity.window.decorView))
                    .filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.toString().equals(rest, true) }
                // performClick runs the click listener even on a disabled view, whereas on Android
                // a real touch on a disabled view does nothing.
                if (target == null) say("nada com o texto \"$rest\"") else target.performClick()
            }
            "type" -> {
                val field = (activity.currentFocus as? EditText) ?: views(activity.window.decorView).filterIsInstance<EditText>().first()
                field.requestFocus()
                field.setText(rest)
            }
            "pick", "cancel" -> {
                val intent = picker ?: return say("o seletor de arquivos não está aberto")
                picker = null
                if (name == "cancel") return shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null)
                val file = File(rest).absoluteFile
                val uri = Uri.fromFile(file)
                shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(file) }
                shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent().setData(uri))
            }
            "control" -> if (rest == "on" && control == null) {
                control = Robolectric.buildService(ControlService::class.java).create().also {
                    shadowOf(it.get()).setRootInActiveWindow(FocusedNode.field(
                        { text -> say("campo de texto: \"$text\"") }, { say("tecla enter no campo") }))
                    // Android chama onServiceConnected ao ligar o serviço de acessibilidade.
                    ControlService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it.get())
                }
                gestures = 0
                globals = 0
                say("serviço de acessibilidade ligado")
            } else if (rest == "off") {
                control?.destroy()
                control = null
                say("serviço de acessibilidade desligado")
            }
            "rotate" -> {
                val land = app.resources.configuration.orientation != android.content.res.Configuration.ORIENTATION_LANDSCAPE
                RuntimeEnvironment.setQualifiers(if (land) "+land" else "+port")
                screen.configurationChange(app.resources.configuration)
                say("tela girada: ${if (land) "paisagem" else "retrato"}")
            }
            "stopcapture" -> { grant.stopCapture(); say("o Android parou a captura de tela") }
            "endnotif" -> {
                val note = session?.let { shadowOf(it.get()).lastForegroundNotification }
                note?.actions?.firstOrNull()?.actionIntent?.send() ?: say("sem notificação de sessão")
            }
            "screenshot" -> {
                val file = File(rest.ifEmpty { "target/celular-tela.png" })
                file.outputStream().use { picture().compress(Bitmap.CompressFormat.PNG, 100, it) }
                say("tela salva em ${file.path}")
            }
            else -> say("comando desconhecido: $name")
        }
    }

    private fun dialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun views(root: View?): List<View> = when (root) {
        null -> emptyList()
        is ViewGroup -> listOf<View>(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) }
        else -> listOf(root)
    }

    private fun texts(root: View?) = views(root).filterIsInstance<TextView>().filter { it.isShown && it.text.isNotEmpty() }
        .joinToString("\n") { if (it is Button) "  [${it.text}]${if (it.isEnabled) "" else " (inativo)"}" else "  ${it.text}" }

    /** The screen as a person sees it: the activity, with an open dialog drawn over it. */
    private fun picture(): Bitmap {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        // The dialog is drawn centred over the activity whatever gravity or position its window
        // asks for, whereas Android places it as its window parameters say.
        dialog()?.window?.decorView?.let { box ->
            canvas.translate((bitmap.width - box.width) / 2f, (bitmap.height - box.height) / 2f)
            box.draw(canvas)
        }
        return bitmap
    }

    private fun playSystem() {
        // Telas que o app abriu.
        while (true) {
            val started = shadowOf(app).nextStartedActivity ?: break
            when {
                started.action == Intent.ACTION_OPEN_DOCUMENT -> { picker = started; say("seletor de arquivos aberto: pick ARQUIVO ou cancel") }
                started.action == Settings.ACTION_ACCESSIBILITY_SETTINGS -> say("configurações de acessibilidade abertas: control on")
                started.component?.className?.contains("MediaProjection") == true -> {
                    say("permissão de captura de tela concedida")
                    // The capture result comes back as RESULT_OK with no consent screen, unlike
                    // Android, which asks the person first.
                    Handler(Looper.getMainLooper()).post { shadowOf(activity).receiveResult(started, Activity.RESULT_OK, grant.resultIntent()) }
                }
                else -> say("tela aberta: $started")
            }
        }
        // Serviços iniciados e parados.
        while (true) {
            val started = shadowOf(app).nextStartedService ?: break
            // Only SessionService is ever created, and any other started service is dropped,
            // whereas Android would run it.
            if (started.component?.className != SessionService::class.java.name) continue
            // Every later start passes start id 2, whereas Android gives each new start a higher
            // id.
            val running = session
            if (running == null) {
                session = Robolectric.buildService(SessionService::class.java, started).create().startCommand(0, 1)
                shadowOf(session!!.get()).lastForegroundNotification?.let { say("serviço em primeiro plano: ${describe(it)}") }
            } else running.get().onStartCommand(started, 0, 2)
        }
        val running = session
        // Any stopped-service intent ends the session, whichever service it names, whereas Android
        // stops only the service that was named.
        if (running != null && (shadowOf(app).nextStoppedService != null || shadowOf(running.get()).isStoppedBySelf)) {
            running.destroy()
            session = null
            say("serviço da sessão encerrado, notificação em primeiro plano removida")
        }
        // Tela e diálogo.
        val text = texts(activity.window.decorView) + (dialog()?.let { "\n  -- diálogo --\n" + texts(it.window?.decorView) } ?: "")
        if (text != shownScreen) {
            shownScreen = text
            println("---- tela do celular ----\n$text\n-------------------------")
        }
        // Notificações.
        val manager = app.getSystemService(NotificationManager::class.java)!!
        val active = manager.activeNotifications.associate { it.id to describe(it.notification) }
        active.forEach { (id, note) -> if (shownNotes[id] != note) say("notificação: $note") }
        shownNotes.keys.filter { it !in active }.forEach { say("notificação removida: ${shownNotes[it]}") }
        shownNotes.clear()
        shownNotes.putAll(active)
        // Ações do serviço de acessibilidade.
        control?.get()?.let { service ->
            val shadow = shadowOf(service)
            // The session thread may be adding to the list: read it again on the next turn.
            val dispatched = runCatching { shadow.gesturesDispatched.toList() }.getOrDefault(emptyList())
            dispatched.drop(gestures).forEach { say("gesto: ${describe(it.description())}") }
            gestures = maxOf(gestures, dispatched.size)
            val actions = shadow.globalActionsPerformed.toList()
            actions.drop(globals).forEach {
                val name = when (it) {
                    AccessibilityService.GLOBAL_ACTION_BACK -> "voltar"
                    AccessibilityService.GLOBAL_ACTION_HOME -> "início"
                    else -> it.toString()
                }
                say("ação global: $name")
            }
            globals = actions.size
        }
        // Espelha a tela na captura quando ela muda.
        val now = System.currentTimeMillis()
        if (ScreenMirror.reader != null && now - mirroredAt > 300) {
            val bitmap = picture()
            val hash = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }.contentHashCode()
            if (hash != mirrored && ScreenMirror.show(bitmap)) mirrored = hash
            mirroredAt = now
        }
    }

    private fun describe(note: Notification) = listOfNotNull(
        note.extras.getCharSequence(Notification.EXTRA_TITLE), note.extras.getCharSequence(Notification.EXTRA_TEXT),
    ).joinToString(" — ") + note.actions.orEmpty().joinToString("") { " [${it.title}]" }

    private fun describe(gesture: android.accessibilityservice.GestureDescription): String {
        val stroke = gesture.getStroke(0)
        val points = stroke.path.approximate(1f)
        val start = points.copyOfRange(1, 3)
        val end = points.copyOfRange(points.size - 2, points.size)
        val still = start.contentEquals(end)
        val kind = if (still) (if (stroke.duration >= 500) "toque longo" else "toque") else "arrasto"
        val where = if (still) "(%.0f, %.0f)".format(start[0], start[1])
        else "(%.0f, %.0f) -> (%.0f, %.0f)".format(start[0], start[1], end[0], end[1])
        return "$kind $where ${stroke.duration} ms"
    }
}
