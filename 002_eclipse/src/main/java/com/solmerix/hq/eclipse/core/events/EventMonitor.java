/*
 * Turns Eclipse workbench activity into coding and browsing events for the global context of
 * EventsHandler. startup registers this singleton as a window, page, part and selection listener.
 * getFile attaches per-editor listeners the first time an editor's target file resolves through
 * TargetFileFinder: document, property, caret, viewer selection, viewport and scrollbar. Document
 * edits and saves become coding events at once. Caret, selection, viewport and activation changes
 * go through queueBrowseEvent, which debounces them into one browsing event per editor. Three weak
 * maps, keyed by text editor, editor part and document, hold this state, so entries can drop out
 * once those objects are no longer referenced.
 */
package com.solmerix.hq.eclipse.core.events;

import com.solmerix.hq.eclipse.CodeInsightsCore;
import com.solmerix.hq.eclipse.core.file.finders.TargetFileFinder;
import com.solmerix.hq.eclipse.core.util.EditorUtils;
import com.solmerix.hq.events.EventsHandler;
import com.solmerix.hq.model.EventType;
import com.solmerix.hq.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.IViewportListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.custom.CaretEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.ISaveablePart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;

@SuppressWarnings({"deprecation", "restriction"})
public enum EventMonitor implements IEventListener {
    // The single shared listener; registration and removal both use this same object, so the
    // removals in shutdown match what startup and getFile added.
    INSTANCE;

    // Debounce delay in milliseconds, passed to Job.schedule; a browse event runs only after this
    // much quiet time since the editor's last trigger.
    private static final int SELECTION_DELAY = 100;

    // Per-text-editor state: the resolved file, and the debounce job created lazily by
    // queueBrowseEvent. The file is null until TargetFileFinder finds one, and partInputChanged
    // clears it again.
    private static final class EditorReferences {
        File file;
        Job browseEmitter;
    }

    // Registered by getFile on each viewer whose file resolved; it recovers the editor from the
    // "codeinsights.editor" widget data that getFile set, so it holds no editor reference of its
    // own.
    private final class ViewportListener implements IViewportListener
    {
        private ITextViewer viewer;
        
        public ViewportListener(ITextViewer viewer)
        {
            super();
            this.viewer = viewer;
        }

        @Override
        public void viewportChanged(int verticalOffset) 
        {
            IEditorPart part = (IEditorPart)viewer.getTextWidget().getData("codeinsights.editor"); 
            if (part != null)
            {
                queueBrowseEvent(part);
            }
        }        
    }
    
    // Owns per-editor state; getFile also synchronizes on this wrapper, the lock the synchronized
    // map uses, so its lookup-and-create step is atomic. Weak keys let editors that are no longer
    // referenced drop out even without partClosed.
    private final Map< ITextEditor, EditorReferences > textEditorToReferences = Collections.synchronizedMap( new WeakHashMap<>() );
    // Groups text editors under the editor part that hosts them, so partClosed can drop every
    // nested text editor of a closed part in one step.
    private final Map< IEditorPart, List< ITextEditor > > editorPartToTextEditors = Collections.synchronizedMap( new WeakHashMap<>() );
    // Synchronized, since lookups come from document listeners and writes from editor setup.
    private final Map< IDocument, File > documentToFileCache = Collections.synchronizedMap( new WeakHashMap<>() );

    // Runs on the UI thread through asyncExec, where workbench listener registration and editor
    // lookups belong. After wiring listeners on existing windows and pages, it resolves the
    // already active editor, so that editor's per-editor listeners exist before the user switches
    // editors.
    public final void startup() {
        PlatformUI.getWorkbench().getDisplay().asyncExec( () -> {

            IWorkbench workbench = PlatformUI.getWorkbench();
            workbench.addWindowListener( this );

            for ( IWorkbenchWindow window : workbench.getWorkbenchWindows() ) {
                window.addPageListener( this );

                for( IWorkbenchPage page : window.getPages() ) {
                    page.addPartListener( this );
                    page.addSelectionListener( this );
                }
            }

            // A failure, such as no active window or page yet, is logged, and the listener
            // registration done above is kept.
            try {
                IEditorPart editor =
                    workbench.getActiveWorkbenchWindow().getActivePage().getActiveEditor();

                EditorUtils.getTextEditor( editor, null ).ifPresent( textEditor -> getFile( textEditor ) );
            }
            catch ( Exception e ) {
                CodeInsightsCore.log( e );
            }
        } );

    }

