/*
 * Files between the phone and the technician. openIncoming saves a received file in the public
 * Download folder (the app's own folder when that cannot be written), under its name stripped of
 * any path and without overwriting another file; outgoing reads a document the owner picked.
 */
package br.com.ixtazo.conectapc

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import br.com.ixtazo.conectapc.proto.IncomingFile
import br.com.ixtazo.conectapc.proto.OutgoingFile
import java.io.File
import java.io.InputStream

/** Arquivos recebidos do técnico e enviados a ele. */
object FileStore {

    fun openIncoming(context: Context, name: String, size: Long): IncomingFile {
        val clean = name.substringAfterLast('/').substringAfterLast('\\').trim()
            .takeUnless { it.isEmpty() || it == "." || it == ".." } ?: "arquivo"
        @Suppress("DEPRECATION")
        val publicDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ConectaPC")
        val dir = if (publicDir.isDirectory || publicDir.mkdirs()) publicDir
        else context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir
        // Nunca sobrescreve: "foto.jpg" vira "foto (1).jpg", "foto (2).jpg"...
        var file = File(dir, clean)
        var copy = 1
        while (file.exists()) {
            file = File(dir, "${clean.substringBeforeLast('.')} (${copy++})" +
                (if ('.' in clean) "." + clean.substringAfterLast('.') else ""))
        }
        val out = file.outputStream()
        return object : IncomingFile {
            override fun write(data: ByteArray) = out.write(data)

            override fun commit(): String {
                out.close()
                return "${file.name} em ${dir.path}"
            }

            override fun abort() {
                runCatching { out.close() }
                file.delete()
            }
        }
    }

    fun outgoing(context: Context, uri: Uri): OutgoingFile {
        val resolver = context.contentResolver
        val displayName = runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        }.getOrNull()
        return object : OutgoingFile {
            override val name = displayName ?: uri.lastPathSegment?.substringAfterLast('/') ?: "arquivo"
            override fun open(): InputStream =
                resolver.openInputStream(uri) ?: throw java.io.IOException("Arquivo indisponível")
        }
    }
}
