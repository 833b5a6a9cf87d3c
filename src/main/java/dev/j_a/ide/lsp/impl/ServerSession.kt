package dev.j_a.ide.lsp.impl

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import dev.ide.lsp.impl.ChannelProvider
import dev.ide.lsp.impl.closeChannel
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer

/** The connection to a server: its scope, and the requests whose partial results are awaited, by token. */
internal class ServerSession<T : LanguageServer>(val server: SuspendingLanguageServer<T>, val serverScope: CoroutineScope) {
    val requestHandlers = ConcurrentHashMap<Either<String, Int>, RequestHandler>()

    /** Completed once the server is initialized. */
    val ready = CompletableDeferred<Unit>()

    suspend fun withReadyService(block: suspend SuspendingLanguageServer<T>.() -> Any?): Any? {
        ready.await()
        return server.block()
    }
}

/** A request sent with a partial-result token: its partial results go to [channel], decoded by [decode]. */
internal class RequestHandler(
    val coroutineScope: CoroutineScope,
    private val channel: Channel<Any?>,
    private val decode: (JsonElement) -> Any?,
) : ChannelProvider<Any?> {
    override fun channel() = channel

    suspend fun close() = closeChannel(this)

    suspend fun publishProgress(result: JsonArray, session: LanguageServerSession) {
        result.forEach { channel.send(decode(it)) }
    }
}
