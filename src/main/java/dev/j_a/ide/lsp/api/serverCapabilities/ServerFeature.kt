package dev.j_a.ide.lsp.api.serverCapabilities

import org.eclipse.lsp4j.ServerCapabilities

/** A feature of a server: its [method], which a server may register dynamically, and its static capability. */
class ServerFeature(val method: String, internal val isStaticallySupported: (ServerCapabilities) -> Boolean)
