/*
 * Declares what the client implements for messages a server sends, together with tracking of the
 * documents it manages. The server's requests, and notifications whose handling may wait, are
 * suspend functions. telemetryEvent, notifyProgress and logTrace are plain calls, and they return
 * nothing to the server.
 */
package dev.j_a.ide.lsp.api

import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowDocumentResult
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkspaceFolder

/** The client side of a language server connection, with suspending handlers for the server's requests. */
interface IdeLanguageClient {
    val workDoneSequence: IntWorkDoneSequence

    fun isManaged(uri: DocumentUri): Boolean

    /**
     * manage takes a file, while isManaged and unmanage take the URI of a document.
     */
    fun manage(file: VirtualFile): Boolean

    fun unmanage(uri: DocumentUri): Boolean

    /**
     * Called for client/registerCapability with every registration in the params.
     */
    suspend fun registerCapability(params: RegistrationParams)

    suspend fun unregisterCapability(params: UnregistrationParams)

    /**
     * The returned response tells the server whether the edit was applied.
     */
    suspend fun applyEdit(params: ApplyWorkspaceEditParams): ApplyWorkspaceEditResponse

    fun telemetryEvent(event: Any?)

    suspend fun publishDiagnostics(params: PublishDiagnosticsParams)

    suspend fun showMessage(params: MessageParams)

    /**
     * Per the protocol, a null result means the user picked no action.
     */
    suspend fun showMessageRequest(params: ShowMessageRequestParams): MessageActionItem?

    suspend fun showDocument(params: ShowDocumentParams): ShowDocumentResult

    suspend fun workspaceFolders(): List<WorkspaceFolder>

    /**
     * Per the protocol, the result holds one value per requested item, in the same order, with
     * null where there is no value.
     */
    suspend fun workspaceConfiguration(params: ConfigurationParams): List<Any?>

    /**
     * Handles window/workDoneProgress/create, which comes before the server's progress
     * notifications for the token.
     */
    suspend fun createProgress(params: WorkDoneProgressCreateParams)

    /**
     * Handles $/progress notifications for the tokens that the server created.
     */
    fun notifyProgress(params: ProgressParams)

    suspend fun logMessage(params: MessageParams)

    fun logTrace(params: LogTraceParams)

    /**
     * These refresh requests carry no parameters and ask the client to fetch the matching results
     * again.
     */
    suspend fun refreshSemanticTokens()

    suspend fun refreshCodeLenses()

    suspend fun refreshInlayHints()

    suspend fun refreshInlineValues()

    suspend fun refreshDiagnostics()
}
