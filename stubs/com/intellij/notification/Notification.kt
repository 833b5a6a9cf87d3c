// Stand-in for the IntelliJ Platform: notifications, printed and published on the project's Notifications topic.
package com.intellij.notification

import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

enum class NotificationType { INFORMATION, WARNING, ERROR }

class NotificationGroup(val displayId: String) {
    fun createNotification(title: String, content: String, type: NotificationType) = Notification(displayId, title, content, type)
}

class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
    fun notify(project: Project?) {
        println("[notification $type] $title: $content")
        // A null project only prints here; the platform then publishes on the application's bus.
        project?.messageBus?.syncPublisher(Notifications.TOPIC)?.notify(this)
    }
}

interface Notifications {
    fun notify(notification: Notification)

    companion object {
        @JvmField
        val TOPIC = Topic("Notifications", Notifications::class.java)
    }
}
