/*
 * Declares everything an agent session needs from its host device: identity, PIN checking, access
 * approval, screen frames, pointer and key injection, event logging, session lifecycle, file and
 * chat delivery, and known-peer lookup. Screen and input calls take plain values, while lifecycle,
 * chat and file notices take the HostSession they belong to.
 */
package br.com.ixtazo.conectapc.proto

import org.json.JSONObject

/**
 * Contrato de ambiente do agente: tela, entrada, arquivos, chat e peers conhecidos.
 */
interface HostEnvironment {
    val deviceId: String
    val deviceName: String

    fun consumePin(candidate: String, peerKey: String): String?
    fun requestAccess(session: HostSession, controllerLabel: String): Pair<Int, Int>?
    fun nextFrame(): ScreenFrame?
    fun pointerDown(x: Float, y: Float, button: String)
    fun pointerMove(x: Float, y: Float)
    fun pointerUp(x: Float, y: Float, button: String)
    fun scroll(axis: String, delta: Int)
    fun keyDown(key: String, text: String)
    fun keyUp(key: String)
    fun recordEvent(event: String, sessionToken: String, detail: JSONObject)
    fun sessionStarted(session: HostSession)
    fun sessionEnded(session: HostSession)
    // Arquivos + chat.
    fun fileRequested(session: HostSession)
    /**
     * The return type is nullable, so callers must handle having no destination for the file.
     */
    fun openIncomingFile(name: String, size: Long): IncomingFile?
    fun chatReceived(session: HostSession, text: String)
    fun fileStatus(session: HostSession, text: String)
    // Peers conhecidos.
    fun knownPeerMatches(peerId: String, publicKey: String): Boolean
    fun rememberPeer(peerId: String, publicKey: String)
}
