package com.privavik.codetogether.av;

import static com.privavik.codetogether.support.Ides.assumeDisplay;
import static com.privavik.codetogether.support.Ides.await;
import static com.privavik.codetogether.support.Ides.isShown;
import static com.privavik.codetogether.support.Ides.openProject;
import static com.privavik.codetogether.support.Ides.perform;
import static com.privavik.codetogether.support.Ides.server;
import static com.privavik.codetogether.support.Ides.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;
import com.privavik.avtab.MeetingTab;
import com.privavik.codetogether.apis.IPresenceService;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.privavik.codetogether.joining.JoiningTest;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.support.Ides;
import com.privavik.codetogether.support.SecondIde;
import com.privavik.codetogether.ui.av.AVControlButton;
import com.privavik.codetogether.ui.av.AVHyperlink;
import com.privavik.codetogether.ui.av.AVToggleButton;
import com.privavik.codetogether.ui.av.AVToolbarActions;
import com.privavik.codetogether.ui.settings.SettingsService;

/**
 * The audio/video meeting on a host and a guest in a {@link SecondIde}: the controls of the CodeTogether tool window
 * and of the toolbar open the meeting tab through the stand-in host's browser (the tab's stand-in joins on the real
 * server), follow what it reports, and reach it. Each side's view shows the other's meeting activity.
 */
class AVTest {
	private static final String AUTH_PREF = "codetogether.permissions.default.auth";
	private static final String GROUP = "com.privavik.codetogether.ui.av.AVToolbarActionsGroup";
	private static SecondIde guestIde;
	private Session host;
	private String guestId;

	@BeforeAll
	static void secondIde() throws Exception {
		assumeDisplay();
		server();
		guestIde = new SecondIde();
	}

	@AfterEach
	void end() throws Exception {
		// hostWithGuest switches to "auto"; this restores prompting for other tests.
		SettingsService.getInstance().storePrefToFile(AUTH_PREF, "prompt");
		if (host != null && host.clientService.isConnected()) {
			assertTrue(perform(host.project, "com.privavik.codetogether.ui.action.EndSessionAction").get(10,
					TimeUnit.SECONDS));
			// Waiting until the guest sees the end keeps the next test's guest from still being in
			// this session.
			guestIde.call(JoiningTest.Guest.class, "awaitEnded");
		}
	}

	/** The host's toggle opens its tab, its mic follows the tab both ways, and the guest sees it on audio. */
	@Test
	void theHostJoinsTheMeetingAndMutes() throws Exception {
		hostWithGuest();
		MeetingTab tab = Guest.join(host.project);
		// Index 5 is the mic in the row order given on control().
		Component mic = Guest.control(host.project, 5);
		assertEquals("host", tab.member());
		Guest.click(mic);
		// A click in the IDE has to reach the tab (MUTED) and come back as the deselected button.
		waitUntil(() -> tab.state("audio").contains("MUTED") && !((AVControlButton) mic).isSelected(), "muted");
		guestIde.call(Guest.class, "awaitActivity", " is on audio...");
	}

	/**
	 * The guest's meeting follows the guest's tab (camera turned on there, off from the IDE); the host sees it.
	 * With both in the meeting the host's row counts them; when the guest leaves it, the host waits for others again.
	 */
	@Test
	void theGuestJoinsTheMeetingAndTheHostSeesIt() throws Exception {
		hostWithGuest();
		assertEquals(guestId, guestIde.call(Guest.class, "joinAndToggleVideo"));
		IPresenceService presence = host.clientService.getService(IPresenceService.class).get(10, TimeUnit.SECONDS);
		assertEquals(presence.getParticipantByID(guestId).name + " is on audio...",
				Guest.awaitActivity(host.project, "on audio"));
		Guest.join(host.project);
		Guest.awaitActivity(host.project, "2 are on audio...");
		guestIde.call(Guest.class, "leave");
		Guest.awaitActivity(host.project, "Waiting for others...");
	}

	/** The guest's toolbar shows only in a session, joins from its link, stops screen sharing, reveals chat. */
	@Test
	void theToolbarControlsTheGuestsMeeting() throws Exception {
		// a new IDE: the toolbar's controls stay with the first session project they were shown for
		guestIde = new SecondIde();
		Project alone = openProject("alone");
		assertFalse(isShown(alone, GROUP));
		hostWithGuest();
		assertEquals("You have 2 unread messages in browser", guestIde.call(Guest.class, "useToolbar"));
		MeetingTab tab = Guest.join(host.project); // the host joins and leaves: the tab is told
		Guest.click(Guest.control(host.project, 0));
		waitUntil(() -> tab.calls().contains("endMeeting") && !tab.inMeeting(), "the host's tab to leave");
	}

	private void hostWithGuest() throws Exception {
		SettingsService.getInstance().storePrefToFile(AUTH_PREF, "auto");
		host = Ides.host(openProject("host"));
		guestIde.call(JoiningTest.Guest.class, "askToJoin");
		guestId = (String) guestIde.call(JoiningTest.Guest.class, "awaitJoined");
	}

