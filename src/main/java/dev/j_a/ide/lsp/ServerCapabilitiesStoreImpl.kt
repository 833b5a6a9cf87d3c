/*
 * Stores a server's static capabilities, plus its dynamic registrations keyed by id with their raw
 * JSON options. isSupported accepts a feature through the static capabilities, or through any
 * registration of the same method whose document selector matches the file. Each register or
 * unregister of the watched-files method merges the watchers of all remaining registrations of
 * that method and passes them to fileWatchersListener.
 */
package dev.j_a.ide.lsp

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import dev.j_a.ide.lsp.impl.UriProviderImpl
import java.net.URI
import java.nio.file.FileSystems
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import org.eclipse.lsp4j.DidChangeWatchedFilesRegistrationOptions
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.Unregistration

private const val WATCHED_FILES = "workspace/didChangeWatchedFiles"

/** Whether [path] matches the glob [pattern]; a leading `**` also matches no folder at all. */
internal fun matchesGlob(pattern: String, path: Path): Boolean {
    val fileSystem = FileSystems.getDefault()
    return fileSystem.getPathMatcher("glob:$pattern").matches(path) ||
        pattern.startsWith("**/") && fileSystem.getPathMatcher("glob:" + pattern.removePrefix("**/")).matches(path)
}

/**
 * Keeps the server's static capabilities and dynamic registrations. The file watchers of all registrations of
 * `workspace/didChangeWatchedFiles` go to [fileWatchersListener] whenever they change.
 */
class ServerCapabilitiesStoreImpl(private val gson: Gson, private val uriProvider: UriProviderImpl) : ServerCapabilitiesStore {
    private class Registered(val method: String, val options: JsonObject?)

    private val registrations = ConcurrentHashMap<String, Registered>()

    var capabilities = ServerCapabilities()

    /**
     * While this is null, changes to file watchers are computed but not reported.
     */
    var fileWatchersListener: (suspend (DidChangeWatchedFilesRegistrationOptions) -> Unit)? = null

    override suspend fun register(registration: Registration) {
        // Registering an id again replaces the earlier entry. Options that are not a JSON object
        // are stored as null.
        registrations[registration.id] = Registered(registration.method, registration.registerOptions as? JsonObject)
        if (registration.method == WATCHED_FILES) fileWatchersChanged()
    }

    override suspend fun unregister(unregistration: Unregistration) {
        // Unregistering an unknown id changes nothing and reports nothing.
        if (registrations.remove(unregistration.id)?.method == WATCHED_FILES) fileWatchersChanged()
    }

    private suspend fun fileWatchersChanged() {
        val watchers = registrations.values.filter { it.method == WATCHED_FILES }
            .flatMap { gson.fromJson(it.options, DidChangeWatchedFilesRegistrationOptions::class.java).watchers }
        fileWatchersListener?.invoke(DidChangeWatchedFilesRegistrationOptions(watchers))
    }

    /**
     * A registration with no documentSelector array applies to every file. A null file accepts any
     * registration of the feature's method.
     */
    override fun isSupported(file: VirtualFile?, languageId: String?, feature: ServerFeature): Boolean =
        feature.isStaticallySupported(capabilities) || registrations.values.any { registered ->
            val selector = registered.options?.get("documentSelector")?.takeIf { it.isJsonArray }?.asJsonArray
            registered.method == feature.method &&
                (file == null || selector == null || selector.any { matches(it.asJsonObject, file, languageId) })
        }

    private fun matches(filter: JsonObject, file: VirtualFile, languageId: String?): Boolean {
        // Returns a filter field only when it is a JSON primitive. Other shapes count as absent.
        fun field(name: String) = filter.get(name)?.takeIf { it.isJsonPrimitive }?.asString
        val uri = URI(uriProvider.fromClient(file).serverUri)
        return field("language").let { it == null || it == languageId } &&
            field("scheme").let { it == null || it == uri.scheme } &&
            field("pattern").let { it == null || matchesGlob(it, Path.of(uri)) }
    }
}
