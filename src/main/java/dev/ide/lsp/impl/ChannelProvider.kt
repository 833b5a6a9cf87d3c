/*
 * Has one method, so a lambda can supply the partial-result channel.
 */
package dev.ide.lsp.impl

import kotlinx.coroutines.channels.Channel

/** Provides the channel that a request's partial results go to. */
internal fun interface ChannelProvider<T> {
    fun channel(): Channel<T>
}
