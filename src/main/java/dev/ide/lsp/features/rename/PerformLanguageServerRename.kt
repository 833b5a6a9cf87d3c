/*
 * Bundles a rename request into a suspendable function object taking a coroutine scope; when run,
 * it passes the dialog's current new name to the renamer and returns its Boolean result.
 */
package dev.ide.lsp.features.rename

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.TextDocumentIdentifier

/**
 * Carries out the rename with the new name entered in [dialog].
 */
internal class PerformLanguageServerRename(
    private val renamer: LanguageServerChoosingRenamer,
    private val configuration: LanguageServerConfiguration<*>,
    private val identifier: TextDocumentIdentifier,
    private val position: Position,
    private val dialog: LanguageServerRenameDialog,
) : suspend (CoroutineScope) -> Boolean {

    /**
     * dialog.newName is read only when this runs, not at construction, so it is whatever the
     * dialog holds at that moment.
     */
    override suspend fun invoke(scope: CoroutineScope): Boolean =
        renamer.performLanguageServerRename(configuration, identifier, position, dialog.newName)
}
