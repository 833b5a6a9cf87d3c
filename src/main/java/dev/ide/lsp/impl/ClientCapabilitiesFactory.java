/*
 * Assembles one LSP4J ClientCapabilities object that tells a language server which features this
 * client supports. createClientCapabilities is the public entry point. It calls the three private
 * builders for the workspace, text-document and window sections, then adds general settings:
 * position encodings, regular expressions, stale-request handling and markdown. Most string values
 * come from the nested StringsDecoder, which maps a pair of int keys to a table slot, decodes that
 * slot once and caches the result. The builders share no state with each other. Only
 * StringsDecoder keeps static state, which is filled when the nested class loads and then per
 * string on first lookup.
 */
package dev.ide.lsp.impl;

import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenModifiers;
import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenTypes;

import kotlin.collections.CollectionsKt;

import org.eclipse.lsp4j.CallHierarchyCapabilities;
import org.eclipse.lsp4j.ClientCapabilities;
import org.eclipse.lsp4j.CodeActionCapabilities;
import org.eclipse.lsp4j.CodeActionKindCapabilities;
import org.eclipse.lsp4j.CodeActionLiteralSupportCapabilities;
import org.eclipse.lsp4j.CodeActionResolveSupportCapabilities;
import org.eclipse.lsp4j.CodeLensCapabilities;
import org.eclipse.lsp4j.CodeLensWorkspaceCapabilities;
import org.eclipse.lsp4j.ColorProviderCapabilities;
import org.eclipse.lsp4j.CompletionCapabilities;
import org.eclipse.lsp4j.CompletionItemCapabilities;
import org.eclipse.lsp4j.CompletionItemKindCapabilities;
import org.eclipse.lsp4j.CompletionItemResolveSupportCapabilities;
import org.eclipse.lsp4j.CompletionItemTag;
import org.eclipse.lsp4j.CompletionItemTagSupportCapabilities;
import org.eclipse.lsp4j.CompletionListCapabilities;
import org.eclipse.lsp4j.DeclarationCapabilities;
import org.eclipse.lsp4j.DefinitionCapabilities;
import org.eclipse.lsp4j.DiagnosticWorkspaceCapabilities;
import org.eclipse.lsp4j.DiagnosticsTagSupport;
import org.eclipse.lsp4j.DidChangeConfigurationCapabilities;
import org.eclipse.lsp4j.DidChangeWatchedFilesCapabilities;
import org.eclipse.lsp4j.DocumentHighlightCapabilities;
import org.eclipse.lsp4j.DocumentLinkCapabilities;
import org.eclipse.lsp4j.DocumentSymbolCapabilities;
import org.eclipse.lsp4j.ExecuteCommandCapabilities;
import org.eclipse.lsp4j.FileOperationsWorkspaceCapabilities;
import org.eclipse.lsp4j.FoldingRangeCapabilities;
import org.eclipse.lsp4j.FoldingRangeKindSupportCapabilities;
import org.eclipse.lsp4j.FoldingRangeSupportCapabilities;
import org.eclipse.lsp4j.FormattingCapabilities;
import org.eclipse.lsp4j.GeneralClientCapabilities;
import org.eclipse.lsp4j.HoverCapabilities;
import org.eclipse.lsp4j.ImplementationCapabilities;
import org.eclipse.lsp4j.InlayHintCapabilities;
import org.eclipse.lsp4j.InlayHintResolveSupportCapabilities;
import org.eclipse.lsp4j.InlayHintWorkspaceCapabilities;
import org.eclipse.lsp4j.LinkedEditingRangeCapabilities;
import org.eclipse.lsp4j.MarkdownCapabilities;
import org.eclipse.lsp4j.OnTypeFormattingCapabilities;
import org.eclipse.lsp4j.PrepareSupportDefaultBehavior;
import org.eclipse.lsp4j.PublishDiagnosticsCapabilities;
import org.eclipse.lsp4j.RangeFormattingCapabilities;
import org.eclipse.lsp4j.ReferencesCapabilities;
import org.eclipse.lsp4j.RegularExpressionsCapabilities;
import org.eclipse.lsp4j.RenameCapabilities;
import org.eclipse.lsp4j.SelectionRangeCapabilities;
import org.eclipse.lsp4j.SemanticTokensCapabilities;
import org.eclipse.lsp4j.SemanticTokensClientCapabilitiesRequests;
import org.eclipse.lsp4j.SemanticTokensClientCapabilitiesRequestsFull;
import org.eclipse.lsp4j.ShowDocumentCapabilities;
import org.eclipse.lsp4j.SignatureHelpCapabilities;
import org.eclipse.lsp4j.SignatureInformationCapabilities;
import org.eclipse.lsp4j.StaleRequestCapabilities;
import org.eclipse.lsp4j.SymbolCapabilities;
import org.eclipse.lsp4j.SymbolKindCapabilities;
import org.eclipse.lsp4j.SymbolTagSupportCapabilities;
import org.eclipse.lsp4j.SynchronizationCapabilities;
import org.eclipse.lsp4j.TextDocumentClientCapabilities;
import org.eclipse.lsp4j.TypeDefinitionCapabilities;
import org.eclipse.lsp4j.TypeHierarchyCapabilities;
import org.eclipse.lsp4j.WindowClientCapabilities;
import org.eclipse.lsp4j.WindowShowMessageRequestActionItemCapabilities;
import org.eclipse.lsp4j.WindowShowMessageRequestCapabilities;
import org.eclipse.lsp4j.WorkspaceClientCapabilities;
import org.eclipse.lsp4j.WorkspaceEditCapabilities;
import org.eclipse.lsp4j.WorkspaceSymbolResolveSupportCapabilities;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * Builds the client capabilities this client advertises to the language server
 * during the LSP {@code initialize} handshake.
 */
