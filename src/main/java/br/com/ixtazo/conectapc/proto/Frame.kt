/*
 * Holds one frame: a one-character kind tag plus raw payload bytes.
 */
package br.com.ixtazo.conectapc.proto

class Frame(val kind: Char, val payload: ByteArray)
