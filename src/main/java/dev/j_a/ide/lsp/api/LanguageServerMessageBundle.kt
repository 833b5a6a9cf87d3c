/*
 * Formats messages from one resource bundle with MessageFormat.
 */
package dev.j_a.ide.lsp.api

import java.text.MessageFormat
import java.util.ResourceBundle

object LanguageServerMessageBundle {
    /**
     * The bundle is loaded once, when the object is first used, and getBundle throws if it is
     * missing.
     */
    private val bundle = ResourceBundle.getBundle("messages.LanguageServerBundle")

    /** The message of [key] formatted with [params], or the key itself where the bundle has no such message. */
    @JvmStatic
    fun i18n(key: String, vararg params: Any?): String =
        if (bundle.containsKey(key)) MessageFormat.format(bundle.getString(key), *params) else key
}
