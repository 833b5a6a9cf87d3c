/*
 * Offers a rename only for a file that some registered server's descriptor supports, passing the
 * whole data context on to the choosing renamer.
 */
package dev.ide.lsp.features.rename

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.refactoring.rename.Renamer
import com.intellij.refactoring.rename.RenamerFactory
import dev.j_a.ide.lsp.api.LanguageServerManager

/** Offers the language server renamer for files that a running language server serves. */
internal class LanguageServerRenamerFactory : RenamerFactory {
    /**
     * Returns no renamer when the context lacks a project or a file; ConsoleHost's rename action
     * supplies both.
     */
    override fun createRenamers(dataContext: DataContext): Collection<Renamer> {
        val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return emptyList()
        val file = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return emptyList()
        val served = LanguageServerManager.getInstance(project).findServerConfigurations { it.descriptor.isSupported(file) }
        return if (served.isEmpty()) emptyList() else listOf(LanguageServerChoosingRenamer(dataContext))
    }
}
