package com.solmerix.hq.eclipse.core.file.finders;

import java.io.File;

import org.eclipse.ui.IEditorInput;

/**
 * 
 * Represents a strategy responsible for matching and providing the corresponding {@link File} 
 * for a given {@link IEditorInput}
 *
 */
public interface ITargetFileFinder {

	/**
	 * finds a file that correspond to input provided
	 */
	public File find(IEditorInput editorInput);

	/**
	 * checks whether or not the finder supports the current instance of input type
	 */
	public boolean isSupporting(IEditorInput input);
	
}
