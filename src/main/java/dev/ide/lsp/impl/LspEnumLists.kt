package dev.ide.lsp.impl

import org.eclipse.lsp4j.CompletionItemKind
import org.eclipse.lsp4j.DiagnosticTag
import org.eclipse.lsp4j.DiagnosticCapabilities
import org.eclipse.lsp4j.DiagnosticsTagSupport
import org.eclipse.lsp4j.SymbolKind
import org.eclipse.lsp4j.SymbolTag
import org.eclipse.lsp4j.jsonrpc.messages.Either

/** Every value of the protocol's enumerations that the client capabilities list. */
object LspEnumLists {
    @JvmField val SYMBOL_KINDS = SymbolKind.entries.toList()
    @JvmField val SYMBOL_TAGS = SymbolTag.entries.toList()
    @JvmField val COMPLETION_ITEM_KINDS = CompletionItemKind.entries.toList()
    @JvmField val DIAGNOSTIC_TAGS = DiagnosticTag.entries.toList()
}

/** The pull-diagnostic capabilities with the fields that LSP 3.18 adds to them. */
class ExtendedDiagnosticCapabilities : DiagnosticCapabilities() {
    var relatedInformation: Boolean? = null
    var tagSupport: Either<Boolean, DiagnosticsTagSupport>? = null
    var codeDescriptionSupport: Boolean? = null
    var dataSupport: Boolean? = null
}
