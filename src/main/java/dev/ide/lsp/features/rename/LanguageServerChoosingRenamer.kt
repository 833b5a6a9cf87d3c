/*
 * Runs an IDE rename through language servers. It picks the servers whose capabilities cover
 * rename for the current file and converts the caret offset into each server's position encoding.
 * It then asks a server for the range of the current symbol, prompts for a new name, requests a
 * workspace edit and applies it inside a write command. The interactive flow stops at the first
 * server that accepts the position, while the test-only overload sends the same edit request to
 * every supporting server. A separate path starts in-place renaming from linked editing ranges,
 * and the companion supplies the message keys through a cached string table.
 */
package dev.ide.lsp.features.rename

import com.intellij.codeInsight.hint.HintManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ReadOnlyModificationException
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.refactoring.RefactoringBundle
import com.intellij.refactoring.rename.Renamer
import com.intellij.util.concurrency.ThreadingAssertions

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import dev.j_a.ide.lsp.api.features.rename.TestableRenamer
import dev.j_a.ide.lsp.api.markup.MarkupEscaping
import dev.j_a.ide.lsp.api.positionEncoding.rangeToTextRange
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUris
import dev.j_a.ide.lsp.features.rename.linkedEditingRange.LinkedEditingRangeTarget
import dev.j_a.ide.lsp.impl.WorkspaceEditApplier

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.eclipse.lsp4j.LinkedEditingRangeParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

/**
 * Project, editor and file are read from the DataContext captured at construction, so every call
 * works on the context that existed when the renamer was created.
 */
internal class LanguageServerChoosingRenamer(private val dataContext: DataContext) : Renamer, TestableRenamer, DumbAware {

    /**
     * Also used as the title of the rename dialog in the interactive flow.
     */
    override fun getPresentableText(): String = LanguageServerMessageBundle.i18n(decryptString(-32098, 31859))

    override fun performRename() {
        // Reading the caret, saving documents and blocking behind a modal progress all require the
        // event dispatch thread.
        ThreadingAssertions.assertEventDispatchThread()
        // A missing project, editor or file ends the action silently, with no hint and no document
        // save.
        val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return
        val editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return
        val file = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return
        val document = editor.document
        // The raw editor offset is kept because each server may use a different position encoding,
        // so conversion happens per server later.
        val offset = editor.caretModel.offset

        // Flushes unsaved editor text to disk before any server is asked; the second save after
        // the progress persists the edits applied through documents.
        FileDocumentManager.getInstance().saveAllDocuments()
        // Blocks the event dispatch thread behind a modal progress until RenameFlowLambda
        // completes.
        runWithModalProgressBlocking(
            project,
            LanguageServerMessageBundle.i18n(decryptString(-32111, 29630)),
            RenameFlowLambda(this, project, file, editor, document, offset)
        )
        FileDocumentManager.getInstance().saveAllDocuments()
    }

    override fun performRename(newName: String) {
        ThreadingAssertions.assertEventDispatchThread()

        val testingMode = ApplicationManager.getApplication().isUnitTestMode
        // Under the JVM, assert is only checked when assertions are enabled, so outside that
        // setting the non-interactive path is not stopped here.
        assert(testingMode) { decryptString(-32101, -22174) }

        val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return
        val editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return
        val file = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return
        val document = editor.document
        val offset = editor.caretModel.offset

        // An empty server list returns before documents are saved or any progress is shown.
        val languageServers = LanguageServerManager.getInstance(project)
            .findServerConfigurations {
                it.isSupported(file, ServerFeatures.TextDocument.rename, ClientFeatures.TextDocument.rename)
            }
            .takeIf { it.isNotEmpty() } ?: return

        FileDocumentManager.getInstance().saveAllDocuments()
        runWithModalProgressBlocking(project, LanguageServerMessageBundle.i18n(decryptString(-32102, -3000))) {
            // Unlike the interactive flow, every supporting server receives the same rename in
            // order, and the boolean result of each request is ignored.
            for (configuration in languageServers) {
                // The read action is needed because converting an offset reads the document; the
                // result depends on this configuration's encoding.
                val position = readAction { configuration.positionEncoding.offsetToPosition(document, offset) }
                val documentId = DocumentUris.asIdentifier(configuration.uriFromClient(file))
                performLanguageServerRename(configuration, documentId, position, newName)
            }
        }
        FileDocumentManager.getInstance().saveAllDocuments()
    }

