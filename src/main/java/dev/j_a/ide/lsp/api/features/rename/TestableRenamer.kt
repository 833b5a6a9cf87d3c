/*
 * Lets a test rename by passing the new name straight in.
 */
package dev.j_a.ide.lsp.api.features.rename

/** A renamer that tests can run with the new name given, without a dialog. */
interface TestableRenamer {
    fun performRename(newName: String)
}
