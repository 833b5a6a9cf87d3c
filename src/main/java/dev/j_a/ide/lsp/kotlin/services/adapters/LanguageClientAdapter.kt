/*
 * Bridges lsp4j's callback interface to the IDE client's suspending handlers. Requests start a
 * coroutine in the scope and hand lsp4j its future. Notifications launch a coroutine and return
 * nothing, and a few calls go to the client directly.
 */
package dev.j_a.ide.lsp.kotlin.services.adapters

import dev.j_a.ide.lsp.api.IdeLanguageClient
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.future.future
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.services.LanguageClient

/** Serves lsp4j's [LanguageClient] with an [IdeLanguageClient], running its handlers in [scope]. */
class LanguageClientAdapter(private val client: IdeLanguageClient, private val scope: CoroutineScope) : LanguageClient {
    /**
     * The future completes with the block's result or, if the block throws, exceptionally with
     * that error.
     */
    private fun <R> request(block: suspend () -> R): CompletableFuture<R> = scope.future { block() }

    /**
     * Void-typed replies complete with null once the block returns.
     */
    private fun unit(block: suspend () -> Unit): CompletableFuture<Void?> = request { block(); null }

    /** Notifications start on the thread that reads them, so that they are handled in the order they came. */
    private fun notify(block: suspend () -> Unit) {
        // UNDISPATCHED runs the block on the calling thread up to its first suspension, so
        // handlers start in arrival order. Past a suspension point they may interleave.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { block() }
    }

    override fun applyEdit(params: ApplyWorkspaceEditParams) = request { client.applyEdit(params) }

    override fun registerCapability(params: RegistrationParams) = unit { client.registerCapability(params) }

    override fun unregisterCapability(params: UnregistrationParams) = unit { client.unregisterCapability(params) }

    /**
     * Telemetry, progress and trace calls go to the client directly and run on the calling thread
     * before this method returns.
     */
    override fun telemetryEvent(`object`: Any?) = client.telemetryEvent(`object`)

    override fun publishDiagnostics(diagnostics: PublishDiagnosticsParams) = notify { client.publishDiagnostics(diagnostics) }

    override fun showMessage(messageParams: MessageParams) = notify { client.showMessage(messageParams) }

    override fun showMessageRequest(requestParams: ShowMessageRequestParams) =
        request { client.showMessageRequest(requestParams) }

    override fun showDocument(params: ShowDocumentParams) = request { client.showDocument(params) }

    override fun logMessage(message: MessageParams) = notify { client.logMessage(message) }

    override fun workspaceFolders() = request { client.workspaceFolders() }

    override fun configuration(configurationParams: ConfigurationParams) =
        request { client.workspaceConfiguration(configurationParams) }

    override fun createProgress(params: WorkDoneProgressCreateParams) = unit { client.createProgress(params) }

    override fun notifyProgress(params: ProgressParams) = client.notifyProgress(params)

    override fun logTrace(params: LogTraceParams) = client.logTrace(params)

    /**
     * Refresh requests reply with null once the client's refresh handler has returned.
     */
    override fun refreshSemanticTokens() = unit { client.refreshSemanticTokens() }

    override fun refreshCodeLenses() = unit { client.refreshCodeLenses() }

    override fun refreshInlayHints() = unit { client.refreshInlayHints() }

    override fun refreshInlineValues() = unit { client.refreshInlineValues() }

    override fun refreshDiagnostics() = unit { client.refreshDiagnostics() }
}
