/*
 * Asks for a new name through Messages.showInputDialog, pre-filled with the current name and using
 * title as both message and title; a null answer means cancel and leaves newName at the current
 * name.
 */
package dev.ide.lsp.features.rename

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages

/** Asks the user for the new name of the symbol called [currentName]. */
internal class LanguageServerRenameDialog(
    private val project: Project,
    private val title: String,
    private val currentName: String,
) {
    var newName: String = currentName
        private set

    /** Shows the dialog; `false` when the user cancelled it. */
    fun showAndGet(): Boolean {
        newName = Messages.showInputDialog(project, title, title, null, currentName, null) ?: return false
        return true
    }
}
