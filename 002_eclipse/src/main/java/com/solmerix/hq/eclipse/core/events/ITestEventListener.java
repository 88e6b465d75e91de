/*
 * Launch listener whose changed, removed and terminated callbacks are no-ops, leaving
 * launchesAdded for an implementer to supply.
 */
package com.solmerix.hq.eclipse.core.events;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchesListener2;

public interface ITestEventListener extends ILaunchesListener2
{

    @Override
    default void launchesChanged( ILaunch[] launches )
    {
    }
    
    @Override
    default void launchesRemoved( ILaunch[] launches )
    {
    }

    @Override
    default void launchesTerminated( ILaunch[] launches )
    {
    }
 
}
