// Stand-in for the IntelliJ Platform: a project over a folder, its services and marker interfaces.
package com.intellij.openapi.project

import com.intellij.openapi.extensions.PluginXml
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.util.messages.MessageBus

interface DumbAware

/** Project services are the `projectService` entries of plugin.xml, or any class with a `(Project)` constructor. */
class ProjectImpl(private val basePath: String) : Project {
    private val bus = MessageBus()
    private val services = HashMap<Class<*>, Any>()

    @Volatile
    private var disposed = false

    init {
        LocalFileSystem.getInstance().addRootToWatch(basePath)
        PluginXml.projectServices().filter { it.preload }.forEach { getService(Class.forName(it.serviceInterface)) }
    }

    override fun getMessageBus() = bus

    override fun isDisposed() = disposed

    override fun getBasePath() = basePath

    override fun <T> getService(serviceClass: Class<T>): T = synchronized(services) {
        serviceClass.cast(services.getOrPut(serviceClass) {
            val implementation = PluginXml.projectServices().find { it.serviceInterface == serviceClass.name }
                ?.let { Class.forName(it.serviceImplementation) } ?: serviceClass
            implementation.getDeclaredConstructor(Project::class.java).also { it.isAccessible = true }.newInstance(this)
        })
    }

    /**
     * Services are not disposed here; the platform disposes a project's Disposable services along
     * with it.
     */
    override fun dispose() {
        disposed = true
        LocalFileSystem.getInstance().removeWatchedRoot(basePath)
    }
}
