package dev.ide.lsp.impl

import kotlinx.coroutines.flow.debounce

/**
 * Lambda that collects the debounced change flow of the manager.
 */
internal class DebouncedFlowCollectorLambda(
    private val manager: LanguageServerManagerImpl
) {
    suspend operator fun invoke() {
        val changeCollector = ServerStateCollector(manager)
        LanguageServerManagerImpl.changeFlow(manager)
            .debounce(3000L)
            .collect(changeCollector)
    }

}
