/*
 * Maps a workspace resource to a java.io.File. A file maps to its own location, and any other
 * resource maps to its project's ".project" descriptor.
 */
package com.solmerix.hq.eclipse.core.util;

import java.io.File;
import java.nio.file.Paths;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

public class ResourcesUtil {

    private ResourcesUtil() {

    }

    public static File getFile(IResource resource) {
        if (resource instanceof IFile) {
            return new File(resource.getLocation().toOSString());
        } else {
            // Folders and projects resolve to the project descriptor. A resource with no project,
            // such as the workspace root, yields null.
            IProject project = resource.getProject();
            if (project != null) {
                return Paths.get(project.getLocation().toOSString(), ".project").toFile();
            }
            return null;
        }
    }

}
