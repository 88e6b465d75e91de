/*
 * Tracks one named unit of work across git repositories. For each repository it keeps a master id
 * in masterTasks, a live TaskInfo entry per master in the lazily created entryTasks, and the
 * commit recorded when a master ends in commits. getOrCreateTaskFor opens a master and an entry on
 * first activity, endTaskEntryFor closes only the entry, and endTaskFor and endTasksWithoutChanges
 * close both. createContinuationTask carries the masters into a new active Task, while
 * createEndedTaskCopy carries the commits into an inactive one.
 */
package com.solmerix.hq.model;

import com.solmerix.hq.model.identifiers.CommitEntryID;
import com.solmerix.hq.model.identifiers.RepositoryID;
import com.solmerix.hq.model.identifiers.TaskEntryID;
import com.solmerix.hq.model.identifiers.TaskID;
import com.solmerix.hq.model.identifiers.TaskMasterID;
import com.solmerix.hq.utils.TimeUtil;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

public class Task {

	/**
	 * Equality and hash use only the id while the name stays mutable, so renaming keeps a
	 * reference equal. Copies and continuations share the same instance, so a rename is visible
	 * through all of them.
	 */
	public static class TaskReference {
		public final TaskID id;
		public String name;

		public TaskReference(TaskID id, String name) {
			this.id = id;
			this.name = name;
		}

		public static TaskReference createNewRef(String name) {
			return new TaskReference(TaskID.generateNew(), name);
		}

		@Override
		public int hashCode() {
			return Objects.hash(id);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			TaskReference other = (TaskReference) obj;
			return Objects.equals(id, other.id);
		}
	}

	/**
	 * lastActiveOn starts equal to startedOn; endTaskFor and endTasksWithoutChanges later
	 * overwrite it and name when the entry ends.
	 */
	public static class TaskInfo {
		public final TaskID workId;
		public final TaskMasterID masterId;
		public final TaskEntryID entryId;
		public final String projectId;
		public final GitRepo gitRepo;
		public final LocalDateTime startedOn;
		public String name;
		
		public LocalDateTime lastActiveOn;

		public TaskInfo(TaskID workId, String name, TaskMasterID masterId, TaskEntryID entryId,
		                String projectId, GitRepo gitRepo, LocalDateTime startedOn) {
			this.workId = workId;
			this.name = name;
			this.masterId = masterId;
			this.entryId = entryId;
			this.projectId = projectId;
			this.gitRepo = gitRepo;
			this.startedOn = startedOn;
			this.lastActiveOn = startedOn;
		}

		@Override
		public String toString() {
			// Reads gitRepo.repositoryHash, so a TaskInfo built with a null gitRepo throws here.
			final String message =
					new StringBuilder().append("work = ").append(workId).append(" master =  ").append(masterId)
							.append(" id = ").append(entryId)
							.append(" git = ").append(gitRepo.repositoryHash).append(" time = [")
							.append(startedOn).append(" - ")
							.append(lastActiveOn).append("]").toString();
			return message;
		}
	}

	public final TaskReference workRef;
	public final LocalDateTime startedOn;
	public final boolean active;
	public final String projectId;
	public LocalDateTime lastActiveOn;

	public transient GitRepo lastGitRepo;
	public transient boolean persisted; // should be set to true when saved into the db

	/**
	 * Ended commit ID for each master task
	 */
	private final Map<TaskMasterID, CommitEntryID> commits = new HashMap<>();
	/**
	 * Presence of a repository key marks that repository as active; isActiveFor and hasActiveTasks
	 * read only this map.
	 */
	private final Map<RepositoryID, TaskMasterID> masterTasks = new HashMap<>();

	/**
	 * Transient and created lazily in getOrCreateTaskFor, so it is null on a continuation or loaded
	 * task until an entry is created.
	 */
	private transient Map<TaskMasterID, TaskInfo> entryTasks;

