package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.documentSymbol.LanguageServerStructureViewModel

/** Loads the document symbols of the given document, discarding the result. */
internal suspend fun loadDocumentSymbols(
    configuration: LanguageServerConfiguration<*>,
    documentUri: DocumentUri,
) {
    LanguageServerStructureViewModel.loadDocumentSymbols(configuration, documentUri)
}
