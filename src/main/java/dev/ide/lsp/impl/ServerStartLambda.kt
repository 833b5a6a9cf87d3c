/*
 * Coroutine body that hands the manager and server list to
 * LanguageServerManagerImpl.processServers, passing itself as the continuation. The state field is
 * 0 while the call is still to be made and 1 while it awaits resumption. A failure from the first
 * entry or from the resumed result is rethrown unchanged. invoke starts a fresh copy built by
 * create with a successful Unit result.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package dev.ide.lsp.impl

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.throwOnFailure

import kotlinx.coroutines.CoroutineScope

import org.eclipse.lsp4j.services.LanguageServer

/**
 * Suspend lambda that runs [LanguageServerManagerImpl.processServers] for the given servers.
 */
internal class ServerStartLambda(
    private val manager: LanguageServerManagerImpl,
    private val servers: List<ServerHandle<LanguageServer>>,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    private var state = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (state) {
            0 -> {
                result.throwOnFailure()
                // Set before the call so that a resumption lands in branch 1 rather than calling
                // processServers again.
                state = 1
                if (LanguageServerManagerImpl.processServers(manager, servers, this) == COROUTINE_SUSPENDED)
                    return COROUTINE_SUSPENDED
            }
            1 -> {
                result.throwOnFailure()
            }
            else -> throw IllegalStateException(errorMessage)
        }
        return Unit
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        ServerStartLambda(manager, servers, completion as Continuation<Any?>) as Continuation<Unit>

    /**
     * Each invocation runs on its own copy, so runs never share the state field; the scope
     * argument is dropped.
     */
    override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? =
        (create(p1, p2) as ServerStartLambda).invokeSuspend(Result.success(Unit))

    companion object {
        private val errorMessage = decode("", 37, intArrayOf(49, 15, 91, 38, 41, 26, 80))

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