public final class ClientCapabilitiesFactory {

    /** Create the [ClientCapabilities] advertised to the language server. */
    public static final ClientCapabilities createClientCapabilities() {
        // The experimental slot is passed as null, so only the workspace, text-document and window
        // sections come from the builders here. The general section has no constructor slot and is
        // attached below, just before returning.
        ClientCapabilities capabilities = new ClientCapabilities(createWorkspaceCapabilities(),
                createTextDocumentCapabilities(), createWindowCapabilities(), null);
        GeneralClientCapabilities general = new GeneralClientCapabilities();
        // Position encodings are listed in the client's order of preference, and the server picks
        // one and reports it back in its initialize result.
        general.setPositionEncodings(CollectionsKt.listOf(StringsDecoder.decodeString(30820, -4083),
                StringsDecoder.decodeString(30814, 6660),
                StringsDecoder.decodeString(30809, 11682)));
        // The two decoded strings fill the regular-expression engine name and its version, in that
        // constructor order.
        general.setRegularExpressions(new RegularExpressionsCapabilities(StringsDecoder.decodeString(30792, 29343),
                StringsDecoder.decodeString(30837, 31017)));
        // True opts into cancelling stale requests. The empty list names no request methods that
        // the client would retry after a content-modified error.
        general.setStaleRequestSupport(new StaleRequestCapabilities(true, CollectionsKt.emptyList()));
        // The constructor takes the markdown parser name and then its version, both decoded from
        // the table.
        MarkdownCapabilities markdown = new MarkdownCapabilities(StringsDecoder.decodeString(30836, -4365),
                StringsDecoder.decodeString(30817, -2706));
        // Each entry names an HTML tag that the client allows inside markdown sent by the server.
        markdown.setAllowedTags(CollectionsKt.listOf(StringsDecoder.decodeString(30804, 30118),
                StringsDecoder.decodeString(30821, -23708),
                StringsDecoder.decodeString(30831, -6569),
                StringsDecoder.decodeString(30818, 7916),
                StringsDecoder.decodeString(30839, -31684),
                StringsDecoder.decodeString(30846, 22998),
                StringsDecoder.decodeString(30843, 14529),
                StringsDecoder.decodeString(30801, -4859),
                StringsDecoder.decodeString(30787, -20300),
                StringsDecoder.decodeString(30815, 6184),
                StringsDecoder.decodeString(30841, -15655),
                StringsDecoder.decodeString(30799, -13777),
                StringsDecoder.decodeString(30788, 13555),
                StringsDecoder.decodeString(30819, 10452),
                StringsDecoder.decodeString(30813, -9359),
                "",
                StringsDecoder.decodeString(30791, -26805),
                StringsDecoder.decodeString(30826, 23614),
                StringsDecoder.decodeString(30824, 16227),
                StringsDecoder.decodeString(30808, -129),
                "",
                StringsDecoder.decodeString(30845, -15267),
                StringsDecoder.decodeString(30789, 26385),
                StringsDecoder.decodeString(30828, 23807),
                StringsDecoder.decodeString(30847, -8007)));
        general.setMarkdown(markdown);
        // The general section is attached only after all its fields are set, so the returned
        // object is complete.
        capabilities.setGeneral(general);
        return capabilities;
    }

