/*
 * An abstract base for strips of audio, video, chat and screen-share controls. They mirror a
 * BrowserAVService's status through AVControlButtons and pass button clicks to the browser
 * controller. The constructor builds the main, activity and control panels through abstract fill
 * hooks. Those hooks run before subclass constructors and field initializers, so subclasses must
 * create their widgets inside the hooks. connect binds the instance to the project's service once,
 * registers it as a listener and renders every current status. Later listener callbacks re-render
 * on the UI thread, and subclasses decide layout and visibility whenever the status changes or the
 * panel is resized.
 */
package com.privavik.codetogether.ui.av;

import com.privavik.codetogether.av.BrowserAVService;
import com.privavik.codetogether.av.BrowserAVService.BackendAVStatus;
import com.privavik.codetogether.av.BrowserAVServiceManager;
import com.privavik.codetogether.av.IBrowserAVEvents.AudioStatus;
import com.privavik.codetogether.av.IBrowserAVEvents.ChatStatus;
import com.privavik.codetogether.av.IBrowserAVEvents.DeviceStatus;
import com.privavik.codetogether.av.IBrowserAVEvents.ScreenshareStatus;
import com.privavik.codetogether.av.IBrowserAVEvents.UsersStatus;
import com.privavik.codetogether.av.IBrowserAVEvents.VideoStatus;
import com.privavik.codetogether.av.IBrowserAVListener;
import com.privavik.codetogether.ui.util.GridBagConstraintsFactory;
import com.privavik.codetogether.util.UIUtils;
import com.intellij.openapi.project.Project;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.MatteBorder;

public abstract class AVControls implements IBrowserAVListener {
    /**
     * Null until connect. The render methods and the button actions read it.
     */
    protected BrowserAVService service;

    protected JPanel controlPanel;

    protected AVControlButton audio;
    protected AVControlButton video;
    protected AVControlButton chat;
    protected AVControlButton screenshare;
    protected AVControlButton headphones;

    protected JPanel mainPanel;
    protected JPanel activityPanel;
    /**
     * Minimum width of the main panel with both sub-panels on one row, measured once right after
     * they are filled.
     */
    protected int singleRowMinWidth;
    protected boolean firstPaint = true;
    protected boolean singleRowMode = false;
    protected Color background;

    public AVControls() {
        createContents();
    }

    /**
     * Binding happens once: later calls, even with another project, return early. The listener is
     * registered before the initial render, so changes after this point still arrive as
     * asynchronous re-renders.
     */
    public synchronized void connect(Project project) {
        if (service != null) {
            return;
        }

        service = BrowserAVServiceManager.getInstance().getService(project);

        setupListeners();
        renderStatus(this.service.getGeneralStatus());
        renderAudio(this.service.getAudioStatus());
        renderVideo(this.service.getVideoStatus());
        renderScreenshare(this.service.getScreenshareStatus());
        renderChat(this.service.getChatStatus());
        renderUsers(this.service.getUsersStatus());
    }

    protected abstract void fillActivityPanel(JPanel panel);

    protected abstract void fillControlsPanel(JPanel panel);

    protected abstract void checkVisibilityAndWrapping(BackendAVStatus status);

    protected abstract MatteBorder createBorder();

    private void setupListeners() {
        this.service.addListener(this);
    }

