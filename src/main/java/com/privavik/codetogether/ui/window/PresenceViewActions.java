/*
 * Builds the context-action sets for the presence tree rows, choosing host or guest variants from
 * the renderer's concrete type. Each action pairs a label and icon name with a lambda that
 * forwards the clicked row's element to the renderer. The sets that depend on hosting or on
 * `renderer` are built in the constructor, and the rest are built by field initializers. Field
 * initializers run in textual order before the constructor body, so every action field is already
 * assigned when the constructor groups them. The team-upsell action also builds a notification
 * whose buttons depend on the trial and renewal state.
 */
package com.privavik.codetogether.ui.window;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.structs.EditLocation;
import com.privavik.codetogether.apis.structs.Room;
import com.privavik.codetogether.apis.structs.TerminalContext;
import com.privavik.codetogether.ports.PortDetail;
import com.privavik.codetogether.ui.action.InviteUserAction;
import com.privavik.codetogether.ui.teams.services.TeamContainer;
import com.privavik.codetogether.ui.teams.services.TeamContainerManager;
import com.privavik.codetogether.ui.tree.IStyledTreeAction;
import com.privavik.codetogether.ui.tree.StyledTreeActionSets;
import com.privavik.codetogether.util.CodeTogetherNotifier;
import com.intellij.ide.BrowserUtil;
import com.intellij.notification.Notification;
import com.intellij.openapi.project.Project;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Host and guest differ here: the host gets "Stop Sharing", terminal stop-sharing and editable
 * port lists, while the guest gets "Leave Session", terminal write requests and port
 * connect/disconnect.
 */
public class PresenceViewActions extends StyledTreeActionSets {

	private AbstractPresenceViewRenderer renderer;
	/**
	 * Fixed at construction, so a renderer swapped later would not change which variants were
	 * built.
	 */
	private boolean hosting;

	public PresenceViewActions(AbstractPresenceViewRenderer renderer) {
		this.renderer = renderer;
		this.hosting = renderer instanceof PresenceViewHostRenderer;

		// The lambda reads the constructor parameter, so it always targets the renderer given
		// here.
		stopSession = action( hosting ? "Stop Sharing" : "Leave Session", "close-box-outline", (e) -> renderer.disconnect() );

		// Fetched eagerly because `inviteOthersTeams` needs it as soon as the action fires.
		teamContainer = TeamContainerManager.getInstance().getFor(renderer.project);
		inviteOthersTeams = action( "Invite Team Members", "user-plus-solid",
				(e) -> teamContainer.getManager().inviteTeamMembers(InviteUserAction.getInviteUrl(renderer.project)) );

		// Group rows pass null as the first argument, apart from the action list. Leaf rows repeat
		// one action there, such as `inviteOthersTeams` here.
		groupSessionTeams = new StyledTreeActionSet(null,inviteOthersTeams,inviteByURL,stopSession);
		leafInviteTeams = new StyledTreeActionSet(inviteOthersTeams, inviteOthersTeams, inviteByURL);

		groupSessionNoTeams = new StyledTreeActionSet(null,inviteByURL,stopSession);
		leafInviteNoTeams = new StyledTreeActionSet(inviteByURL, inviteByURL);
		leafStopSession = new StyledTreeActionSet(stopSession, stopSession);
		if( hosting ) {
			leafTerminal = new StyledTreeActionSet(focusTerminal, focusTerminal, stopSharingTerminal);
		} else {
			leafTerminal = new StyledTreeActionSet(focusTerminal, focusTerminal, requestWriteTerminal);
		}
		leafTerminalFocus = new StyledTreeActionSet(focusTerminal, focusTerminal);
		if( hosting ) {
			leafPort = new StyledTreeActionSet(startSharePort, startSharePort);
			// Only the stop action is listed, with no first action, the same shape as the group
			// rows.
			leafStopSharePort = new StyledTreeActionSet(null, stopSharePort);
			leafAddPort = new StyledTreeActionSet(null, refreshPorts, addManualPort);
			leafRemoveSharePort = new StyledTreeActionSet(startSharePort, startSharePort, removeManualPort);
			leafRemoveInActivePort = new StyledTreeActionSet(null, removeManualPort);
			leafPortNoTeams = new StyledTreeActionSet(teamUpsellAction, teamUpsellAction);
		} else {
			leafPort = new StyledTreeActionSet(connectSharePort, connectSharePort);
			leafStopSharePort = new StyledTreeActionSet(null, disconnectSharePort);
			// Guests get no add or remove port sets, so callers must handle these three fields
			// being null.
			leafAddPort = null;
			leafRemoveSharePort = null;
			leafRemoveInActivePort = null;
			leafPortNoTeams = new StyledTreeActionSet(teamUpsellAction, teamUpsellAction);
		}
	}

