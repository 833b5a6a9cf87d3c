/*
 * Defines callbacks on a message bus topic that tell editors to redraw a server's results.
 * publishRefresh sends one refresh to the topic of the given project.
 */
package dev.j_a.ide.lsp.api.client

import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri

/** Told when the editors showing a server's results must be refreshed; [uri] is `null` for all of them. */
interface LanguageServerRefreshListener {
    /**
     * The reason names which kind of result changed, so a listener can ignore the reasons it does
     * not display.
     */
    fun refreshEditor(configuration: LanguageServerConfiguration<*>, reason: EditorRefreshReason, uri: DocumentUri?)

    enum class EditorRefreshReason {
        // TextDocumentPushDiagnostics refreshes a single document's pushed diagnostics, while
        // WorkspaceDiagnostics covers the workspace.
        TextDocumentPushDiagnostics, SemanticTokens, CodeLenses, InlayHints, InlayValues, WorkspaceDiagnostics, WorkspaceEdit
    }

    companion object {
        @JvmField
        val TOPIC = Topic("Language server editor refresh", LanguageServerRefreshListener::class.java)

        @JvmStatic
        fun publishRefresh(
            project: Project,
            configuration: LanguageServerConfiguration<*>,
            reason: EditorRefreshReason,
            uri: DocumentUri?,
        ) =
            project.messageBus.syncPublisher(TOPIC).refreshEditor(configuration, reason, uri)
    }
}
