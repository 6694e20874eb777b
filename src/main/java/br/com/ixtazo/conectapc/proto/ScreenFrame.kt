package br.com.ixtazo.conectapc.proto

/**
 * Represents a screen frame.
 */
class ScreenFrame(val width: Int, val height: Int, val jpeg: ByteArray)
