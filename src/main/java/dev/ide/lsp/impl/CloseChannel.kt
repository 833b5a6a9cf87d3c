package dev.ide.lsp.impl

import kotlinx.coroutines.channels.SendChannel

/**
 * Closes the provider's channel.
 */
internal suspend fun closeChannel(channel: ChannelProvider<*>) {
    try {
        (channel.channel() as SendChannel<*>).close()
    } catch (t: IllegalStateException) {
        throw unwrap(t)
    }
}

private fun unwrap(t: IllegalStateException): IllegalStateException = t
