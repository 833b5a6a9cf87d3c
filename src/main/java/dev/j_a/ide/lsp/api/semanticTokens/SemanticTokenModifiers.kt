/*
 * Lists the protocol's standard token modifiers by reading every public field of lsp4j's constants
 * class as a string.
 */
package dev.j_a.ide.lsp.api.semanticTokens

import org.eclipse.lsp4j.SemanticTokenModifiers as Lsp4jSemanticTokenModifiers

/** The standard semantic token modifiers of the protocol. */
object SemanticTokenModifiers {
    @JvmStatic
    fun registeredNames(): List<String> = Lsp4jSemanticTokenModifiers::class.java.fields.map { it.get(null) as String }
}
