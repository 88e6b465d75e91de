/*
 * Pins the task model. A task keeps one entry per repository, keyed by repository hash, and each
 * entry has its own master id and the task's work id. Ending an entry renames it, stamps its end
 * time and closes it, and a later lookup starts a new master. Continuations share the work
 * reference and the masters but get new entry ids. Ending without changes closes only repositories
 * that report zero changes.
 */
package com.solmerix.hq.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solmerix.hq.model.generators.ProjectGenerator;
import com.solmerix.hq.model.identifiers.CommitEntryID;
import com.solmerix.hq.model.identifiers.RepositoryID;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;

class TaskModelTest {

	/**
	 * Only the hash is set, and each call makes a fresh GitRepo, which shows that lookups go by
	 * hash, not by object.
	 */
	private static GitRepo repo(String hash) {
		GitRepo repo = new GitRepo();
		repo.repositoryHash = new RepositoryID(hash);
		return repo;
	}

	@Test
	void entriesArePerRepositoryAndEndWithACommit() {
		Task task = Task.createActiveTask("Fix login", "p1");
		Task.TaskInfo a = task.getOrCreateTaskFor(repo("a"));
		Task.TaskInfo b = task.getOrCreateTaskFor(repo("b"));
		assertSame(a, task.getOrCreateTaskFor(repo("a")));
		// Each repository gets its own master, even within one task.
		assertNotEquals(a.masterId, b.masterId);
		assertEquals(task.workRef.id, a.workId);
		assertEquals("p1", a.projectId);

		LocalDateTime end = LocalDateTime.of(2026, 1, 2, 3, 4);
		Task.TaskInfo ended = task.endTaskFor("Login fixed", new CommitEntryID("c1"), repo("a"), end).get();
		assertSame(a, ended);
		assertEquals("Login fixed", ended.name);
		assertEquals(end, ended.lastActiveOn);
		assertFalse(task.isActiveFor(new RepositoryID("a")));
		assertTrue(task.isActiveFor(new RepositoryID("b")));
		// A second end for the same repository finds nothing live and returns empty.
		assertEquals(Optional.empty(), task.endTaskFor("x", null, repo("a"), end));
		// a new master once the old one has ended
		assertNotEquals(a.masterId, task.getOrCreateTaskFor(repo("a")).masterId);
	}

	@Test
	void continuationKeepsMastersAndEndingWithoutChangesDropsOnlyUnchangedRepositories() {
		Task task = Task.createActiveTask("Work", null);
		Task.TaskInfo a = task.getOrCreateTaskFor(repo("a"));
		Task.TaskInfo b = task.getOrCreateTaskFor(repo("b"));
		task.getOrCreateTaskFor(repo("c"));

		LocalDateTime later = LocalDateTime.of(2026, 5, 1, 10, 0);
		Task next = task.createContinuationTask(later);
		assertEquals(task.workRef, next.workRef);
		Task.TaskInfo nextA = next.getOrCreateTaskFor(repo("a"));
		assertEquals(a.masterId, nextA.masterId);
		// Same master, new entry: the continuation records fresh entries against the old masters.
		assertNotEquals(a.entryId, nextA.entryId);
		assertEquals(later, next.startedOn);

		List<Task.TaskInfo> ended = task.endTasksWithoutChanges("Done", later,
				id -> id.get().equals("a") ? Optional.of(0) : id.get().equals("b") ? Optional.of(3) : Optional.empty());
		assertEquals(List.of(a), ended);
		assertEquals("Done", a.name);
		assertTrue(task.isActiveFor(b.gitRepo.repositoryHash));
		assertTrue(task.isActiveFor(new RepositoryID("c")));
		// A null change lookup ends nothing.
		assertTrue(task.endTasksWithoutChanges("Done", later, null).isEmpty());
	}

	@Test
	void continuationWithoutLiveEntriesCanBeRenamedAndEnded() {
		Task task = Task.createActiveTask("Work", null);
		task.getOrCreateTaskFor(repo("a"));
		task.getOrCreateTaskFor(repo("b"));
		task.getOrCreateTaskFor(repo("c"));
		LocalDateTime later = LocalDateTime.of(2026, 5, 1, 10, 0);

		// The continuation has no live entries until lookups create them, so every end call below
		// has nothing to act on.
		Task next = task.createContinuationTask(later);
		next.updateTaskName("Renamed");
		assertEquals("Renamed", next.workRef.name);
		assertEquals(Optional.empty(), next.endTaskEntryFor(repo("a")));
		assertEquals(Optional.empty(), next.endTaskFor("Done", new CommitEntryID("c1"), repo("a"), later));
		assertFalse(next.isActiveFor(new RepositoryID("a")));
		assertTrue(next.endTasksWithoutChanges("Done", later, id -> Optional.of(0)).isEmpty());
		assertFalse(next.hasActiveTasks());
	}

	@Test
	void setupsReadWithoutUrlsCompareByValue() {
		Properties props = new Properties();
		props.setProperty("mode", "FULL_SUITE");
		props.setProperty("deploymentType", "ON_PREMISES");
		props.setProperty("intelUrl", "http://intel");
		SystemSetup read = SystemSetup.fromProperties(props);
		// Reading the same properties twice gives equal setups.
		assertEquals(read, SystemSetup.fromProperties(props));
		assertNotEquals(read, new SystemSetup(SystemMode.FULL_SUITE, DeploymentType.ON_PREMISES, null, "http://intel", "http://auth", false));
		assertNotEquals(new SystemSetup(SystemMode.FULL_SUITE, DeploymentType.ON_PREMISES, null, "http://intel", "http://auth", false), read);
	}

	@Test
	void branchTaskNames() {
		assertEquals("Working on login", Task.createTaskNameForBranch(new GitBranch("feature/login")));
		assertEquals("Working on main", Task.createTaskNameForBranch(new GitBranch("main")));
		// The last path segment follows "Working on"; when nothing follows the slash, the whole
		// name is kept.
		assertEquals("Working on feature/", Task.createTaskNameForBranch(new GitBranch("feature/")));
		// This long last segment comes back on its own, without the prefix.
		assertEquals("a-very-long-branch-name", Task.createTaskNameForBranch(new GitBranch("x/a-very-long-branch-name")));
	}

	@Test
	void projectGeneratorNamesFromRepositoryAndMakesLocalUserAdmin() {
		ProjectGenerator generator = new ProjectGenerator();
		// The name is the URL's last path segment, and the local user joins the given emails as
		// the last member and the only admin.
		Project fromUrl = generator.generate(null, "https://git.example.com/team/shop", Set.of("a@x.com"), Optional.of("me@x.com"));
		assertEquals("shop", fromUrl.name);
		assertEquals("https://git.example.com/team/shop", fromUrl.repositories.get(0).url);
		assertEquals(2, fromUrl.members.size());
		assertFalse(fromUrl.members.get(0).admin);
		assertEquals("me@x.com", fromUrl.members.get(1).email);
		assertTrue(fromUrl.members.get(1).admin);

		// A Windows path also yields its last folder name.
		assertEquals("repo", generator.generate(null, "C:\\work\\repo", Set.of(), Optional.empty()).name);
		// With no URL the name is a placeholder, and a local user already among the emails is not
		// added again and stays a non-admin.
		Project placeholder = generator.generate(null, null, Set.of("me@x.com"), Optional.of("me@x.com"));
		assertEquals("Your project name", placeholder.name);
		assertEquals(1, placeholder.members.size());
		assertFalse(placeholder.members.get(0).admin);
	}
}
