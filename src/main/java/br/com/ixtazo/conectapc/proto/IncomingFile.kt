/*
 * Sink for incoming file bytes: write feeds data, and commit or abort ends reception.
 */
package br.com.ixtazo.conectapc.proto

/** Destino de um arquivo recebido. */
interface IncomingFile {
    fun write(data: ByteArray)
    /** Conclui a recepção e devolve um rótulo do arquivo. */
    fun commit(): String
    fun abort()
}
