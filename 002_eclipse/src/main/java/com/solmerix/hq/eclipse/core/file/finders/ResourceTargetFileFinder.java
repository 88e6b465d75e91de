package com.solmerix.hq.eclipse.core.file.finders;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;

/**
 * 
 * Provides a target file for resource editor input (e.g. source file, project resources, etc.) 
 *
 */
public class ResourceTargetFileFinder implements ITargetFileFinder {

	@Override
	public File find(IEditorInput editorInput) {

		IPath location;
		IFile file = ((IFileEditorInput)editorInput).getFile();
		location = file.getLocation();
		
		// if location is null, then use .project file from project root
		if (location == null) {
			// A resource outside the local file system has no location, so the project's
			// description file stands in for it.
			final IProject p = file.getProject();
			if (p != null && p.exists()) {
				final IFile projectDescFile = p.getFile(IProjectDescription.DESCRIPTION_FILE_NAME);
				if (projectDescFile != null) {
					location = projectDescFile.getLocation();
				}
			}
		}
		
		// Returns null when neither the resource nor the project description file has a local
		// location.
		return location != null ? new File(location.toOSString()) : null;
	}

	@Override
	public boolean isSupporting(IEditorInput input) {
		return input instanceof IFileEditorInput;
	}
}
