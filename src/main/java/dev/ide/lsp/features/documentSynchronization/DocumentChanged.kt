/*
 * Builds a didChange notification from a versioned identifier and change events and hands it to
 * the server's text document service.
 */
package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.services.LanguageServer

/** Sends `textDocument/didChange` with the given changes to the server. */
internal suspend fun SuspendingLanguageServer<out LanguageServer>.DocumentChanged(
    identifier: VersionedTextDocumentIdentifier,
    changes: List<TextDocumentContentChangeEvent>,
) {
    // The change list goes through unchanged, so the caller sets its order and the kind of edits.
    textDocumentService.didChange(DidChangeTextDocumentParams(identifier, changes))
}
