/*
 * Holds predicates for the client capabilities that features check before using them.
 */
package dev.j_a.ide.lsp.api.clientCapabilities

object ClientFeatures {
    object Workspace {
        /**
         * The presence of the nested capability object counts as advertised.
         */
        val didChangeConfiguration = ClientFeature { it.workspace?.didChangeConfiguration != null }
    }

    object Window {
        /**
         * Only an explicit true counts as advertised, so null does not.
         */
        val workDoneProgressCreate = ClientFeature { it.window?.workDoneProgress == true }
    }

    object TextDocument {
        val rename = ClientFeature { it.textDocument?.rename != null }
        val linkedEditingRanges = ClientFeature { it.textDocument?.linkedEditingRange != null }
    }
}
