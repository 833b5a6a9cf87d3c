package dev.j_a.ide.lsp4j

/** The logger category of failures that are logged and not passed on. */
object RunSafely
