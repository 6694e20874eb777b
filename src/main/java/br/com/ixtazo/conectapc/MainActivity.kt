/*
 * The launcher screen, its views built in code. onCreate starts ConectaApp and shows a failure's
 * message. The screen shows the ID and one-time code, the relay status, whether remote control is
 * on, the session, file transfer and chat. As ConectaApp.ui it asks the owner's consent (then the
 * screen-capture permission, whose result starts SessionService) and opens the document picker
 * when the technician asks for a file.
 */
package br.com.ixtazo.conectapc

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** Tela principal: ID, código, estado, sessão, arquivos e chat. */
class MainActivity : Activity(), UiListener {
    /**
     * The views are created only in onCreate, and stateChanged and chatChanged write to them.
     * Neither may run before onCreate has built them, which is why ConectaApp.ui is assigned only
     * after setContentView.
     */
    private lateinit var idText: TextView
    private lateinit var pinText: TextView
    private lateinit var relayView: TextView
    private lateinit var controlView: TextView
    private lateinit var controlButton: Button
    private lateinit var sessionView: TextView
    private lateinit var endButton: Button
    private lateinit var fileView: TextView
    private lateinit var fileButton: Button
    private lateinit var chatView: TextView
    private lateinit var chatInput: EditText
    private lateinit var chatButton: Button

