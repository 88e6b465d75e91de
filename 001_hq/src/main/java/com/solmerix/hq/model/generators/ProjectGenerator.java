/*
 * Builds a starter Project with one repository entry, a member list and placeholder text for any
 * detail not supplied. The name is taken from the given name, else from the last segment of the
 * repository URL. Committers become non-admin members, and the local user is appended as an admin
 * only when not already a committer.
 */
package com.solmerix.hq.model.generators;

import com.solmerix.hq.model.CommitDetails;
import com.solmerix.hq.model.Project;
import com.solmerix.hq.model.ProjectMember;
import com.solmerix.hq.model.ProjectRepositoryDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public class ProjectGenerator {

    public Project generate(
        String name, String repoURL, Set<String> committers, Optional<String> localUserEmail)
    {
        Project project = new Project();

        String projectName = "Your project name";
        if (name != null) {
            projectName = name;
        } else if (repoURL != null) {
            // Forward slash is tried first and backslash only when there is none, so "org/app.git"
            // gives "app.git" and C:\work\app gives "app"; a URL with neither becomes the name
            // whole.
            int idx = repoURL.lastIndexOf('/');
            if (idx == -1) {
                idx = repoURL.lastIndexOf('\\');
            }
            projectName = idx != -1 ? repoURL.substring(idx + 1) : repoURL;
        }

        project.name = projectName;
        project.description = "Short project description";

        ProjectRepositoryDetails repository = new ProjectRepositoryDetails();
        repository.url = repoURL != null ? repoURL : "Project repository URL";
        repository.commitDetails = CommitDetails.ALL;

        List<ProjectMember> members = new ArrayList<>();

        // committers must not be null, and members appear in the set's iteration order.
        committers.forEach(committer -> {
            ProjectMember member = new ProjectMember();
            member.email = committer;
            member.admin = false;
            members.add(member);
        });

        localUserEmail.ifPresent(email -> {
            // A local user who is already a committer is not added twice and keeps the non-admin
            // entry.
            if (committers.contains(email)) {
                return;
            }
            ProjectMember member = new ProjectMember();
            member.email = email;
            member.admin = true;
            members.add(member);
        });

        // singletonList gives a fixed one-element list, so adding a repository to it later throws.
        project.repositories = Collections.singletonList(repository);
        project.members = members;


        return project;
    }
}
