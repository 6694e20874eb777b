/*
 * Callbacks for UI refreshes, consent prompts and file picking.
 */
package br.com.ixtazo.conectapc

/**
 * Eventos da sessão que a interface precisa tratar.
 */
interface UiListener {
    fun stateChanged()
    fun askConsent(request: ConsentRequest)
    fun chatChanged()
    fun pickFileForTechnician()
}