    /**
     * Builds the workspace section: edits, configuration, file watching, file-operation
     * notifications, refresh requests and workspace symbols. Each is switched on by a flag or a
     * nested capability object.
     */
    private static final WorkspaceClientCapabilities createWorkspaceCapabilities() {
        WorkspaceClientCapabilities workspace = new WorkspaceClientCapabilities();
        // applyEdit true lets the server send workspace/applyEdit requests, which the client then
        // carries out.
        workspace.setApplyEdit(true);
        CodeLensWorkspaceCapabilities codeLens = new CodeLensWorkspaceCapabilities();
        // Refresh support lets the server ask the client to re-request code lenses. Diagnostics
        // and inlay hints below follow the same pattern.
        codeLens.setRefreshSupport(true);
        workspace.setCodeLens(codeLens);
        // Configuration true lets the server pull settings through workspace/configuration
        // requests.
        workspace.setConfiguration(true);
        DidChangeConfigurationCapabilities didChangeConfiguration = new DidChangeConfigurationCapabilities();
        didChangeConfiguration.setDynamicRegistration(true);
        workspace.setDidChangeConfiguration(didChangeConfiguration);
        DiagnosticWorkspaceCapabilities diagnostics = new DiagnosticWorkspaceCapabilities();
        diagnostics.setRefreshSupport(true);
        workspace.setDiagnostics(diagnostics);
        DidChangeWatchedFilesCapabilities didChangeWatchedFiles =
                new DidChangeWatchedFilesCapabilities();
        didChangeWatchedFiles.setDynamicRegistration(true);
        // Relative pattern support lets file-watch registrations use a base folder plus a glob,
        // instead of only plain glob strings.
        didChangeWatchedFiles.setRelativePatternSupport(true);
        workspace.setDidChangeWatchedFiles(didChangeWatchedFiles);
        ExecuteCommandCapabilities executeCommand = new ExecuteCommandCapabilities();
        executeCommand.setDynamicRegistration(true);
        workspace.setExecuteCommand(executeCommand);
        FileOperationsWorkspaceCapabilities fileOperations =
                new FileOperationsWorkspaceCapabilities();
        // All six will/did flags for create, delete and rename are on, so the server may register
        // for any of those file operations.
        fileOperations.setDynamicRegistration(true);
        fileOperations.setWillCreate(true);
        fileOperations.setWillDelete(true);
        fileOperations.setWillRename(true);
        fileOperations.setDidCreate(true);
        fileOperations.setDidDelete(true);
        fileOperations.setDidRename(true);
        workspace.setFileOperations(fileOperations);
        InlayHintWorkspaceCapabilities inlayHint = new InlayHintWorkspaceCapabilities();
        inlayHint.setRefreshSupport(true);
        workspace.setInlayHint(inlayHint);
        SymbolCapabilities symbol = new SymbolCapabilities();
        symbol.setDynamicRegistration(true);
        // The same SYMBOL_KINDS and SYMBOL_TAGS lists are passed to the document-symbol settings
        // below, so both sections advertise the same kinds and tags.
        symbol.setSymbolKind(new SymbolKindCapabilities(LspEnumLists.SYMBOL_KINDS));
        // The resolve list names the symbol properties the server may leave out at first and fill
        // in later through workspaceSymbol/resolve.
        symbol.setResolveSupport(new WorkspaceSymbolResolveSupportCapabilities(CollectionsKt.listOf(StringsDecoder.decodeString(30838, -6988))));
        symbol.setTagSupport(new SymbolTagSupportCapabilities(LspEnumLists.SYMBOL_TAGS));
        workspace.setSymbol(symbol);
        WorkspaceEditCapabilities workspaceEdit = new WorkspaceEditCapabilities();
        // documentChanges true lets edits arrive as versioned per-document changes, rather than
        // only as a map from URI to edits.
        workspaceEdit.setDocumentChanges(true);
        // normalizesLineEndings true tells the server that the client converts line endings inside
        // edit text itself.
        workspaceEdit.setNormalizesLineEndings(true);
        // The server may only send the resource operations listed here; the three names, and the
        // failure-handling mode set next, are decoded table strings.
        workspaceEdit.setResourceOperations(CollectionsKt.listOf(StringsDecoder.decodeString(30844, 19937),
                StringsDecoder.decodeString(30803, 9054),
                StringsDecoder.decodeString(30786, 30475)));
        workspaceEdit.setFailureHandling(StringsDecoder.decodeString(30822, 24480));
        // Change annotation support stays null, so no annotation capability object is attached to
        // workspace edits.
        workspaceEdit.setChangeAnnotationSupport(null);
        workspace.setWorkspaceEdit(workspaceEdit);
        // workspaceFolders true allows more than one root folder, along with the folder requests
        // and notifications that go with it.
        workspace.setWorkspaceFolders(true);
        return workspace;
    }

