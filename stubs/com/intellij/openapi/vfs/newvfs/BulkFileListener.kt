// Stand-in for the IntelliJ Platform: file system events.
package com.intellij.openapi.vfs.newvfs

interface BulkFileListener {
    fun after(events: List<VFileEvent>) {}
}

/**
 * Holds only the path, unlike IntelliJ's VFileEvent.
 */
abstract class VFileEvent(val path: String)

class VFileCreateEvent(path: String) : VFileEvent(path)

class VFileContentChangeEvent(path: String) : VFileEvent(path)

class VFileDeleteEvent(path: String) : VFileEvent(path)
