package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.impl.LanguageServerSession

/**
 * Refreshes the session's editors after a workspace edit.
 */
internal suspend fun workspaceEditRefresh(session: LanguageServerSession) {
    session.refreshEditor(LanguageServerRefreshListener.EditorRefreshReason.WorkspaceEdit)
}