    /**
     * Builds the text-document section with one capability object per feature. Nearly every
     * feature enables dynamic registration, so the server can register it after initialize instead
     * of declaring it statically.
     */
    private static final TextDocumentClientCapabilities createTextDocumentCapabilities() {
        TextDocumentClientCapabilities textDocument = new TextDocumentClientCapabilities();
        CodeActionCapabilities codeAction = new CodeActionCapabilities();
        codeAction.setDynamicRegistration(true);
        // The resolve list names the code-action properties that the server may compute lazily in
        // codeAction/resolve.
        codeAction.setResolveSupport(new CodeActionResolveSupportCapabilities(CollectionsKt.listOf(StringsDecoder.decodeString(30802, 11114))));
        // Data support means the client keeps each action's data field and hands it back on
        // resolve. The isPreferred, disabled and change-annotation fields are accepted as well.
        codeAction.setDataSupport(true);
        codeAction.setIsPreferredSupport(true);
        codeAction.setDisabledSupport(true);
        codeAction.setHonorsChangeAnnotations(true);
        CodeActionLiteralSupportCapabilities codeActionLiteralSupport =
                new CodeActionLiteralSupportCapabilities();
        CodeActionKindCapabilities codeActionKind = new CodeActionKindCapabilities();
        // Advertising literal support with a kind value set lets the server answer with CodeAction
        // objects instead of bare commands. The list holds the kinds the client knows.
        codeActionKind.setValueSet(CollectionsKt.listOf("",
                StringsDecoder.decodeString(30790, 6351),
                StringsDecoder.decodeString(30806, 25361),
                StringsDecoder.decodeString(30812, 16387),
                StringsDecoder.decodeString(30810, 8369),
                StringsDecoder.decodeString(30842, 22792),
                StringsDecoder.decodeString(30827, -9320),
                StringsDecoder.decodeString(30796, 13075),
                StringsDecoder.decodeString(30795, -9127)));
        codeActionLiteralSupport.setCodeActionKind(codeActionKind);
        codeAction.setCodeActionLiteralSupport(codeActionLiteralSupport);
        textDocument.setCodeAction(codeAction);
        CodeLensCapabilities codeLens = new CodeLensCapabilities();
        codeLens.setDynamicRegistration(true);
        textDocument.setCodeLens(codeLens);
        CompletionCapabilities completion = new CompletionCapabilities();
        completion.setDynamicRegistration(true);
        CompletionItemCapabilities completionItem = new CompletionItemCapabilities();
        // The completion-list capability names the item-default properties that the server may set
        // once on the list instead of on each item.
        completion.setCompletionList(new CompletionListCapabilities(CollectionsKt.listOf(StringsDecoder.decodeString(30840, 11549),
                StringsDecoder.decodeString(30785, -1907))));
        // Commit characters, and preselect set below, are turned off, so the server should not
        // depend on either. The other completion-item features are enabled.
        completionItem.setCommitCharactersSupport(false);
        completion.setCompletionItemKind(new CompletionItemKindCapabilities(LspEnumLists.COMPLETION_ITEM_KINDS));
        completion.setContextSupport(true);
        completionItem.setDeprecatedSupport(true);
        completionItem.setDocumentationFormat(CollectionsKt.listOf(StringsDecoder.decodeString(30805, 28027),
                StringsDecoder.decodeString(30825, -11321)));
        completionItem.setInsertReplaceSupport(true);
        completionItem.setLabelDetailsSupport(true);
        completionItem.setPreselectSupport(false);
        // The resolve list names the item properties that completionItem/resolve may fill in
        // later.
        completionItem.setResolveSupport(new CompletionItemResolveSupportCapabilities(CollectionsKt.listOf(StringsDecoder.decodeString(30800, 2160))));
        completionItem.setSnippetSupport(true);
        // Only the Deprecated tag is advertised for completion items.
        completionItem.setTagSupport(new CompletionItemTagSupportCapabilities(CollectionsKt.listOf(CompletionItemTag.Deprecated)));
        completion.setCompletionItem(completionItem);
        textDocument.setCompletion(completion);
        ColorProviderCapabilities colorProvider = new ColorProviderCapabilities();
        colorProvider.setDynamicRegistration(true);
        textDocument.setColorProvider(colorProvider);
        DefinitionCapabilities definition = new DefinitionCapabilities();
        definition.setDynamicRegistration(true);
        // linkSupport lets definition answers be LocationLink objects carrying origin and target
        // ranges. Declaration, implementation and type definition set the same flag.
        definition.setLinkSupport(true);
        textDocument.setDefinition(definition);
        DeclarationCapabilities declaration = new DeclarationCapabilities();
        declaration.setDynamicRegistration(true);
        declaration.setLinkSupport(true);
        textDocument.setDeclaration(declaration);
        DocumentHighlightCapabilities documentHighlight = new DocumentHighlightCapabilities();
        documentHighlight.setDynamicRegistration(true);
        textDocument.setDocumentHighlight(documentHighlight);
        DocumentLinkCapabilities documentLink = new DocumentLinkCapabilities();
        documentLink.setDynamicRegistration(true);
        documentLink.setTooltipSupport(true);
        textDocument.setDocumentLink(documentLink);
        DocumentSymbolCapabilities documentSymbol = new DocumentSymbolCapabilities();
        documentSymbol.setDynamicRegistration(true);
        // Hierarchical support lets the server return nested DocumentSymbol trees instead of a
        // flat SymbolInformation list.
        documentSymbol.setHierarchicalDocumentSymbolSupport(true);
        documentSymbol.setSymbolKind(new SymbolKindCapabilities(LspEnumLists.SYMBOL_KINDS));
        documentSymbol.setLabelSupport(true);
        documentSymbol.setTagSupport(new SymbolTagSupportCapabilities(LspEnumLists.SYMBOL_TAGS));
        textDocument.setDocumentSymbol(documentSymbol);
        FoldingRangeCapabilities foldingRange = new FoldingRangeCapabilities();
        foldingRange.setDynamicRegistration(true);
        // False means folding ranges may start and end at character offsets, not only on whole
        // lines.
        foldingRange.setLineFoldingOnly(false);
        FoldingRangeKindSupportCapabilities foldingRangeKind = new FoldingRangeKindSupportCapabilities();
        // The kind value set lists the folding-range kinds the client handles, each one a decoded
        // table string.
        foldingRangeKind.setValueSet(CollectionsKt.listOf(StringsDecoder.decodeString(30823, -13404),
                StringsDecoder.decodeString(30811, 14067),
                StringsDecoder.decodeString(30797, -23922)));
        foldingRange.setFoldingRangeKind(foldingRangeKind);
        FoldingRangeSupportCapabilities foldingRangeSupport = new FoldingRangeSupportCapabilities();
        // collapsedText lets the server supply the text shown in place of a folded range.
        foldingRangeSupport.setCollapsedText(true);
        foldingRange.setFoldingRange(foldingRangeSupport);
        textDocument.setFoldingRange(foldingRange);
        FormattingCapabilities formatting = new FormattingCapabilities();
        formatting.setDynamicRegistration(true);
        textDocument.setFormatting(formatting);
        ImplementationCapabilities implementation = new ImplementationCapabilities();
        implementation.setDynamicRegistration(true);
        implementation.setLinkSupport(true);
        textDocument.setImplementation(implementation);
        LinkedEditingRangeCapabilities linkedEditingRange = new LinkedEditingRangeCapabilities();
        linkedEditingRange.setDynamicRegistration(true);
        textDocument.setLinkedEditingRange(linkedEditingRange);
        RangeFormattingCapabilities rangeFormatting = new RangeFormattingCapabilities();
        rangeFormatting.setDynamicRegistration(true);
        textDocument.setRangeFormatting(rangeFormatting);
        OnTypeFormattingCapabilities onTypeFormatting = new OnTypeFormattingCapabilities();
        onTypeFormatting.setDynamicRegistration(true);
        textDocument.setOnTypeFormatting(onTypeFormatting);
        HoverCapabilities hover = new HoverCapabilities();
        hover.setDynamicRegistration(true);
        // Hover content formats are listed in order of preference. The same two decoded entries
        // are reused below for signature documentation.
        hover.setContentFormat(CollectionsKt.listOf(StringsDecoder.decodeString(30784, -16628),
                StringsDecoder.decodeString(30794, -23300)));
        textDocument.setHover(hover);
        InlayHintCapabilities inlayHint = new InlayHintCapabilities();
        inlayHint.setDynamicRegistration(true);
        // These five names are inlay-hint properties that the server may leave out and resolve
        // later through inlayHint/resolve.
        inlayHint.setResolveSupport(new InlayHintResolveSupportCapabilities(CollectionsKt.listOf(StringsDecoder.decodeString(30816, 25832),
                StringsDecoder.decodeString(30829, -16896),
                StringsDecoder.decodeString(30830, -17656),
                StringsDecoder.decodeString(30807, -20713),
                StringsDecoder.decodeString(30793, 4561))));
        textDocument.setInlayHint(inlayHint);
        SelectionRangeCapabilities selectionRange = new SelectionRangeCapabilities();
        selectionRange.setDynamicRegistration(true);
        textDocument.setSelectionRange(selectionRange);
        ReferencesCapabilities references = new ReferencesCapabilities();
        references.setDynamicRegistration(true);
        textDocument.setReferences(references);
        SignatureHelpCapabilities signatureHelp = new SignatureHelpCapabilities();
        signatureHelp.setDynamicRegistration(true);
        // contextSupport makes the client send the trigger kind, and any active signature, with
        // each signature-help request.
        signatureHelp.setContextSupport(true);
        SignatureInformationCapabilities signatureInformation =
                new SignatureInformationCapabilities();
        // activeParameterSupport lets each signature carry its own active parameter index.
        signatureInformation.setActiveParameterSupport(true);
        signatureInformation.setDocumentationFormat(CollectionsKt.listOf(StringsDecoder.decodeString(30784, -16628),
                StringsDecoder.decodeString(30794, -23300)));
        signatureHelp.setSignatureInformation(signatureInformation);
        textDocument.setSignatureHelp(signatureHelp);
        SynchronizationCapabilities synchronization = new SynchronizationCapabilities();
        synchronization.setDynamicRegistration(true);
        // willSave and didSave are on, but willSaveWaitUntil is left unset, so the server is not
        // asked for edits before a save.
        synchronization.setWillSave(true);
        synchronization.setDidSave(true);
        textDocument.setSynchronization(synchronization);
        TypeDefinitionCapabilities typeDefinition = new TypeDefinitionCapabilities();
        typeDefinition.setDynamicRegistration(true);
        typeDefinition.setLinkSupport(true);
        textDocument.setTypeDefinition(typeDefinition);
        // This object takes the pull-diagnostic settings together with the related-document,
        // code-description, data and related-information flags, and is stored as the diagnostic
        // capability.
        ExtendedDiagnosticCapabilities extendedDiagnostic = new ExtendedDiagnosticCapabilities();
        extendedDiagnostic.setDynamicRegistration(true);
        extendedDiagnostic.setRelatedDocumentSupport(true);
        extendedDiagnostic.setCodeDescriptionSupport(true);
        extendedDiagnostic.setDataSupport(true);
        extendedDiagnostic.setRelatedInformation(true);
        // tagSupport is an Either. The right side, used here, lists the supported tags instead of
        // giving a plain boolean.
        extendedDiagnostic.setTagSupport(Either
                .forRight(new DiagnosticsTagSupport(LspEnumLists.DIAGNOSTIC_TAGS)));
        textDocument.setDiagnostic(extendedDiagnostic);
        PublishDiagnosticsCapabilities publishDiagnostics = new PublishDiagnosticsCapabilities();
        publishDiagnostics.setCodeDescriptionSupport(true);
        publishDiagnostics.setDataSupport(true);
        publishDiagnostics.setRelatedInformation(true);
        publishDiagnostics.setTagSupport(Either
                .forRight(new DiagnosticsTagSupport(LspEnumLists.DIAGNOSTIC_TAGS)));
        // versionSupport means published diagnostics may carry the document version they were
        // computed for.
        publishDiagnostics.setVersionSupport(true);
        textDocument.setPublishDiagnostics(publishDiagnostics);
        TypeHierarchyCapabilities typeHierarchy = new TypeHierarchyCapabilities();
        typeHierarchy.setDynamicRegistration(true);
        textDocument.setTypeHierarchy(typeHierarchy);
        CallHierarchyCapabilities callHierarchy = new CallHierarchyCapabilities();
        callHierarchy.setDynamicRegistration(true);
        textDocument.setCallHierarchy(callHierarchy);
        RenameCapabilities rename = new RenameCapabilities();
        rename.setDynamicRegistration(true);
        rename.setPrepareSupport(true);
        // When the server answers prepareRename with only a default result, the client falls back
        // to identifier rules to find the range to rename.
        rename.setPrepareSupportDefaultBehavior(PrepareSupportDefaultBehavior.Identifier);
        rename.setHonorsChangeAnnotations(true);
        textDocument.setRename(rename);
        LinkedEditingRangeCapabilities existingEditingRange = new LinkedEditingRangeCapabilities();
        existingEditingRange.setDynamicRegistration(true);
        textDocument.setLinkedEditingRange(existingEditingRange);
        SemanticTokensCapabilities semanticTokens = new SemanticTokensCapabilities();
        semanticTokens.setDynamicRegistration(true);
        SemanticTokensClientCapabilitiesRequests semanticTokenRequests =
                new SemanticTokensClientCapabilitiesRequests();
        SemanticTokensClientCapabilitiesRequestsFull semanticTokenRequestsFull =
                new SemanticTokensClientCapabilitiesRequestsFull();
        // Delta true, placed on the right side of the full Either, advertises full-document token
        // requests plus their delta variant.
        semanticTokenRequestsFull.setDelta(true);
        semanticTokenRequests.setFull(Either
                .forRight(semanticTokenRequestsFull));
        // The left side set to false declares that range token requests are not supported.
        semanticTokenRequests.setRange(Either
                .forLeft(false));
        semanticTokens.setRequests(semanticTokenRequests);
        // Token types and modifiers are the names registered with SemanticTokenTypes and
        // SemanticTokenModifiers. The server's legend should draw from these names.
        semanticTokens.setTokenTypes(SemanticTokenTypes.registeredNames());
        semanticTokens.setTokenModifiers(SemanticTokenModifiers.registeredNames());
        // A single token format is advertised, taken from the table.
        semanticTokens.setFormats(CollectionsKt.listOf(StringsDecoder.decodeString(30798, -17189)));
        // Overlapping and multiline tokens are accepted, and server cancellation is supported.
        // augmentsSyntaxTokens says server tokens add to the client's own syntax colouring rather
        // than replace it.
        semanticTokens.setOverlappingTokenSupport(true);
        semanticTokens.setMultilineTokenSupport(true);
        semanticTokens.setServerCancelSupport(true);
        semanticTokens.setAugmentsSyntaxTokens(true);
        textDocument.setSemanticTokens(semanticTokens);
        return textDocument;
    }

