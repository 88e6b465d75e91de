/*
 * Finds the text editor, document and text or source viewer behind a workbench editor part. It
 * unwraps multi-page editors to their single nested text editor. getDocumentFor asks the document
 * provider first and falls back to the viewer from getTextViewer. getTextViewer tries the adapters
 * and then calls AbstractTextEditor's protected getSourceViewer by reflection.
 */
package com.solmerix.hq.eclipse.core.util;

import java.lang.reflect.Method;
import java.util.Optional;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.texteditor.AbstractTextEditor;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

public class EditorUtils {

    /**
     * The reflective handle is looked up once, on the first reflective fallback, and reused for
     * all later calls.
     */
    private static Method getSourceViewerMethod;

    private EditorUtils() {

    }

    public static Optional<ITextEditor> getTextEditor(IEditorPart part, IFile file) {
        if (part instanceof ITextEditor) {
            return Optional.of((ITextEditor) part);
        } else if (part instanceof MultiPageEditorPart) {
            MultiPageEditorPart multiPageEditor = (MultiPageEditorPart) part;
            Object editorInput = part.getEditorInput();
            // When the multi-page editor's own input is a different file, the search uses an input
            // for the requested file, so nested editors opened on that file are found.
            if (file != null && editorInput instanceof IFileEditorInput
                    && !((IFileEditorInput) editorInput).getFile().equals(file)) {
                editorInput = new FileEditorInput(file);
            }

            IEditorPart[] editors = multiPageEditor.findEditors((IEditorInput) editorInput);
            ITextEditor nestedEditor = null;
            for (IEditorPart nested : editors) {
                if (nested instanceof ITextEditor) {
                    // A second nested text editor makes the match ambiguous, so the result is
                    // empty. For example, two text pages on the same input give empty, and exactly
                    // one gives that editor.
                    if (nestedEditor != null) {
                        return Optional.empty();
                    } else {
                        nestedEditor = (ITextEditor) nested;
                    }
                }
            }
            return nestedEditor != null ? Optional.of(nestedEditor) : Optional.empty();
        }

        return Optional.empty();
    }

    public static IDocument getDocumentFor(ITextEditor textEditor) {
        IDocumentProvider provider = textEditor.getDocumentProvider();
        if (provider != null) {
            // The provider may hold no document for this input. In that case, and when there is no
            // provider, the document comes from the viewer instead.
            IDocument document = provider.getDocument(textEditor.getEditorInput());
            if (document != null) {
                return document;
            }
        }

        ITextViewer textViewer = getTextViewer(textEditor);
        if (textViewer != null) {
            return textViewer.getDocument();
        }
        return null;
    }

    public static ISourceViewer getSourceViewer(IEditorPart textEditor) {
        ITextViewer tv = getTextViewer(textEditor);
        // A viewer that is only an ITextViewer gives null here.
        if (tv instanceof ISourceViewer) {
            return (ISourceViewer) tv;
        }
        return null;
    }

    public static ITextViewer getTextViewer(IEditorPart textEditor) {
        // Try the source viewer through the IAdaptable interface first
        ISourceViewer viewer = textEditor.getAdapter(ISourceViewer.class);
        if (viewer != null) {
            return viewer;
        }

        // Then try with ITextViewer
        ITextViewer textViewer = textEditor.getAdapter(ITextViewer.class);
        if (textViewer != null) {
            return textViewer;
        }

        // Fall back to the protected getSourceViewer() via reflection
        if (textEditor instanceof AbstractTextEditor) {
            try {
                if (getSourceViewerMethod == null) {
                    // The method is looked up on AbstractTextEditor itself, so it also works for
                    // subclasses. setAccessible is needed because the method is protected.
                    getSourceViewerMethod = AbstractTextEditor.class.getDeclaredMethod("getSourceViewer");
                    getSourceViewerMethod.setAccessible(true);
                }
                // Any reflection or invocation failure is caught below, and the method then
                // returns null.
                return (ITextViewer) getSourceViewerMethod.invoke(textEditor);
            } catch (Exception e) {
                // Not accessible, no viewer available
            }
        }

        return null;
    }

}
