/*
 * One chat line: who wrote it (the owner or the technician), its text and its time in ms.
 */
package br.com.ixtazo.conectapc

data class ChatLine(val fromOwner: Boolean, val text: String, val time: Long)
