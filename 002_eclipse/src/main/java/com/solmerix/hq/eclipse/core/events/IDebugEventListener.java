/*
 * Combines debug event set and breakpoint listening in one type; breakpoint changes and removals
 * default to no-ops, so implementers supply debug event handling and breakpoint additions.
 */
package com.solmerix.hq.eclipse.core.events;

import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.debug.core.IBreakpointListener;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.model.IBreakpoint;

public interface IDebugEventListener
    extends IDebugEventSetListener, IBreakpointListener
{

    @Override
    default void breakpointChanged( IBreakpoint breakpoint, IMarkerDelta delta ) {
    };

    @Override
    default void breakpointRemoved( IBreakpoint breakpoint, IMarkerDelta delta ) {
    };

}