    /**
     * Builds the window section: progress reporting, showing documents and message dialogs.
     */
    private static final WindowClientCapabilities createWindowCapabilities() {
        WindowClientCapabilities window = new WindowClientCapabilities();
        // workDoneProgress lets the server create progress indicators through
        // window/workDoneProgress/create.
        window.setWorkDoneProgress(true);
        ShowDocumentCapabilities showDocument = new ShowDocumentCapabilities();
        // support true lets the server ask the client to open a document through
        // window/showDocument.
        showDocument.setSupport(true);
        window.setShowDocument(showDocument);
        WindowShowMessageRequestCapabilities showMessage =
                new WindowShowMessageRequestCapabilities();
        WindowShowMessageRequestActionItemCapabilities messageActionItem =
                new WindowShowMessageRequestActionItemCapabilities();
        // additionalPropertiesSupport means any extra fields the server puts on a message action
        // item are kept and sent back with the chosen item.
        messageActionItem.setAdditionalPropertiesSupport(true);
        showMessage.setMessageActionItem(messageActionItem);
        window.setShowMessage(showMessage);
        return window;
    }

    // Encrypted string table and its lazily filled cache of decoded strings.
    private static final class StringsDecoder {

        /**
         * Holds the encoded entries, one slot per index. It is filled once by init when the nested
         * class first loads, and any slot that init does not fill stays null.
         */
        private static final String[] strings = init();

