/*
 * Listener contract that receives a backend status change, plus the user, video, audio,
 * screenshare and chat status objects defined in IBrowserAVEvents.
 */
package com.privavik.codetogether.av;

public interface IBrowserAVListener {
	void statusChanged(BrowserAVService.BackendAVStatus status);
	void usersChanged(IBrowserAVEvents.UsersStatus evt);
	void videoChanged(IBrowserAVEvents.VideoStatus evt);
	void audioChanged(IBrowserAVEvents.AudioStatus evt);
	void screenshareChanged(IBrowserAVEvents.ScreenshareStatus evt);
	void chatChanged(IBrowserAVEvents.ChatStatus evt);
}
