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
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile

class VirtualFile internal constructor(val path: String) {
    val name: String get() = path.substringAfterLast('/')
    val extension: String? get() = name.substringAfterLast('.', "").ifEmpty { null }
    val url: String get() = "file://$path"
    val isDirectory: Boolean get() = toNioPath().isDirectory()
    val isWritable: Boolean get() = Files.isWritable(toNioPath())

    fun toNioPath(): Path = Paths.get(path)

    fun exists() = Files.exists(toNioPath())

    override fun equals(other: Any?) = other is VirtualFile && other.path == path

    override fun hashCode() = path.hashCode()

    override fun toString() = url
}

class LocalFileSystem {
    /** The files under each watched root, with their modification times, at the last scan. */
    private val snapshots = HashMap<Path, Map<Path, Long>>()

    private fun normalized(path: String) = Paths.get(path).toAbsolutePath().normalize()

    fun findFileByPath(path: String): VirtualFile? =
        normalized(path).takeIf { Files.exists(it) }?.let { VirtualFile(it.toString()) }

    /**
     * Only regular files are listed, and any path containing node_modules is skipped, so, unlike
     * the IntelliJ VFS, no event is ever raised for a directory or for a file under node_modules.
     */
    private fun scan(root: Path): Map<Path, Long> {
        val files = HashMap<Path, Long>()
        if (!Files.isDirectory(root)) return files
        Files.walk(root).use { paths ->
            paths.filter { it.isRegularFile() && "node_modules" !in it.toString() }
                .forEach { files[it] = Files.getLastModifiedTime(it).toMillis() }
        }
        return files
    }

    /** Watches the folder: the files that it holds now are known, later changes are events. */
    @Synchronized
    fun addRootToWatch(rootPath: String) {
        val root = normalized(rootPath)
        snapshots[root] = scan(root)
    }

    @Synchronized
    fun removeWatchedRoot(rootPath: String) {
        snapshots.remove(normalized(rootPath))
    }

    /** Compares the watched roots with the last scan and publishes the differences as VFS events. */
    @Synchronized
    fun refresh() {
        val events = ArrayList<VFileEvent>()
        for (snapshot in snapshots.entries) {
            val now = scan(snapshot.key)
            now.forEach { (path, time) ->
                val before = snapshot.value[path]
                if (before == null) {
                    events += VFileCreateEvent(path.toString())
                } else if (before != time) {
                    events += VFileContentChangeEvent(path.toString())
                }
            }
            (snapshot.value.keys - now.keys).forEach { events += VFileDeleteEvent(it.toString()) }
            snapshot.setValue(now)
        }
        if (events.isEmpty()) return
        ApplicationManager.getApplication().messageBus.syncPublisher(VirtualFileManager.VFS_CHANGES).after(events)
    }

    companion object {
        private val instance = LocalFileSystem()

        init {
            // Unlike IntelliJ, where refresh follows the file watcher or an explicit call, every
            // watched root is rescanned every 500 ms on a daemon thread, and any failure is
            // dropped.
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
