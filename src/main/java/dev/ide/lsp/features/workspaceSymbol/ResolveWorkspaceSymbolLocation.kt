package dev.ide.lsp.features.workspaceSymbol

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.WorkspaceSymbol
import org.eclipse.lsp4j.WorkspaceSymbolLocation
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Resolves the [Location] of a [workspace-symbol][WorkspaceSymbol] by calling
 * `resolveWorkspaceSymbol` on the language server's workspace service.
 * Returns `null` if the server resolved no symbol.
 */
internal class ResolveWorkspaceSymbolLocation(
    private val symbol: WorkspaceSymbol,
) {

    suspend operator fun invoke(
        server: SuspendingLanguageServer<out LanguageServer>,
    ): Either<Location, WorkspaceSymbolLocation>? {
        return server.workspaceService
            .resolveWorkspaceSymbol(symbol)
            ?.location
    }

}
