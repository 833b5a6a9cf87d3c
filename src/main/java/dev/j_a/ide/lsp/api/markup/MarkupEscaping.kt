/*
 * Escapes HTML specials; '&' goes first so that entities added later are not escaped again.
 */
package dev.j_a.ide.lsp.api.markup

object MarkupEscaping {
    @JvmStatic
    fun escapeForHtml(text: String): String =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")
}
