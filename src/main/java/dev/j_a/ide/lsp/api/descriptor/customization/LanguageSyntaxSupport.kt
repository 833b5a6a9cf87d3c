/*
 * Finds the identifier that surrounds a caret offset in a document.
 */
package dev.j_a.ide.lsp.api.descriptor.customization

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange

open class LanguageSyntaxSupport {
    /** The range of the identifier at [offset], made of the characters that [isIdentifierPart] accepts (Java's by default). */
    open fun findIdentifierRange(document: Document, offset: Int, isIdentifierPart: ((Char) -> Boolean)?): TextRange? {
        val part = isIdentifierPart ?: Character::isJavaIdentifierPart
        val text = document.charsSequence
        var start = offset
        // For "foo.bar" at offset 5, the search goes back to 4 and forward to 7, giving "bar". At
        // offset 3, just after "foo", it gives 0 to 3. The result is null when neither neighbour
        // is an identifier character.
        while (start > 0 && part(text[start - 1])) start--
        var end = offset
        while (end < text.length && part(text[end])) end++
        return TextRange(start, end).takeIf { end > start }
    }
}
