/*
 * Exposes the full entry lists of four lsp4j enumerations as static Java fields, so client
 * capabilities can advertise every value.
 */
package dev.ide.lsp.impl

import org.eclipse.lsp4j.CompletionItemKind
import org.eclipse.lsp4j.DiagnosticTag
import org.eclipse.lsp4j.SymbolKind
import org.eclipse.lsp4j.SymbolTag

/** Every value of the protocol's enumerations that the client capabilities list. */
internal object LspEnumLists {
    /**
     * Each list holds its entries in declaration order and is built once, when the object is first
     * used.
     */
    @JvmField val SYMBOL_KINDS = SymbolKind.entries.toList()
    @JvmField val SYMBOL_TAGS = SymbolTag.entries.toList()
    @JvmField val COMPLETION_ITEM_KINDS = CompletionItemKind.entries.toList()
    @JvmField val DIAGNOSTIC_TAGS = DiagnosticTag.entries.toList()
}