    // Returns quietly when the workbench or display is gone. Otherwise it removes, on the UI
    // thread, the window, page, part, property, viewer selection and caret listeners registered by
    // startup and getFile.
    public final void shutdown() {
        IWorkbench workbench = PlatformUI.getWorkbench();
        if( workbench == null ) {
            return;
        }

        Display display = workbench.getDisplay();
        if( display == null || display.isDisposed() ) {
            return;
        }

        display.asyncExec( () -> {
            workbench.removeWindowListener( this );

            for( IWorkbenchWindow window : workbench.getWorkbenchWindows() ) {
                window.removePageListener( this );

                for( IWorkbenchPage page : window.getPages() ) {
                    page.removePartListener( this );
                    page.removeSelectionListener( this );
                    // A failure on one page is skipped, so the remaining pages still get their
                    // listeners removed.
                    try {
                        for( IEditorReference next : page.getEditorReferences() ) {
                            // getEditor(false) does not restore editors that were never created;
                            // getFile never wired such editors.
                            IEditorPart part = next.getEditor( false );
                            if ( part != null ) {
                                part.removePropertyListener( this );
                                ITextViewer viewer = EditorUtils.getTextViewer( part );
                                if ( viewer != null ) {
                                    viewer.getSelectionProvider().removeSelectionChangedListener( this );
                                    viewer.getTextWidget().removeCaretListener( this );
                                }
                            }
                        }
                    }
                    catch ( Exception e ) {
                        continue;
                    }
                }
            }
        } );
    }

    // Workbench-level selection: only editor parts count, and they go to the debounced browse
    // path.
    @Override
    public void selectionChanged( IWorkbenchPart part, ISelection selection ) {

        if( part instanceof IEditorPart )
        {
            queueBrowseEvent( (IEditorPart)part );
        }
    }

    @Override
    public void partActivated( IWorkbenchPartReference partRef ) {

        if( partRef instanceof IEditorReference )
        {
            IEditorReference editorRef = (IEditorReference)partRef;
            // getEditor(true) restores a lazily opened editor, so activating its tab already
            // produces a browse event.
            IEditorPart part = editorRef.getEditor( true );
            queueBrowseEvent( part );
        }
    }

    // Drops the closed part's bookkeeping, so a reopened editor gets a fresh EditorReferences and
    // a fresh listener setup from getFile. Errors are logged rather than passed to the workbench.
    @Override
    public void partClosed( IWorkbenchPartReference partRef )
    {
        try {
            if( partRef instanceof IEditorReference )
            {
                IEditorReference editorRef = (IEditorReference)partRef;
                IEditorPart part = editorRef.getEditor( false );
                if( part != null )
                {
                    List< ITextEditor > nestedEditors =
                        editorPartToTextEditors.remove( part );
                    if( nestedEditors != null )
                    {
                        for( ITextEditor next : nestedEditors )
                        {
                            textEditorToReferences.remove( next );
                        }
                    }
                }
            }
        }
        catch ( Exception e ) {
            CodeInsightsCore.log( e );
        }
    }

    @Override
    public void partInputChanged( IWorkbenchPartReference partRef )
    {
        if( partRef instanceof IEditorReference )
        {
            IEditorReference editorRef = (IEditorReference)partRef;
            IEditorPart part = editorRef.getEditor( false );
            if( part != null )
            {
                // Only parts that getFile has already seen are handled here; unseen parts get set
                // up on their next event.
                if ( editorPartToTextEditors.get( part ) == null ) {
                    return;
                }

                EditorUtils.getTextEditor( part, null ).ifPresent( editor -> {
                    EditorReferences ref = textEditorToReferences.get( editor );
                    // Clearing the cached file makes getFile below resolve the new input and
                    // attach listeners to its document.
                    if(ref.file != null) {
                        ref.file = null; 
                    }

                    File file = getFile( editor );
                    if ( file != null ) {
                        IDocument doc = EditorUtils.getDocumentFor( editor );
                        if ( doc != null ) {
                            documentToFileCache.put( doc, file );
                        }
                    }
                } );
            }
        }
    }

