/*
 * Renames a symbol by asking for a new name in a dialog prefilled with the old one. The new name
 * is then written over every linked range the server returned, in one write command.
 */
package dev.j_a.ide.lsp.features.rename.linkedEditingRange

import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.ui.Messages
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.positionEncoding.rangeToTextRange
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.LinkedEditingRanges

/** The linked ranges of the symbol [name] at [offset], which an in-place rename changes together. */
class LinkedEditingRangeTarget(
    val name: String,
    val uri: DocumentUri,
    val offset: Int,
    val configurationId: String,
    val ranges: LinkedEditingRanges,
) {
    /** Lets the user type the new name in place; it then replaces every linked range. */
    fun startInplaceRename(editor: Editor) {
        val project = editor.project ?: return
        val configuration = LanguageServerManager.getInstance(project)
            .findServerConfigurations { it.id == configurationId }
            .firstOrNull() ?: return
        val title = LanguageServerMessageBundle.i18n("rename.linked.title")
        // Cancelling the dialog, or keeping the old name, ends here with no edit.
        val newName = Messages.showInputDialog(project, name, title, null, name, null)?.takeIf { it != name } ?: return
        val document = editor.document
        val textRanges = ranges.ranges.map { configuration.positionEncoding.rangeToTextRange(document, it) }
            .sortedByDescending { it.startOffset }
        WriteCommandAction.runWriteCommandAction(project) {
            textRanges.forEach { document.replaceString(it.startOffset, it.endOffset, newName) }
        }
    }
}
