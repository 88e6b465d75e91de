/*
 * Turns Eclipse debugger activity into debugging events for the shared events handler. Once
 * startup registers the enum instance as both a breakpoint listener and a debug event listener,
 * each breakpoint added on a workspace file is reported. So is each thread suspension at a
 * breakpoint or at the end of a step. Each is mapped to a local file and reported as
 * EventType.debugging with that file's type. shutdown removes both registrations.
 */
package com.solmerix.hq.eclipse.core.events;

import com.solmerix.hq.eclipse.CodeInsightsCore;
import com.solmerix.hq.eclipse.core.file.finders.TargetFileFinder;
import com.solmerix.hq.eclipse.core.util.ResourcesUtil;
import com.solmerix.hq.events.EventsHandler;
import com.solmerix.hq.model.EventType;
import com.solmerix.hq.utils.FileUtil;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.sourcelookup.ISourceLookupResult;

public enum DebugEventMonitor implements IDebugEventListener {
	INSTANCE;

	public final void startup() {
		DebugPlugin.getDefault().getBreakpointManager().addBreakpointListener(this);
		DebugPlugin.getDefault().addDebugEventListener(this);
	}

	public final void shutdown() {
		DebugPlugin.getDefault().getBreakpointManager().removeBreakpointListener(this);
		DebugPlugin.getDefault().removeDebugEventListener(this);
	}

	@Override
	public void handleDebugEvents(DebugEvent[] events) {
		// A batch may mix kinds, so each event is filtered on its own. Only thread sources are
		// followed, through the top stack frame's source lookup, to the editor input and then to a
		// file.
		for (DebugEvent event : events) {
			if (canHandle(event)) {
				Object source = event.getSource();
				if (source instanceof IThread) {
					IThread thread= (IThread) source;
					try {
						IStackFrame frame = thread.getTopStackFrame();
						ISourceLookupResult result= DebugUITools.lookupSource(frame, null);
						File file= TargetFileFinder.INSTANCE.find(result.getEditorInput());
						if (file != null) {
							EventsHandler.forContext(CodeInsightsCore.GLOBAL_CONTEXT).handleEvent(file, FileUtil.getFileType(file), EventType.debugging);
						}
					} catch (DebugException e) {
						// A debug exception is logged, and the remaining events in the batch are
						// still processed.
						CodeInsightsCore.log(e);
					}
				}
			}
		}
	}

	@Override
	public void breakpointAdded(IBreakpoint breakpoint) {
		IMarker marker = breakpoint.getMarker();
		if (marker != null) {
			IResource resource= marker.getResource();
			// Only breakpoints whose marker sits on a workspace file are reported; markers on
			// projects or folders are ignored.
			if (resource instanceof IFile) {
				File file= ResourcesUtil.getFile((IFile) resource);
				EventsHandler.forContext(CodeInsightsCore.GLOBAL_CONTEXT).handleEvent(file, FileUtil.getFileType(file), EventType.debugging);
			}
		}
	}

	/**
	 * Accepts only SUSPEND events whose detail is BREAKPOINT or STEP_END. A suspend with any other
	 * detail, and every non-suspend kind, yields false.
	 */
	private boolean canHandle(DebugEvent event) {
		boolean canHandle = false;
		switch (event.getKind()) {
		case DebugEvent.SUSPEND:
			switch (event.getDetail()) {
				case DebugEvent.BREAKPOINT:
				case DebugEvent.STEP_END:
					canHandle = true;
					break;
			}
			break;
		}
		return canHandle;
	}
}
