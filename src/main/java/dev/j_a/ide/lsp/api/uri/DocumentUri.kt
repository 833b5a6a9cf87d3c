package dev.j_a.ide.lsp.api.uri

/** A document's URI in the client's form ([clientUri], a virtual file URL) and in the server's form ([serverUri]). */
data class DocumentUri(val clientUri: String, val serverUri: String)
