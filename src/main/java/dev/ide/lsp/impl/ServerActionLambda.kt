package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.SuspendingIdeLanguageServer

/**
 * Lambda for executing an action on the server of a server entry.
 */
internal class ServerActionLambda(
    private val action: suspend (SuspendingIdeLanguageServer) -> Any?,
    private val entry: ServerEntry
) {
    suspend operator fun invoke(): Any? {
        return action(entry.server)
    }

}
