/*
 * Holds the logger for a server's messages.
 */
package dev.j_a.ide.lsp.api.descriptor

import com.intellij.openapi.diagnostic.Logger

class ServerSupport(val logger: Logger)
