/*
 * Contract for moving Frame values: send takes the parts, and recv returns them assembled into a
 * Frame.
 */
package br.com.ixtazo.conectapc.proto

/** Canal de frames: envia e recebe frames identificados por um tipo. */
interface FrameChannel {
    fun send(kind: Char, payload: ByteArray)
    fun recv(): Frame
    fun close()
}
