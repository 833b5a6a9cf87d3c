// Stand-in for the IntelliJ Platform: an item that Go to Symbol lists and navigates to.
package com.intellij.navigation

interface NavigationItem {
    fun getName(): String?

    fun navigate(requestFocus: Boolean)
}
