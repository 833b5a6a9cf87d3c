package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import org.eclipse.lsp4j.services.LanguageServer

/** A server to process: to start where [entry] is `null`, else to stop. */
internal class ServerHandle<T : LanguageServer>(val descriptor: LanguageServerDescriptor<T>, val entry: ServerEntry?)
