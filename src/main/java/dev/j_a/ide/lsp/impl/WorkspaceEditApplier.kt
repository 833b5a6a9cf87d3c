/*
 * Applies a server's workspace edit in the order given. Text edits go to IDE documents, and
 * resource operations create, rename or delete files on disk. Ranges are converted with the
 * server's encoding, and a versioned edit is checked against the version known for the document.
 * Any failure is thrown as a WorkspaceEditException, which stops the remaining changes while those
 * already made stay; handleError logs it.
 */
package dev.j_a.ide.lsp.impl

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.LocalFileSystem
import dev.ide.lsp.impl.ServerEntry
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.positionEncoding.rangeToTextRange
import dev.j_a.ide.lsp.api.uri.DocumentUri
import java.io.IOException
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import org.eclipse.lsp4j.CreateFile
import org.eclipse.lsp4j.DeleteFile
import org.eclipse.lsp4j.RenameFile
import org.eclipse.lsp4j.ResourceOperation
import org.eclipse.lsp4j.TextDocumentEdit
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.WorkspaceEdit

/**
 * Carries the failure message; an I/O failure keeps its cause.
 */
class WorkspaceEditException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** Applies a server's workspace edits to the documents and files; run it inside a write command. */
object WorkspaceEditApplier {
    private val LOG = Logger.getInstance(WorkspaceEditApplier::class.java)

    /** Applies [edit]: its `documentChanges` where it has them, else its `changes`. */
    fun applyWorkspaceEdit(configuration: LanguageServerConfiguration<*>, edit: WorkspaceEdit) {
        val documentChanges = edit.documentChanges
        if (documentChanges != null) {
            for (change in documentChanges) {
                // Changes run one by one in the order given, and the first one that throws stops
                // the rest.
                if (change.isLeft) applyTextDocumentEdit(configuration, change.left) else applyResourceOperation(change.right)
            }
        } else {
            // Each URI is mapped to its client form before its document is looked up.
            edit.changes?.forEach { (uri, edits) ->
                applyTextEdits(configuration, document(configuration.uriFromServer(uri)), edits)
            }
        }
    }

    private fun document(uri: DocumentUri): Document =
        findFile(uri)?.let { FileDocumentManager.getInstance().getDocument(it) }
            ?: throw WorkspaceEditException("No document for ${uri.serverUri}")

    private fun applyTextDocumentEdit(configuration: LanguageServerConfiguration<*>, edit: TextDocumentEdit) {
        val uri = configuration.uriFromServer(edit.textDocument.uri)
        val version = edit.textDocument.version
        val current = (configuration as? ServerEntry)?.synchronizer?.version(uri)
        // Versions are compared only when both are known: a null version from the server, or no
        // version for the document, skips the check. A mismatch rejects all of this document's
        // edits.
        if (version != null && current != null && version != current) {
            throw WorkspaceEditException("Version $version of ${uri.serverUri} is not the current version $current")
        }
        applyTextEdits(configuration, document(uri), edit.edits)
    }

    /**
     * Applies the edits from the last to the first, so that each range still points at the text it was made for; of the
     * edits that start at one offset, a replaced range goes first and inserts keep their order.
     */
    private fun applyTextEdits(configuration: LanguageServerConfiguration<*>, document: Document, edits: List<TextEdit>) {
        // All ranges are converted before any replacement, against the unedited text. Example: A
        // inserts at 5 (index 0), B inserts at 5 (index 1), and C replaces 5..8 (index 2). The
        // sort runs C, then B, then A, so A's text ends up before B's, as given.
        edits.mapIndexed { index, edit ->
            Triple(configuration.positionEncoding.rangeToTextRange(document, edit.range), index, edit.newText)
        }
            .sortedWith(
                compareByDescending<Triple<TextRange, Int, String>> { it.first.startOffset }
                    .thenByDescending { it.first.endOffset }
                    .thenByDescending { it.second }
            )
            .forEach { (range, _, text) -> document.replaceString(range.startOffset, range.endOffset, text) }
    }

    private fun path(uri: String) = Path.of(URI(uri))

    private fun applyResourceOperation(operation: ResourceOperation) {
        try {
            when (operation) {
                is CreateFile -> {
                    val path = path(operation.uri)
                    // Without overwrite, an existing file is skipped under ignoreIfExists or else
                    // fails. With overwrite, it is truncated to empty below, and missing parent
                    // directories are created first.
                    if (Files.exists(path) && operation.options?.overwrite != true) {
                        if (operation.options?.ignoreIfExists == true) return
                        throw WorkspaceEditException("$path exists")
                    }
                    Files.createDirectories(path.parent)
                    Files.write(path, ByteArray(0))
                }
                is RenameFile -> {
                    val target = path(operation.newUri)
                    if (Files.exists(target) && operation.options?.overwrite != true) {
                        if (operation.options?.ignoreIfExists == true) return
                        throw WorkspaceEditException("$target exists")
                    }
                    // REPLACE_EXISTING only matters when overwrite is set, because for an existing
                    // target the check above has otherwise returned or thrown. A missing source
                    // throws an IOException.
                    Files.move(path(operation.oldUri), target, StandardCopyOption.REPLACE_EXISTING)
                }
                is DeleteFile -> {
                    val path = path(operation.uri)
                    if (!Files.exists(path)) {
                        if (operation.options?.ignoreIfNotExists == true) return
                        throw WorkspaceEditException("$path does not exist")
                    }
                    // Without recursive, Files.delete throws for a non-empty directory, and the
                    // throw becomes a WorkspaceEditException.
                    if (operation.options?.recursive == true) path.toFile().deleteRecursively() else Files.delete(path)
                }
            }
        } catch (e: IOException) {
            throw WorkspaceEditException(e.toString(), e)
        }
        // Refreshes the virtual file system after each operation that ran, so the IDE sees the
        // change on disk; the early returns skip it.
        LocalFileSystem.getInstance().refresh()
    }

    /** Logs a workspace edit that could not be applied. */
    fun handleError(project: Project?, e: WorkspaceEditException) {
        LOG.warn(e.message ?: "", e)
    }
}
