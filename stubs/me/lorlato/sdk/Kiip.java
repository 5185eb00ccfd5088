// Stand-in for the rewards ad SDK (its maker's, not fetched): plain and local, with no network.
package me.lorlato.sdk;

import android.content.Context;

import java.util.Date;

/** Keeps the app's key and the user's details; sessions and moments are decided here. */
public class Kiip {
	private static Kiip sInstance;

	private final String mAppKey;
	private final String mAppSecret;
	private OnSwarmListener mOnSwarmListener;
	private OnContentListener mOnContentListener;
	private boolean mSessionStarted;

	private String mAlias;
	private Date mBirthday;
	private String mEmail;
	private String mGender;

	private Kiip(String appKey, String appSecret) {
		mAppKey = appKey;
		mAppSecret = appSecret;
	}

	public static Kiip init(Context context, String appKey, String appSecret) {
		return new Kiip(appKey, appSecret);
	}

	public static Kiip getInstance() {
		return sInstance;
	}

	public static void setInstance(Kiip kiip) {
		sInstance = kiip;
	}

	public void setOnSwarmListener(OnSwarmListener listener) {
		mOnSwarmListener = listener;
	}

	public void setOnContentListener(OnContentListener listener) {
		mOnContentListener = listener;
	}

	public void startSession(Callback callback) {
		if (isEmpty(mAppKey) || isEmpty(mAppSecret)) {
			callback.onFailed(this, new Exception("Missing app key or app secret"));
			return;
		}
		mSessionStarted = true;
		callback.onFinished(this, null);
	}

	public void endSession(Callback callback) {
		if (!mSessionStarted) {
			callback.onFailed(this, new Exception("No session was started"));
			return;
		}
		mSessionStarted = false;
		callback.onFinished(this, null);
	}

	public void saveMoment(String momentId, Callback callback) {
		if (isEmpty(momentId)) {
			callback.onFailed(this, new Exception("Missing moment id"));
			return;
		}
		// Each moment with an id gets a new poptart at once in this stub, while the real SDK asks
		// its server and may pass null when no reward is offered.
		callback.onFinished(this, new Poptart(new Notification(), new Modal()));
	}

	public void saveMoment(String momentId, double value, Callback callback) {
		// The value is ignored here, unlike the real SDK, which sends it along with the moment.
		saveMoment(momentId, callback);
	}

	public String getAlias() {
		return mAlias;
	}

	public void setAlias(String alias) {
		mAlias = alias;
	}

	public Date getBirthday() {
		return mBirthday;
	}

	public void setBirthday(Date birthday) {
		mBirthday = birthday;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String email) {
		mEmail = email;
	}

	public String getGender() {
		return mGender;
	}

	public void setGender(String gender) {
		mGender = gender;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public interface Callback {
		void onFailed(Kiip kiip, Exception exception);

		void onFinished(Kiip kiip, Poptart poptart);
	}

	public interface OnSwarmListener {
		void onSwarm(Kiip kiip, String momentId);
	}

	public interface OnContentListener {
		void onContent(Kiip kiip, String content, int quantity, String transactionId, String signature);
	}
}
