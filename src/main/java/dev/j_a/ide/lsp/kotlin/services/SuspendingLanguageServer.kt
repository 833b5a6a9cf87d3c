/*
 * Wraps an lsp4j server so that each request is a suspending call: it sends, awaits the returned
 * future and, on cancellation, reports the request's work-done token before rethrowing.
 * Notifications pass straight through and return at once. The text document and workspace wrappers
 * are inner classes, so they share that one request helper and listener.
 */
package dev.j_a.ide.lsp.kotlin.services

import dev.j_a.ide.lsp.kotlin.services.adapters.CancellationListener
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.CallHierarchyIncomingCall
import org.eclipse.lsp4j.CallHierarchyIncomingCallsParams
import org.eclipse.lsp4j.CallHierarchyItem
import org.eclipse.lsp4j.CallHierarchyOutgoingCall
import org.eclipse.lsp4j.CallHierarchyOutgoingCallsParams
import org.eclipse.lsp4j.CallHierarchyPrepareParams
import org.eclipse.lsp4j.DidChangeConfigurationParams
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.DocumentSymbol
import org.eclipse.lsp4j.DocumentSymbolParams
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.LinkedEditingRangeParams
import org.eclipse.lsp4j.LinkedEditingRanges
import org.eclipse.lsp4j.PrepareRenameDefaultBehavior
import org.eclipse.lsp4j.PrepareRenameParams
import org.eclipse.lsp4j.PrepareRenameResult
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.RenameParams
import org.eclipse.lsp4j.SymbolInformation
import org.eclipse.lsp4j.WorkDoneProgressCancelParams
import org.eclipse.lsp4j.WorkDoneProgressParams
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.WorkspaceSymbol
import org.eclipse.lsp4j.WorkspaceSymbolParams
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.jsonrpc.messages.Either3
import org.eclipse.lsp4j.services.LanguageServer
import org.eclipse.lsp4j.services.TextDocumentService
import org.eclipse.lsp4j.services.WorkspaceService

/**
 * A language server whose requests suspend until the result arrives. A cancelled request that carried
 * a work-done token is told to the [cancellationListener].
 */
open class SuspendingLanguageServer<T : LanguageServer>(val server: T, private val cancellationListener: CancellationListener?) {
    val textDocumentService = SuspendingTextDocumentService(server.textDocumentService)
    val workspaceService = SuspendingWorkspaceService(server.workspaceService)

    /**
     * call() is invoked here, so a request is sent only when the coroutine runs. Cancelling the
     * coroutine makes await cancel the future. A future cancelled elsewhere ends in the same
     * CancellationException type, since the kotlinx type is java.util.concurrent's.
     */
    private suspend fun <R> request(params: Any, call: () -> CompletableFuture<R>): R = try {
        call().await()
    } catch (e: CancellationException) {
        (params as? WorkDoneProgressParams)?.workDoneToken?.let { cancellationListener?.requestCancelled(it) }
        throw e
    }

    suspend fun initialize(params: InitializeParams): InitializeResult = request(params) { server.initialize(params) }

    suspend fun shutdown() {
        // Unit carries no token, so a cancelled shutdown is never reported; the reply is
        // discarded.
        request(Unit) { server.shutdown() }
    }

    /** Tells the server that the user cancelled the work-done progress of [token]. */
    fun cancelWorkDoneProgress(token: Either<String, Int>) = server.cancelProgress(WorkDoneProgressCancelParams(token))

    inner class SuspendingTextDocumentService(private val service: TextDocumentService) {
        fun didOpen(params: DidOpenTextDocumentParams) = service.didOpen(params)

        fun didChange(params: DidChangeTextDocumentParams) = service.didChange(params)

        fun didSave(params: DidSaveTextDocumentParams) = service.didSave(params)

        fun didClose(params: DidCloseTextDocumentParams) = service.didClose(params)

        suspend fun prepareRename(
            params: PrepareRenameParams,
        ): Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>? = request(params) { service.prepareRename(params) }

        suspend fun rename(params: RenameParams): WorkspaceEdit? = request(params) { service.rename(params) }

        suspend fun linkedEditingRange(params: LinkedEditingRangeParams): LinkedEditingRanges? =
            request(params) { service.linkedEditingRange(params) }

        // A null reply is allowed; LanguageServerCallHierarchySupport turns it into an empty list.
        suspend fun prepareCallHierarchy(params: CallHierarchyPrepareParams): List<CallHierarchyItem>? =
            request(params) { service.prepareCallHierarchy(params) }

        suspend fun callHierarchyIncomingCalls(params: CallHierarchyIncomingCallsParams): List<CallHierarchyIncomingCall>? =
            request(params) { service.callHierarchyIncomingCalls(params) }

        suspend fun callHierarchyOutgoingCalls(params: CallHierarchyOutgoingCallsParams): List<CallHierarchyOutgoingCall>? =
            request(params) { service.callHierarchyOutgoingCalls(params) }

        // Each element is either a flat symbol information or a hierarchical document symbol;
        // LanguageServerStructureViewModel converts the former.
        suspend fun documentSymbol(params: DocumentSymbolParams): List<Either<SymbolInformation, DocumentSymbol>>? =
            request(params) { service.documentSymbol(params) }
    }

    inner class SuspendingWorkspaceService(private val service: WorkspaceService) {
        fun didChangeConfiguration(params: DidChangeConfigurationParams) = service.didChangeConfiguration(params)

        fun didChangeWatchedFiles(params: DidChangeWatchedFilesParams) = service.didChangeWatchedFiles(params)

        /**
         * The reply is either a list of symbol informations or a list of workspace symbols.
         */
        suspend fun symbol(params: WorkspaceSymbolParams): Either<List<SymbolInformation>, List<WorkspaceSymbol>>? =
            request(params) { service.symbol(params) }

        suspend fun resolveWorkspaceSymbol(symbol: WorkspaceSymbol): WorkspaceSymbol? =
            request(symbol) { service.resolveWorkspaceSymbol(symbol) }
    }
}
