// Stand-in for the IntelliJ Platform: virtual files over the local file system, refreshed by a scan of the watched roots.
package com.intellij.openapi.vfs

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.VFileEvent
import com.intellij.util.messages.Topic
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile

class VirtualFile internal constructor(val path: String) {
    val name: String get() = path.substringAfterLast('/')
    val extension: String? get() = name.substringAfterLast('.', "").ifEmpty { null }
    val url: String get() = "file://$path"
    val isDirectory: Boolean get() = toNioPath().isDirectory()
    val isWritable: Boolean get() = Files.isWritable(toNioPath())
    val parent: VirtualFile? get() = toNioPath().parent?.let { VirtualFile(it.toString()) }

    fun toNioPath(): Path = Paths.get(path)

    fun exists() = Files.exists(toNioPath())

    override fun equals(other: Any?) = other is VirtualFile && other.path == path

    override fun hashCode() = path.hashCode()

    override fun toString() = url
}

class LocalFileSystem {
    private val roots = CopyOnWriteArrayList<Path>()
    private var snapshot = mapOf<Path, Long>()

    fun findFileByPath(path: String): VirtualFile? =
        Paths.get(path).toAbsolutePath().normalize().takeIf { Files.exists(it) }?.let { VirtualFile(it.toString()) }

    fun refreshAndFindFileByPath(path: String): VirtualFile? {
        refresh()
        return findFileByPath(path)
    }

    fun addRootToWatch(rootPath: String) {
        roots.add(Paths.get(rootPath).toAbsolutePath().normalize())
        refresh()
    }

    /** Compares the watched roots with the last scan and publishes the differences as VFS events. */
    @Synchronized
    fun refresh() {
        val now = HashMap<Path, Long>()
        for (root in roots) {
            if (!Files.isDirectory(root)) continue
            Files.walk(root).use { paths ->
                paths.filter { it.isRegularFile() && "node_modules" !in it.toString() }.forEach { now[it] = Files.getLastModifiedTime(it).toMillis() }
            }
        }
        val events = ArrayList<VFileEvent>()
        now.forEach { (path, time) ->
            val before = snapshot[path]
            if (before == null) events += VFileCreateEvent(path.toString()) else if (before != time) events += VFileContentChangeEvent(path.toString())
        }
        (snapshot.keys - now.keys).forEach { events += VFileDeleteEvent(it.toString()) }
        val first = snapshot.isEmpty() && events.all { it is VFileCreateEvent }
        snapshot = now
        if (events.isNotEmpty() && !first) ApplicationManager.getApplication().messageBus.syncPublisher(VirtualFileManager.VFS_CHANGES).after(events)
    }

    companion object {
        private val instance = LocalFileSystem()

        init {
            Thread({
                while (true) {
                    Thread.sleep(500)
                    runCatching { instance.refresh() }
                }
            }, "VFS refresh").apply { isDaemon = true }.start()
        }

        @JvmStatic
        fun getInstance() = instance
    }
}

object VirtualFileManager {
    @JvmField
    val VFS_CHANGES = Topic("VFS changes", BulkFileListener::class.java)
}
