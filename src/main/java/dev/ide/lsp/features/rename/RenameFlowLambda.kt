package dev.ide.lsp.features.rename

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope

/**
 * Tries a rename through linked editing ranges first and falls back to the interactive
 * language server rename when that was not performed.
 */
internal class RenameFlowLambda(
    private val renamer: LanguageServerChoosingRenamer,
    private val project: Project,
    private val file: VirtualFile,
    private val editor: Editor,
    private val document: Document,
    private val offset: Int,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val performed =
            renamer.renameWithLinkedEditingRanges(project, file, editor, document, offset)
        if (!performed) {
            renamer.performInteractiveLanguageServerRename(project, file, editor, offset)
        }
    }
}
