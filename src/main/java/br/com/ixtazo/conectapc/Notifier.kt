/*
 * Builds and posts the app's notifications: an access request (cleared by clearAccessRequest), a
 * chat line, a file request and a received file, each opening MainActivity, and the ongoing
 * notification of the foreground SessionService, whose action ends the session.
 */
package br.com.ixtazo.conectapc

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/** Notificações do ConectaPC. */
object Notifier {
    /**
     * Alerts use a high-importance channel. The session notification, which stays up for the whole
     * session, uses a low-importance one.
     */
    private const val CHANNEL_ALERTS = "avisos"
    private const val CHANNEL_SESSION = "sessao"
    /**
     * Each alert kind has a fixed id. A new alert of the same kind replaces the old one instead of
     * stacking, and clearAccessRequest can cancel it by that id.
     */
    private const val ID_ACCESS = 10
    private const val ID_CHAT = 11
    private const val ID_FILE_REQUEST = 12
    private const val ID_FILE_RECEIVED = 13

    fun accessRequested(context: Context, controller: String) =
        post(context, ID_ACCESS, "Pedido de acesso", "$controller quer acessar este celular.")

    fun clearAccessRequest(context: Context) = manager(context).cancel(ID_ACCESS)

    fun chatMessage(context: Context, controller: String, text: String) =
        post(context, ID_CHAT, "Mensagem de $controller", text)

    fun fileRequested(context: Context, controller: String) =
        post(context, ID_FILE_REQUEST, "Pedido de arquivo", "$controller pediu um arquivo deste celular.")

    fun fileReceived(context: Context, text: String) =
        post(context, ID_FILE_RECEIVED, "Arquivo recebido", text)

    /** Notificação permanente do serviço em primeiro plano, com a ação de encerrar. */
    fun session(context: Context, controller: String): Notification {
        // This PendingIntent sends ACTION_END to SessionService. FLAG_UPDATE_CURRENT refreshes an
        // existing matching intent rather than creating another, and FLAG_IMMUTABLE is required on
        // recent Android versions.
        val end = PendingIntent.getService(
            context, 1,
            Intent(context, SessionService::class.java).setAction(SessionService.ACTION_END),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return builder(context, CHANNEL_SESSION)
            .setContentTitle("Sessão de acesso remoto ativa")
            .setContentText("$controller está vendo e controlando este celular.")
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, "Encerrar", end).build())
            .build()
    }

    /**
     * Alerts cancel themselves when tapped and open MainActivity through the content intent set in
     * builder.
     */
    private fun post(context: Context, id: Int, title: String, text: String) {
        val notification = builder(context, CHANNEL_ALERTS)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .build()
        manager(context).notify(id, notification)
    }

    private fun builder(context: Context, channel: String): Notification.Builder {
        val manager = manager(context)
        // Channels are created lazily on first use. Once a channel exists, Android keeps its
        // importance, so editing the values here does not change a channel already created on a
        // device.
        if (manager.getNotificationChannel(channel) == null) {
            manager.createNotificationChannel(
                if (channel == CHANNEL_SESSION) {
                    NotificationChannel(channel, "Sessão ativa", NotificationManager.IMPORTANCE_LOW)
                } else {
                    NotificationChannel(channel, "Avisos", NotificationManager.IMPORTANCE_HIGH)
                }
            )
        }
        // Every notification opens MainActivity. SINGLE_TOP reuses the instance already on top
        // instead of stacking another.
        val open = PendingIntent.getActivity(
            context, 0,
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_stat_conecta)
            .setContentIntent(open)
    }

    private fun manager(context: Context) =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}
