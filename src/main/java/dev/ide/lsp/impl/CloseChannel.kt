package dev.ide.lsp.impl

/**
 * Closes the provider's channel.
 */
internal suspend fun closeChannel(channel: ChannelProvider<*>) {
    channel.channel().close()
}