	public Project getProject() {
		return renderer.project;
	}

	private final TeamContainer teamContainer;
	/**
	 * Separate from `teamContainer`: filled lazily by `getContainer`, and a null lookup is retried
	 * on the next call.
	 */
	private TeamContainer container;
	
	public TeamContainer getContainer()
	{
		if ( container == null )
		{
			container = TeamContainerManager.getInstance().getFor(getProject());
		}
		return container;
	}

	/**
	 * Field-initializer lambdas read the `renderer` field when they run, not when they are
	 * created, so assigning it later in the constructor still works.
	 */
	private final IStyledTreeAction inviteByURL = action("Copy Invite URL", "clipboard-outline",
        (e) -> { renderer.copyURLToClipboard(); });
    private final IStyledTreeAction inviteOthersTeams;

    private final IStyledTreeAction tryLocally = action("Try in Local Browser", "external-link-alt",
        (e) -> { renderer.handleOpenLocally().run(); });

    private final IStyledTreeAction stopSession;

    /**
     * The row element is cast to `Room`, so this action must only be attached to rows holding a
     * `Room`, or a ClassCastException follows. The same holds for the other casting actions below.
     */
    private final IStyledTreeAction joinRoom = action("Join Cursor", "inbox-arrow-down",
        (e) -> { renderer.moveToRoom((Room)e); });
    private final IStyledTreeAction followOther = action("Follow Driver", "ios-eye",
        (e) -> { renderer.followOther();} );
    private final IStyledTreeAction forceFollow = action("Force to Follow You", "inbox-arrow-down",
        (e) -> { renderer.forceFollow();} );
    private final IStyledTreeAction viewRoom = action("View Cursor Location", "ios-eye",
        (e) -> { renderer.openFileLocation((Room)e);});
    private final IStyledTreeAction goAlone  = action("Go to Your Own Cursor", "fork-repo",
        (e) -> { renderer.codeAlone(); });

    private final IStyledTreeAction openModifiedFile = action("Open Modified File", "file-document",
        (e) -> { renderer.openEditLocation((EditLocation)e); });

    private final IStyledTreeAction stopSharingTerminal = action("Stop Sharing", "close-box-outline",
        (e) -> renderer.stopSharingTerminal((TerminalContext)e));

    private final IStyledTreeAction focusTerminal = action("Focus Terminal", "ios-eye",
        (e) -> renderer.focusTerminal((TerminalContext)e));

    /**
     * The extra lambda ignores the row element and asks the renderer whether write access can
     * currently be requested.
     */
    private final IStyledTreeAction requestWriteTerminal = action("Request Write Access", "file-document",
        (e) -> renderer.requestWriteTerminal((TerminalContext)e),
        (e) -> renderer.canRequestWriteTerminal());

    private final IStyledTreeAction startSharePort = action("Share Port", "share",
        (e) -> { renderer.startPortShare((PortDetail)e);} );
    private final IStyledTreeAction stopSharePort = action("Stop Sharing Server", "close-box-outline",
        (e) -> renderer.stopPortShare((PortDetail)e));
    /**
     * Guests connect through the same renderer call the host uses to share, `startPortShare`, and
     * disconnect through `stopPortShare`.
     */
    private final IStyledTreeAction connectSharePort = action("Connect Server", "connect",
        (e) -> { renderer.startPortShare((PortDetail)e);} );
    private final IStyledTreeAction disconnectSharePort = action("Disconnect Server", "disconnect",
        (e) -> renderer.stopPortShare((PortDetail)e));

    private final IStyledTreeAction addManualPort = action("Add Server", "plus",
        (e) -> renderer.addPort());
    private final IStyledTreeAction refreshPorts = action("Refresh", "refresh",
        (e) -> renderer.refreshPorts());
    private final IStyledTreeAction removeManualPort = action("Remove Server", "close",
        (e) -> renderer.removePort((PortDetail)e));

