/*
 * Builds the text document identifier from the server form of a URI.
 */
package dev.j_a.ide.lsp.api.uri

import org.eclipse.lsp4j.TextDocumentIdentifier

object DocumentUris {
    @JvmStatic
    fun asIdentifier(uri: DocumentUri) = TextDocumentIdentifier(uri.serverUri)
}
