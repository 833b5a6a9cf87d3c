// Stand-in for the IntelliJ Platform: the icons this library names.
package com.intellij.icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

object AllIcons {
    object General {
        @JvmField val Error: Icon = NamedIcon("Error")
        @JvmField val Warning: Icon = NamedIcon("Warning")
        @JvmField val Information: Icon = NamedIcon("Information")
    }

    private class NamedIcon(private val name: String) : Icon {
        override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
        override fun getIconWidth() = 16
        override fun getIconHeight() = 16
        override fun toString() = name
    }
}
