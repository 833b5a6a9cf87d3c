/*
 * Feeds a partial-result stream. Each element of a partial result array is decoded and sent on its
 * own, in order, and send may suspend the caller while the channel has no room.
 */
package dev.j_a.ide.lsp.impl

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import dev.ide.lsp.impl.ChannelProvider
import dev.ide.lsp.impl.closeChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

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
