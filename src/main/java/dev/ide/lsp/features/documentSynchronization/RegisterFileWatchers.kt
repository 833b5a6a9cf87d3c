/*
 * Adapts watched-files registration options to the Synchronizer's watcher registration and adds
 * the server it gets from server().
 */
package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import org.eclipse.lsp4j.DidChangeWatchedFilesRegistrationOptions

/** Forwards the watchers of the registration options to [Synchronizer.registerWatchers]. */
internal suspend fun Synchronizer.RegisterFileWatchers(
    configuration: LanguageServerConfiguration<*>,
    options: DidChangeWatchedFilesRegistrationOptions,
) {
    // Only the watchers list is read from the options.
    registerWatchers(configuration, server(), options.watchers)
}
