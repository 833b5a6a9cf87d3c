/*
 * Converts between document offsets, which count UTF-16 chars, and protocol positions, whose
 * character counts the units of the chosen encoding. Both directions walk the text one code point
 * at a time, and only '\n' ends a line.
 */
package dev.j_a.ide.lsp.api.positionEncoding

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range

/** The unit in which a position's character offset counts. */
enum class PositionEncoding(val id: String) {
    Utf8("utf-8"), Utf16("utf-16"), Utf32("utf-32");

    private fun units(codePoint: Int) = when (this) {
        // Gives the bytes UTF-8 needs per code point: 'é' (U+00E9) takes 2, '€' (U+20AC) takes 3,
        // and a code point above U+FFFF takes 4.
        Utf8 -> if (codePoint < 0x80) 1 else if (codePoint < 0x800) 2 else if (codePoint < 0x10000) 3 else 4
        Utf16 -> Character.charCount(codePoint)
        Utf32 -> 1
    }

    private fun length(text: CharSequence, start: Int, end: Int): Int {
        var units = 0
        var offset = start
        while (offset < end) {
            val codePoint = Character.codePointAt(text, offset)
            units += units(codePoint)
            offset += Character.charCount(codePoint)
        }
        return units
    }

    fun offsetToPosition(document: Document, offset: Int): Position {
        val text = document.charsSequence
        // At offset 0, lastIndexOf searches from -1 and returns -1, so lineStart is 0. Example in
        // UTF-8 with the text a, b, newline, c, é and offset 5: lineStart is 3, the line is 1 and
        // the character is 1+2 = 3. In UTF-16 the character is 2.
        val lineStart = text.lastIndexOf('\n', offset - 1) + 1
        return Position((0 until lineStart).count { text[it] == '\n' }, length(text, lineStart, offset))
    }

    fun positionToOffset(document: Document, position: Position): Int {
        val text = document.charsSequence
        var offset = 0
        repeat(position.line) {
            offset = text.indexOf('\n', offset) + 1
            // A line past the last one maps to the end of the text. A character past the line's
            // end stops at the newline, and a character that falls inside a code point's units
            // lands after that code point.
            if (offset == 0) return text.length
        }
        var units = 0
        while (offset < text.length && text[offset] != '\n' && units < position.character) {
            val codePoint = Character.codePointAt(text, offset)
            units += units(codePoint)
            offset += Character.charCount(codePoint)
        }
        return offset
    }

    /** The position at the end of [text] inserted at [start]. */
    fun positionAfter(start: Position, text: CharSequence): Position {
        val lastLineStart = text.lastIndexOf('\n') + 1
        val lines = text.count { it == '\n' }
        val character = length(text, lastLineStart, text.length)
        // Example: from (2,4), the text "ab" gives (2,6); the text x, newline, y, z gives (3,2).
        return if (lines == 0) Position(start.line, start.character + character) else Position(start.line + lines, character)
    }

    companion object {
        /** The negotiated encoding; UTF-16 where the server named none. */
        @JvmStatic
        fun of(id: String?) = entries.find { it.id == id } ?: Utf16
    }
}

fun PositionEncoding.rangeToTextRange(document: Document, range: Range) =
    TextRange(positionToOffset(document, range.start), positionToOffset(document, range.end))
