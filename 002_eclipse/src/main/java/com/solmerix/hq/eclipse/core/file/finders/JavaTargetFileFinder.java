package com.solmerix.hq.eclipse.core.file.finders;

import com.solmerix.hq.eclipse.core.util.ResourcesUtil;

import java.io.File;

import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.internal.ui.javaeditor.IClassFileEditorInput;
import org.eclipse.ui.IEditorInput;

/**
 * <p>
 * provides target file for Java projects
 * <p>
 * it is supposed to be used via {@link TargetFileFinder}
 *
 */
public class JavaTargetFileFinder implements ITargetFileFinder {

	@Override
	public File find(IEditorInput input) {

		// The cast holds only after isSupporting returned true; called directly with another input
		// type it throws ClassCastException.
		final IJavaProject javaProject = ((IClassFileEditorInput)input).getClassFile().getJavaProject();
		return ResourcesUtil.getFile(javaProject.getProject());
	}

	@Override
	public boolean isSupporting(IEditorInput input) {
		return input instanceof IClassFileEditorInput;
	}
	
	
}
