package com.privavik.codetogether.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.intellij.idea.Main;
import com.intellij.openapi.project.Project;

/** The session id is kept per project: a new session for the same project reuses it, another project gets its own. */
class SessionManagerTest {

	@Test
	void sessionIdIsKeptPerProject(@TempDir Path dir) throws Exception {
		Project first = Main.openProject(Files.createDirectory(dir.resolve("first")));
		Project second = Main.openProject(Files.createDirectory(dir.resolve("second")));
		SessionManager manager = SessionManager.getInstance();

		Session session = manager.create(first);
		String uuid = session.uuid;
		// 22 characters, letters and digits only.
		assertEquals(22, uuid.length());
		assertTrue(uuid.matches("[A-Za-z0-9]+"), uuid);
		assertSame(session, manager.getFor(first).get());
		assertSame(session, manager.getFor(uuid).get());

		// creating again disposes the old session and keeps the id
		Session again = manager.create(first);
		assertEquals(uuid, again.uuid);
		assertSame(again, manager.getFor(first).get());

		Session other = manager.create(second);
		assertNotEquals(uuid, other.uuid);

		// After dispose the session is gone, but the project's id is still returned.
		manager.dispose(first);
		assertFalse(manager.getFor(first).isPresent());
		assertEquals(uuid, manager.getUUID(first));
		// Disposes the second session too, so none outlives the test.
		manager.dispose(second);
	}
}
