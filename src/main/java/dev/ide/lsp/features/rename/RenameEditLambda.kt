package dev.ide.lsp.features.rename

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.RenameParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Asks the given language server for the edit that renames the symbol at [position] to [newName].
 */
internal class RenameEditLambda(
  private val identifier: TextDocumentIdentifier,
  private val position: Position,
  private val newName: String,
) : suspend (SuspendingLanguageServer<out LanguageServer>) -> WorkspaceEdit? {

  override suspend fun invoke(server: SuspendingLanguageServer<out LanguageServer>): WorkspaceEdit? =
    server.textDocumentService.rename(RenameParams(identifier, position, newName))
}
