/*
 * Bundles a document identifier and cursor position into a suspendable function object that can be
 * applied to a language server. Running it sends a prepareRename request. The server's answer
 * comes back as is: a range, a PrepareRenameResult, a default-behavior marker, or null.
 */
package dev.ide.lsp.features.rename

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.PrepareRenameDefaultBehavior
import org.eclipse.lsp4j.PrepareRenameParams
import org.eclipse.lsp4j.PrepareRenameResult
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.messages.Either3
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Asks the given language server whether the symbol at [position] can be renamed.
 */
internal class PrepareRenameLambda(
  private val identifier: TextDocumentIdentifier,
  private val position: Position,
) : suspend (SuspendingLanguageServer<out LanguageServer>) -> Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>? {

  /**
   * A new PrepareRenameParams is built on every call, so one instance can be applied to several
   * servers.
   */
  override suspend fun invoke(
    server: SuspendingLanguageServer<out LanguageServer>,
  ): Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>? =
    server.textDocumentService.prepareRename(PrepareRenameParams(identifier, position))
}
