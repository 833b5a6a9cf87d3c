/*
 * Pairs each feature's protocol method with a test that reads its static support from the server's
 * capabilities.
 */
package dev.j_a.ide.lsp.api.serverCapabilities

import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * An absent capability is off, an options object (right) is on, and a boolean (left) is on only
 * when it is true.
 */
private fun Either<Boolean, *>?.enabled() = this != null && (isRight || left == true)

object ServerFeatures {
    object Workspace {
        /** The protocol has no server capability for it: every server takes the notification. */
        val didChangeConfiguration = ServerFeature("workspace/didChangeConfiguration") { true }
        val symbol = ServerFeature("workspace/symbol") { it.workspaceSymbolProvider.enabled() }
        val symbolResolve =
            ServerFeature("workspaceSymbol/resolve") { it.workspaceSymbolProvider?.right?.resolveProvider == true }
    }

    object TextDocument {
        val rename = ServerFeature("textDocument/rename") { it.renameProvider.enabled() }
        /**
         * Needs rename options with prepareProvider set; a plain true rename capability leaves
         * prepareRename off.
         */
        val prepareRename = ServerFeature("textDocument/prepareRename") { it.renameProvider?.right?.prepareProvider == true }
        val linkedEditingRange = ServerFeature("textDocument/linkedEditingRange") { it.linkedEditingRangeProvider.enabled() }
        val callHierarchy = ServerFeature("textDocument/prepareCallHierarchy") { it.callHierarchyProvider.enabled() }
        val documentSymbol = ServerFeature("textDocument/documentSymbol") { it.documentSymbolProvider.enabled() }
    }
}
