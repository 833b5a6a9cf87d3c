/*
 * Carries a name and a configurationId string for each hierarchy item.
 */
package dev.j_a.ide.lsp.api.features.hierarchy

/** An item of a hierarchy that a language server gives. */
interface LanguageServerHierarchyItem {
    val configurationId: String
    val name: String
}