    // Only the part listener is added here; startup and windowOpened also add the selection
    // listener.
    @Override
    public void pageOpened( IWorkbenchPage page )
    {
        page.addPartListener( this );
    }

    @Override
    public void windowOpened( IWorkbenchWindow window )
    {
        window.addPageListener( this );
        for( IWorkbenchPage page : window.getPages() ) {
            page.addPartListener( this );
            page.addSelectionListener( this );
        }
    }

    // Maps the edited document to its file through documentToFileCache, then to the first tracked
    // editor showing that file. It reports a coding event at once, without the browse debounce.
    // Documents never wired by getFile have no cache entry and are ignored.
    @Override
    public void documentChanged( DocumentEvent event ) {

        IDocument doc = event.getDocument();
        File file = getFile( doc );
        if( file != null ) {
            IEditorPart editorPart = getEditorPart( file );
            queueCodeEvent( editorPart );
        }
    }

    // getFile sets the widget's "codeinsights.editor" data; widgets without it yield null and are
    // skipped. Exceptions from an unexpected widget are swallowed, so caret tracking never
    // disrupts the editor.
    @Override
    public void caretMoved( CaretEvent event )
    {
        try {
            IEditorPart part = (IEditorPart)event.widget.getData( "codeinsights.editor" ); 
            if ( part != null )
            {
                queueBrowseEvent( part );
            }
        }
        catch ( Exception e ) {
            //ignore NPE
        }
    }

    // The source is expected to be a text viewer wired in getFile; any other source throws a
    // ClassCastException, which the catch swallows.
    @Override
    public void selectionChanged(SelectionChangedEvent event)
    {
        try {
            ITextViewer viewer = (ITextViewer)event.getSource();
            IEditorPart part = (IEditorPart)viewer.getTextWidget().getData( "codeinsights.editor" );
            if ( part != null )
            {
                queueBrowseEvent( part );
            }
        }
        catch ( Exception e ) {
            //ignore NPE
        }
    }

    // Reacts only when PROP_DIRTY turns false, as after a save or revert. For example, typing sets
    // dirty to true, which is ignored here; saving flips it back to false and emits one coding
    // event. The edits themselves are reported by documentChanged.
    @Override
    public void propertyChanged( Object source, int propId )
    {
        if ( propId == ISaveablePart.PROP_DIRTY && source instanceof IEditorPart )
        {
            EditorUtils.getTextEditor( (IEditorPart)source, null ).ifPresent( editor -> {
                if ( !editor.isDirty() ) {
                    File file = getFile( editor );
                    if ( file != null ) {
                        queueCodeEvent( editor );
                    }
                }
            } );
        }
    }