        /**
         * Holds the decoded results, with the same length and indexes as strings. A slot is filled
         * on its first lookup and reused after that.
         */
        private static String[] stringCache = new String[60];

        /**
         * Maps keyOne to a slot and keyTwo to two starting key bytes, then reverses a running XOR
         * over the slot's chars.
         */
        private static String decodeString(int keyOne, int keyTwo) {
            // XOR with 0x784e, masked to 16 bits, gives a non-negative slot index. For example,
            // keyOne 30798 equals 0x784e, so the index is 0. An index of 60 or more throws
            // ArrayIndexOutOfBoundsException.
            int stringIndex = (keyOne ^ 0x784e) & '\uffff';
            // A slot that init left null yields an empty string and is not cached, so the check
            // repeats on every call.
            if (strings[stringIndex] == null) return "";
            // Only the first call for a slot decodes it. Later calls with the same keyOne return
            // the cached string, whatever keyTwo they pass.
            if (stringCache[stringIndex] == null) {
                char[] encodedChars = strings[stringIndex].toCharArray();
                // The low byte of the first encoded char picks a base value from this 256-way
                // table. The default arm is reached only for 255.
                int heKey = switch (encodedChars[0] & 255) {
                    case 0 -> 58;
                    case 1 -> 231;
                    case 2 -> 245;
                    case 3 -> 64;
                    case 4 -> 227;
                    case 5 -> 101;
                    case 6 -> 202;
                    case 7 -> 28;
                    case 8 -> 2;
                    case 9 -> 103;
                    case 10 -> 201;
                    case 11 -> 98;
                    case 12 -> 145;
                    case 13 -> 65;
                    case 14 -> 219;
                    case 15 -> 84;
                    case 16 -> 124;
                    case 17 -> 61;
                    case 18 -> 171;
                    case 19 -> 80;
                    case 20 -> 251;
                    case 21 -> 136;
                    case 22 -> 20;
                    case 23 -> 163;
                    case 24 -> 223;
                    case 25 -> 50;
                    case 26 -> 51;
                    case 27 -> 127;
                    case 28 -> 122;
                    case 29 -> 178;
                    case 30 -> 243;
                    case 31 -> 91;
                    case 32 -> 117;
                    case 33 -> 86;
                    case 34 -> 235;
                    case 35 -> 164;
                    case 36 -> 194;
                    case 37 -> 32;
                    case 38 -> 81;
                    case 39 -> 170;
                    case 40 -> 93;
                    case 41 -> 30;
                    case 42 -> 22;
                    case 43 -> 125;
                    case 44 -> 54;
                    case 45 -> 193;
                    case 46 -> 77;
                    case 47 -> 173;
                    case 48 -> 63;
                    case 49 -> 222;
                    case 50 -> 7;
                    case 51 -> 161;
                    case 52 -> 184;
                    case 53 -> 210;
                    case 54 -> 4;
                    case 55 -> 168;
                    case 56 -> 183;
                    case 57 -> 19;
                    case 58 -> 94;
                    case 59 -> 186;
                    case 60 -> 221;
                    case 61 -> 75;
                    case 62 -> 192;
                    case 63 -> 149;
                    case 64 -> 14;
                    case 65 -> 105;
                    case 66 -> 254;
                    case 67 -> 55;
                    case 68 -> 225;
                    case 69 -> 150;
                    case 70 -> 182;
                    case 71 -> 206;
                    case 72 -> 244;
                    case 73 -> 189;
                    case 74 -> 135;
                    case 75 -> 68;
                    case 76 -> 89;
                    case 77 -> 0;
                    case 78 -> 187;
                    case 79 -> 57;
                    case 80 -> 70;
                    case 81 -> 175;
                    case 82 -> 174;
                    case 83 -> 241;
                    case 84 -> 239;
                    case 85 -> 40;
                    case 86 -> 10;
                    case 87 -> 215;
                    case 88 -> 137;
                    case 89 -> 252;
                    case 90 -> 109;
                    case 91 -> 211;
                    case 92 -> 185;
                    case 93 -> 115;
                    case 94 -> 118;
                    case 95 -> 253;
                    case 96 -> 172;
                    case 97 -> 141;
                    case 98 -> 177;
                    case 99 -> 146;
                    case 100 -> 13;
                    case 101 -> 132;
                    case 102 -> 31;
                    case 103 -> 216;
                    case 104 -> 140;
                    case 105 -> 47;
                    case 106 -> 207;
                    case 107 -> 49;
                    case 108 -> 237;
                    case 109 -> 129;
                    case 110 -> 116;
                    case 111 -> 121;
                    case 112 -> 18;
                    case 113 -> 9;
                    case 114 -> 83;
                    case 115 -> 181;
                    case 116 -> 134;
                    case 117 -> 29;
                    case 118 -> 143;
                    case 119 -> 155;
                    case 120 -> 246;
                    case 121 -> 230;
                    case 122 -> 204;
                    case 123 -> 157;
                    case 124 -> 24;
                    case 125 -> 196;
                    case 126 -> 52;
                    case 127 -> 250;
                    case 128 -> 209;
                    case 129 -> 27;
                    case 130 -> 229;
                    case 131 -> 226;
                    case 132 -> 12;
                    case 133 -> 113;
                    case 134 -> 53;
                    case 135 -> 99;
                    case 136 -> 147;
                    case 137 -> 179;
                    case 138 -> 180;
                    case 139 -> 38;
                    case 140 -> 95;
                    case 141 -> 45;
                    case 142 -> 205;
                    case 143 -> 188;
                    case 144 -> 217;
                    case 145 -> 248;
                    case 146 -> 25;
                    case 147 -> 43;
                    case 148 -> 138;
                    case 149 -> 33;
                    case 150 -> 21;
                    case 151 -> 97;
                    case 152 -> 214;
                    case 153 -> 82;
                    case 154 -> 16;
                    case 155 -> 100;
                    case 156 -> 36;
                    case 157 -> 69;
                    case 158 -> 220;
                    case 159 -> 197;
                    case 160 -> 162;
                    case 161 -> 46;
                    case 162 -> 203;
                    case 163 -> 142;
                    case 164 -> 126;
                    case 165 -> 76;
                    case 166 -> 72;
                    case 167 -> 191;
                    case 168 -> 90;
                    case 169 -> 11;
                    case 170 -> 130;
                    case 171 -> 234;
                    case 172 -> 199;
                    case 173 -> 56;
                    case 174 -> 144;
                    case 175 -> 224;
                    case 176 -> 74;
                    case 177 -> 152;
                    case 178 -> 218;
                    case 179 -> 59;
                    case 180 -> 23;
                    case 181 -> 151;
                    case 182 -> 208;
                    case 183 -> 41;
                    case 184 -> 148;
                    case 185 -> 15;
                    case 186 -> 104;
                    case 187 -> 3;
                    case 188 -> 67;
                    case 189 -> 62;
                    case 190 -> 249;
                    case 191 -> 112;
                    case 192 -> 200;
                    case 193 -> 87;
                    case 194 -> 42;
                    case 195 -> 158;
                    case 196 -> 114;
                    case 197 -> 73;
                    case 198 -> 195;
                    case 199 -> 154;
                    case 200 -> 128;
                    case 201 -> 119;
                    case 202 -> 247;
                    case 203 -> 153;
                    case 204 -> 71;
                    case 205 -> 232;
                    case 206 -> 35;
                    case 207 -> 37;
                    case 208 -> 139;
                    case 209 -> 78;
                    case 210 -> 131;
                    case 211 -> 102;
                    case 212 -> 123;
                    case 213 -> 242;
                    case 214 -> 96;
                    case 215 -> 166;
                    case 216 -> 34;
                    case 217 -> 8;
                    case 218 -> 60;
                    case 219 -> 79;
                    case 220 -> 92;
                    case 221 -> 238;
                    case 222 -> 213;
                    case 223 -> 160;
                    case 224 -> 6;
                    case 225 -> 107;
                    case 226 -> 133;
                    case 227 -> 233;
                    case 228 -> 176;
                    case 229 -> 66;
                    case 230 -> 111;
                    case 231 -> 198;
                    case 232 -> 120;
                    case 233 -> 17;
                    case 234 -> 106;
                    case 235 -> 169;
                    case 236 -> 26;
                    case 237 -> 190;
                    case 238 -> 48;
                    case 239 -> 212;
                    case 240 -> 236;
                    case 241 -> 44;
                    case 242 -> 85;
                    case 243 -> 240;
                    case 244 -> 1;
                    case 245 -> 228;
                    case 246 -> 156;
                    case 247 -> 88;
                    case 248 -> 108;
                    case 249 -> 110;
                    case 250 -> 167;
                    case 251 -> 5;
                    case 252 -> 39;
                    case 253 -> 159;
                    case 254 -> 255;
                    default -> 165;
                };
                int heKey_1 = heKey;
                // Takes the low byte of keyTwo minus the base, wrapped into 0 to 255. For example,
                // a low byte of 10 with a base of 58 gives -48, and adding 256 gives 208.
                int heKey_2 = (keyTwo & 255) - heKey_1;
                if (heKey_2 < 0) heKey_2 += 256;
                // Takes bits 8 to 15 of keyTwo, minus the same base and wrapped the same way. For
                // example, 0x1234 shifts down to 0x12, which is 18 before the subtraction.
                int heKey_3 = (keyTwo & '\uffff') >>> 8;
                heKey_3 -= heKey_1;
                if (heKey_3 < 0) heKey_3 += 256;
                // Even positions use one running key and odd positions use the other, so the two
                // streams evolve independently.
                for (int i = 0; i < encodedChars.length; i++) {
                    if (i % 2 == 0) {
                        encodedChars[i] = (char) (encodedChars[i] ^ heKey_2);
                        // The key is rotated right by three bits within a byte, then XORed with
                        // the char just decoded, so each output depends on every earlier char in
                        // its stream. For a key of 1 the rotation gives 32. The & 255 keeps the
                        // key to a single byte.
                        heKey_2 = (heKey_2 >>> 3 | heKey_2 << 5) ^ encodedChars[i];
                        heKey_2 &= 255;
                    } else {
                        // This is the same step as above, applied to odd positions with the second
                        // key.
                        encodedChars[i] = (char) (encodedChars[i] ^ heKey_3);
                        heKey_3 = (heKey_3 >>> 3 | heKey_3 << 5) ^ encodedChars[i];
                        heKey_3 &= 255;
                    }
                }
                // Interning lets repeated lookups, and equal strings elsewhere, share one
                // instance.
                stringCache[stringIndex] = new String(encodedChars).intern();
            }
            return stringCache[stringIndex];
        }

