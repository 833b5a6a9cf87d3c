/*
 * On each emission, this brings running servers in line with the open editor files. It first stops
 * every running entry whose descriptor serves none of the open files. Then it starts each
 * registered descriptor that has no running entry and serves at least one open file. Stops finish
 * before starts begin, because coroutineScope waits for all of its children.
 */
package dev.ide.lsp.impl

import com.intellij.openapi.fileEditor.FileEditorManager
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.FlowCollector
import org.eclipse.lsp4j.services.LanguageServer

/** Brings the running servers in line with the open files: starts those that they need and stops the others. */
internal class ServerStateCollector(private val manager: LanguageServerManagerImpl) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        val openFiles = FileEditorManager.getInstance(LanguageServerManagerImpl.project(manager)).openFiles
        // Every configuration that the manager returns is cast to ServerEntry.
        val running = manager.findServerConfigurations { true }.map { it as ServerEntry }
        // For example, with only a.kt open, a running server that supports only .py files is put
        // on the list to stop.
        val unneeded = running.filter { entry -> openFiles.none { entry.descriptor.isSupported(it) } }
            .map { ServerHandle(it.descriptor, it) }
        @Suppress("UNCHECKED_CAST")
        if (unneeded.isNotEmpty()) coroutineScope(ServerStopLambda(manager, unneeded, null) as suspend CoroutineScope.() -> Unit)
        val needed = LanguageServerDescriptor.EP_NAME.extensionList.filter { descriptor ->
            running.none { it.descriptor == descriptor } && openFiles.any { descriptor.isSupported(it) }
        }
        if (needed.isEmpty()) return
        @Suppress("UNCHECKED_CAST")
        val handles = needed.map { ServerHandle(it as LanguageServerDescriptor<LanguageServer>, null) }
        @Suppress("UNCHECKED_CAST")
        coroutineScope(ServerStartLambda(manager, handles, null) as suspend CoroutineScope.() -> Unit)
    }
}