	private Task(TaskReference workRef, LocalDateTime startedOn, LocalDateTime lastActiveOn, boolean active, String projectId) {
		this.workRef = workRef;
		this.startedOn = startedOn;
		this.lastActiveOn = lastActiveOn;
		this.active = active;
		this.projectId = projectId;
	}
	
	/**
	 * Copies only commits, not masters or entries, so the copy reports hasActiveTasks false, has
	 * lastActiveOn set to endTime, and shares workRef.
	 */
	public Task createEndedTaskCopy(LocalDateTime endTime) {
		
		Task endedTask = new Task(workRef, startedOn, endTime, false, projectId);
		
		commits.forEach((masterId, commitId) -> 
			endedTask.commits.put(masterId, commitId));
		
		return endedTask;
	}

	public static Task createActiveTask(String name, String projectId) {
		final TaskReference newRef = TaskReference.createNewRef(name);
		return createActiveTask(newRef, projectId);
	}

	public static Task createActiveTask(TaskReference taskRef, String projectId) {
		return new Task(taskRef, TimeUtil.now(), TimeUtil.now(), true, projectId);
	}

	/**
	 * With the master already present, the first getOrCreateTaskFor for repoId reuses masterId
	 * instead of generating a new one.
	 */
	public static Task createActiveTaskWithMaster(TaskReference taskRef, String projectId, RepositoryID repoId, TaskMasterID masterId) {
		Task t = new Task(taskRef, TimeUtil.now(), TimeUtil.now(), true, projectId);
		t.masterTasks.put(repoId, masterId);
		
		return t;
	}

	/**
	 * For example, "feature/login" gives the suffix "login", which yields "Working on login";
	 * "feature/" has an empty suffix, so the full "feature/" is used and yields "Working on
	 * feature/"; "bugfix/very-long-branch-name" gives a 21-character suffix, which is returned
	 * unchanged.
	 */
	public static String createTaskNameForBranch(GitBranch branch) {
		int index = branch.name.lastIndexOf('/');
		String normalizedName = branch.name;
		if (index >= 0) {
			normalizedName = branch.name.substring(index + 1);
		}

		// make sure normalized name is not empty - could happen if branch name finishes with '/'
		if (normalizedName.isEmpty()) {
			normalizedName = branch.name;
		}

		// if the branch name is more than 15 chars then don't change it to new syntax
		return normalizedName.length() > 15 ? normalizedName : String.format("Working on %s", normalizedName);
	}

	/**
	 * Masters are copied but commits are not and entryTasks stays null, so each later
	 * getOrCreateTaskFor reuses the existing master and opens a fresh entry stamped with its own
	 * activity time.
	 */
	public Task createContinuationTask(LocalDateTime activityTime) {
		Task newTask = new Task(workRef, activityTime, activityTime, true, projectId);
		masterTasks.forEach((repoId, masterId) -> 
				newTask.masterTasks.put(repoId, masterId)
		);
		return newTask;
	}
	
	public TaskInfo getOrCreateTaskFor(GitRepo gitRepo) {
		return getOrCreateTaskFor(gitRepo, TimeUtil.now());
	}

	/**
	 * Repeated calls for the same repository return the same TaskInfo, ignoring the new gitRepo
	 * and activityTime. A new entry takes the current workRef.name and a freshly generated entry
	 * id.
	 */
	public TaskInfo getOrCreateTaskFor(GitRepo gitRepo, LocalDateTime activityTime) {
		if (entryTasks == null) {
			entryTasks = new HashMap<>();
		}
		TaskMasterID masterId = masterTasks.computeIfAbsent(gitRepo.repositoryHash, key -> TaskMasterID.generateNew());
		return entryTasks.computeIfAbsent(masterId, key -> new TaskInfo(workRef.id, workRef.name,
				masterId, TaskEntryID.generateNew(), projectId, gitRepo, activityTime));
	}

