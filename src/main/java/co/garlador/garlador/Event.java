package co.garlador.garlador;

import android.net.Uri;
import android.support.annotation.Keep;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Event class represents an event that happened in your game, such as a share being opened
 * or a link being clicked.
 */
public class Event implements Serializable {
	/**
	 * The event type, such as {@link EventType#SENT_SHARE_OPENED} or {@link EventType#RECEIVED_SHARE_OPENED}.
	 */
	@Keep
	@JsonField(value = "type")
	public final EventType type;
	@JsonField(value = "data")
	private final Map<String, Object> data;
	@JsonField(value = "isFirstSession")
	private final boolean firstSession;
	@JsonField(value = "createdAt")
	private Date createdAt;
	@JsonField(value = "share")
	private Share share;

	/**
	 * @exclude
	 */
	Event(EventType type, boolean isFirstSession, ParsedLink parsedLink) {
		this.type = type;
		this.firstSession = isFirstSession;
		this.data = new HashMap<>();
		this.data.put("url", parsedLink.url);
		this.data.put("referralCode", parsedLink.referralCode);
	}

	/**
	 * @exclude
	 */
	static ParsedLink parseLink(Uri intentData, CodeResolver codeResolver) {
		StringBuilder url = new StringBuilder();

		boolean isHttps = intentData.getScheme() != null && intentData.getScheme().equals("https");
		List<String> path = intentData.getPathSegments();

		if (path.size() == (isHttps ? 1 : 0)) {
			url.append("/");
		}
		for (int i = isHttps ? 1 : 0; i < path.size(); i++) {
			url.append("/").append(path.get(i));
		}

		if (intentData.getQuery() != null) {
			url.append("?").append(intentData.getQuery());
		}

		if (intentData.getFragment() != null) {
			url.append("#").append(intentData.getFragment());
		}

		// remove the _m referral code parameter
		String realUrl = url.toString().replaceFirst("[?&]_m=[0-9a-zA-Z-_]*", "");

		// replace first & with ? if there is no ? before it
		realUrl = realUrl.replaceFirst("^([^?]*)&", "$1?");

		String simpleRefCode = intentData.getQueryParameter("_m");

		return new ParsedLink(realUrl, codeResolver.resolve(simpleRefCode));
	}

	/**
	 * Returns the object structure of your share that was opened, to be used if you want to access
	 * any keys in its data object.
	 *
	 * @return Returns the object structure of your share that was opened, to be used if you want to access
	 * any keys in its data object.
	 */
	@Keep
	public Share getShare() {
		return share;
	}

	/**
	 * Returns the data object for this event.
	 * <p>
	 * The data object contains data for "url" and "referralCode".
	 * </p>
	 *
	 * @return The data object for the event.
	 */
	@Keep
	public Map<String, Object> getData() {
		return data;
	}

	/**
	 * Returns the "receiverUserId" entry of the data object.
	 */
	@Keep
	public String getReceiverUserId() {
		return (String) getData().get("receiverUserId");
	}

	/**
	 * Returns the "senderUserId" entry of the data object.
	 */
	@Keep
	public String getSenderUserId() {
		return (String) getData().get("senderUserId");
	}

	/**
	 * Returns the {@link ReferralCode} associated with the share that was opened, or null if there is none.
	 *
	 * @return The ReferralCode for this Event.
	 */
	@Keep
	public ReferralCode getReferralCode() {
		return (ReferralCode) getData().get("referralCode");
	}

	/**
	 * Returns the url of the event, without the _m param for the referral code, or "/" if there is none.
	 *
	 * @return The URL for this Event.
	 */
	@Keep
	public String getUrl() {
		String url = (String) getData().get("url");
		return url != null ? url : "/";
	}

	/**
	 * True if this is the first event (session) after the app was installed, false otherwise.
	 * <p>
	 * For {@link EventType#LINK_CLICKED} events, this will always be false.
	 * </p>
	 *
	 * @return Returns true if this is the first event (session) after the app was installed, false otherwise.
	 */
	@Keep
	public boolean isFirstSession() {
		if (type == EventType.LINK_CLICKED) {
			Logger.warn("Event.isFirstSession() is always false for LINK_CLICKED events, this is only useful for SENT_SHARE_OPENED/RECEIVED_SHARE_OPENED", new Object[0]);
			return false;
		}

		return firstSession;
	}

	/**
	 * Returns a Date object for when the event was created.
	 *
	 * @return Returns a Date object for when the event was created.
	 */
	@Keep
	public Date getCreatedAt() {
		return createdAt;
	}

	@Override
	public String toString() {
		return "Event{" +
				"type=" + type +
				", data=" + data +
				", firstSession=" + firstSession +
				", createdAt=" + createdAt +
				", share=" + share +
				'}';
	}

	/**
	 * @exclude
	 */
	static class ParsedLink {
		final String url;
		final ReferralCode referralCode;

		ParsedLink(String url, ReferralCode referralCode) {
			this.url = url;
			this.referralCode = referralCode;
		}
	}
}
