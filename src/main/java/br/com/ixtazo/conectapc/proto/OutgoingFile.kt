/*
 * Supplies a file to send: its name and a stream of its contents.
 */
package br.com.ixtazo.conectapc.proto

import java.io.InputStream

/** Um arquivo a enviar. */
interface OutgoingFile {
    val name: String
    fun open(): InputStream
}
