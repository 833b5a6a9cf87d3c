/*
 * A callback that receives the work-done token of a request whose coroutine was cancelled.
 */
package dev.j_a.ide.lsp.kotlin.services.adapters

import org.eclipse.lsp4j.jsonrpc.messages.Either

/** Told when a request that carried the work-done token [token] is cancelled. */
fun interface CancellationListener {
    fun requestCancelled(token: Either<String, Int>)
}
