/*
 * Bundles the workbench, JFace and SWT listener interfaces that EventMonitor needs into one type.
 * A single object can then register with windows, pages, parts, viewers, caret widgets, documents
 * and scrollbars. Callbacks it does not use get empty defaults here.
 */
package com.solmerix.hq.eclipse.core.events;

import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.swt.custom.CaretListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.ui.IPageListener;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Document changes, caret moves, viewer and workbench selection, and property changes get no
 * defaults here, so an implementer supplies them.
 */
public interface IEventListener extends IWindowListener, IPageListener, IPartListener2,
        ISelectionListener, ISelectionChangedListener, CaretListener, IDocumentListener, IPropertyListener, SelectionListener
{
    /**
     * Part visibility, focus-loss and open notifications default to nothing; activation, close and
     * input changes get no default here.
     */
    @Override
    default void partBroughtToTop( IWorkbenchPartReference partRef ){};

    @Override
    default void partDeactivated( IWorkbenchPartReference partRef ){};

    @Override
    default void partOpened( IWorkbenchPartReference partRef ){};

    @Override
    default void partHidden( IWorkbenchPartReference partRef ){};

    @Override
    default void partVisible( IWorkbenchPartReference partRef ){};

    @Override
    default void pageActivated( IWorkbenchPage page ){}

    @Override
    default void pageClosed( IWorkbenchPage page ){}

    @Override
    default void windowActivated( IWorkbenchWindow window ){}

    @Override
    default void windowDeactivated( IWorkbenchWindow window ){}

    @Override
    default void windowClosed( IWorkbenchWindow window ){}

    /**
     * Only the after-change document callback matters to implementers; pre-change notifications
     * are ignored.
     */
    @Override
    default void documentAboutToBeChanged( DocumentEvent event ){};
    
    /**
     * Scrollbar selection callbacks default to nothing; an implementer overrides them to react to
     * scrolling.
     */
    @Override
    default void widgetSelected( SelectionEvent event ){}
    
    @Override
    default void widgetDefaultSelected( SelectionEvent event ){}
}
