// Stand-in for the IntelliJ Platform: the icons this library names.
package com.intellij.icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

object AllIcons {
    object General {
        /**
         * Paint nothing here, unlike the platform's real icons.
         */
        @JvmField val Error: Icon = EmptyIcon()
        @JvmField val Warning: Icon = EmptyIcon()
        @JvmField val Information: Icon = EmptyIcon()
    }

    private class EmptyIcon : Icon {
        override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
        override fun getIconWidth() = 16
        override fun getIconHeight() = 16
    }
}
