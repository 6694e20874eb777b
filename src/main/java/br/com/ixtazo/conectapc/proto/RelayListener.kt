/*
 * Callbacks RelayLink invokes from its background threads for token updates, connection status and
 * accepted session tunnels.
 */
package br.com.ixtazo.conectapc.proto

import java.net.Socket

interface RelayListener {
    fun identityChanged(identity: Identity)
    fun relayStatus(text: String, online: Boolean)
    fun incomingSession(
        socket: Socket,
        sessionToken: String,
        controller: String,
        controllerId: String,
        controllerKey: String
    )
}