	/** Runs in either IDE: the controls a user sees and uses. */
	public static final class Guest {
		private static Project project() {
			// The guest IDE is expected to have exactly one active session; the first one is
			// taken.
			return ClSessionManager.getInstance().getAllActiveSessions().iterator().next().project;
		}

		/** Clicks the view's toggle once the meeting can be joined; the tab that joined. */
		static MeetingTab join(Project project) throws Exception {
			// Tabs opened before the click are skipped, so a tab from an earlier join is not
			// returned.
			int before = MeetingTab.opened().size();
			Component toggle = control(project, 0);
			// The toggle's grandparent is the meeting row, hidden until the meeting can be joined.
			waitUntil(() -> toggle.getParent().getParent().isVisible(), "the meeting to be offered");
			click(toggle);
			MeetingTab tab = await(() -> MeetingTab.opened().stream().skip(before).filter(MeetingTab::inMeeting)
					.findFirst(), "the tab in the meeting");
			Component mic = control(project, 5);
			waitUntil(() -> mic.isVisible() && ((AVControlButton) mic).isSelected(), "the mic on");
			return tab;
		}

		public static String joinAndToggleVideo() throws Exception {
			MeetingTab tab = join(project());
			AVControlButton video = (AVControlButton) control(project(), 4);
			tab.set("video", "{\"status\":\"ON\"}");
			waitUntil(video::isSelected, "the camera on");
			click(video);
			waitUntil(() -> tab.state("video").contains("MUTED") && !video.isSelected(), "the camera off");
			return tab.member();
		}

		public static void leave() throws Exception {
			click(control(project(), 0));
		}

		public static String awaitActivity(String text) {
			return awaitActivity(project(), text);
		}

		static String awaitActivity(Project project, String text) {
			// The activity label is the first component of the first child of the row panel; this
			// breaks if that layout changes.
			JLabel label = (JLabel) ((Container) control(project, 0).getParent().getParent()
					.getComponent(0)).getComponent(0);
			waitUntil(() -> label.getText().contains(text), "activity " + text);
			return label.getText();
		}

		public static String useToolbar() throws Exception {
			waitUntil(() -> isShown(project(), GROUP), "the toolbar's controls");
			Container bar = ((AVToolbarActions) ActionManager.getInstance()
					.getAction("com.privavik.codetogether.ui.av.AVToolbarActions")).getAvControlsInToolbar().getContent();
			AVHyperlink link = find(bar, AVHyperlink.class).get();
			// One click at (1, 1) with no modifiers, dispatched on the event thread.
			SwingUtilities.invokeAndWait(() -> link.dispatchEvent(
					new MouseEvent(link, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
			MeetingTab tab = await(() -> MeetingTab.opened().stream().filter(MeetingTab::inMeeting).findFirst(),
					"the tab in the meeting");
			// Component 1 of the toolbar content holds the buttons: chat at 0, screen share at 1.
			Container buttons = (Container) bar.getComponent(1);
			AVControlButton share = (AVControlButton) buttons.getComponent(1);
			tab.set("screenshare", "{\"status\":\"ON\"}");
			// Once sharing is on, the join link is hidden.
			waitUntil(() -> share.isVisible() && share.isSelected() && !link.isVisible(), "sharing shown");
			click(share);
			waitUntil(() -> tab.state("screenshare").contains("MUTED") && !share.isSelected(), "sharing stopped");
			tab.set("chat", "{\"unread\":2,\"messages\":true}");
			Component chat = buttons.getComponent(0);
			waitUntil(() -> ((AVControlButton) chat).isSelected(), "unread chat");
			String unread = ((AVControlButton) chat).getToolTipText();
			click(chat);
			// Revealing the chat resets the tab's unread count to 0.
			waitUntil(() -> tab.state("chat").contains("\"unread\":0") && !((AVControlButton) chat).isSelected(),
					"the chat revealed");
			return unread;
		}

		/** The view's row [toggle, headset, chat, screen share, camera, mic] in the CodeTogether tool window. */
		static Component control(Project project, int index) {
			// await keeps retrying until the tool window exists and one of its contents holds the
			// toggle.
			AVToggleButton toggle = await(() -> {
				ToolWindow window = ToolWindowManager.getInstance(project).getToolWindow("CodeTogether");
				for (Content content : window == null ? new Content[0] : window.getContentManager().getContents()) {
					Optional<AVToggleButton> found = find(content.getComponent(), AVToggleButton.class);
					if (found.isPresent()) {
						return found;
					}
				}
				return Optional.empty();
			}, "the audio/video controls");
			// The index counts among the toggle's siblings, the toggle itself being 0.
			return toggle.getParent().getComponent(index);
		}

		static void click(Component button) throws Exception {
			// doClick runs on the event thread, as Swing requires.
			SwingUtilities.invokeAndWait(((AVControlButton) button)::doClick);
		}

		/**
		 * Depth-first; the first match in component order wins.
		 */
		private static <T> Optional<T> find(Component c, Class<T> type) {
			if (type.isInstance(c)) {
				return Optional.of(type.cast(c));
			}
			if (c instanceof Container) {
				for (Component child : ((Container) c).getComponents()) {
					Optional<T> found = find(child, type);
					if (found.isPresent()) {
						return found;
					}
				}
			}
			return Optional.empty();
		}
	}
}
