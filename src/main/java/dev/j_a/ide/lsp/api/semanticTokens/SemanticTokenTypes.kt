/*
 * Lists the standard token types by reading every public field of lsp4j's constants class as a
 * string.
 */
package dev.j_a.ide.lsp.api.semanticTokens

import org.eclipse.lsp4j.SemanticTokenTypes as Lsp4jSemanticTokenTypes

/** The standard semantic token types of the protocol. */
object SemanticTokenTypes {
    @JvmStatic
    fun registeredNames(): List<String> = Lsp4jSemanticTokenTypes::class.java.fields.map { it.get(null) as String }
}
