/*
 * Turns a document URI into a close notification for the server's text document service.
 */
package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.api.uri.DocumentUris
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.services.LanguageServer

/** Sends `textDocument/didClose` for the given document to the server. */
internal suspend fun SuspendingLanguageServer<out LanguageServer>.DocumentClosed(
    uri: DocumentUri,
) {
    // The params need a text document identifier, so the URI is first converted with
    // DocumentUris.asIdentifier.
    textDocumentService.didClose(DidCloseTextDocumentParams(DocumentUris.asIdentifier(uri)))
}