	/**
	 * A repository with a master id but no live entry gives an empty Optional.
	 */
	public Optional<TaskInfo> endTaskEntryFor(GitRepo gitRepo) {
		// The master is kept, so isActiveFor stays true and the next getOrCreateTaskFor opens a
		// new entry under the same master.
		TaskMasterID masterId = masterTasks.get(gitRepo.repositoryHash);
		if (masterId != null && entryTasks != null) {
			// remove entry branch - don't remove master branch as the task is not ended
			return Optional.ofNullable(entryTasks.remove(masterId));
		}
		
		return Optional.empty();
	}
	
	// Note: endTime should be the start time of next task of the same repository/branch
	public Optional<TaskInfo> endTaskFor(String name, CommitEntryID commitEntryId, GitRepo gitRepo, LocalDateTime endTime) {
		// The master is removed first, so the repository becomes inactive and its commit is
		// recorded even when no live entry exists. A later commit for the same master overwrites
		// an earlier one, and a null commit leaves nothing recorded.
		TaskMasterID masterId = masterTasks.remove(gitRepo.repositoryHash);
		TaskInfo t = null;
		if (masterId != null) {
			// A master without a live entry ends with no entry to report.
			t = entryTasks != null ? entryTasks.remove(masterId) : null;
			if (t != null) {
				t.lastActiveOn = endTime;
				t.name = name;
			}
			if ( commitEntryId != null ) {
				commits.put(masterId, commitEntryId);
			}
		}
		
		return Optional.ofNullable(t);
	}
	
	public boolean isActiveFor(RepositoryID repositoryId) {
		return masterTasks.containsKey(repositoryId);
	}

	// Note: endTime should be the start time of next task of the same repository/branch
	public List<TaskInfo> endTasksWithoutChanges(String name, LocalDateTime endTime, Function<RepositoryID, Optional<Integer>> getChangeSize) {
		List<TaskInfo> endedTasks = new ArrayList<>();
		// Iterating a copy lets the loop remove from masterTasks without a
		// ConcurrentModificationException.
		Set<Map.Entry<RepositoryID, TaskMasterID>> masterPerRepos = new HashMap<>(masterTasks).entrySet(); // copy to new map
		for (Map.Entry<RepositoryID, TaskMasterID> masterToRepo : masterPerRepos) {
			RepositoryID repoId = masterToRepo.getKey();
			Optional<Integer> overallChangeSize = getChangeSize != null ? getChangeSize.apply(repoId) : Optional.empty();
			// Only a present size of exactly 0 ends a repository. For example, sizes {A: 0, B: 3,
			// C: empty} end only A, and a null function ends none. A master with no live entry is
			// still removed but is not returned.
			if (overallChangeSize.isPresent() && overallChangeSize.get() == 0) {
				TaskMasterID masterId = masterTasks.remove(repoId);
				TaskInfo t = null;
				if (masterId != null && entryTasks != null) {
					t = entryTasks.remove(masterId);
					if ( t != null ) {
						t.lastActiveOn = endTime;
						t.name = name;
						endedTasks.add(t);
					}
				}
			}
		}
		return endedTasks;
	}

	public boolean hasActiveTasks() {
		return !masterTasks.isEmpty();
	}

	/**
	 * Renames the shared reference and every live entry.
	 */
	public void updateTaskName(String newName) {
		// workRef is shared with copies and continuations, so they see the new name; existing
		// entries are renamed below.
		workRef.name = newName;
		if (entryTasks != null) {
			entryTasks.values().forEach(taskInfo -> taskInfo.name = newName);
		}
	}

	@Override
	public String toString() {
		final String message =
				new StringBuilder().append("id = ").append(workRef.id).append(" name = \"").append(workRef.name).append("\"")
						.append(" projectId = ").append(projectId).append(" active = ").append(active)
						.append(" time = [").append(startedOn).append(" - ")
						.append(lastActiveOn).append("]").toString();
		return message;
	}
}
