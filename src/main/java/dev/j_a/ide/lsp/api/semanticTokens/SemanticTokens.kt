package dev.j_a.ide.lsp.api.semanticTokens

import java.lang.reflect.Modifier

private fun constants(type: Class<*>) = type.fields.filter { Modifier.isStatic(it.modifiers) }.map { it.get(null) as String }

/** The standard semantic token types of the protocol. */
object SemanticTokenTypes {
    @JvmStatic
    fun registeredNames(): List<String> = constants(org.eclipse.lsp4j.SemanticTokenTypes::class.java)
}

/** The standard semantic token modifiers of the protocol. */
object SemanticTokenModifiers {
    @JvmStatic
    fun registeredNames(): List<String> = constants(org.eclipse.lsp4j.SemanticTokenModifiers::class.java)
}
