package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.documentSymbol.LanguageServerStructureViewModel

/** Loads the document symbols of the given document, discarding the result. */
internal suspend fun loadDocumentSymbols(
    configuration: LanguageServerConfiguration<*>,
    documentUri: DocumentUri,
) {
    try {
        LanguageServerStructureViewModel.loadDocumentSymbols(configuration, documentUri)
    } catch (t: IllegalStateException) {
        throw unwrap(t)
    }
}

private fun unwrap(t: IllegalStateException): IllegalStateException = t
