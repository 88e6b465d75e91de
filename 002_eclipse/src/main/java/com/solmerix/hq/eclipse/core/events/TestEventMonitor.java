/*
 * Reports a testing event for each newly added launch whose configuration name contains "test",
 * ignoring case. startup and shutdown add and remove this singleton on the debug launch manager. A
 * matching launch reports the configuration's stored file if it has one. Otherwise it reports a
 * file found among the configuration's attributes or, failing that, one derived from its Java
 * project.
 */
package com.solmerix.hq.eclipse.core.events;

import com.solmerix.hq.eclipse.CodeInsightsCore;
import com.solmerix.hq.eclipse.core.util.ResourcesUtil;
import com.solmerix.hq.events.EventsHandler;
import com.solmerix.hq.model.EventType;
import com.solmerix.hq.utils.FileUtil;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.Launch;

public enum TestEventMonitor implements ITestEventListener
{
    INSTANCE;

    /**
     * Matched against the lowercased configuration name, so both "MyTests" and "TEST_Suite" match.
     */
    private static final String TEST = "test";

    @Override
    public void launchesAdded( ILaunch[] launches )
    {
        for ( ILaunch launch : launches )
        {
            // Only Launch instances are examined; other ILaunch implementations are skipped.
            if ( launch instanceof Launch )
            {
                Launch l = (Launch)launch;
                ILaunchConfiguration lc = l.getLaunchConfiguration();
                if ( lc != null && lc.getName().toLowerCase().contains( TEST ) )
                {
                    // A configuration kept as a workspace file returns it here; otherwise getFile
                    // returns null and the attribute search is used.
                    IFile lcFile = lc.getFile();
                    if ( lcFile != null )
                    {
                        fireTestRunEvent( ResourcesUtil.getFile( lcFile ) );
                        continue;
                    } else {
                        File targetFile = findTargetFile( lc );
                        if ( targetFile != null )
                        {
                            fireTestRunEvent( targetFile );
                        }
                    }                    
                }
            }
        }
    }
    
    public void startup() {
        DebugPlugin.getDefault().getLaunchManager().addLaunchListener( this );
    }

    public void shutdown() {
        DebugPlugin.getDefault().getLaunchManager().removeLaunchListener( this );
    }    
    
    /**
     * Returns the first File attribute, or the first IResource attribute that maps to a file, in
     * the attribute map's iteration order. Failing that, it uses the project named by the JDT
     * project attribute. A CoreException is logged and yields null.
     */
    private File findTargetFile( ILaunchConfiguration lc )
    {
        try
        {
            for( Object attr : lc.getAttributes().values() )
            {
                if ( attr instanceof File )
                {
                    return (File)attr;
                } else if ( attr instanceof IResource) 
                {
                    File file = ResourcesUtil.getFile( (IResource)attr );
                    if ( file != null ) {
                        return file;
                    }
                }
            }
            
            String projectName =
                lc.getAttribute( "org.eclipse.jdt.launching.PROJECT_ATTR", (String)null );
            if ( projectName != null ) 
            {
                IProject project =
                    ResourcesPlugin.getWorkspace().getRoot().getProject( projectName );
                if ( project != null )
                {
                    return ResourcesUtil.getFile( project );
                }
            }
            
            return null;
        }
        catch ( CoreException e )
        {
            CodeInsightsCore.log( e );
        }
        
        return null;
    }

    /**
     * Sends the file with its type from FileUtil as a testing event to the global context.
     */
    private void fireTestRunEvent( File file )
    {
        EventsHandler.forContext( CodeInsightsCore.GLOBAL_CONTEXT )
            .handleEvent( file, FileUtil.getFileType( file ), EventType.testing );
    }
}
