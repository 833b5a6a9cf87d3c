/*
 * Binds a navigation item to a workspace symbol and asks that item for the symbol's range when
 * invoked.
 */
package dev.ide.lsp.features.workspaceSymbol

import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.WorkspaceSymbol

/**
 * Resolves a [Range] for a [symbol] via [LanguageServerNavigationItem.doResolveServerLocation].
 */
internal class ResolveServerRangeFallback(
    private val item: LanguageServerNavigationItem<*>,
    private val symbol: WorkspaceSymbol,
) {

    /**
     * Must run in a coroutine; every call repeats the lookup.
     */
    suspend operator fun invoke(): Range {
        return item.doResolveServerLocation(symbol)
    }

}
