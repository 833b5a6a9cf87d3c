/*
 * Passes save params that the caller built, unchanged, to the server's text document service.
 */
package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.services.LanguageServer

/** Sends `textDocument/didSave` to the server. */
internal suspend fun SuspendingLanguageServer<out LanguageServer>.DocumentSaved(
    params: DidSaveTextDocumentParams,
) {
    // Any saved text the params carry is set by the caller, not here.
    textDocumentService.didSave(params)
}