    /**
     * Builds a confirmation notification each time it is clicked, with the upsell details read
     * fresh from the renderer.
     */
    private final IStyledTreeAction teamUpsellAction = action("Team members only", "people",
        (e) -> {
            AbstractPresenceViewRenderer.UpsellDetails upsellDetails = renderer.getUpsellDetails();

            String text = "Start Team";
            String strTitle = "Team Members Only";
            String strMessage = "CodeTogether can securely share local servers to guests. Upgrade to CodeTogether Teams to unlock this advanced feature?";

            // The button runnables need the notification, but it exists only after `showConfirm`
            // returns, so they share this holder and check it for null.
            AtomicReference<Notification> notification= new AtomicReference<>();

            Runnable[] actions  = new Runnable[] {
                () -> {
                    // The balloon is hidden before the browser opens, so it closes even when
                    // `browse` throws. The exception is only logged.
                    if( notification.get() != null ) { notification.get().hideBalloon(); }
                    try {
                        // open the upsell URL in the browser
                        if( upsellDetails.url != null ) {
                            BrowserUtil.browse(upsellDetails.url);
                        }
                    } catch (Exception ignored) {
                        CodeTogetherCore.log(ignored);
                    }
                },
                () -> { if( notification.get() != null ) { notification.get().hideBalloon(); } },
            };

            String[] options = new String[] { text, "Close" };

            // Example: trial true gives "Start Team" and "Close". Trial false with a URL gives
            // "Renew Team" and "Close". Trial false without a URL gives only "Close", a close-only
            // runnable and the ask-your-owner message.
            if( !upsellDetails.trial ) {
                if( upsellDetails.url != null ) {
                    text = "Renew Team";
                    options = new String[] { text, "Close" };
                } else {
                    text = "Close";
                    options = new String[] { text };
                    // Replaced so that `options` and `actions` stay the same length: two and two,
                    // or one and one.
                    actions = new Runnable[] {
                        () -> {
                            if( notification.get() != null ) { notification.get().hideBalloon(); }
                        }
                    };
                    strMessage = "CodeTogether can securely share local servers to guests. Ask your Team owner to renew your CodeTogether Teams account to unlock this advanced feature.";
                }
            }

            final String finalMessage = strMessage;
            final String[] finalOptions = options;
            final Runnable[] finalActions = actions;

            notification.set( CodeTogetherNotifier.showConfirm(strTitle, finalMessage, renderer.project,
                finalOptions, finalActions));
        });

	public final StyledTreeActionSet groupSessionTeams;
	public final StyledTreeActionSet groupSessionNoTeams;

	public final StyledTreeActionSet leafInviteTeams;
	public final StyledTreeActionSet leafInviteNoTeams;

	public final StyledTreeActionSet leafTerminal;
	public final StyledTreeActionSet leafTerminalFocus;

	public final StyledTreeActionSet leafPortNoTeams;
	public final StyledTreeActionSet leafPort;
	public final StyledTreeActionSet leafStopSharePort;
	public final StyledTreeActionSet leafAddPort;
	public final StyledTreeActionSet leafRemoveSharePort;
	public final StyledTreeActionSet leafRemoveInActivePort;

	/**
	 * Built by a field initializer because `tryLocally` is declared above it and does not depend
	 * on hosting.
	 */
	public final StyledTreeActionSet leafTryLocally = new StyledTreeActionSet(tryLocally, tryLocally);
	public final StyledTreeActionSet leafStopSession;

    /**
     * Holds no actions at all, only a null first argument, as do `leafYourRoom` and `groupFiles`.
     */
    public final StyledTreeActionSet groupRooms = new StyledTreeActionSet(null);
    public final StyledTreeActionSet leafYourRoom = new StyledTreeActionSet(null);
    public final StyledTreeActionSet leafOtherRoom = new StyledTreeActionSet(joinRoom, joinRoom, viewRoom);

    public final StyledTreeActionSet leafNewRoom = new StyledTreeActionSet(goAlone, goAlone);

    /**
     * Only one argument is passed, so this set lists no actions after it, unlike the leaf sets
     * that repeat their action.
     */
    public final StyledTreeActionSet leafFollowOther = new StyledTreeActionSet(followOther);
    public final StyledTreeActionSet leafForceFollow = new StyledTreeActionSet(forceFollow);

    public final StyledTreeActionSet groupFiles = new StyledTreeActionSet(null);
    public final StyledTreeActionSet leafFile = new StyledTreeActionSet(openModifiedFile, openModifiedFile);
	
}