        // Splits the two data segments into length-prefixed parts and unmasks each part.
        private static String[] init() {
            // offset is the next free slot in result. It keeps counting across both segments, so
            // the second segment's parts land after the first segment's.
            int offset = 0;
            // Sixty slots match the size of stringCache. More parts than that would throw.
            String[] result = new String[60];
            String data = "";
            int dataLength = "".length();
            // The first segment's first part has a fixed length of 8. Every later length is read
            // from the data itself.
            char partLength = '\b';
            // position starts at -1 because it is incremented before each part is read. That same
            // step also skips the length char that comes before every part after the first.
            int position = -1;
            // segmentKey is combined with a 7-entry mask cycle. The second segment switches it to
            // 119.
            int segmentKey = 31;
            boolean lastSegment = false;
            while (!data.isEmpty()) {
                position++;
                // As a worked trace, with a length of 8 the first part covers chars 0 to 7.
                // position then becomes 8, the char there gives the next length, and the next
                // round starts at 9.
                char[] chars = data.substring(position, position + partLength).toCharArray();
                int i = 0;
                // The loop body runs before the test, so each part must hold at least one char.
                do {
                    int mask = switch (i % 7) {
                        case 0 -> 125;
                        case 1 -> 46;
                        case 2 -> 6;
                        case 3 -> 38;
                        case 4 -> 39;
                        case 5 -> 69;
                        default -> 20;
                    };
                    // Each char is XORed with segmentKey XOR the mask for i mod 7. At i 0 in the
                    // first segment that is 31 XOR 125, which is 98.
                    chars[i] = (char) (chars[i] ^ (segmentKey ^ mask));
                    i++;
                } while (i < chars.length);
                result[offset++] = new String(chars).intern();
                // If a length char remains after this part, it becomes the next part's length and
                // the loop continues within the same segment.
                if ((position += partLength) < dataLength) {
                    partLength = data.charAt(position);
                    continue;
                }
                // Once the second segment's last part has been read, the table is complete and is
                // returned.
                if (lastSegment) {
                    return result;
                }
                // Otherwise the loop switches to the second segment, with its own first-part
                // length of 22 and key 119, and marks it as the last one.
                data = "";
                dataLength = "".length();
                partLength = '\u0016';
                position = -1;
                segmentKey = 119;
                lastSegment = true;
            }
            // This is reached only when the while test fails at the top, and any slots not filled
            // stay null.
            return result;
        }
    }
}
