/*
 * Contract for the authentication backend: whether the user is signed in, plus the token, email,
 * display name and system ID. The nested Credentials value carries either plain login input or
 * registration input with a username and an insiders opt-in.
 */
package com.privavik.codetogether.ui;

public interface IAuthenticationService {
	public static class Credentials {
		private final String user;
		private final String password;
		/**
		 * Set to true only by the four-argument constructor, so it tells a registration apart from
		 * a plain login.
		 */
		private boolean register;
		private String username;
		private boolean joinInsiders;
		
		public Credentials(String user, String password) {
			this.user = user;
			this.password = password;
		}
		
		public Credentials(String user, String password, String username, boolean joinInsiders) {
			this.user = user;
			this.password = password;
			this.username = username;
			this.joinInsiders = joinInsiders;
			this.register = true;
		}

		public String getUser() {
			return user;
		}

		public String getPassword() {
			return password;
		}
		
		public String getUsername() {
			return username;
		}
		
		public boolean isJoinInsiders() {
			return joinInsiders;
		}
		
		public boolean isRegister() {
			return register;
		}

	}
	
	boolean isAuthenticated();
	
	String getToken();

	String getEmail();
	
	String getUserName(String defaultUsername);

	void setUserName(String username);
	
	void setUserName(String username, boolean notifyOthers);
	
	String getSystemID();
	
}
