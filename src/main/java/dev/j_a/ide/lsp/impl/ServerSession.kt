/*
 * Holds one server connection with its scope, a ready signal, and a concurrent map of
 * partial-result handlers by token. Calls made through withReadyService wait for readiness first.
 */
package dev.j_a.ide.lsp.impl

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer

/** The connection to a server: its scope, and the requests whose partial results are awaited, by token. */
internal class ServerSession<T : LanguageServer>(val server: SuspendingLanguageServer<T>, val serverScope: CoroutineScope) {
    val requestHandlers = ConcurrentHashMap<Either<String, Int>, RequestHandler>()

    /** Completed once the server is initialized. */
    val ready = CompletableDeferred<Unit>()

    suspend fun withReadyService(block: suspend SuspendingLanguageServer<T>.() -> Any?): Any? {
        // Suspends until ready completes; if it completed exceptionally, await rethrows that
        // failure.
        ready.await()
        return server.block()
    }
}
