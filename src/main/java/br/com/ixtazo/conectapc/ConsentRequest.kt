/*
 * One pending request for the owner's consent. The session thread waits in await while the UI
 * answers with grant (a started ScreenCapturer, from SessionService) or deny. Once await returns,
 * the request counts as answered, so a late grant is turned away by SessionService's check.
 */
package br.com.ixtazo.conectapc

import br.com.ixtazo.conectapc.proto.HostSession
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Pedido de acesso aguardando a resposta do dono do celular. */
class ConsentRequest(val session: HostSession, val label: String) {
    private val answer = CountDownLatch(1)
    @Volatile private var capturer: ScreenCapturer? = null
    @Volatile var answered = false
        private set

    fun grant(capturer: ScreenCapturer) {
        this.capturer = capturer
        answered = true
        answer.countDown()
    }

    fun deny() {
        answered = true
        answer.countDown()
    }

    /** Devolve o capturador concedido, ou null se recusado ou sem resposta no prazo. */
    fun await(seconds: Long): ScreenCapturer? {
        answer.await(seconds, TimeUnit.SECONDS)
        answered = true
        return capturer
    }
}