    internal suspend fun performInteractiveLanguageServerRename(
        project: Project,
        virtualFile: VirtualFile,
        editor: Editor,
        editorOffset: Int,
    ) {
        // There is no emptiness check here, so with no supporting server the loop is skipped and
        // the error hint is shown with a null message.
        val languageServers = LanguageServerManager.getInstance(project)
            .findServerConfigurations {
                it.isSupported(virtualFile, ServerFeatures.TextDocument.rename, ClientFeatures.TextDocument.rename)
            }

        // Only a ResponseErrorException is caught, and it aborts the loop. If the second of three
        // servers throws, the third is never tried, and that server's message appears in the hint.
        var lastError: ResponseErrorException? = null
        try {
            for (configuration in languageServers) {
                // True means a server accepted the position and the dialog was shown, even if the
                // user cancelled it, so no further server is tried and no error hint appears.
                if (performInteractiveLanguageServerRename(project, configuration, editor, editorOffset, virtualFile)) {
                    return
                }
            }
        } catch (e: ResponseErrorException) {
            lastError = e
        }

        // no language server was able to rename the symbol at the caret
        withContext(Dispatchers.EDT) {
            HintManager.getInstance().showErrorHint(
                editor,
                RefactoringBundle.getCannotRefactorMessage(lastError?.responseError?.message)
            )
        }
    }

    /**
     * Returns false when this server cannot rename at the caret, which lets the caller move on to
     * the next server; a true result ends the search.
     */
    private suspend fun performInteractiveLanguageServerRename(
        project: Project,
        configuration: LanguageServerConfiguration<*>,
        editor: Editor,
        editorOffset: Int,
        virtualFile: VirtualFile,
    ): Boolean {
        val documentId = DocumentUris.asIdentifier(configuration.uriFromClient(virtualFile))
        val position = readAction { configuration.positionEncoding.offsetToPosition(editor.document, editorOffset) }

        // Passing null as the client feature means only the server capability is checked for
        // prepareRename.
        val prepareRenameSupported = configuration.isSupported(virtualFile, ServerFeatures.TextDocument.prepareRename, null)
        val response = if (prepareRenameSupported) {
            // Without prepareRename support the response stays null and the name is found locally;
            // with support, a null reply counts as a refusal.
            configuration.sendRequestAsync(PrepareRenameLambda(documentId, position))
        } else null

        // the server supports prepareRename, but rejected a rename at this position
        if (prepareRenameSupported && response == null) {
            return false
        }

        val currentName = readAction {
            val text = editor.document.charsSequence
            // Chooses the range holding the current name. With no prepareRename response, or a
            // default-behavior reply, the client's language syntax support finds the identifier
            // around the caret. A plain range or a range with placeholder is converted from the
            // server's encoding, and any other reply gives null.
            val range: TextRange? = when {
                response == null -> configuration.descriptor.clientCustomization.languageSyntaxSupport
                    .findIdentifierRange(editor.document, editorOffset, null)

                response.isFirst -> configuration.positionEncoding.rangeToTextRange(editor.document, response.first)

                response.isSecond -> configuration.positionEncoding.rangeToTextRange(editor.document, response.second.range)

                response.isThird && response.third.isDefaultBehavior -> configuration.descriptor.clientCustomization
                    .languageSyntaxSupport.findIdentifierRange(editor.document, editorOffset, null)

                else -> null
            }
            // A null range makes the whole read action null, so the method returns false and the
            // next server is tried.
            range?.subSequence(text)?.toString()
        } ?: return false

        withContext(Dispatchers.EDT) {
            val dialog = LanguageServerRenameDialog(project, getPresentableText(), currentName)
            if (dialog.showAndGet()) {
                // The rename request runs inside the same event-dispatch-thread context as the
                // dialog, and only after the user confirms it.
                PerformLanguageServerRename(this@LanguageServerChoosingRenamer, configuration, documentId, position, dialog)(this)
            }
        }
        return true
    }

