/*
 * Opens a project in a temporary folder and feeds its command loop "actions" then "quit". It
 * captures the reply as UTF-8 text and checks that the plug-in's actions are listed, that the
 * reply ends with "bye", and that the tool window exists.
 */
package com.privavik.codetogether.launcher;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.intellij.idea.Main;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindowManager;

/** The plug-in starts in the stand-in host: its plugin.xml is read and its actions and tool window are registered. */
class LauncherTest {

	@Test
	void startListsThePluginsActions(@TempDir Path dir) throws Exception {
		Project project = Main.openProject(dir);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The autoflushing stream and one charset for writing and decoding make the text read back
		// match what the loop printed.
		Main.runCommands(project, new StringReader("actions\nquit\n"), new PrintStream(bytes, true, StandardCharsets.UTF_8));
		String out = bytes.toString(StandardCharsets.UTF_8);

		// An action line holds the id, a tab and the action's text; only the start action's text
		// is checked.
		assertTrue(out.contains("com.privavik.codetogether.ui.action.StartSessionAction\tStart Hosting Session"), out);
		assertTrue(out.contains("com.privavik.codetogether.idetoide.ui.action.JoinSessionAction"), out);
		assertTrue(out.contains("com.privavik.codetogether.ui.action.OpenGithubAction"), out);
		assertTrue(out.trim().endsWith("bye"), out);
		assertTrue(ToolWindowManager.getInstance(project).getToolWindow("CodeTogether") != null);
	}
}
