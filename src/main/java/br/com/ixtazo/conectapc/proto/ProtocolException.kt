/*
 * Signals protocol errors; as an IOException, generic I/O handlers also catch it.
 */
package br.com.ixtazo.conectapc.proto

import java.io.IOException

class ProtocolException(message: String) : IOException(message)
