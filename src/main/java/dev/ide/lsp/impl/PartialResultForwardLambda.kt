/*
 * Runs a partial-result request as a coroutine body that calls the captured function with the
 * captured params, passing itself as the continuation. Any failure closes the channel before it is
 * rethrown, whether the call throws at once or the failure arrives when the coroutine resumes. The
 * state field is 0 while the call is still to be made and 1 while it awaits resumption. invoke
 * builds a fresh instance through create and starts it with a successful Unit result.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package dev.ide.lsp.impl

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.throwOnFailure

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

import org.eclipse.lsp4j.PartialResultParams

/**
 * Suspend lambda that calls `function.invoke(params)` and closes the channel
 * if that call fails.
 */
internal class PartialResultForwardLambda(
    private val function: Function2<PartialResultParams, Continuation<*>, Any?>,
    private val params: PartialResultParams,
    private val channel: Channel<*>,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    private var state = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (state) {
            0 -> {
                result.throwOnFailure()
                // Set before the call so that a later resumption enters branch 1 and the function
                // is never invoked twice.
                state = 1
                val outcome = try {
                    function.invoke(params, this)
                } catch (t: Throwable) {
                    // Closing signals the end of the channel to its readers when the call fails; a
                    // successful call leaves the channel open.
                    channel.close()
                    throw t
                }
                if (outcome == COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
            }
            1 -> {
                try {
                    result.throwOnFailure()
                } catch (t: Throwable) {
                    channel.close()
                    throw t
                }
            }
            else -> throw IllegalStateException(errorMessage)
        }
        return Unit
    }

    /**
     * The scope value is ignored; only the captured function, params and channel carry over to the
     * new instance.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        PartialResultForwardLambda(function, params, channel, completion as Continuation<Any?>) as Continuation<Unit>

    override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? =
        (create(p1, p2) as PartialResultForwardLambda).invokeSuspend(Result.success(Unit))

    companion object {
        private val errorMessage = decode("", 75, intArrayOf(92, 6, 36, 56, 30, 117, 1))

        // XOR-decodes an obfuscated string literal
        private fun decode(encoded: String, seed: Int, keys: IntArray): String {
            val chars = encoded.toCharArray()
            for (i in chars.indices) {
                chars[i] = (chars[i].code xor (seed xor keys[i % keys.size])).toChar()
            }
            return String(chars).intern()
        }
    }
}
