/*
 * Commands for controlling a meeting: start it from a MeetingDetails record, mute audio or video,
 * rename, stop screensharing, reveal chat, and end it.
 */
package com.privavik.codetogether.av;

public interface IBrowserAVService {

	public static class MeetingDetails {
		public String id;
		public String displayName;
		public String ideName;
	}

	public void startMeeting(MeetingDetails details);

	public void setAudioMuted(boolean mute);

	public void setDisplayName(String userName);

	public void setVideoMuted(boolean mute);

	public void stopScreensharing();

	public void revealChat();

	public void endMeeting();
}