    /**
     * This is set only when ConectaApp.start throws. While it is non-null, stateChanged shows a
     * dash for the ID and this message in place of the relay status.
     */
    private var startError: String? = null
    /** Pedido de consentimento já mostrado (diálogo aberto ou captura sendo pedida). */
    private var askedConsent: ConsentRequest? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
        }
        // Each helper creates a view and appends it to column at once, so the order of the
        // assignments below is the order on screen.
        fun text(size: Float = 16f) = TextView(this).apply { textSize = size }.also { column.addView(it) }
        fun button(label: String, action: () -> Unit) =
            Button(this).apply { text = label; setOnClickListener { action() } }.also { column.addView(it) }

        idText = text(22f)
        pinText = text(22f)
        relayView = text()
        controlView = text()
        // This only opens the system accessibility settings, where the owner switches the service
        // on. ControlService then reports the change through ConectaApp.controlChanged when it
        // connects.
        controlButton = button("Ativar controle remoto") {
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }
        sessionView = text()
        endButton = button("Encerrar sessão") { ConectaApp.endSession() }
        fileView = text()
        fileButton = button("Enviar arquivo ao técnico") { pickFileForTechnician() }
        chatView = text()
        chatInput = EditText(this).apply { hint = "Mensagem ao técnico" }.also { column.addView(it) }
        chatButton = button("Enviar") {
            // The input is cleared right after the call, whatever sendChat does with the text.
            ConectaApp.sendChat(chatInput.text.toString())
            chatInput.setText("")
        }
        setContentView(ScrollView(this).apply { addView(column) })

        // The screen is registered before start, so any UiListener call made during or after start
        // finds the views already built.
        ConectaApp.ui = this
        // A failure is kept in startError instead of ending the activity, so the screen still
        // opens and shows the message.
        try {
            ConectaApp.start(this)
        } catch (e: Exception) {
            startError = "Falha ao iniciar: ${e.message ?: e.javaClass.simpleName}"
        }
        // Posting notifications is a runtime permission only from Android 13 (TIRAMISU). On older
        // versions it needs no request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)
        }
        // The first draw comes straight from ConectaApp's current values rather than waiting for a
        // callback.
        stateChanged()
        chatChanged()
    }

    override fun onResume() {
        super.onResume()
        visible = true
        ConectaApp.ui = this
        stateChanged()
        // Pedido que chegou com a tela fechada: pergunta de novo.
        val pending = ConectaApp.pendingConsent
        // A request already in askedConsent is skipped. The capture permission screen itself
        // pauses and resumes this activity, so without the check the owner would be asked twice.
        // An answered request is skipped because its session thread has stopped waiting.
        if (pending != null && !pending.answered && pending !== askedConsent) askConsent(pending)
    }

    override fun onPause() {
        visible = false
        super.onPause()
    }

    override fun onDestroy() {
        // The field is cleared only if it still points here, since another MainActivity may
        // already have registered itself in its own onCreate or onResume.
        if (ConectaApp.ui === this) ConectaApp.ui = null
        super.onDestroy()
    }

    /**
     * Everything is redrawn from ConectaApp each time, so a caller never has to say what changed.
     * The file and chat buttons are usable only while a session exists.
     */
    override fun stateChanged() {
        val started = startError == null
        idText.text = if (started) "ID: ${ConectaApp.identity.deviceId}" else "ID: —"
        pinText.text = "Código: ${ConectaApp.pin}"
        relayView.text = startError ?: ConectaApp.relayText
        val control = ConectaApp.controlEnabled
        controlView.text = if (control) "Controle remoto: ativado" else "Controle remoto: desativado"
        // The button is hidden, not disabled, while control is on. It comes back as soon as a
        // later call sees controlEnabled false.
        controlButton.visibility = if (control) View.GONE else View.VISIBLE
        val session = ConectaApp.session
        sessionView.text = if (session != null) "Sessão ativa com ${session.controllerName}" else "Nenhuma sessão ativa"
        endButton.visibility = if (session != null) View.VISIBLE else View.GONE
        fileView.text = ConectaApp.fileText
        fileButton.isEnabled = session != null
        chatButton.isEnabled = session != null
    }

    override fun chatChanged() {
        // The list is copied while holding its own lock, and the join works on that snapshot. For
        // example, a technician line "Olá" and an owner line "Oi" render as "Técnico: Olá" and
        // "Você: Oi" on two lines.
        val lines = synchronized(ConectaApp.chat) { ConectaApp.chat.toList() }
        chatView.text = lines.joinToString("\n") { (if (it.fromOwner) "Você: " else "Técnico: ") + it.text }
    }

    /**
     * If the request was answered before the dialog could show (for example, it timed out),
     * nothing is asked. "Recusar" denies at once. "Permitir" only asks the system for screen
     * capture and leaves the outcome to onActivityResult. Because the dialog is not cancelable,
     * the owner must press one of the two buttons.
     */
    override fun askConsent(request: ConsentRequest) {
        if (request.answered) return
        // The request is remembered so that onResume does not ask again and onActivityResult knows
        // which request to deny.
        askedConsent = request
        AlertDialog.Builder(this)
            .setTitle("Permitir acesso a este celular?")
            .setMessage(request.label)
            .setCancelable(false)
            .setPositiveButton("Permitir") { _, _ ->
                val manager = getSystemService(MediaProjectionManager::class.java)
                @Suppress("DEPRECATION")
                startActivityForResult(manager!!.createScreenCaptureIntent(), REQUEST_CAPTURE)
            }
            .setNegativeButton("Recusar") { _, _ -> request.deny() }
            .show()
    }

    override fun pickFileForTechnician() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
        @Suppress("DEPRECATION")
        startActivityForResult(intent, REQUEST_FILE)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_CAPTURE -> {
                val consent = askedConsent
                // On success, SessionService receives the projection result, and the grant of the
                // consent happens there, not here. On cancel or failure, the remembered request is
                // denied so the session thread stops waiting.
                if (resultCode == RESULT_OK && data != null) SessionService.start(this, resultCode, data)
                else consent?.deny()
            }
            // A cancelled or failed pick passes null to sendFile, and the technician is then told
            // no file came.
            REQUEST_FILE -> ConectaApp.sendFile(if (resultCode == RESULT_OK) data?.data else null)
        }
    }

    companion object {
        /**
         * These codes only need to differ from each other within this activity.
         */
        private const val REQUEST_CAPTURE = 1
        private const val REQUEST_FILE = 2
        private const val REQUEST_NOTIFICATIONS = 3

        /** Verdadeiro entre onResume e onPause. */
        @Volatile var visible = false
            /**
             * Only this activity's onResume and onPause write the flag. It is marked Volatile
             * because other threads may read it.
             */
            private set
    }
}
