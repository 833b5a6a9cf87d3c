// Stand-in for the IntelliJ Platform: extension points, filled from META-INF/plugin.xml and by the host.
package com.intellij.openapi.extensions

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

class ExtensionPointName<T : Any>(val name: String) {
    private val registered = CopyOnWriteArrayList<T>()
    private val declared: List<T> by lazy {
        @Suppress("UNCHECKED_CAST")
        PluginXml.extensions(name).map { Class.forName(it).getDeclaredConstructor().newInstance() as T }
    }

    /**
     * Declared extensions come before registered ones, and the order attribute is ignored, unlike
     * the IntelliJ Platform, which sorts by it.
     */
    val extensionList: List<T> get() = declared + registered

    fun registerExtension(extension: T, parentDisposable: Disposable) {
        registered += extension
        Disposer.register(parentDisposable) { registered -= extension }
    }
}

/** The declarations of the plugin.xml files on the class path. */
object PluginXml {
    class ProjectService(val serviceInterface: String, val serviceImplementation: String, val preload: Boolean)

    private val elements: List<Element> by lazy {
        PluginXml::class.java.classLoader.getResources("META-INF/plugin.xml").toList().flatMap { url ->
            val root = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
            val nodes = root.getElementsByTagName("*")
            (0 until nodes.length).map { nodes.item(it) as Element }
        }
    }

    fun projectServices() = elements.filter { it.tagName == "projectService" }.map {
        // A missing serviceInterface gives an empty string here, while the platform falls back to
        // serviceImplementation.
        ProjectService(
            it.getAttribute("serviceInterface"),
            it.getAttribute("serviceImplementation"),
            it.getAttribute("preload") == "true",
        )
    }

    fun extensions(name: String) = elements.filter {
        (it.parentNode as? Element)?.getAttribute("defaultExtensionNs") + "." + it.tagName == name
    }.map { it.getAttribute("implementation") }
}
