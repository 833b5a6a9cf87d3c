/*
 * Tracks which features a server supports. register and unregister suspend, while isSupported
 * answers at once for an optional file and language id.
 */
package dev.j_a.ide.lsp.api.serverCapabilities

import com.intellij.openapi.vfs.VirtualFile
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.Unregistration

/** The server's static capabilities and its dynamic registrations. */
interface ServerCapabilitiesStore {
    suspend fun register(registration: Registration)

    suspend fun unregister(unregistration: Unregistration)

    fun isSupported(file: VirtualFile?, languageId: String?, feature: ServerFeature): Boolean
}
