package dev.ide.lsp.impl

import kotlinx.coroutines.flow.debounce

/**
 * Lambda that collects the debounced change flow of the manager.
 */
internal class DebouncedFlowCollectorLambda(
    private val manager: LanguageServerManager2
) {
    suspend operator fun invoke() {
        val changeCollector = ServerStateCollector(manager)
        LanguageServerManager2.changeFlow(manager)
            .debounce(3000L)
            .collect(changeCollector)
    }

}
