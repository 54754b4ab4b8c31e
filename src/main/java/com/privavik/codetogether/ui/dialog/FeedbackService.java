/*
 * Decides, when a session is ended explicitly, whether to show a feedback dialog, and posts the
 * user's rating as JSON to a feedback endpoint if they submit it. onExplicitSessionEnd stores the
 * session type and id on the shared singleton and consumes the one-shot ignore flag. It then picks
 * the first-use path or the three-week check-in path from timestamps kept in PropertiesComponent.
 * showFeedbackDialog writes those timestamps, runs the modal dialog and hands the HTTP upload to
 * RpcWorkerPool.
 */
package com.privavik.codetogether.ui.dialog;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.comms.RpcWorkerPool;
import com.privavik.codetogether.ui.AuthenticationService;
import com.google.gson.JsonObject;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.application.ApplicationNamesInfo;

import java.text.MessageFormat;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class FeedbackService {

	public static enum FeedbackType {
		HOST, CLIENT
	}

	private static final FeedbackService instance = new FeedbackService();
	private static final String KEY_LAST_FEEDBACK = "com.privavik.codetogether.last.feedback";
	private static final String KEY_FIRST_FEEDBACK = "com.privavik.codetogether.first.feedback";
	/**
	 * Only the exact value "true" in the environment variable always.show.codetogether.feedback
	 * enables this; when set, every explicit session end takes the first-use path.
	 */
	public static final boolean ALWAYS_SHOW_FEEDBACK = "true".equals(System.getenv("always.show.codetogether.feedback"));
	private static final int DAYS_BETWEEN_FEEDBACK = 21; // 3 weeks
	/**
	 * Evaluated once at class load; when true, onExplicitSessionEnd returns before any dialog is
	 * shown.
	 */
	private static boolean IS_RIDER = "Rider".equalsIgnoreCase(ApplicationNamesInfo.getInstance().getProductName());
	
	public static FeedbackService getInstance() {
		return instance;
	}

	/**
	 * These fields are read by the upload lambda when it runs, not when it is queued, so a later
	 * onExplicitSessionEnd before the task runs changes the session id and type that are sent.
	 */
	private FeedbackType feedbackType;
	private String uuid;
	/**
	 * One-shot flag set through setIgnoreNextFeedbackRequest and cleared by the next
	 * onExplicitSessionEnd that gets past the Rider check.
	 */
	private boolean ignoreNextFeedbackRequest;

	private FeedbackService() {
	}

	public void onExplicitSessionEnd(FeedbackType feedbackType, String uuid) {
		this.feedbackType = feedbackType;
		this.uuid = uuid;

		// only ask for feedback if not Rider
		if (IS_RIDER) {
			// Returning here also leaves ignoreNextFeedbackRequest set for a later call.
			return;
		}

		// The value is copied before it is cleared, so this call still honors the flag while the
		// following call does not.
		boolean ignoreFeedback = this.ignoreNextFeedbackRequest;

		if (ignoreNextFeedbackRequest) {
			ignoreNextFeedbackRequest = false;
		}

		PropertiesComponent props = PropertiesComponent.getInstance();
		if (isFirstFeedback(props) || ALWAYS_SHOW_FEEDBACK) {
			showFeedbackDialog(props, "firstuse", true, ignoreFeedback);
		} else if (isTimeForMoreFeedback(props)) {
			showFeedbackDialog(props, "checkingin", false, ignoreFeedback);
		}

	}

	private void showFeedbackDialog(PropertiesComponent props, String triggerID, boolean firstUse, boolean ignoreFeedback) {

		// Returning before the timestamps are written leaves the schedule unchanged, so an ignored
		// first-use request is asked again at the next session end.
		if (ignoreFeedback) {
			return;
		}

		long now = System.currentTimeMillis();
		// The first-use key is written only here, so isFirstFeedback turns false once the first
		// dialog is shown, whatever the user answers.
		if (firstUse) {
			props.setValue(KEY_FIRST_FEEDBACK, String.valueOf(now));
		}
		props.setValue(KEY_LAST_FEEDBACK, String.valueOf(now));

		FeedbackDialog dialog = new FeedbackDialog();
		// showAndGet blocks until the modal dialog closes, and the user's choices are read only
		// after that.
		dialog.showAndGet();

		// send rating to server if needed.
		if (dialog.isSendFeedBack()) {

			String comment = dialog.getComment();
			String email = dialog.getEmail();
			boolean thumbsUp = dialog.getThumbState();

			// send the feedback indirectly so it doesn't stall the UI
			RpcWorkerPool.getInstance().add(() -> {
				try {
					String uri = "https://www.feedback.example/wp-json/plugin/restapi/v1/surveys/rating";
					HttpPost postMethod = new HttpPost(uri);
					HttpClientBuilder clientBuilder = HttpClientBuilder.create();
					// The HttpClientContext returned for this URI is the one passed to execute
					// below.
					HttpClientContext httpClientContext = AuthenticationService.setupProxies(clientBuilder, uri);
					CloseableHttpClient apacheHttpClient = clientBuilder.build();
					// When there is no token, the request goes out without an Authorization
					// header.
					if (AuthenticationService.getInstance().getToken() != null) {
						postMethod.addHeader("Authorization", "Bearer " + AuthenticationService.getInstance().getToken());
					}

					JsonObject obj = new JsonObject();
					obj.addProperty("session_id", uuid);
					// For example, HOST is sent as "host".
					obj.addProperty("feedback_type", feedbackType.name().toLowerCase());
					obj.addProperty("trigger_id", triggerID);
					obj.addProperty("plugin_version", CodeTogetherCore.getVersion());
					// A thumbs up maps to 5 and a thumbs down to 1; no other rating values are
					// sent.
					obj.addProperty("rating", thumbsUp ? 5 : 1);
					obj.addProperty("ide", "jetbrains");
					// Any failure while reading product info is swallowed and only drops
					// device_fingerprint, which is the product name, a space, then major.minor.
					try {
						String productName = ApplicationNamesInfo.getInstance().getFullProductNameWithEdition();
						String versionName = ApplicationInfo.getInstance().getMajorVersion() + "."
								+ ApplicationInfo.getInstance().getMinorVersion();

						if (productName != null && versionName != null) {
							obj.addProperty("device_fingerprint", MessageFormat.format("{0} {1}", productName, versionName));
						}
					} catch (Exception e) {
					}

					String commentToSend = comment;
					// A comment of 0 or 1 characters is not sent, and the email is dropped with
					// it; comment "ok" plus an email of two or more characters is sent as "ok", a
					// newline, "email: " and the email.
					if (commentToSend != null && commentToSend.length() > 1) {
						if (email != null && email.length() > 1) {
							commentToSend += "\nemail: " + email;
						}

						obj.addProperty("comments", commentToSend);
					}

					postMethod.setEntity(new StringEntity(obj.toString(), ContentType.APPLICATION_JSON));
					HttpResponse response = apacheHttpClient.execute(postMethod, httpClientContext);
					int statusCode = response.getStatusLine().getStatusCode();
					// Any status other than 200, including other 2xx codes, is only logged and
					// never retried.
					if (statusCode != 200) {
						CodeTogetherCore.log("Could not send feedback; received HTTP response " + statusCode);
					}
				} catch (Exception e) {
					CodeTogetherCore.log("Could not send feedback on CodeTogether usage", e);
				}
			});
		}
	}

	private boolean isFirstFeedback(PropertiesComponent props) {
		// A missing key reads as "-1", meaning no first-use dialog has been shown yet.
		return Long.parseLong(props.getValue(KEY_FIRST_FEEDBACK, "-1")) == -1;
	}

	private boolean isTimeForMoreFeedback(PropertiesComponent props) {
		// With a last feedback time T, this returns true only once the current time passes T plus
		// 21 calendar days; a missing or non-positive value returns false.
		long lastFeedback = Long.parseLong(props.getValue(KEY_LAST_FEEDBACK, "-1"));
		if (lastFeedback > 0) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(lastFeedback);
			cal.add(Calendar.DATE, DAYS_BETWEEN_FEEDBACK);
			return System.currentTimeMillis() > cal.getTimeInMillis();
		} else {
			return false;
		}
	}

	/**
	 * Affects only the next onExplicitSessionEnd call that is not returned early for Rider.
	 */
	public void setIgnoreNextFeedbackRequest(boolean ignoreNextFeedbackRequest) {
		this.ignoreNextFeedbackRequest = ignoreNextFeedbackRequest;
	}
}
