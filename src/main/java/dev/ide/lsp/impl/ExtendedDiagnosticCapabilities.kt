/*
 * Extends lsp4j's DiagnosticCapabilities with four nullable fields, all null until set; tagSupport
 * holds either a plain boolean or a DiagnosticsTagSupport object.
 */
package dev.ide.lsp.impl

import org.eclipse.lsp4j.DiagnosticCapabilities
import org.eclipse.lsp4j.DiagnosticsTagSupport
import org.eclipse.lsp4j.jsonrpc.messages.Either

/** The pull-diagnostic capabilities with the fields that LSP 3.18 adds to them. */
internal class ExtendedDiagnosticCapabilities : DiagnosticCapabilities() {
    var relatedInformation: Boolean? = null
    var tagSupport: Either<Boolean, DiagnosticsTagSupport>? = null
    var codeDescriptionSupport: Boolean? = null
    var dataSupport: Boolean? = null
}
