/*
 * Requests a document's symbols from its server and turns the reply into one list of document
 * symbols. A null reply gives an empty list.
 */
package dev.j_a.ide.lsp.features.documentSymbol

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.api.uri.DocumentUris
import org.eclipse.lsp4j.DocumentSymbol
import org.eclipse.lsp4j.DocumentSymbolParams

/** The structure of a file, as its language server's document symbols. */
class LanguageServerStructureViewModel {
    companion object {
        /** The symbols of [uri]: hierarchical as the server gives them, or flat, each symbol information a root. */
        suspend fun loadDocumentSymbols(configuration: LanguageServerConfiguration<*>, uri: DocumentUri): List<DocumentSymbol> {
            val symbols = configuration.sendRequestAsync {
                it.textDocumentService.documentSymbol(DocumentSymbolParams(DocumentUris.asIdentifier(uri)))
            }
            return symbols.orEmpty().map { symbol ->
                if (symbol.isRight) {
                    symbol.right
                } else {
                    // A symbol information keeps its name, kind and container name, which goes
                    // into the detail slot. Its location's range serves as both range and
                    // selection range, it gets no children, and the location's URI is dropped.
                    symbol.left.let { DocumentSymbol(it.name, it.kind, it.location.range, it.location.range, it.containerName) }
                }
            }
        }
    }
}
