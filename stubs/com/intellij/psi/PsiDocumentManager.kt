// Stand-in for the IntelliJ Platform: there is no PSI here, so committing documents has nothing to do.
package com.intellij.psi

import com.intellij.openapi.project.Project

class PsiDocumentManager {
    fun commitAllDocuments() {}

    companion object {
        private val instance = PsiDocumentManager()

        /**
         * Ignores the project and returns one shared instance, unlike IntelliJ's per-project
         * service.
         */
        @JvmStatic
        fun getInstance(project: Project) = instance
    }
}
