package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.impl.LanguageServerSession

/**
 * Refreshes the session's editors after a workspace edit.
 */
internal suspend fun workspaceEditRefresh(session: LanguageServerSession) {
    try {
        session.refreshEditor(LanguageServerRefreshListener.EditorRefreshReason.WorkspaceEdit)
    } catch (t: IllegalStateException) {
        throw unwrap(t)
    }
}

private fun unwrap(t: IllegalStateException): IllegalStateException = t
