/*
 * Defines callbacks on a message bus topic for server start events. Every method defaults to doing
 * nothing, so subscribers override only what they need.
 */
package dev.j_a.ide.lsp.api

import com.intellij.util.messages.Topic
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor

interface LanguageServerManagerListener {
    fun serverStarted(configuration: LanguageServerConfiguration<*>) {}

    fun serverRestarted(configuration: LanguageServerConfiguration<*>) {}

    /**
     * The attempt number and the cause say which start attempt failed and why.
     */
    fun serverStartFailed(descriptor: LanguageServerDescriptor<*>, attempt: Int, cause: Throwable) {}

    companion object {
        @JvmField
        val TOPIC = Topic("Language server manager", LanguageServerManagerListener::class.java)
    }
}
