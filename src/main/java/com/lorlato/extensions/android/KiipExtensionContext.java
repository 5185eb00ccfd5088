/*
 * Bridges an AIR native extension to the Kiip rewards SDK. Calls from ActionScript arrive through
 * the FREFunction inner classes, which getFunctions maps by name; each unpacks its FREObject
 * arguments and calls the matching public method. Those methods work through the SDK singleton set
 * up in initKiip. SDK callbacks and listener methods report back as status events: the code names
 * the outcome, and the level is either a JSON string or empty. Poptarts returned by session start
 * and moment saves go to a KiipFragmentHelper for display, and onShow attaches this context to the
 * poptart's notification and modal. initKiip must run first, because it creates the SDK instance
 * and the helper that later calls rely on.
 */
package com.lorlato.extensions.android;

import android.app.Application;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import me.lorlato.internal.KiipFragmentHelper;
import me.lorlato.sdk.Kiip;
import me.lorlato.sdk.Modal;
import me.lorlato.sdk.Notification;
import me.lorlato.sdk.Poptart;

import org.json.JSONStringer;

/**
 * Kiip Extension Context provides all of the native functionality of the
 * kiip rewards.
 */
public class KiipExtensionContext extends FREContext implements
        Kiip.OnSwarmListener, Kiip.OnContentListener, Poptart.OnShowListener,
        Poptart.OnDismissListener, Modal.OnShowListener,
        Modal.OnDismissListener, Notification.OnShowListener,
        Notification.OnClickListener, Notification.OnDismissListener {


	public static final String TAG = "[KiipExtension]";
	
	/**
	 * Initializes kiip and registers this context as its listener.
	 */
	public void initKiip(String appKey, String appSecret) {
		
		// The SDK is bound to the Application of the host activity rather than to the activity
		// itself.
		Application app = getActivity().getApplication();	
		Kiip kiip = Kiip.init(app, appKey, appSecret);

		// Both listeners point at this context, so SDK swarm and content callbacks arrive in
		// onSwarm and onContent below.
		kiip.setOnSwarmListener(this);
		kiip.setOnContentListener(this);

		// Registering the instance lets the session, moment and profile methods reach the SDK
		// through Kiip.getInstance(); they depend on this call having run.
		Kiip.setInstance(kiip);
		
		// This will take a poptart and display it
		fragmentHelper = new KiipFragmentHelper();
		// The helper is created with a null saved state and then attached to the activity, in that
		// order, before it is asked to show poptarts.
		fragmentHelper.onCreate(null);
		fragmentHelper.onAttach(getActivity());

		// Show and dismiss events from the helper come back to onShow(Poptart) and
		// onDismiss(Poptart).
		fragmentHelper.setOnShowListener(this);
		fragmentHelper.setOnDismissListener(this);
	}

    /**
     * Saves a moment asynchronously. The callback later sends exactly one event: MOMENT_SAVED on
     * success or SAVE_MOMENT_FAILED on failure, each with a JSON level string.
     */
    public void saveMoment(final String momentId) {
        Kiip.getInstance().saveMoment(momentId,
                new Kiip.Callback() {
                    @Override
                    public void onFailed(Kiip kiip, Exception exception) {
                        JSONStringer str = new JSONStringer();
                        try {
                            // The level is a JSON object; for momentId level_1, for example, it
                            // reads {"errorMessage":<the exception's localized
                            // message>,"momentId":"level_1"}.
                            str.object();
                            str.key("errorMessage");
                            str.value(exception.getLocalizedMessage());
                            str.key("momentId");
                            str.value(momentId);
                            str.endObject();
                        }
                        catch (Exception e) {
                            // If building the JSON throws, a hand-built payload with the fixed
                            // errorMessage parseError is sent instead, so the caller still gets a
                            // single failure event.
                            dispatchStatusEventAsync("SAVE_MOMENT_FAILED", "{\"momentId\":\"" + momentId + "\",\"errorMessage\":\"parseError\"}");
                            return;
                        }
                        dispatchStatusEventAsync("SAVE_MOMENT_FAILED", str.toString());
                    }

                    @Override
                    public void onFinished(Kiip kiip, Poptart poptart) {
                        Log.d(TAG, "Moment saved poptart=" + poptart);
                        // The success payload carries only the moment id, e.g.
                        // {"momentId":"level_1"}.
                        JSONStringer str = new JSONStringer();
                        try {
                            str.object();
                            str.key("momentId");
                            str.value(momentId);
                            str.endObject();
                        } catch (Exception e) {
                            dispatchStatusEventAsync("SAVE_MOMENT_FAILED", "{\"momentId\":\"" + momentId + "\",\"errorMessage\":\"parseError\"}");
                            return;
                        }
                        dispatchStatusEventAsync("MOMENT_SAVED", str.toString());
                        // The event goes out before the poptart is shown; a null poptart is passed
                        // on to fragmentHelper unchanged.
                        onPoptart(poptart);
                    }
                });
    }

    /**
     * Follows the same flow as saveMoment, but also passes a numeric value to the SDK. The failure
     * payload echoes that value; the success payload does not.
     */
    public void saveMomentWithValue(final String momentId, final double value) {
        Kiip.getInstance().saveMoment(momentId, value,
                new Kiip.Callback() {
                    @Override
                    public void onFailed(Kiip kiip, Exception exception) {
                        JSONStringer str = new JSONStringer();
                        try {
                            str.object();
                            str.key("errorMessage");
                            str.value(exception.getLocalizedMessage());
                            str.key("momentId");
                            str.value(momentId);
                            str.key("value");
                            str.value(value);
                            str.endObject();
                        }
                        catch (Exception e) {
                            // This fallback payload omits the value and carries only momentId and
                            // errorMessage.
                            dispatchStatusEventAsync("SAVE_MOMENT_FAILED", "{\"momentId\":\"" + momentId + "\",\"errorMessage\":\"parseError\"}");
                            return;
                        }
                        dispatchStatusEventAsync("SAVE_MOMENT_FAILED", str.toString());
                    }

                    @Override
                    public void onFinished(Kiip kiip, Poptart poptart) {
                        Log.d(TAG, "Moment saved poptart=" + poptart);
                        JSONStringer str = new JSONStringer();
                        try {
                            str.object();
                            str.key("momentId");
                            str.value(momentId);
                            str.endObject();
                        } catch (Exception e) {
                            dispatchStatusEventAsync("SAVE_MOMENT_FAILED", "{\"momentId\":\"" + momentId + "\",\"errorMessage\":\"parseError\"}");
                            return;
                        }
                        // MOMENT_SAVED is sent before the poptart is handed to the helper, as in
                        // saveMoment.
                        dispatchStatusEventAsync("MOMENT_SAVED", str.toString());
                        onPoptart(poptart);
                    }
                });
    }

    /**
     * Starts an SDK session. On success it sends SESSION_STARTED with an empty level string and
     * then passes any poptart returned with it to the helper.
     */
    public void startSession() {
        Log.d(TAG, "StartSession.");
        Kiip.getInstance().startSession(new Kiip.Callback() {
            @Override
            public void onFailed(Kiip kiip, Exception exception) {
                JSONStringer str = new JSONStringer();
                try {
                    str.object();
                    str.key("errorMessage");
                    str.value(exception.getLocalizedMessage());
                    str.endObject();
                }
                catch (Exception e) {
                    // If the error JSON cannot be built, the fixed errorMessage parseError is sent
                    // instead, and no momentId is included.
                    dispatchStatusEventAsync("SESSION_START_FAILED", "{\"errorMessage\":\"parseError\"}");
                    return;
                }
                dispatchStatusEventAsync("SESSION_START_FAILED", str.toString());
            }

            @Override
            public void onFinished(Kiip kiip, Poptart poptart) {
                dispatchStatusEventAsync("SESSION_STARTED", "");
                onPoptart(poptart);
            }
        });
    }
	
	/**
	 * Ends the SDK session. Failure reporting matches startSession; on success only SESSION_ENDED
	 * is sent, and unlike startSession, the poptart passed to onFinished is not shown.
	 */
	public void endSession() {
        Log.d(TAG, "End Session.");
        Kiip.getInstance().endSession(new Kiip.Callback() {
            @Override
            public void onFailed(Kiip kiip, Exception exception) {
                JSONStringer str = new JSONStringer();
                try {
                    str.object();
                    str.key("errorMessage");
                    str.value(exception.getLocalizedMessage());
                    str.endObject();
                }
                catch (Exception e) {
                    dispatchStatusEventAsync("SESSION_END_FAILED", "{\"errorMessage\":\"parseError\"}");
                    return;
                }
                dispatchStatusEventAsync("SESSION_END_FAILED", str.toString());
            }

            @Override
            public void onFinished(Kiip kiip, Poptart poptart) {
                dispatchStatusEventAsync("SESSION_ENDED", "");
            }
        });
	}

	/**
	 * The profile setters forward their value straight to the SDK instance and send no event back.
	 */
	public void setAlias(String alias) {
		 Kiip.getInstance().setAlias(alias);
	}

	public void setBirthday(Date date) {
		 Kiip.getInstance().setBirthday(date);
	}

	public void setEmail(String email) {
		 Kiip.getInstance().setEmail(email);
	}

	public void setGender(String gender) {	
		Kiip.getInstance().setGender(gender);
	}

    /**
     * Forwards received content as CONTENT_RECEIVED and renames the fields: id becomes contentId,
     * count becomes quantity, receipt becomes transactionId, and signature keeps its name. If the
     * JSON cannot be built, the error is only logged and no event is sent.
     */
    @Override
    public void onContent(Kiip kiip, String id, int count, String receipt,
                          String signature) {
        JSONStringer str = new JSONStringer();
        try {
            str.object();
            str.key("contentId");
            str.value(id);
            str.key("quantity");
            str.value(count);
            str.key("transactionId");
            str.value(receipt);
            str.key("signature");
            str.value(signature);
            str.endObject();
        }
        catch (Exception exc) {
            Log.e(TAG, "Failed parsing content:" + exc.getLocalizedMessage());
            return;
        }
        dispatchStatusEventAsync("CONTENT_RECEIVED", str.toString());
    }

    @Override
    public void onSwarm(Kiip kiip, String id) {

        JSONStringer str = new JSONStringer();
        try {
            str.object();
            str.key("momentId");
            str.value(id);
            str.endObject();
        }
        catch (Exception exc) {
            Log.e(TAG, "Error parsing swarm:" + exc.getLocalizedMessage());
            // Unlike onContent, a JSON failure still sends SWARM_JOINED, using a hand-built
            // payload that holds the id.
            dispatchStatusEventAsync("SWARM_JOINED", "{\"momentId\":\"" + id + "\"}");
            return;
        }
        dispatchStatusEventAsync("SWARM_JOINED", str.toString());
    }

    @Override
    public void onDismiss(Poptart poptart) {
        // The dismiss and show events for poptarts, notifications and modals all carry an empty
        // level string; only the event code tells them apart.
        dispatchStatusEventAsync("POPTART_DISMISSED", "");
    }

    @Override
    public void onShow(Poptart poptart) {
        dispatchStatusEventAsync("POPTART_DISPLAYED", "");
        // Either part of the poptart may be null. Each part that is present gets this context as
        // its listener, so its show, click and dismiss events come back through the methods below.
        Notification note = poptart.getNotification();
        Modal modal = poptart.getModal();
        if (note != null) {
            note.setOnShowListener(this);
            note.setOnClickListener(this);
            note.setOnDismissListener(this);
        }
        if (modal != null) {
            modal.setOnShowListener(this);
            modal.setOnDismissListener(this);
        }
    }

    @Override
    public void onDismiss(Notification notification) {
        dispatchStatusEventAsync("NOTIFICATION_DISMISSED", "");
    }

    @Override
    public void onClick(Notification notification) {
        dispatchStatusEventAsync("NOTIFICATION_CLICKED", "");
    }

    @Override
    public void onShow(Notification notification) {
        dispatchStatusEventAsync("NOTIFICATION_DISPLAYED", "");
    }

    @Override
    public void onDismiss(Modal modal) {
        dispatchStatusEventAsync("MODAL_DISMISSED", "");
    }

    @Override
    public void onShow(Modal modal) {
        dispatchStatusEventAsync("MODAL_DISPLAYED", "");
    }

	@Override
	public void dispose() {
	}
	
	/**
	 * Builds a fresh map on each call. The keys are the names the ActionScript side passes when it
	 * calls into the extension, and each maps to an inner class that unpacks the arguments.
	 */
	@Override
	public Map<String, FREFunction> getFunctions() {
        Log.d(TAG, "getting functions...");
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
		functionMap.put("ffiInitKiip", new KiipInitFunction());
		functionMap.put("ffiSaveMoment", new KiipSaveMomentFunction());
		functionMap.put("ffiSaveMomentWithValue", new KiipSaveMomentWithValueFunction());
		functionMap.put("ffiStartSession", new KiipStartSessionFunction());
		functionMap.put("ffiEndSession", new KiipEndSessionFunction());
		functionMap.put("ffiSetAlias", new KiipSetAliasFunction());
		functionMap.put("ffiSetBirthday", new KiipSetBirthdayFunction());
		functionMap.put("ffiSetEmail", new KiipSetEmailFunction());
		functionMap.put("ffiSetGender", new KiipSetGenderFunction());
		functionMap.put("ffiIsAndroid", new KiipIsAndroidFunction());
		return functionMap;
	}
	
	/**
	 * Null until initKiip runs; onPoptart reads it to display poptarts.
	 */
	private KiipFragmentHelper fragmentHelper;


    /**
     * Expects two string arguments, key then secret. Any exception, such as a missing or
     * non-string argument, is logged and the call returns null, so nothing is thrown back to
     * ActionScript.
     */
    @SuppressWarnings("unused")
	private class KiipInitFunction implements FREFunction {
        @Override
        public FREObject call(FREContext context, FREObject[] args) {
            try {
                String appKey = args[0].getAsString();
                String appSecret = args[1].getAsString();
                initKiip(appKey, appSecret);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
            return null;
        }
    }

    @SuppressWarnings("unused")
	private class KiipSaveMomentFunction implements FREFunction {
        @Override
        public FREObject call(FREContext context, FREObject[] args) {
            try {
                // A missing first argument throws inside the try block, so it is logged and
                // saveMoment is never called.
                String momentId = args[0].getAsString();
                saveMoment(momentId);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }

            return null;
        }
    }

    @SuppressWarnings("unused")
	private class KiipSaveMomentWithValueFunction implements FREFunction {
        @Override
        public FREObject call(FREContext context, FREObject[] args) {
            try {
                String momentId = args[0].getAsString();
                // The second argument must convert to a double; if it does not, the failure is
                // logged like the others and no moment is saved.
                double val = args[1].getAsDouble();
                saveMomentWithValue(momentId, val);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }

            return null;
        }
    }

    @SuppressWarnings("unused")
	private class KiipStartSessionFunction implements FREFunction {
        @Override
        public FREObject call(FREContext context, FREObject[] args) {
            try {
                // The session wrappers take no arguments; errors thrown while starting the SDK
                // call are logged, and later outcomes arrive as status events.
                startSession();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }

            return null;
        }
    }

    @SuppressWarnings("unused")
	private class KiipEndSessionFunction implements FREFunction {
        @Override
        public FREObject call(FREContext context, FREObject[] args) {
            try {
                endSession();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }

            return null;
        }
    }

    @SuppressWarnings("unused")
	private class KiipSetAliasFunction implements FREFunction {
        @Override
        public FREObject call(FREContext context, FREObject[] args) {
            try {
                String alias = args[0].getAsString();
                setAlias(alias);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }

            return null;
        }
    }

    @SuppressWarnings("unused")
	private class KiipSetBirthdayFunction implements FREFunction {
        @Override
        public FREObject call(FREContext context, FREObject[] args) {
            try {
                // The argument is read as milliseconds since the epoch held in a double. The cast
                // truncates toward zero, so 1500.9 becomes 1500 ms.
                long millis = (long) args[0].getAsDouble();
                Date birthday = new Date(millis);
                setBirthday(birthday);
            } catch (Exception e) {
                Log.e(TAG, "Error setting birthday: " + e.getMessage());
            }

            return null;
        }
    }

    @SuppressWarnings("unused")
	private class KiipSetEmailFunction implements FREFunction {
        @Override
        public FREObject call(FREContext context, FREObject[] args) {
            try {
                String email = args[0].getAsString();
                setEmail(email);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }

            return null;
        }
    }

    @SuppressWarnings("unused")
	private class KiipSetGenderFunction implements FREFunction {
        @Override
        public FREObject call(FREContext context, FREObject[] args) {
            try {
                // The gender string is passed to the SDK as given, with no check on its value.
                String gender = args[0].getAsString();
                setGender(gender);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }

            return null;
        }
    }

    /**
     * Returns a Boolean true FREObject with no further check. If creating it throws, the error is
     * logged and null is returned instead.
     */
    @SuppressWarnings("unused")
	private class KiipIsAndroidFunction implements FREFunction {
        @Override
        public FREObject call(FREContext context, FREObject[] args) {
            FREObject result = null;
            try {
                result = FREObject.newObject(true);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }

            return result;
        }
    }

    /**
     * Needs fragmentHelper from initKiip; the session and moment callbacks rely on that order.
     */
    private void onPoptart(Poptart poptart) {
        fragmentHelper.showPoptart(poptart);
    }




}
