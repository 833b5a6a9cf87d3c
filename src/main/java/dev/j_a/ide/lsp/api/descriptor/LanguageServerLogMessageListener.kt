/*
 * Defines callbacks on a message bus topic for a server's log and trace messages, which do nothing
 * by default.
 */
package dev.j_a.ide.lsp.api.descriptor

import com.intellij.util.messages.Topic
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageParams

interface LanguageServerLogMessageListener {
    fun logMessage(params: MessageParams) {}

    fun logTraceMessage(params: LogTraceParams) {}

    companion object {
        @JvmField
        val TOPIC = Topic("Language server log", LanguageServerLogMessageListener::class.java)
    }
}
