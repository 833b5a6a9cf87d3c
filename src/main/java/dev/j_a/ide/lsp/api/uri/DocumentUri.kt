package dev.j_a.ide.lsp.api.uri

import org.eclipse.lsp4j.TextDocumentIdentifier

/** A document's URI in the client's form ([clientUri], a virtual file URL) and in the server's form ([serverUri]). */
data class DocumentUri(val clientUri: String, val serverUri: String)

object DocumentUris {
    @JvmStatic
    fun asIdentifier(uri: DocumentUri) = TextDocumentIdentifier(uri.serverUri)
}
