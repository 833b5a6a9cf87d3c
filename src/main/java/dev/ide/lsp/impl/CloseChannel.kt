package dev.ide.lsp.impl

import kotlinx.coroutines.channels.SendChannel

/**
 * Closes the provider's channel.
 */
internal suspend fun closeChannel(channel: ChannelProvider<*>) {
    (channel.channel() as SendChannel<*>).close()
}
