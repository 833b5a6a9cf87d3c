package dev.j_a.ide.lsp.impl

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.uri.DocumentUri
import java.net.URI
import java.nio.file.Path

/** Converts between virtual files and the `file:` URIs of the server. */
class UriProviderImpl {
    fun fromClient(file: VirtualFile) = DocumentUri(file.url, file.toNioPath().toUri().toString())

    fun fromServer(uri: String) = DocumentUri("file://" + Path.of(URI(uri)), uri)
}

/** The file of [uri], if it exists. */
internal fun findFile(uri: DocumentUri): VirtualFile? =
    LocalFileSystem.getInstance().findFileByPath(uri.clientUri.removePrefix("file://"))
