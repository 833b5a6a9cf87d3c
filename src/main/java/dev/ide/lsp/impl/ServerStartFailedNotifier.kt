/*
 * Publishes a failed server start, with its descriptor, attempt number and cause, to listeners
 * subscribed on the manager's project message bus when invoked.
 */
package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor

/**
 * Lambda for notifying server start failure via listener.
 */
internal class ServerStartFailedNotifier(
    private val manager: LanguageServerManagerImpl,
    private val descriptor: LanguageServerDescriptor<*>,
    private val attempt: Int,
    private val cause: Throwable
) {
    suspend operator fun invoke() {
        // A sync publisher calls each subscriber directly before returning.
        val publisher = LanguageServerManagerImpl.project(manager)
            .messageBus
            .syncPublisher(LanguageServerManagerListener.TOPIC)
        publisher.serverStartFailed(descriptor, attempt, cause)
    }

}