    /**
     * Returns true when the request succeeds, including when the server returns no edit and
     * nothing is applied. Returns false after a read-only failure or a server error, each reported
     * as an error notification in the rename message group.
     */
    internal suspend fun performLanguageServerRename(
        configuration: LanguageServerConfiguration<*>,
        documentIdentifier: TextDocumentIdentifier,
        position: Position,
        newName: String,
    ): Boolean {
        try {
            val workspaceEdit = configuration.sendRequestAsync(RenameEditLambda(documentIdentifier, position, newName))
            if (workspaceEdit != null) {
                // Wrapping the edit in a write command action makes it one undoable command.
                writeCommandAction(configuration.project, RefactoringBundle.message(decryptString(-32110, 7141))) {
                    WorkspaceEditApplier.applyWorkspaceEdit(configuration, workspaceEdit)
                }
            }
            return true
        } catch (e: CancellationException) {
            // Cancellation is rethrown so coroutine and progress cancellation reach the caller
            // instead of being reported as a rename error.
            throw e
        } catch (e: ReadOnlyModificationException) {
            // Raised when the workspace edit touches a read-only document; the user gets a fixed
            // error notification instead of a server message.
            configuration.descriptor.clientCustomization.windowUserInterfaceSupport
                .getMessageGroup(ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType.RenameError)
                .createNotification(
                    LanguageServerMessageBundle.i18n(decryptString(-32103, -4764)),
                    LanguageServerMessageBundle.i18n(decryptString(-32104, 10396)),
                    NotificationType.ERROR,
                )
                .notify(configuration.project)
            return false
        } catch (e: ResponseErrorException) {
            val errorMessage = e.responseError?.message
            // When the server error has a message, the description combines the error code with
            // the HTML-escaped message, because notification content is rendered as HTML;
            // otherwise a generic text is used.
            val description = if (errorMessage != null) {
                LanguageServerMessageBundle.i18n(
                    decryptString(-32112, 31076),
                    e.responseError.code,
                    MarkupEscaping.escapeForHtml(e.responseError.message)
                )
            } else {
                LanguageServerMessageBundle.i18n(decryptString(-32100, 7997))
            }

            configuration.descriptor.clientCustomization.windowUserInterfaceSupport
                .getMessageGroup(ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType.RenameError)
                .createNotification(
                    LanguageServerMessageBundle.i18n(decryptString(-32099, 32661)),
                    description,
                    NotificationType.ERROR,
                )
                .notify(configuration.project)
            return false
        }
    }

    /**
     * Tries servers that support linked editing ranges, in order. The first one returning a
     * non-empty set starts an in-place rename in the editor and returns true, and false means no
     * server offered ranges.
     */
    internal suspend fun renameWithLinkedEditingRanges(
        project: Project,
        virtualFile: VirtualFile,
        editor: Editor,
        document: Document,
        fileOffset: Int,
    ): Boolean {
        val languageServers = LanguageServerManager.getInstance(project)
            .findServerConfigurations {
                it.isSupported(
                    virtualFile,
                    ServerFeatures.TextDocument.linkedEditingRange,
                    ClientFeatures.TextDocument.linkedEditingRanges
                )
            }

        for (configuration in languageServers) {
            val position = readAction { configuration.positionEncoding.offsetToPosition(document, fileOffset) }
            val params = LinkedEditingRangeParams().apply {
                textDocument = DocumentUris.asIdentifier(configuration.uriFromClient(virtualFile))
                this.position = position
            }

            val linkedRanges = configuration.sendRequestAsync { server ->
                server.textDocumentService.linkedEditingRange(params)
            }
            // A null reply or an empty range list is treated as "not here", and the next server is
            // asked.
            if (linkedRanges == null || linkedRanges.ranges.isEmpty()) {
                continue
            }

            val linkedRange = readAction {
                // Only the first linked range is converted; its text becomes the current name,
                // while the full set is handed to the target.
                configuration.positionEncoding.rangeToTextRange(document, linkedRanges.ranges.first())
            }
            val name = linkedRange.subSequence(document.charsSequence).toString()
            val target = LinkedEditingRangeTarget(
                name,
                configuration.uriFromClient(virtualFile),
                fileOffset,
                configuration.id,
                linkedRanges,
            )

            // In-place rename manipulates the editor, so it is started on the event dispatch
            // thread.
            withContext(Dispatchers.EDT) {
                target.startInplaceRename(editor)
            }
            return true
        }
        return false
    }

