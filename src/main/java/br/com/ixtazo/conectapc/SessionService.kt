/*
 * Runs the capture session as a foreground service. The companion start sends the projection
 * consent result in an Intent. onStartCommand then shows the notification, rebuilds the
 * MediaProjection and hands a started ScreenCapturer to the pending consent held by ConectaApp. If
 * that consent is missing or already answered, or any step fails, capture is dropped and the
 * service stops itself. Destroying the service, or an ACTION_END intent, ends the ConectaApp
 * session.
 */
package br.com.ixtazo.conectapc

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.IBinder

/**
 * Serviço em primeiro plano que mantém a sessão viva enquanto o celular está
 * sendo controlado (com notificação permanente).
 *
 * Lê o consentimento pendente do ConectaApp, obtém o MediaProjection a partir
 * do Intent recebido, entrega o capturador ao consentimento e encerra a
 * sessão ao ser destruído.
 */
class SessionService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> startCapture(intent)
            ACTION_END -> ConectaApp.endSession()
        }
        // Não é recriado se o Android matar o serviço.
        return START_NOT_STICKY
    }

    private fun startCapture(intent: Intent) {
        val pendingConsent = ConectaApp.pendingConsent
        // This fallback is used when there is no pending consent or no controller name.
        val controller = pendingConsent?.session?.controllerName ?: "O técnico"
        val notification = Notifier.session(this, controller)
        try {
            // The service enters the foreground with the media projection type before the
            // projection is requested below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(
                    1,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION,
                )
            } else {
                startForeground(1, notification)
            }

            val projectionIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(EXTRA_DATA, Intent::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Intent>(EXTRA_DATA)
            }
            val resultCode = intent.getIntExtra(EXTRA_CODE, 0)
            val manager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            // The !! turn a missing extra or a refused token into an exception. The catch below
            // handles it as a denial.
            val projection = manager.getMediaProjection(resultCode, projectionIntent!!)!!

            val capturer = ScreenCapturer(applicationContext, projection)
            capturer.start()

            // answered keeps a consent that was already resolved from being granted a second time.
            if (pendingConsent != null && !pendingConsent.answered) {
                pendingConsent.grant(capturer)
            } else {
                // Consentimento ausente ou já respondido: encerra a captura.
                capturer.stop()
                stopSelfClean()
            }
        } catch (e: Exception) {
            // Any failure, from the foreground start to a null projection, denies the pending
            // consent.
            pendingConsent?.deny()
            stopSelfClean()
        }
    }

    /**
     * Removes the notification and stops the service, after which onDestroy ends the session.
     */
    private fun stopSelfClean() {
        try { stopForeground(true) } catch (_: Exception) {}
        stopSelf()
    }

    override fun onDestroy() {
        // Runs on every stop path, including stop(context) and stopSelfClean, so the session
        // always ends with the service.
        ConectaApp.endSession()
        super.onDestroy()
    }

    companion object {
        const val ACTION_START = "br.com.ixtazo.conectapc.INICIAR"
        const val ACTION_END = "br.com.ixtazo.conectapc.ENCERRAR"
        const val EXTRA_CODE = "codigo"
        const val EXTRA_DATA = "dados"

        fun start(context: Context, resultCode: Int, data: Intent) {
            val intent = Intent(context, SessionService::class.java)
                .setAction(ACTION_START)
                .putExtra(EXTRA_CODE, resultCode)
                .putExtra(EXTRA_DATA, data)
            // startForegroundService requires the service to call startForeground promptly, and
            // startCapture does that first.
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, SessionService::class.java))
        }
    }
}
