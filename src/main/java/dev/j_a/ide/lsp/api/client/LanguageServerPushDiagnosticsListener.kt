/*
 * Defines callbacks on a message bus topic that receive the diagnostics a server pushes for a
 * document.
 */
package dev.j_a.ide.lsp.api.client

import com.intellij.util.messages.Topic
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import org.eclipse.lsp4j.PublishDiagnosticsParams

interface LanguageServerPushDiagnosticsListener {
    /**
     * Both methods default to doing nothing and receive the configuration that sent the
     * diagnostics.
     */
    fun receivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {}

    fun afterReceivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {}

    companion object {
        @JvmField
        val TOPIC = Topic("Language server diagnostics", LanguageServerPushDiagnosticsListener::class.java)
    }
}
