/*
 * Wraps a list of file events into one didChangeWatchedFiles notification for the server's
 * workspace service.
 */
package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.FileEvent
import org.eclipse.lsp4j.services.LanguageServer

/** Sends `workspace/didChangeWatchedFiles` with the given events to the server. */
internal suspend fun SuspendingLanguageServer<out LanguageServer>.WatchedFilesChanged(
    events: List<FileEvent>,
) {
    // All events go into a single notification, and the list is passed as given.
    workspaceService.didChangeWatchedFiles(DidChangeWatchedFilesParams(events))
}
