package dev.j_a.ide.lsp.api.clientCapabilities

import org.eclipse.lsp4j.ClientCapabilities

/** A feature that the client may advertise in its capabilities. */
class ClientFeature(internal val isAdvertised: (ClientCapabilities) -> Boolean)

operator fun ClientCapabilities.contains(feature: ClientFeature) = feature.isAdvertised(this)

object ClientFeatures {
    object Workspace {
        val didChangeConfiguration = ClientFeature { it.workspace?.didChangeConfiguration != null }
    }

    object Window {
        val workDoneProgressCreate = ClientFeature { it.window?.workDoneProgress == true }
    }

    object TextDocument {
        val rename = ClientFeature { it.textDocument?.rename != null }
        val linkedEditingRanges = ClientFeature { it.textDocument?.linkedEditingRange != null }
    }
}