    // Returns the editor's file, resolving and wiring it on first success. Lookup and registration
    // run under the textEditorToReferences lock, so concurrent callers share one EditorReferences;
    // resolution and listener wiring happen outside the lock.
    private File getFile( ITextEditor editor ) {

        EditorReferences ref;
        synchronized( textEditorToReferences ) {
            ref = textEditorToReferences.get( editor );
            if( ref != null && ref.file != null ) { // if found anything return it
                return ref.file;
            }

            if( ref == null ) {
                ref = new EditorReferences();
                textEditorToReferences.put( editor, ref );
            }

            // Records the editor under its hosting part; the contains check keeps repeated calls
            // from adding the same editor twice.
            IEditorPart part = (IEditorPart)editor.getEditorSite().getPart();
            List< ITextEditor > partEditors =
                editorPartToTextEditors.get( part );
            if ( partEditors == null ) {
                partEditors = new ArrayList<>(1);
                editorPartToTextEditors.put( part, partEditors );
            }

            if ( !partEditors.contains( editor ) ) {
                partEditors.add( editor );
            }
        }

        // Null here means the file is unresolved: either this is the first call, or an earlier
        // TargetFileFinder lookup returned null. Resolution is retried on every call until it
        // succeeds.
        if( ref.file == null ) {
            File file = getFile( editor.getEditorInput() );
            if ( file == null ) {
                return null;
            }
            ref.file = file;

            { // add listeners to (potentially new) opened file
                // Listeners are attached only in this branch, once per successful resolution, not
                // on every call.
                IDocument doc = EditorUtils.getDocumentFor( editor );
                if ( doc != null ) {
                    doc.addDocumentListener( this );
                    documentToFileCache.put( doc, ref.file );
                }

                // to track saves via dirty state changes
                editor.addPropertyListener( this );

                {   // to track browse events
                    ITextViewer viewer = EditorUtils.getTextViewer( editor );
                    if ( viewer != null && viewer.getTextWidget() != null ) {
                        // This widget data lets the caret, viewer selection and viewport callbacks
                        // map a widget back to this editor.
                        viewer.getTextWidget().setData( "codeinsights.editor", editor );
                        viewer.getSelectionProvider().addSelectionChangedListener( this );
                        viewer.getTextWidget().addCaretListener( this );
                        viewer.addViewportListener( new ViewportListener( viewer ) );
                        ScrollBar verticalBar = viewer.getTextWidget().getVerticalBar();
                        if ( verticalBar != null ) {
                            verticalBar.addSelectionListener( this );
                        }
                    }

                }
            }
        }

        return ref.file;
    }

    // Holds only documents wired in getFile or re-cached in partInputChanged; any other document
    // yields null.
    private File getFile( IDocument doc ) {
        return documentToFileCache.get( doc );
    }

    private File getFile( IEditorInput editorInput ){
        return TargetFileFinder.INSTANCE.find( editorInput );
    }

    // Linear scan. When several editors show the same file, it returns the first one the map
    // iterates, or null if none matches.
    private IEditorPart getEditorPart( File file ) {
        return textEditorToReferences
                .entrySet()
                .stream()
                .filter( e -> file.equals( e.getValue().file ) )
                .map( Map.Entry::getKey ).findFirst().orElse( null );
    }

    // Emits a coding event at once; getFile may also wire up an editor it has not seen before.
    private void queueCodeEvent( IEditorPart part ) {
        EditorUtils.getTextEditor( part, null ).ifPresent( textEditor -> {
            File file = getFile( textEditor );

            if( file != null ) {
                EventsHandler.forContext( CodeInsightsCore.GLOBAL_CONTEXT )
                    .handleEvent( file, FileUtil.getFileType( file ), EventType.coding );
            }
        } );
    }

    // Debounces browse triggers per editor: each call cancels the pending job and reschedules it
    // SELECTION_DELAY ms ahead. For example, caret moves at 0, 40 and 80 ms schedule runs for 100,
    // 140 and 180 ms. The first two are cancelled, so one browsing event is emitted at about 180
    // ms.
    private void queueBrowseEvent( IEditorPart part ) {
        EditorUtils.getTextEditor( part, null ).ifPresent( textEditor -> {
            File file = getFile( textEditor );

            if( file != null ) {
                EditorReferences ref = textEditorToReferences.get( textEditor );

                if( ref != null ) {
                    if( ref.browseEmitter == null ) {
                        // The job is reused on later triggers and reports the editor's current
                        // file, which changes with the editor's input.
                        ref.browseEmitter = new Job( "Browse events emitter" ) {

                            @Override
                            public IStatus run( IProgressMonitor monitor ) {
                                if( monitor.isCanceled() ) {
                                    return Status.CANCEL_STATUS;
                                }

                                File current = ref.file;
                                EventsHandler.forContext( CodeInsightsCore.GLOBAL_CONTEXT )
                                    .handleEvent( current, FileUtil.getFileType( current ), EventType.browsing );

                                return Status.OK_STATUS;
                            }
                        };
                        // A system job that is not user-initiated, so it stays out of the progress
                        // UI.
                        ref.browseEmitter.setSystem( true );
                        ref.browseEmitter.setUser( false );
                    }

                    ref.browseEmitter.cancel();
                    ref.browseEmitter.schedule( SELECTION_DELAY );
                }
            }
        } );
    }
}
