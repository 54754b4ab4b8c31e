/*
 * Declares the callbacks fired as a session changes, and the mutable status objects they carry.
 * Until a sender fills them in, device states start at NA, user and unread counts at zero,
 * activity at null, and the messages flag at false. IBrowserAVListener reuses these same status
 * types.
 */
package com.privavik.codetogether.av;

public interface IBrowserAVEvents {

	public static enum DeviceStatus {
		ON, MUTED, NA
	};

	public static class UsersStatus {
		public int connectedUsers = 0;
		public String activity = null;
	}

	public static class ScreenshareStatus {
		public DeviceStatus status = DeviceStatus.NA;
	}

	public static class AudioStatus {
		public DeviceStatus status = DeviceStatus.NA;
	}

	public static class VideoStatus {
		public DeviceStatus status = DeviceStatus.NA;
	}

	public static class ChatStatus {
		public int unread = 0;
		public boolean messages = false;
	}

	void joinedSession();
	
	void usersChanged(UsersStatus event);

	void videoChanged(VideoStatus event);

	void audioChanged(AudioStatus event);

	void screenshareChanged(ScreenshareStatus event);

	void chatChanged(ChatStatus event);

	void displayNameChanged(String event);
}
