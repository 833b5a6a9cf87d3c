package dev.j_a.ide.lsp.api

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import dev.j_a.ide.lsp.kotlin.services.adapters.CancellationListener
import org.eclipse.lsp4j.services.LanguageServer

/** The server of a [LanguageServerConfiguration]. */
class SuspendingIdeLanguageServer(server: LanguageServer, cancellationListener: CancellationListener?) :
    SuspendingLanguageServer<LanguageServer>(server, cancellationListener)