    /**
     * Both fill hooks run from the base constructor. A null border means the main panel keeps its
     * default border. The activity panel stretches on the west and the control panel keeps its
     * natural size on the east, and both share extra width through weightx 1.
     */
    private void createContents() {
        mainPanel = new JPanel(new GridBagLayout());
        MatteBorder border = this.createBorder();
        if (border != null) {
            mainPanel.setBorder(border);
        }

        activityPanel = new JPanel(new GridBagLayout());
        controlPanel = new JPanel(new GridBagLayout());
        this.fillActivityPanel(activityPanel);
        this.fillControlsPanel(controlPanel);

        mainPanel.add(activityPanel,
            GridBagConstraintsFactory.fillDefaults().anchor(GridBagConstraints.WEST).fill(GridBagConstraints.HORIZONTAL)
                .gridx(0).weightx(1).create());
        mainPanel.add(controlPanel, GridBagConstraintsFactory.fillDefaults().anchor(GridBagConstraints.EAST)
            .fill(GridBagConstraints.NONE).gridx(1).weightx(1).create());

        singleRowMinWidth = mainPanel.getMinimumSize().width;

        // Every resize re-checks layout against the service's current general status.
        mainPanel.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                AVControls.this.checkVisibilityAndWrapping(AVControls.this.service.getGeneralStatus());
            }
        });
    }

    /**
     * Places buttons from right to left by decrementing gridx. Starting at 4 gives chat 4,
     * screenshare 3, video 2 and audio 1, so the row reads audio, video, screenshare, chat.
     */
    protected void createAVControls(JPanel panel, Insets insets, int gridx) {
        chat = new AVControlButton("chat", "Mute your microphone",
            (isSelected) -> this.service.controller().ifPresent((browser) -> browser.revealChat()));

        // With focus painting off, a click never toggles chat; its selection comes only from
        // renderChat.
        chat.setFocusPainted(false);

        panel.add(chat, getButtonConstraints(insets, gridx--));

        // A selected button means sharing is on. A click stops sharing and disables the button
        // until renderScreenshare sees ON again.
        screenshare = new AVControlButton("screen", "Mute your microphone", (isSelected) -> {
            if (isSelected) {
                this.service.controller().ifPresent((browser) -> browser.stopScreensharing());
                screenshare.setEnabled(false);
            }
        });
        panel.add(screenshare, getButtonConstraints(insets, gridx--));

        // The pre-click selection doubles as the mute flag: clicking while on (selected) mutes.
        // The button then toggles locally, and the next rendered status settles it.
        video = new AVControlButton("video", "Mute your microphone",
            (isSelected) -> this.service.controller().ifPresent((browser) -> browser.setVideoMuted(isSelected)));
        panel.add(video, getButtonConstraints(insets, gridx--));

        audio = new AVControlButton("mic", "Mute your microphone",
            (isSelected) -> this.service.controller().ifPresent((browser) -> browser.setAudioMuted(isSelected)));
        panel.add(audio, getButtonConstraints(insets, gridx--));
    }

    protected GridBagConstraints getButtonConstraints(Insets insets, int gridx) {
        return GridBagConstraintsFactory.fillDefaults().anchor(GridBagConstraints.EAST).fill(GridBagConstraints.NONE)
            .gridx(gridx).insets(insets).create();
    }

    public JComponent getContent() {
        return mainPanel;
    }

    /**
     * Buttons ignore this color, because AVControlButton always reports the panel background.
     */
    public void setBackground(Color background) {
        this.background = background;
        this.mainPanel.setBackground(background);
        this.activityPanel.setBackground(background);
        this.controlPanel.setBackground(background);
    }

    /**
     * Callbacks may arrive off the UI thread. Each one defers its render through
     * UIUtils.runInUIAsync with the status object it received.
     */
    @Override
    public void statusChanged(final BackendAVStatus status) {
        UIUtils.runInUIAsync(() -> this.renderStatus(status));
    }

    @Override
    public void usersChanged(final UsersStatus users) {
        UIUtils.runInUIAsync(() -> this.renderUsers(users));
    }

    @Override
    public void videoChanged(final VideoStatus video) {
        UIUtils.runInUIAsync(() -> this.renderVideo(video));
    }

    @Override
    public void audioChanged(final AudioStatus audio) {
        UIUtils.runInUIAsync(() -> this.renderAudio(audio));
    }

    @Override
    public void chatChanged(final ChatStatus chat) {
        UIUtils.runInUIAsync(() -> this.renderChat(chat));
    }

    @Override
    public void screenshareChanged(final ScreenshareStatus screenshare) {
        UIUtils.runInUIAsync(() -> this.renderScreenshare(screenshare));
    }

    protected void hide(final boolean hideUI) {
        mainPanel.setVisible(!hideUI);
    }

    /**
     * ON also refreshes the headphones from the service's current users status. NA hides the
     * controls, while every other status shows them. The subclass then adjusts visibility and
     * wrapping.
     */
    protected void renderStatus(final BackendAVStatus status) {
        switch (status) {
            case ON:
                UsersStatus usersStatus = this.service.getUsersStatus();
                renderUsers(usersStatus);
                break;

            default:
                break;
        }

        boolean hideUI = status == BackendAVStatus.NA;
        hide(hideUI);
        this.checkVisibilityAndWrapping(status);
    }

    /**
     * headphones is created by a subclass, not here. Precedence: not ON gives unselected "not on
     * audio". Then an activity containing " talking" selects the button and shows that activity as
     * the tooltip. Anything else shows "connected".
     */
    protected void renderUsers(UsersStatus usersStatus) {
        if (this.service.getGeneralStatus() != BackendAVStatus.ON) {
            this.headphones.setSelected(false);
            this.headphones.setToolTipText("You are not on audio");
        } else if (usersStatus.activity != null && usersStatus.activity.contains(" talking")) {
            this.headphones.setSelected(true);
            this.headphones.setToolTipText(usersStatus.activity);
        } else {
            this.headphones.setSelected(false);
            this.headphones.setToolTipText("You are connected to audio");
        }
    }

    /**
     * A null status is handled like NA: unselected and disabled. MUTED is enabled and unselected,
     * ON is enabled and selected, and any other value leaves the button as it was.
     */
    protected void renderVideo(final VideoStatus videoStatus) {
        if (videoStatus.status == null) {
            this.video.setSelected(false);
            this.video.setEnabled(false);
            this.video.setToolTipText("No camera detected or not authorized");
            return;
        }

        switch (videoStatus.status) {
            case MUTED:
                this.video.setSelected(false);
                this.video.setEnabled(true);
                this.video.setToolTipText("Your camera is turned off");
                break;

            case NA:
                this.video.setSelected(false);
                this.video.setEnabled(false);
                this.video.setToolTipText("No camera detected or not authorized");
                break;

            case ON:
                this.video.setSelected(true);
                this.video.setEnabled(true);
                this.video.setToolTipText("Your camera is enabled");
                break;

            default:
                break;

        }
    }

    /**
     * Same mapping as renderVideo, applied to the microphone button.
     */
    protected void renderAudio(final AudioStatus audioStatus) {
        if (audioStatus.status == null) {
            this.audio.setSelected(false);
            this.audio.setEnabled(false);
            this.audio.setToolTipText("No microphone detected or not authorized");
            return;
        }

        switch (audioStatus.status) {
            case MUTED:
                this.audio.setSelected(false);
                this.audio.setEnabled(true);
                this.audio.setToolTipText("Your microphone is muted");
                break;

            case NA:
                this.audio.setSelected(false);
                this.audio.setEnabled(false);
                this.audio.setToolTipText("No microphone detected or not authorized");
                break;

            case ON:
                this.audio.setSelected(true);
                this.audio.setEnabled(true);
                this.audio.setToolTipText("Your microphone is enabled");
                break;

            default:
                break;

        }
    }

    /**
     * Only ON enables the button, and null or any other status disables it. From here sharing can
     * only be stopped, never started.
     */
    protected void renderScreenshare(final ScreenshareStatus screenshareStatus) {
        if (screenshareStatus.status != null && screenshareStatus.status == DeviceStatus.ON) {
            this.screenshare.setEnabled(true);
            this.screenshare.setSelected(true);
            this.screenshare.setToolTipText("You are sharing your screen");
        } else {
            this.screenshare.setEnabled(false);
            this.screenshare.setSelected(false);
            this.screenshare.setToolTipText("Use the browser to share your screen");
        }
    }

    /**
     * Unread messages take precedence over the messages flag. One unread gives the singular text,
     * and three give "You have 3 unread messages in browser". Zero unread with messages gives an
     * enabled, unselected button; otherwise the button is disabled.
     */
    private void renderChat(final ChatStatus chatStatus) {
        if (chatStatus.unread > 0) {
            this.chat.setSelected(true);
            this.chat.setEnabled(true);
            if (chatStatus.unread == 1) {
                this.chat.setToolTipText("You have 1 unread message in browser");
            } else {
                this.chat.setToolTipText("You have " + chatStatus.unread + " unread messages in browser");
            }
        } else if (chatStatus.messages) {
            this.chat.setSelected(false);
            this.chat.setEnabled(true);
            this.chat.setToolTipText("You have read all messages in browser");
        } else {
            this.chat.setSelected(false);
            this.chat.setEnabled(false);
            this.chat.setToolTipText("There are no messages");
        }
    }

    /**
     * The base reports the main panel's visibility; subclasses may track hiding differently.
     */
    public boolean isHidden() {
        return !mainPanel.isVisible();
    }

    /**
     * Uses service, so connect must have run first.
     */
    public void dispose() {
        this.service.removeListener(this);
    }
}
