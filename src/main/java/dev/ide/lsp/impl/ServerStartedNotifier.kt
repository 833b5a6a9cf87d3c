package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.LanguageServerManagerListener

/**
 * Lambda that notifies the listener of a start or, after the first start, a restart.
 */
internal class ServerStartedNotifier(
    private val startCount: Int,
    private val listener: LanguageServerManagerListener,
    private val configuration: ServerEntry
) {
    suspend operator fun invoke() {
        if (startCount > 1) {
            listener.serverRestarted(configuration)
        } else {
            listener.serverStarted(configuration)
        }
    }

}
