/*
 * Decides whether a server's messages are shown and how. Shown messages become notifications
 * titled with the server's name, in a group chosen by group type.
 */
package dev.j_a.ide.lsp.api.descriptor.customization

import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import javax.swing.Icon
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType

/** How the server's messages are shown to the user. */
open class ClientWindowUserInterfaceSupport {
    enum class MessageDisplayType { Suppressed, Notification }

    enum class LanguageServerMessageGroupType { ServerMessage, RenameError }

    /** Log messages are suppressed, the others are notified. */
    open fun getMessageType(params: MessageParams) =
        if (params.type == MessageType.Log) MessageDisplayType.Suppressed else MessageDisplayType.Notification

    open fun showMessage(
        project: Project,
        params: MessageParams,
        displayType: MessageDisplayType,
        serverName: String,
        icon: Icon,
    ) {
        // Error and Warning keep their severity, while Info, Log and any other type become
        // information.
        val type = when (params.type) {
            MessageType.Error -> NotificationType.ERROR
            MessageType.Warning -> NotificationType.WARNING
            else -> NotificationType.INFORMATION
        }
        getMessageGroup(LanguageServerMessageGroupType.ServerMessage)
            .createNotification(serverName, params.message, type)
            .notify(project)
    }

    /**
     * Each call builds a new group whose id includes the type name, for example "Language Server
     * ServerMessage".
     */
    open fun getMessageGroup(type: LanguageServerMessageGroupType) = NotificationGroup("Language Server $type")
}
