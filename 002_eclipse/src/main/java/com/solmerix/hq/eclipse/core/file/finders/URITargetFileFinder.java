package com.solmerix.hq.eclipse.core.file.finders;

import com.solmerix.hq.eclipse.CodeInsightsCore;

import java.io.File;
import java.net.URI;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IURIEditorInput;

/**
 * <p>
 * Target file provider for editor inputs backed by a {@link URI} (e.g. external file editor)
 * <p>
 * it is supposed to be used via {@link TargetFileFinder}
 *
 */
public class URITargetFileFinder implements ITargetFileFinder {

	@Override
	public File find(IEditorInput editorInput) {

		final IURIEditorInput uei = (IURIEditorInput)editorInput;
		final URI uri = uei.getURI(); 
		IFileStore fileStore;
		try {
			fileStore = EFS.getStore(uri);
			// Stores that cannot be mapped to a local file give null rather than throwing.
			return fileStore.toLocalFile(EFS.NONE, null);
		} catch (CoreException e) {
			// Failures are logged and reported as null, the same as an unsupported input.
			CodeInsightsCore.log(e);
		}
		return null;
	}

	@Override
	public boolean isSupporting(IEditorInput input) {
		return input instanceof IURIEditorInput;
	}
}
