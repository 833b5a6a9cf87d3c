/*
 * Groups a client's customization objects, and subclasses override either property to replace its
 * behavior.
 */
package dev.j_a.ide.lsp.api.descriptor

import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import dev.j_a.ide.lsp.api.descriptor.customization.LanguageSyntaxSupport

open class ClientCustomization {
    open val windowUserInterfaceSupport = ClientWindowUserInterfaceSupport()
    open val languageSyntaxSupport = LanguageSyntaxSupport()
}
