/*
 * Tokens are 1, 2, 3 and so on as integers; the atomic counter gives concurrent callers distinct
 * values.
 */
package dev.j_a.ide.lsp.lsp4j

import java.util.concurrent.atomic.AtomicInteger
import org.eclipse.lsp4j.jsonrpc.messages.Either

/** Hands out the client's work-done and partial-result tokens. */
class IntWorkDoneSequence {
    private val last = AtomicInteger()

    fun next(): Either<String, Int> = Either.forRight(last.incrementAndGet())
}