    /**
     * Both tables have twelve slots. The encoded table is filled once in the initializer, and the
     * decoded table is filled on demand by decryptString.
     */
    companion object {
        private val encodedStrings: Array<String?>
        private val decodedStrings: Array<String?>

        /**
         * Each chunk's length comes from the character just before it. Its characters are XORed
         * with the key combined with a mask that cycles through seven values, and the result goes
         * into the next slot. After the first run the loop switches once to a second run with its
         * own key and chunk length, and lastPart ends it after that run.
         */
        init {
            val strings = arrayOfNulls<String>(12)
            var count = 0
            var data = ""
            var dataLength = data.length
            var chunkLength = ')'.code
            var position = -1
            var key = 115
            var lastPart = false
            while (data.isNotEmpty()) {
                position++
                val chars = data.substring(position, position + chunkLength).toCharArray()
                var i = 0
                do {
                    val mask = when (i % 7) {
                        0 -> 10; 1 -> 92; 2 -> 42; 3 -> 13; 4 -> 73; 5 -> 127
                        else -> 18
                    }
                    chars[i] = (chars[i].code xor (key xor mask)).toChar()
                    i++
                } while (i < chars.size)
                strings[count++] = String(chars).intern()

                position += chunkLength
                if (position < dataLength) {
                    chunkLength = data[position].code
                    continue
                }
                if (lastPart) {
                    break
                }
                data = ""
                dataLength = data.length
                chunkLength = 0x13
                position = -1
                key = 32
                lastPart = true
            }
            encodedStrings = strings
            decodedStrings = arrayOfNulls(12)
        }

        // Decodes the string table entry selected by id, caching the result.
        private fun decryptString(id: Int, seed: Int): String {
            // The id is XORed with a fixed constant whose int value is -32104, and the result is
            // masked to 16 bits. So id -32104 gives index 0 and id -32098 gives index 6, and the
            // ids used in this class map to indices 0 through 10.
            val index = (id xor 0xffff8298.toInt()) and 0xffff
            if (decodedStrings[index] == null) {
                val chars = encodedStrings[index]?.toCharArray() ?: return ""
                // The shift is selected by the low byte of the first encoded character through
                // this fixed 256-entry table.
                val shift = when (chars[0].code and 0xff) {
                    0 -> 193; 1 -> 187; 2 -> 214; 3 -> 91; 4 -> 113; 5 -> 154; 6 -> 87; 7 -> 174
                    8 -> 64; 9 -> 119; 10 -> 192; 11 -> 235; 12 -> 90; 13 -> 232; 14 -> 253; 15 -> 107
                    16 -> 163; 17 -> 168; 18 -> 57; 19 -> 61; 20 -> 110; 21 -> 205; 22 -> 203; 23 -> 29
                    24 -> 127; 25 -> 137; 26 -> 84; 27 -> 139; 28 -> 180; 29 -> 111; 30 -> 186; 31 -> 240
                    32 -> 123; 33 -> 48; 34 -> 229; 35 -> 160; 36 -> 239; 37 -> 155; 38 -> 242; 39 -> 134
                    40 -> 199; 41 -> 162; 42 -> 7; 43 -> 59; 44 -> 96; 45 -> 206; 46 -> 178; 47 -> 143
                    48 -> 10; 49 -> 244; 50 -> 225; 51 -> 2; 52 -> 184; 53 -> 65; 54 -> 191; 55 -> 185
                    56 -> 49; 57 -> 209; 58 -> 204; 59 -> 56; 60 -> 248; 61 -> 116; 62 -> 43; 63 -> 80
                    64 -> 231; 65 -> 151; 66 -> 237; 67 -> 194; 68 -> 9; 69 -> 218; 70 -> 4; 71 -> 39
                    72 -> 129; 73 -> 158; 74 -> 238; 75 -> 58; 76 -> 24; 77 -> 102; 78 -> 255; 79 -> 38
                    80 -> 150; 81 -> 69; 82 -> 149; 83 -> 100; 84 -> 88; 85 -> 202; 86 -> 104; 87 -> 122
                    88 -> 109; 89 -> 89; 90 -> 71; 91 -> 135; 92 -> 99; 93 -> 18; 94 -> 67; 95 -> 0
                    96 -> 152; 97 -> 51; 98 -> 54; 99 -> 241; 100 -> 247; 101 -> 128; 102 -> 77; 103 -> 40
                    104 -> 170; 105 -> 82; 106 -> 201; 107 -> 45; 108 -> 179; 109 -> 236; 110 -> 124; 111 -> 216
                    112 -> 46; 113 -> 33; 114 -> 167; 115 -> 234; 116 -> 138; 117 -> 181; 118 -> 243; 119 -> 25
                    120 -> 37; 121 -> 200; 122 -> 74; 123 -> 189; 124 -> 156; 125 -> 92; 126 -> 52; 127 -> 31
                    128 -> 252; 129 -> 215; 130 -> 222; 131 -> 12; 132 -> 131; 133 -> 161; 134 -> 83; 135 -> 1
                    136 -> 213; 137 -> 14; 138 -> 62; 139 -> 15; 140 -> 55; 141 -> 245; 142 -> 173; 143 -> 93
                    144 -> 21; 145 -> 19; 146 -> 35; 147 -> 53; 148 -> 208; 149 -> 86; 150 -> 249; 151 -> 166
                    152 -> 30; 153 -> 16; 154 -> 147; 155 -> 172; 156 -> 226; 157 -> 175; 158 -> 144; 159 -> 126
                    160 -> 157; 161 -> 70; 162 -> 27; 163 -> 81; 164 -> 50; 165 -> 85; 166 -> 95; 167 -> 230
                    168 -> 188; 169 -> 44; 170 -> 190; 171 -> 171; 172 -> 130; 173 -> 20; 174 -> 13; 175 -> 211
                    176 -> 142; 177 -> 210; 178 -> 132; 179 -> 148; 180 -> 224; 181 -> 159; 182 -> 76; 183 -> 94
                    184 -> 6; 185 -> 36; 186 -> 78; 187 -> 220; 188 -> 118; 189 -> 41; 190 -> 97; 191 -> 98
                    192 -> 66; 193 -> 3; 194 -> 23; 195 -> 183; 196 -> 164; 197 -> 42; 198 -> 47; 199 -> 207
                    200 -> 146; 201 -> 17; 202 -> 145; 203 -> 79; 204 -> 106; 205 -> 121; 206 -> 136; 207 -> 217
                    208 -> 26; 209 -> 177; 210 -> 125; 211 -> 221; 212 -> 246; 213 -> 140; 214 -> 72; 215 -> 141
                    216 -> 254; 217 -> 251; 218 -> 182; 219 -> 219; 220 -> 198; 221 -> 32; 222 -> 11; 223 -> 5
                    224 -> 133; 225 -> 103; 226 -> 176; 227 -> 114; 228 -> 63; 229 -> 28; 230 -> 105; 231 -> 197
                    232 -> 60; 233 -> 195; 234 -> 117; 235 -> 73; 236 -> 75; 237 -> 169; 238 -> 115; 239 -> 223
                    240 -> 68; 241 -> 250; 242 -> 34; 243 -> 8; 244 -> 227; 245 -> 120; 246 -> 228; 247 -> 233
                    248 -> 165; 249 -> 22; 250 -> 212; 251 -> 108; 252 -> 153; 253 -> 196; 254 -> 101
                    else -> 112
                }

                // The even key is the low byte of the seed minus the shift, wrapped into 0 to 255.
                // With seed 31859, whose low byte is 115, and a shift of 200, the result is -85
                // and becomes 171.
                var evenKey = (seed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                // The odd key uses the seed's second byte instead; for seed 31859 that byte is
                // 124, and it is reduced by the same shift and wrapped the same way.
                var oddKey = ((seed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }

                // Even and odd positions use separate running keys. After each character, its key
                // is rotated right by three within eight bits and mixed with the character just
                // produced, so each output depends on the earlier outputs of the same parity.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Caching the interned result means later calls with the same id skip the decoding
                // entirely.
                decodedStrings[index] = String(chars).intern()
            }
            // The assertion holds because the slot is either already filled or was filled just
            // above.
            return decodedStrings[index]!!
        }
    }
}
