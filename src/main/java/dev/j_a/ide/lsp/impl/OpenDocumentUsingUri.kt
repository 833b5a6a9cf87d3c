/*
 * Finds the local file and its document, and picks the first configured server that supports the
 * file to learn the position encoding. It then turns the selection's start into an offset and
 * opens an editor there.
 */
package dev.j_a.ide.lsp.impl

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.positionEncoding.PositionEncoding
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.ShowDocumentResult

/**
 * Opens the file of [uri] in an editor, at the start of [selection] in the encoding negotiated with the server that serves
 * the file; reports failure for a file that cannot be opened.
 */
fun openDocumentUsingUri(
    project: Project,
    uri: DocumentUri,
    selection: Range?,
    external: Boolean?,
    takeFocus: Boolean?,
): ShowDocumentResult {
    val file = findFile(uri) ?: return ShowDocumentResult(false)
    val document = FileDocumentManager.getInstance().getDocument(file) ?: return ShowDocumentResult(false)
    val configuration = LanguageServerManager.getInstance(project)
        .findServerConfigurations { it.descriptor.isSupported(file) }
        .firstOrNull()
    // With no server for the file, positions are read as UTF-16.
    val encoding = configuration?.positionEncoding ?: PositionEncoding.Utf16
    // Without a selection, the editor opens at offset 0.
    val offset = selection?.let { encoding.positionToOffset(document, it.start) } ?: 0
    val editor = FileEditorManager.getInstance(project)
        .openTextEditor(OpenFileDescriptor(project, file, offset), takeFocus != false)
    return ShowDocumentResult(editor != null)
}
