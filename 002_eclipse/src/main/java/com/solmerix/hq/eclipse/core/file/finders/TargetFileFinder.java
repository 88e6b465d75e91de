/*
 * Maps an editor input to a File through a singleton that builds its ordered list of finders once,
 * then hands the input to the first finder whose isSupporting accepts it and returns that finder's
 * result, even when null; null also comes back when no finder matches.
 */
package com.solmerix.hq.eclipse.core.file.finders;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IEditorInput;

public enum TargetFileFinder {

	INSTANCE;
	
	/**
	 * Field initializers run before the constructor body, so this flag is already set when
	 * loadProviders reads it.
	 */
	private final boolean hasJavaSupport = Platform.getBundle("org.eclipse.jdt.core") != null;
	private final List<ITargetFileFinder> finders = new ArrayList<ITargetFileFinder>();
	
	private TargetFileFinder() {
		 loadProviders();
	}

	public File find(IEditorInput editorInput) {
		
		for (final ITargetFileFinder provider : finders) {
			if (provider.isSupporting(editorInput)) {
				return provider.find(editorInput);
			}
		}
		
		return null;
	}
	
	private void loadProviders() {
		finders.add(new ResourceTargetFileFinder());
		finders.add(new URITargetFileFinder());
		
		// class file inputs are supported only when JDT core is present
		if (hasJavaSupport) {
			finders.add(new JavaTargetFileFinder());
		}
	}
}
