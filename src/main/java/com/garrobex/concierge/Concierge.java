/*
 * Decides, for the calling application, whether the infrastructure package and the module APKs it
 * needs are installed, enabled, signed with one of two bundled certificates and new enough. It
 * also checks runtime permissions and reports license state. A single lazily created instance
 * holds every cache. Module checks read the app's modulerequirements JSON, match each entry
 * against a ModuleList and collect failures into a ConciergeResult. Permission and license
 * questions go to content providers, partly on AsyncTask threads, and results are cached in maps
 * that broadcast receivers clear or refresh. Listener maps and license caches are guarded by
 * synchronizing on the instance, and both certificate loaders are synchronized methods.
 */
package com.garrobex.concierge;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.garrobex.concierge.ConciergeContract.ConciergeLicenseQueryResult;
import com.garrobex.concierge.ConciergeResult.InfrastructureApk;
import com.garrobex.concierge.internal.ModuleList;
import com.garrobex.concierge.internal.Version;
import com.garrobex.profile.ProfileManager;
import com.garrobex.runtimepermissions.PermissionManager;
import com.garrobex.util.ValidationSupport;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main Concierge Class.
 */
public final class Concierge {

	private static final String TAG = "Concierge";
	/**
	 * Parsed by Artifact.parseArtifact into the artifact of every InfrastructureApk built for
	 * BBCI_PACKAGE_NAME; that artifact's toString is the key under which the package is filed in
	 * mProblemApks.
	 */
	private static final String BBCI_ARTIFACT_STR = "com.garrobex:bbci";


	/**
	 * The package that is checked for installation, enabled state and signature, and the only
	 * package whose own process may answer the permission check locally.
	 */
	public static final String BBCI_PACKAGE_NAME = "com.garrobex.infrastructure";

	/**
	 * Static and mutable: every checkModuleDependencies call overwrites it with the localized
	 * string resource, so a read before the first call sees this default.
	 */
	public static String BBCI_PUBLIC_NAME = "BlackBerry Services"; // default for English, replaced from the resources at runtime

	// stored complemented; getRawResource restores the real id
	private static final int DEV_CERT_RES = ~R.raw.bbas_dev_cert_rsa;
	/**
	 * Because ~~x == x, getRawResource with flip false turns these back into the real ids; passing
	 * flip true for them would open a different resource id.
	 */
	private static final int PROD_CERT_RES = ~R.raw.bbas_prod_cert_rsa;

	/**
	 * Hand-off slots shared with the validator thread: loadBbasProdCertificate fills them before
	 * starting the thread, reads mLoadingCertificate after join, and clears both in finally.
	 */
	private Object mLoadingCertificate;
	private Object mLoadingCertificateBytes;
	/**
	 * Held as Object and cast to Runnable only when a validator thread is created.
	 */
	private Object mCertificateValidator;
	/**
	 * Returned by isPackageSignedWith when no signature matches. Nothing shown assigns it, so it
	 * keeps Java's default 0, which isAnyZero treats as a failed check.
	 */
	private int mDefaultHash;
	/**
	 * Set only by the certificate loaders and 0 until they succeed, so every isAnyZero test that
	 * includes these fails when no certificate has been loaded yet.
	 */
	private int mBbasDevCertHash;
	private int mBbasProdCertHash;

	/**
	 * Weak references let the collector drop a parsed certificate; the loaders then parse the raw
	 * resource again on their next call.
	 */
	private WeakReference<X509Certificate> mBbasProdCert;
	private WeakReference<X509Certificate> mBbasDevCert;

	boolean mWasUpdatePromptDeveloperIgnored;
	/**
	 * Keyed by the context's hashCode, with at most one in-flight DoRuntimePermissionCheck per
	 * key; postResults removes the entry when the check finishes.
	 */
	private HashMap<Integer, DoRuntimePermissionCheck> mPermissionChecks = new HashMap<Integer, DoRuntimePermissionCheck>();
	/**
	 * Listeners waiting for the next permission result, keyed by the listener itself so the same
	 * listener is never queued twice; postResults clears the whole map after each delivery.
	 */
	private HashMap<ConciergePermissionCheckListener, ConciergePermissionCheckListenerHolder> mPermissionListeners = new HashMap<>();
	private Set<ConciergeLicenseStateListener> mLicenseListeners =  new HashSet<ConciergeLicenseStateListener>();
	/**
	 * The three per-package maps are filled only by queryAndCacheLicense's onPostExecute; a
	 * missing key means no answer has arrived yet for that package.
	 */
	private HashMap<String, ConciergeLicenseResult> mLastKnownLicenses = new HashMap<String, ConciergeLicenseResult>();
	private HashMap<String, Integer> mLastKnownTrialTimes = new HashMap<String, Integer>();
	private HashMap<String, Integer> mLastKnownNagStates = new HashMap<String, Integer>();
	/**
	 * Tri-state: null means not yet known and makes isTrialExtended start a query.
	 */
	private Boolean mLastKnownTrialsExtended = null;
	/**
	 * A key is present while a query for that package runs. Its value is true when the query
	 * starts and false if another request arrived meanwhile, which makes onPostExecute query once
	 * more.
	 */
	private HashMap<String, Boolean> mLicQueriesInProgress = new HashMap<String, Boolean>();
	private static final int LICENSING_NAG_DAYS = 15;
	private static final boolean LICENSE_DEBUG = false;
	/**
	 * Only supplies the numbered names of permission-check worker threads, starting at 1.
	 */
	private final AtomicInteger mDoRuntimePermissionCount = new AtomicInteger(1);

	/**
	 * The JVM initializes this holder class on the first getInstance call, so INSTANCE is created
	 * once, lazily, without explicit locking.
	 */
	private static class SingletonHolder {
		private static final Concierge INSTANCE = new Concierge();
	}

	public static Concierge getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * The null initializers on the fields declared below run before this body, whatever their
	 * position in the source, so the objects created here are the values that remain.
	 */
	private Concierge(){
		// Synchronized because it is cleared by PackageChangedReceiver on the broadcast thread and
		// read or filled by checks on other threads.
		mAutenticatedPackageCache = Collections.synchronizedMap(new HashMap<String,Integer>());
		mPackageChangedReceiver = new PackageChangedReceiver();
		mCertificateValidator = new CertificateValidationRunnable();
		mLicenseChangedReceiver = new LicenseChangedReceiver();
		mBbciPermissionCache = new ConciergePermissionCache();
	}

	/**
	 * Maps a package name to the certificate hash it was verified against, prod or dev, plus the
	 * fixed key is_def_ignored_allowed mapped to 1. Any package broadcast empties it.
	 */
	private Map<String, Integer> mAutenticatedPackageCache = null;
	private PackageChangedReceiver mPackageChangedReceiver = null;
	private LicenseChangedReceiver mLicenseChangedReceiver = null;
	private ConciergePermissionCache mBbciPermissionCache = null;

	/**
	 * Check that the given application module dependencies as stored in the application's
	 * &quot;modulerequirements&quot;JSON file are satisfied by the infrastructure being
	 * provided by {@link #BBCI_PACKAGE_NAME com.garrobex.infrastructure} artifact.
	 *
	 * @param applicationContext application context
	 * @exception IllegalArgumentException if the ctx is null
	 */
	public ConciergeResult checkModuleDependencies(final Context applicationContext)
			throws IllegalArgumentException {
		if (applicationContext == null) {
			throw new IllegalArgumentException(
					"Argument 'applicationContext' cannot be null");
		}
		// Use the application context to prevent leaking activities
		Context realApplicationContext = applicationContext.getApplicationContext();
		// refresh the localized public name
		BBCI_PUBLIC_NAME = realApplicationContext.getResources().getString(R.string.apiconcierge_blackberry_services_name);

		ConciergeResult cr;
		try {
			cr = checkModules(realApplicationContext);
		} catch (Exception e) {
			// Any failure inside checkModules turns into a result that blames the infrastructure
			// package for every required module.
			Log.e(TAG, "Unexpected exception. Fail-safe exception handler engaged", e);
			try {
				final InfrastructureApk bbciApk = new InfrastructureApk(
						BBCI_PACKAGE_NAME,
						realApplicationContext.getResources().getString(R.string.apiconcierge_blackberry_services_name),
						Artifact.parseArtifact(BBCI_ARTIFACT_STR));
				// This can throw again; for example, a missing modulerequirements resource raises
				// Resources.NotFoundException, and the inner catch then returns a bare failed
				// result with no problem APKs.
				bbciApk.mProblemModules.addAll(getApplicationModuleDependencies(realApplicationContext));

				cr = new ConciergeResult(false);
				cr.mProblemApks.put(bbciApk.mArtifact.toString(), bbciApk);
			} catch (Exception e2) {
				cr = new ConciergeResult(false);
			}
		}
		return cr;
	}

	/**
	 * Check to determine if a Content Provider with the given URI is in  "locked" state.
	 *
	 * @param applicationContext  Application context.
	 * @param providerUri URI of provider to query.
	 * @param providerStatusMethodName Name of the method to invoke at provider to query
	 *                                 for the locked state.
	 * @return {@link ConciergeProviderStatusResult}
	 * @exception IllegalArgumentException if the ctx is null.
	 */
	public ConciergeProviderStatusResult checkProviderStatus(final Context applicationContext,
	                                                         final Uri providerUri,
	                                                         final String providerStatusMethodName)
	                                                         throws IllegalArgumentException {
		if (applicationContext == null) {
			throw new IllegalArgumentException(
					"Argument 'applicationContext' cannot be null");
		}

        // Starts unlocked and stays so when the provider returns null or omits
        // EXTRA_RETURN_RESULT. Exceptions from the provider call are not caught and reach the
        // caller.
        ConciergeProviderStatusResult result = new ConciergeProviderStatusResult(false);

        Bundle bundle = applicationContext.getContentResolver().call(providerUri,
				                                                     providerStatusMethodName,
				                                                     null, null);

        if ((bundle != null) && (bundle.containsKey(Intent.EXTRA_RETURN_RESULT))) {
            result.mLocked = bundle.getBoolean(Intent.EXTRA_RETURN_RESULT);

            if (result.isLocked()) {
                Log.i(TAG, String.format("CP for %s is locked.", providerUri));
            }
        }

        return result;
    }

	/**
	 * Check the current state of runtime permissions for the given applicationContext. If some are missing
	 * then ask the BlackBerry services to request them, and return the result to the given
	 * listener when done.
	 * @param applicationContext the application context.
	 * @param listener the {@link ConciergePermissionCheckListener}.
	 */
	public void checkRuntimePermissions(final Context applicationContext, final ConciergePermissionCheckListener listener) {
		if (applicationContext == null) {
            throw new IllegalArgumentException("Argument 'applicationContext' cannot be null");
        }

		// Passes the application context so its hashCode is the same key on every call, and never
		// asks for the failure dialog.
		checkRuntimePermissions(applicationContext.getApplicationContext(), listener, false);
    }

	/**
	 * Same as {@link #checkRuntimePermissions(Context, ConciergePermissionCheckListener)} except that
	 * showFailureDialog controls whether the skull and crossbones is shown when permissions are missing.
	 * @param applicationContext the application context.
	 * @param listener the {@link ConciergePermissionCheckListener}.
	 * @see #checkRuntimePermissions(Context, ConciergePermissionCheckListener)
	 */
	public void checkRuntimePermissions(final Context applicationContext, final ConciergePermissionCheckListener listener, final boolean showFailureDialog) throws IllegalArgumentException {
		if (applicationContext == null) {
			throw new IllegalArgumentException("Argument 'applicationContext' cannot be null");
		}

		if (listener == null) {
			throw new IllegalArgumentException("Argument 'listener' cannot be null");
		}

		// A new listener with no check running for this context starts a check. Otherwise the
		// listener stays queued, if new, for the running check's result, and the service is only
		// asked to bring its permission UI forward.
		if (addNewListener(listener, showFailureDialog) && !mPermissionChecks.containsKey(applicationContext.hashCode())) {
			// When already granted, postResults immediately notifies every queued listener, this
			// one included, and empties the queue.
			if (areRuntimePermissionsGrantedInternal(applicationContext)) {
				postResults(applicationContext, new ConciergePermissionCheckResult(true));
			} else {
				// this is really an activation request, so bounce it off the service class
				Bundle bundle = new Bundle();
				// An empty bundle carries neither the async nor the licensing-only flag; the
				// answer arrives through DoRuntimePermissionCheck.onPostExecute.
				executePermissionCheck(applicationContext, bundle);
			}
		} else {
			// move permission UI to the front
			Uri URI_CONCIERGE = Uri.parse("content://com.garrobex.concierge.service");
			try {
				applicationContext.getContentResolver().call(URI_CONCIERGE, "com.garrobex.concierge.MOVE_PERMISSION_TO_FRONT", null, null);
			} catch (Exception e) {
				Log.e(TAG, "error calling runtime permission check in service", e);
			}
		}
	}

	/**
	 * Uses the same listener and in-flight gating as the three-argument overload, but skips the
	 * local grant check, always goes to the service with the BUNDLE_CCL flag set, and never asks
	 * for the failure dialog.
	 */
	public void checkRuntimePermissionsLicensingOnly(final Context applicationContext, final ConciergePermissionCheckListener listener)
			throws IllegalArgumentException {

		if (applicationContext == null) {
			throw new IllegalArgumentException("Argument 'applicationContext' cannot be null");
		}

		if (listener == null) {
			throw new IllegalArgumentException("Argument 'listener' cannot be null");
		}

		Bundle bundle = new Bundle();
		bundle.putBoolean("com.garrobex.concierge.BUNDLE_CCL", true);

		if (addNewListener(listener, false) && !mPermissionChecks.containsKey(applicationContext.hashCode())) {
			Log.d("Concierge", "checkCCL, addingListener, calling");
			executePermissionCheck(applicationContext, bundle);
		} else {
			Log.d("Concierge", "checkCCL, listener already added, movingToFront");
			Uri URI_CONCIERGE = Uri.parse("content://com.garrobex.concierge.service");
			try {
				// The same flagged bundle is sent here so the service can tell that the UI to
				// bring forward belongs to the licensing-only check.
				applicationContext.getContentResolver().call(URI_CONCIERGE, "com.garrobex.concierge.MOVE_PERMISSION_TO_FRONT", null, bundle);
			} catch (Exception e) {
				Log.e(TAG, "error calling runtime permission check in service", e);
			}
		}
	}

	/**
	 * Check the current state of runtime permissions for the given applicationContext. If some are missing
	 * then ask the BlackBerry services to request them, and use
	 * the given pendingIntent to return the result when done.
	 * @param applicationContext
	 * @param pendingIntent
	 * @param intent
	 * @return {@link ConciergePermissionCheckResult} containing success or failure; if the intent already
	 * carries a result, that result is returned.
	 * @throws IllegalArgumentException if any arguments are null.
	 */
	public ConciergePermissionCheckResult checkRuntimePermissions(final Context applicationContext,
																  @NonNull final PendingIntent pendingIntent,
																  @NonNull final Intent intent) {
		if (applicationContext == null) {
            throw new IllegalArgumentException("Argument 'applicationContext' cannot be null");
        }

		if (intent == null) {
            throw new IllegalArgumentException("Argument 'intent' cannot be null");
        }

		if (pendingIntent == null) {
            throw new IllegalArgumentException("Argument 'pendingIntent' cannot be null");
        }

		ConciergePermissionCheckResult result;

		// The pending intent comes back to the app carrying EXTRA_RESULT, and that result is
		// unpacked instead of starting another check.
		if (intent.hasExtra("com.garrobex.extra.EXTRA_RESULT")) {
			result = getResult(intent.getExtras());
		} else {
			// Returns only the current state. When permissions are missing, the service is asked
			// to request them and to answer later through the pending intent, so this call still
			// returns false.
			boolean granted = areRuntimePermissionsGrantedInternal(applicationContext);
			if (!granted) {
				Bundle bundle = new Bundle();
				bundle.putParcelable("com.garrobex.concierge.BUNDLE_PENDING_INTENT", pendingIntent);
				// this is really an activation request, so bounce it off the service class
				bundle.putBoolean("com.garrobex.concierge.BUNDLE_ASYNC_CASE", true);
				Log.d(TAG, "Calling checkRuntimePermissionsBackground in service at content://com.garrobex.concierge.service");
				Uri URI_CONCIERGE = Uri.parse("content://com.garrobex.concierge.service");
				try {
					applicationContext.getContentResolver().call(URI_CONCIERGE, "com.garrobex.concierge.CHECK_PERMISSIONS", null, bundle);
				} catch (Exception e) {
					Log.e(TAG, "error calling runtime permission check in service", e);
				}
			}
			result = new ConciergePermissionCheckResult(granted);
		}
		return result;
	}


	/**
	 * Asynchronous... will post dialog if required
	 * @param applicationContext
	 * @return the result with subsequent call back
	 */
	public ConciergePermissionCheckResult checkRuntimePermissions(final Context applicationContext) {
		if (applicationContext == null) {
			throw new IllegalArgumentException("Argument 'applicationContext' cannot be null");
		}

		// Same as the pending-intent overload but with no way to receive the later outcome; the
		// caller has to check again.
		boolean granted = areRuntimePermissionsGrantedInternal(applicationContext);
		if (!granted) {
			Bundle bundle = new Bundle();
			// this is really an activation request, so bounce it off the service class
			bundle.putBoolean("com.garrobex.concierge.BUNDLE_ASYNC_CASE", true);
			Log.d("Concierge", "Calling checkRuntimePermissionsBackground in service at content://com.garrobex.concierge.service");
			Uri URI_CONCIERGE = Uri.parse("content://com.garrobex.concierge.service");
			try {
				applicationContext.getContentResolver().call(URI_CONCIERGE, "com.garrobex.concierge.CHECK_PERMISSIONS", null, bundle);
			} catch (Exception e) {
				Log.e(TAG, "error calling runtime permission check in service", e);
			}
		}
		return new ConciergePermissionCheckResult(granted);
	}

	/**
	 * Synchronous, immediate result... never posts a dialog
	 * @param applicationContext
	 * @return the result
	 */
	public ConciergePermissionCheckResult areRuntimePermissionsGranted(final Context applicationContext) {
		// Never shows UI, but on a cache miss it may make a blocking provider call, so it is not
		// free to run on the main thread.
		boolean granted = areRuntimePermissionsGrantedInternal(applicationContext);
		return new ConciergePermissionCheckResult(granted);
	}

	/**
	 * Answers true when either the infrastructure package or the calling app is signed with the
	 * dev certificate. A positive answer is cached under a fixed key until the next package
	 * broadcast; a negative answer is not cached and is recomputed on each call.
	 */
	public boolean isDeveloperIgnoreAllowed(final Context applicationContext) throws IllegalArgumentException {
		// Until the receiver is registered no broadcast can invalidate entries, so the cache is
		// emptied rather than trusted.
		if (!mPackageChangedReceiver.isRegistered()) {
			mAutenticatedPackageCache.clear();
		}

        final String cacheKey = "is_def_ignored_allowed";

        boolean result = false;

		if (!mAutenticatedPackageCache.containsKey(cacheKey)) {

			if (applicationContext == null) {
				throw new IllegalArgumentException("ApplicationContext cannot be null.");
			}

			try {
				applicationContext.getApplicationContext();
			} catch (NullPointerException e) {
				throw new IllegalArgumentException("ApplicationContext cannot be null.");
			}

			final Context appContext = applicationContext.getApplicationContext();
			X509Certificate bbasDev = loadBbasDevCertificate(appContext);

			// isPackageSignedWith returns the certificate's hash on a match and mDefaultHash (0)
			// otherwise, so a single nonzero value means signed.
			if (!isAnyZero(isPackageSignedWith(appContext, BBCI_PACKAGE_NAME, bbasDev))) {
				logCode(12);
				mAutenticatedPackageCache.put(cacheKey, 1);
				// Registered once something is cached, so later package changes clear the entry.
				mPackageChangedReceiver.registerOnce(appContext);

				result = true;
			} else {
				String packageName = appContext.getPackageName();
				if (!isAnyZero(isPackageSignedWith(appContext, packageName, bbasDev))) {
					logCode(13, packageName);
					mAutenticatedPackageCache.put(cacheKey, 1);
					mPackageChangedReceiver.registerOnce(appContext);

					result = true;
				}
			}
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * The first call for a package always returns INIT and starts a background query; registered
	 * license listeners are told when the real state arrives.
	 */
	public ConciergeLicenseResult getLicenseState(Context context, String pkg) {
		ConciergeLicenseResult code = mLastKnownLicenses.get(pkg);
		if(code == null) {
			code = ConciergeLicenseResult.INIT;
			queryAndCacheLicense(context, pkg);
		}

		Log.i(TAG, "Last known code: " + code.ordinal());

		return code;
	}

	public void addLicenseStateListener(ConciergeLicenseStateListener listener) {
		synchronized (this) {
			mLicenseListeners.add(listener);
		}
	}

	public void removeLicenseStateListener(ConciergeLicenseStateListener listener) {
		synchronized (this) {
			mLicenseListeners.remove(listener);
		}
	}

	/**
	 * Returns -1 unless the cached state is TRIAL. If TRIAL is cached but no day count is, it also
	 * returns -1 and starts a query.
	 */
	public int getTrialDaysRemaining(Context context, String pkg) {
		int time = -1;
		if(mLastKnownLicenses.get(pkg) == ConciergeLicenseResult.TRIAL) {

			Integer timeInt = mLastKnownTrialTimes.get(pkg);
			if(timeInt == null) {
				timeInt = -1;
				queryAndCacheLicense(context, pkg);
			}

			Log.i(TAG, "Last known tea time: " + timeInt);

			time = timeInt;
		}

		return time;
	}

	/**
	 * Calls licensing-service method 2 for the current licensing profile on a background thread;
	 * the extended flag is set once the task completes.
	 */
	public void extendTrial(final Context context) {
		// call the licensing service in the background
		(new AsyncTask<Void, Void, Bundle>() {
			@Override
			public Bundle doInBackground(Void... params) {
				// Registering here lets later license-change broadcasts trigger re-queries.
				if (!mLicenseChangedReceiver.isRegistered()) {
					Context appContext = context.getApplicationContext();
					mLicenseChangedReceiver.registerOnce(appContext);
				}

				Bundle result = null;

				try {
					result = ProfileManager.call(context,
							ConciergeLicenseProfileUtils.getLicensingProfile(context).mSerialNumber,
							Uri.parse("content://com.garrobex.licensing.service"),
							Integer.toString(2),
							null, null);
				} catch (Exception e) {
					Log.e(TAG, "error calling ET in service");
					result = null;
				}

				return result;
			}

			@Override
			public void onPostExecute(Bundle result) {
				mLastKnownTrialsExtended = true;
			}
		}).execute();

	}

	/**
	 * The extended flag is shared by all packages; pkg only picks which package's query fills it
	 * when it is still unknown.
	 */
	public boolean isTrialExtended(final Context context, String pkg) {
		boolean result = false;

		if (mLastKnownTrialsExtended == null) {
			queryAndCacheLicense(context, pkg);
		} else {
			result = mLastKnownTrialsExtended;
		}

		return result;
	}

	public Intent getLicenseNagIntent(Context context, String pkg, boolean adSupported) {

		Intent nagIntent = null;
		ConciergeLicenseResult licState = getLicenseState(context, pkg);
		// Any state except INIT and PAID can lead to a nag, for example TRIAL or NOT_PAID.
		boolean hasLic = licState != ConciergeLicenseResult.INIT && licState != ConciergeLicenseResult.PAID;

		if(hasLic) {

			int trialDays = getTrialDaysRemaining(context, pkg);
			// Unboxed without a null check. It relies on a parsed result having been cached,
			// because onPostExecute stores the nag state before it stores the license state.
			int nagState = mLastKnownNagStates.get(pkg);

			// The first match wins. For example, TRIAL with 10 days and nag state 0 fails the
			// expired test (days > 0), passes welcome and gets mode 1 with updated state 2,
			// because 10 <= 15. TRIAL with 20 days and nag state 1 matches nothing and returns
			// null.
			if (showExpiredNag(licState, trialDays, nagState, adSupported)) {

				nagIntent = getBasePurchaseIntent(pkg, adSupported, 2);
				nagIntent.putExtra("com.garrobex.exra.UPDATED_NAG_STATE", 3);

			} else if (showWelcomeNag(licState, trialDays, nagState)) {

				nagIntent = getBasePurchaseIntent(pkg, adSupported, 1);
				nagIntent.putExtra("com.garrobex.exra.UPDATED_NAG_STATE",
						trialDays <= LICENSING_NAG_DAYS ? 2 : 1);

			} else if (showMidTrialNag(licState, trialDays, nagState)) {

				nagIntent = getBasePurchaseIntent(pkg, adSupported, 2);
				nagIntent.putExtra("com.garrobex.exra.UPDATED_NAG_STATE", 2);
			}
		}

		return nagIntent;
	}

	/**
	 * NOT_PAID always nags when ads are not supported, and with ads only while the nag state is
	 * below 3. TRIAL nags once 0 or fewer days remain.
	 */
	private boolean showExpiredNag(ConciergeLicenseResult licState, int trialDays, int nagState, boolean adSupported) {
		return (licState == ConciergeLicenseResult.NOT_PAID &&
				(adSupported == false ||
						nagState < 3)) ||
						(licState == ConciergeLicenseResult.TRIAL && trialDays <= 0);
	}

	/**
	 * Only the first nag of a running trial: days left and nag state still 0.
	 */
	private boolean showWelcomeNag(ConciergeLicenseResult licState, int trialDays, int nagState) {
		return licState == ConciergeLicenseResult.TRIAL &&
				trialDays > 0 && nagState < 1;
	}

	/**
	 * Fires once the trial is within LICENSING_NAG_DAYS, only from nag state exactly 1, so a
	 * welcome already sent with state 2 skips it.
	 */
	private boolean showMidTrialNag(ConciergeLicenseResult licState, int trialDays, int nagState) {
		return licState == ConciergeLicenseResult.TRIAL &&
				trialDays <= LICENSING_NAG_DAYS && nagState == 1;
	}

	/**
	 * Mode 3, with no nag state attached; null for INIT or PAID.
	 */
	public Intent getPurchaseIntent(Context context, String pkg, boolean adSupported) {

		Intent purchaseIntent = null;
		ConciergeLicenseResult licState = getLicenseState(context, pkg);

		if(licState != ConciergeLicenseResult.INIT && licState != ConciergeLicenseResult.PAID) {
			purchaseIntent = getBasePurchaseIntent(pkg, adSupported, 3);
		}

		return purchaseIntent;
	}

	/**
	 * The mode is passed through as given; callers add the updated nag state extra when one
	 * applies.
	 */
	private Intent getBasePurchaseIntent(String pkg, boolean adSupported, int purchaseMode) {

		Intent nagIntent = new Intent("com.garrobex.concierge.action.LICENSE_PURCHASE");
		nagIntent.putExtra("com.garrobex.extra.PACKAGE_NAME", pkg);
		nagIntent.putExtra("com.garrobex.extra.SUPPORTS_ADS", adSupported);
		nagIntent.putExtra("com.garrobex.extra.PURCHASE_MODE", purchaseMode);

		return nagIntent;
	}

	/**
	 * Tell the infra service to start checking whether or not each package
	 * that depends on this calling package still has its dependencies met.
	 */
	public void checkDependentPackages(Context context, boolean foreground) {
		// Fire-and-forget: nothing is returned, and a failing provider call is only logged.
		Uri URI_CONCIERGE = Uri.parse("content://com.garrobex.concierge.service");
		try {
			Bundle args = new Bundle();
			args.putBoolean("com.garrobex.concierge.BUNDLE_FOREGROUND", foreground);

			context.getContentResolver().call(URI_CONCIERGE,
					"com.garrobex.concierge.ACTION_CHECK_DEPENDENT_PACKAGES",
					null, args);
		} catch (Exception e) {
			Log.e(TAG, "error calling runtime permission check in service", e);
		}
	}

	/**
	 * Read the required modules listed in the application's &quot;modulerequirements&quot; raw resource.
	 * @param applicationContext application context
	 * @return the set of required artifacts
	 */
	Set<Artifact> getApplicationModuleDependencies(final Context applicationContext) throws IllegalArgumentException {
		// Reads the modulerequirements raw resource from the app's own package, joins its lines
		// and passes each string in its required-modules array to Artifact.parseArtifact. Read or
		// JSON errors are logged and yield the entries parsed so far, possibly none.
		if (applicationContext == null) {
			throw new IllegalArgumentException("applicationContext cannot be null");
		}

		final Resources res = applicationContext.getResources();
		final int moduleDependenciesResId = res.getIdentifier("modulerequirements", "raw",
		                                                applicationContext.getPackageName());

		// getIdentifier returns 0 when no such resource exists, so the lookup fails loudly here
		// instead of at openRawResource.
		if (moduleDependenciesResId == 0) {
			Log.e(TAG, "Unable to obtain 'modulerequirements.json' resource");
			throw new Resources.NotFoundException("Unable to obtain 'modulerequirements.json' resource");
		}

		// flip true because this id comes straight from getIdentifier and is not stored
		// complemented.
		InputStream rawStream = getRawResource(res, true, moduleDependenciesResId);

		Set<Artifact> dependencyList = new HashSet<Artifact>();
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = null;

		try {
            reader = new BufferedReader(new InputStreamReader(rawStream));
			String temp;

			// readLine drops line breaks, which JSON does not need between tokens.
			while ((temp = reader.readLine()) != null) {
				sb.append(temp);
			}
		} catch (IOException e) {
			Log.e(TAG, "Exception: " + e.getClass().getSimpleName(), e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception ignore) {
					Log.e(TAG, "Exception: " + ignore.getClass().getSimpleName(), ignore);
				}
			}
        }

        try {
            JSONObject json = new JSONObject(sb.toString());
            // A missing required-modules key throws JSONException, which leaves the set empty.
            JSONArray jsonArray = json.getJSONArray("required-modules");

            for (int i = 0; i < jsonArray.length(); i++) {
                Artifact artifact = Artifact.parseArtifact(jsonArray.getString(i));
                dependencyList.add(artifact);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Exception: " + e.getClass().getSimpleName(), e);
        }

        return dependencyList;
    }

	/**
	 * Fill in the installation, signature and enabled state of BlackBerry Services.
	 *
	 * @param applicationContext Application Context, for which the result is relevant
	 * @param bbciApk            {@link InfrastructureApk} to populate
	 */
	private void discoverBbci(final Context applicationContext,
	                          final InfrastructureApk bbciApk
	                          ) {

		// Is the app installed?
		bbciApk.mIsInstalled = UpdateSupport.isPackageInstalled(applicationContext, BBCI_PACKAGE_NAME) ? 1 : 0;

		// mIsInstalled is 1 or 0 and mIsUserEnabled 2 or 0; only zero versus nonzero matters to
		// isAnyZero. Signature and enabled state are examined only for an installed package.
		if (isAnyZero(bbciApk.mIsInstalled)) {
			logCode(2);
		} else {
			getPackageCertHash(applicationContext, bbciApk);

			// Logs when the package matched neither certificate, the prod hash is unknown, or the
			// prod and dev hashes are equal.
			if(isAnyZero(bbciApk.mCertHash, mBbasProdCertHash, mBbasProdCertHash - mBbasDevCertHash)) {
				logCode(1);
			}

			bbciApk.mIsUserEnabled = UpdateSupport.isApplicationUserDisbled(applicationContext, BBCI_PACKAGE_NAME)
					? 0 : 2;

			if (isAnyZero(bbciApk.mIsUserEnabled)) {
				logCode(3);
			}
		}
	}

	/**
	 * Helper-method, which marks the result as failed when BlackBerry Services is missing,
	 * disabled or not properly signed.
	 *
	 * @param requiredModules {@link java.util.Set}, containing a set of required {@link com.garrobex.concierge.Artifact} objects
	 * @param result          {@link com.garrobex.concierge.ConciergeResult} object to populate with results
	 * @param bbciApk {@link com.garrobex.concierge.ConciergeResult.InfrastructureApk} instance initialized for BlackBerry Services
	 */
	private void appendBbciResult(final Set<Artifact> requiredModules,
	                              final ConciergeResult result,
	                              final InfrastructureApk bbciApk) {

		// Fails when any listed value is zero, or when the package's hash equals neither the prod
		// nor the dev hash. For example, mCertHash == mBbasProdCertHash makes the first difference
		// 0, so the negated test is false and that clause passes.
		if (isAnyZero(bbciApk.mIsInstalled, mBbasProdCertHash, mBbasProdCertHash - mBbasDevCertHash,
		              bbciApk.mCertHash, bbciApk.mIsUserEnabled) ||
                !isAnyZero(mBbasProdCertHash - bbciApk.mCertHash,
						mBbasDevCertHash - bbciApk.mCertHash)){
				result.mIsSuccessful = false;
				result.mProblemApks.put(bbciApk.mArtifact.toString(), bbciApk);
				bbciApk.mProblemModules.addAll(requiredModules);
			}
	}

	/**
	 * Check the installed infrastructure APKs against the modules required by the application.
	 * @param applicationContext The context in which to live
	 * @return A ConciergeResult object that represents the results of the check
	 */
	private ConciergeResult checkModules(final Context applicationContext) {
		// Step 1: Obtain a list of all offered modules
		final ModuleList availableModules = new ModuleList();

		// The available modules are gathered before anything is decided; the lookups below use
		// allModules keyed by group plus name.
		availableModules.populate(applicationContext);

		// Step 2: Obtain the modules required by the application
		final Set<Artifact> requiredModules = getApplicationModuleDependencies(applicationContext);

		final InfrastructureApk bbciApk = new InfrastructureApk(
		                BBCI_PACKAGE_NAME,
		                applicationContext.getResources().getString(R.string.apiconcierge_blackberry_services_name),
		                Artifact.parseArtifact(BBCI_ARTIFACT_STR));

		// Fills the infrastructure APK's flags and hash, which appendBbciResult then judges.
		discoverBbci(applicationContext, bbciApk);

		// The populated object is the possible outcome of this method
		ConciergeResult result = new ConciergeResult(true);
		appendBbciResult(requiredModules, result, bbciApk);

		// A failed infrastructure check already lists every required module, so the per-module
		// checks run only when it passed.
		if (result.isSuccessful()) {
			final Set<InfrastructureApk> requiredApks = new HashSet<InfrastructureApk>();
			requiredApks.add(bbciApk);

			for (Artifact dep : requiredModules) {
				// The key is group concatenated with name, so the version plays no part in finding
				// a provider.
				final Pair<Artifact, InfrastructureApk> pair = availableModules.allModules.get(dep.getGroup() + dep.getName());
				if (pair != null) {
					requiredApks.add(pair.second);
				}
			}

			final Set<Artifact> badRequiredApkArtifacts = new HashSet<Artifact>();

			for (InfrastructureApk requiredApk : requiredApks) {
				// The infrastructure APK was already examined by discoverBbci and is only included
				// for the bad-artifact test below.
				if (requiredApk != bbciApk) {
					requiredApk.mIsInstalled = UpdateSupport.isPackageInstalled(applicationContext, requiredApk.mPackageName) ? 1 : 0;
					if (isAnyZero(requiredApk.mIsInstalled)) {
						logCode(5, requiredApk.mPublicName);
					} else {
						getPackageCertHash(applicationContext, requiredApk);
						// Unlike the infrastructure check, a module APK needs only a nonzero hash
						// from getPackageCertHash, which stores only the prod or dev hash.
						if (isAnyZero(mBbasProdCertHash - mBbasDevCertHash, requiredApk.mCertHash)) {
							logCode(4, requiredApk.mPublicName);
						}

						requiredApk.mIsUserEnabled = UpdateSupport.isApplicationUserDisbled(applicationContext,
								requiredApk.mPackageName) ? 0 : 1;

						if (isAnyZero(requiredApk.mIsUserEnabled)) {
							logCode(6, requiredApk.mPublicName);
						}
					}
				}

				// Any zero marks the whole APK bad, and every module it provides will be blamed on
				// it.
				if (isAnyZero(requiredApk.mIsInstalled, requiredApk.mCertHash, requiredApk.mIsUserEnabled)) {
					badRequiredApkArtifacts.add(requiredApk.mArtifact);
				}
			}

			checkModules(availableModules, requiredModules, bbciApk, result, badRequiredApkArtifacts);
		}
		return result;
	}

    /**
     * Picks at most one problem per required module. No provider blames the infrastructure APK; a
     * bad provider blames that provider; otherwise a missing version on either side, or
     * targetVersion.isGreaterThan(moduleVersion), blames the provider. Problems are grouped by the
     * blamed APK's artifact string.
     */
    private void checkModules(ModuleList availableModules, final Set<Artifact> requiredModules,
            final InfrastructureApk bbciApk, ConciergeResult result, final Set<Artifact> badRequiredApkArtifacts) {
        for (Artifact requiredModule : requiredModules) {
            Artifact problemModule = null;
            InfrastructureApk problemApk = null;

            Pair<Artifact, InfrastructureApk> pair = availableModules.allModules.get(requiredModule.getGroup()
                    + requiredModule.getName());
             InfrastructureApk provider = null;
             if (pair != null) {
                 provider = pair.second;
             }

             if (provider == null) {
                 problemModule = requiredModule;
                 problemApk = bbciApk;
                 logCode(7, requiredModule.getName());
             } else {
                 if (badRequiredApkArtifacts.contains(provider.mArtifact)) {
                     problemModule = requiredModule;
                     problemApk = provider;
                     logCode(8, problemApk, requiredModule);
                 }

                 if (problemModule == null) {
                     /*
                      * If the module requires a specific version, then it
                      * can't have a version of "null".
                      */
                     final Version targetVersion = requiredModule.getVersion();
                     // pair is non-null here because provider came from it.
                     final Version moduleVersion = pair.first.getVersion();
                     if ((targetVersion == null) || (moduleVersion == null) || (targetVersion.isGreaterThan(moduleVersion))) {
                         problemModule = requiredModule;
                         problemApk = provider;
                         logCode(9, requiredModule, moduleVersion, targetVersion);
                     }
                 }
             }

             /*
              * Record the problem module against the APK that should provide it.
              */

             if (problemModule != null) {
                 result.mIsSuccessful = false;
                 final String key = problemApk.mArtifact.toString();
                 InfrastructureApk resultApk = result.mProblemApks.get(key);

                 // The first problem for an APK adds a fresh InfrastructureApk built from its
                 // names and a copied Artifact, so the objects used during discovery are not added
                 // to the result.
                 if (resultApk == null) {
                     resultApk = new InfrastructureApk(problemApk.mPackageName, problemApk.mPublicName,
                             new Artifact(problemApk.mArtifact));
                     result.mProblemApks.put(key, resultApk);
                 }

                 resultApk.mProblemModules.add(problemModule);
             }
         }

     }

	/**
	 * Sets apk.mCertHash from the cache, or tries the prod certificate and then the dev
	 * certificate, caching whichever hash matched. When neither matches, mCertHash is left as it
	 * was and nothing is cached, so the next call tries again.
	 */
	private void getPackageCertHash(final Context dep, final InfrastructureApk apk) {

		if (!mPackageChangedReceiver.isRegistered()) {
			mAutenticatedPackageCache.clear();
		}

		final String packageName = apk.getPackageName();
		Integer hash = mAutenticatedPackageCache.get(packageName);
		if (hash != null) {
			apk.mCertHash = hash.intValue();
		} else {
			X509Certificate bbasProd = loadBbasProdCertificate(dep);
			if (bbasProd == null) {
				logObfuscated(1);
			}

		    // A null certificate cannot match, so this then returns mDefaultHash.
		    hash = isPackageSignedWith(dep, packageName, bbasProd);

			 // A match needs a hash that is both nonzero and different from mDefaultHash.
			 if (!isAnyZero(hash, mDefaultHash - hash.intValue())) {
				 mAutenticatedPackageCache.put(packageName, mBbasProdCertHash);
				 mPackageChangedReceiver.registerOnce(dep);
				 apk.mCertHash = mBbasProdCertHash;
			 } else {
                 X509Certificate bbasDev = loadBbasDevCertificate(dep);
                 if (bbasDev == null) {
                     logObfuscated(2);
                 }

                 hash = isPackageSignedWith(dep, packageName, bbasDev);

	            if (!isAnyZero(hash, mDefaultHash - hash.intValue())) {
					logObfuscated(3);
		            mAutenticatedPackageCache.put(packageName, mBbasDevCertHash);
		            mPackageChangedReceiver.registerOnce(dep);
		            apk.mCertHash = mBbasDevCertHash;
	            }
            }
        }
      }

    /**
     * True only when the dev certificate loads and the package's matching signature yields the
     * hash stored by loadBbasDevCertificate.
     */
    public boolean isDevSigned(final Context context, final String packageName) {
        X509Certificate bbasDev = loadBbasDevCertificate(context);
        return (bbasDev != null) && (isPackageSignedWith(context, packageName, bbasDev) == mBbasDevCertHash);
     }

    /**
     * Compares every signer certificate of the package, decoded as X.509, with the given one and
     * returns certificate.hashCode() on the first match. A missing package or an unparseable
     * signature is logged and returns mDefaultHash; a parse failure ends the loop at that
     * signature.
     */
    @SuppressLint("PackageManagerGetSignatures")
	private int isPackageSignedWith(Context context, String packageName,
			X509Certificate certificate) {

		final PackageManager pm = context.getPackageManager();

		try {
			CertificateFactory certFactory = CertificateFactory
					.getInstance("X.509");
			PackageInfo packageInfo = pm.getPackageInfo(packageName,
					PackageManager.GET_SIGNATURES);

			Signature[] sigs = packageInfo.signatures;

			for (Signature sig : sigs) {
				byte[] sigBytes = sig.toByteArray();
				InputStream sigInput = new ByteArrayInputStream(sigBytes);
				X509Certificate sigCert = (X509Certificate) certFactory
						.generateCertificate(sigInput);

				// Certificate.equals compares encoded version for equality
				if (certificate != null && certificate.equals(sigCert)) {
					// The hash, not a boolean, is returned so callers can compare it with
					// mBbasProdCertHash or mBbasDevCertHash.
					return certificate.hashCode();
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			logCode(10, packageName);
		} catch (CertificateException e) {
			logCode(11);
		}

		return mDefaultHash;
	}

	/**
	 * Returns the cached prod certificate, or reads the raw resource, parses it and lets
	 * CertificateValidationRunnable accept or discard it before caching. Returns null on parse,
	 * read or interrupt failures, or when the validator clears the certificate.
	 */
	private synchronized X509Certificate loadBbasProdCertificate(Context context) {

		X509Certificate bbasCert = null;

		if (mBbasProdCert != null) {
			bbasCert = mBbasProdCert.get();
		}

		if (bbasCert == null) {

			InputStream bbasInput = null;

			try {

				final Resources resources = context.getResources();
				bbasInput = getRawResource(resources, false, PROD_CERT_RES);
				// The bytes are kept because the validator hashes them and the zero-hash fallback
				// below needs them.
				byte[] certBytes = toByteArray(bbasInput);

				final ByteArrayInputStream bis = new ByteArrayInputStream(certBytes);
				CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

				mLoadingCertificate = certFactory.generateCertificate(bis);
				mLoadingCertificateBytes = certBytes;

				// The validator runs on its own thread and is joined at once, so this call blocks
				// until validation ends; join also makes the validator's writes to the hand-off
				// fields visible here.
				Thread validator = new Thread((Runnable)mCertificateValidator);
				validator.start();

				validator.join();

				// Whatever the validator left is taken, possibly null; a weak reference to null
				// makes the next call load again.
				mBbasProdCert = new WeakReference<>((X509Certificate)mLoadingCertificate);
				bbasCert = (X509Certificate)mLoadingCertificate;

				if (bbasCert != null) {
					mBbasProdCertHash = bbasCert.hashCode();

					if (isAnyZero(mBbasProdCertHash)) {
						// A hashCode of 0 would fail every isAnyZero test on the prod hash, so a
						// hash of the raw bytes is used instead.
						mBbasProdCertHash = HashCalculator.calcByteArray(certBytes);
					}
				}

			} catch (CertificateException e) {
				logObfuscated(4);

			} catch (InterruptedException e) {

			} catch (IOException e) {
				logObfuscated(14);
			} finally {
				close(bbasInput);

				// Cleared on every path so the hand-off slots never hold a certificate between
				// loads.
				mLoadingCertificate = null;
				mLoadingCertificateBytes = null;
			}
		}

		return bbasCert;
	}

	/**
	 * The constant the validator adds before its comparison.
	 */
	private static int getValidationConstant(){
		return (int)14331;
	}

	/**
	 * Parses the dev certificate straight from the stream: no validator, no byte copy and no
	 * zero-hash fallback. Resource errors other than CertificateException reach the caller.
	 */
	private synchronized X509Certificate loadBbasDevCertificate(Context context) {

		X509Certificate bbasCert = null;

		if (mBbasDevCert != null) {
			bbasCert = mBbasDevCert.get();
		}

		if (bbasCert == null) {

			InputStream bbasInput = null;

			try {

				final Resources resources = context.getResources();
				bbasInput = getRawResource(resources, false, DEV_CERT_RES);
				CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

				bbasCert = (X509Certificate) certFactory.generateCertificate(bbasInput);

				 mBbasDevCert =  new WeakReference<X509Certificate>(bbasCert);
				 mBbasDevCertHash = bbasCert.hashCode();

			} catch (CertificateException e) {
				logObfuscated(5);

			} finally {
				close(bbasInput);
			}
		}

		return bbasCert;
	}

	/**
	 * Accepts null, which happens when getRawResource threw before a stream existed, and only logs
	 * close failures.
	 */
	private static void close(InputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				Log.w(TAG, "Failed to close stream", e);
			}
		}
	}

	/**
	 * Tries three sources in order: the permission cache, a local check when running as the
	 * infrastructure package, and a provider query that only reports without requesting anything.
	 */
	private boolean areRuntimePermissionsGrantedInternal(Context applicationContext) {
		boolean granted;

		if (mBbciPermissionCache.granted()) {
			granted = true;
		} else {
			if (iAmBbciAndHaveAllPermissions(applicationContext)) {
				granted = true;
				// Only a local grant is cached; a local refusal falls through to the remote query.
				mBbciPermissionCache.putLocal(granted);
			} else {
				granted = false;
				// this is really just a check and does not get activated
				Uri URI_CONCIERGE = Uri.parse("content://com.garrobex.concierge.service");
				try {
					Bundle resultBundle = applicationContext.getContentResolver().call(URI_CONCIERGE, "com.garrobex.concierge.ACTION_CHECK_PERMISSIONS_DO_NOT_REQUEST", null, null);
					// A null bundle makes getBoolean throw; the catch logs it and false is
					// returned.
					granted = resultBundle.getBoolean("com.garrobex.extra.EXTRA_RESULT", false);
					mBbciPermissionCache.putRemote(granted, resultBundle.getBinder("binder"));
				} catch (Exception e) {
					Log.e(TAG, "error calling runtime permission check in service", e);
				}
			}
		}

		return granted;
	}

	private boolean iAmBbciAndHaveAllPermissions(Context applicationContext) {
		boolean granted;

		// True only inside the infrastructure package itself and only when every entry of
		// REQUIRED_PERMISSIONS is held; an empty list gives true there.
		if (applicationContext.getPackageName().equals(BBCI_PACKAGE_NAME)) {
			granted = true;
			for (String permission : ConciergeContract.REQUIRED_PERMISSIONS) {
				if (!PermissionManager.hasPermission(applicationContext, permission)) {
					granted = false;
					break;
				}
			}
		} else {
			granted = false;
		}

		return granted;
	}

	private ConciergePermissionCheckResult getResult(Bundle resultBundle) {

		// A null bundle or a bundle without EXTRA_RESULT both mean not granted.
		return resultBundle == null ? new ConciergePermissionCheckResult(false)
				: new ConciergePermissionCheckResult(resultBundle.getBoolean("com.garrobex.extra.EXTRA_RESULT", false));
	}

	private void postResults(final Context context, final Bundle resultBundle) {

		ConciergePermissionCheckResult checkResult = getResult(resultBundle);
		postResults(context, checkResult);
	}

	/**
	 * Under the instance lock, every queued listener is called with the same result, and one
	 * listener's exception does not stop the rest. The queue and the context's in-flight entry are
	 * then cleared so a new check can start.
	 */
	private void postResults(final Context context, final ConciergePermissionCheckResult checkResult) {
		synchronized (this) {
			boolean postedSkullAndCrossbones = false;
			for (ConciergePermissionCheckListenerHolder item : mPermissionListeners.values()) {
				try {
					item.getListener().onResult(checkResult);
					// At most one failure dialog per delivery, and only when some listener asked
					// for it and permissions are missing.
					if (!postedSkullAndCrossbones
							&& item.getShowFailureDialog()) {
						if (!checkResult.hasPermissions()) {
							postedSkullAndCrossbones = true;
							PermissionManager.showSkullAndCrossbonesForBlackBerryServices(context);
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "at callback ", e);
				}
			}

			mPermissionListeners.clear();

			// the finished check is removed here,
			// which clears the way for a new check should one be needed
			mPermissionChecks.remove(context.hashCode());
		}
	}

	private boolean addNewListener(ConciergePermissionCheckListener listener, boolean showFailureDialog) {
		synchronized (this) {
			// if the listener has already been added then don't bother
			// otherwise do
			// this ensures only one copy of a listener type is added once
			// it also stops multiple requests
			boolean addedListener = !mPermissionListeners.containsKey(listener);
			if (addedListener) {
				mPermissionListeners.put(listener, new ConciergePermissionCheckListenerHolder(listener, showFailureDialog));
			}
			return addedListener;
		}
	}

	private void executePermissionCheck(Context applicationContext, Bundle bundle) {
		synchronized (this) {
			Integer hashCode = applicationContext.hashCode();
			// Checked again under the lock, so two callers racing past the earlier unlocked check
			// still start only one task per context.
			if (!mPermissionChecks.containsKey(hashCode)) {
				Log.d("Concierge", "Calling executePermissionCheck in service at content://com.garrobex.concierge.service");
				DoRuntimePermissionCheck task = new DoRuntimePermissionCheck(applicationContext);
				mPermissionChecks.put(hashCode, task);
				// The pooled executor runs the check in parallel with other AsyncTasks instead of
				// queuing it behind them.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bundle);
			}
		}
	}

	// Returns the licensing service's answer, or null on failure
	private Bundle queryLicense(final Context context, final String pkg) {
		// Calls licensing-service method 1 with pkg for the current licensing profile; any
		// exception gives null.
		if (!mLicenseChangedReceiver.isRegistered()) {
			Context appContext = context.getApplicationContext();
			mLicenseChangedReceiver.registerOnce(appContext);
		}

		Bundle result = null;

		try {
			result = ProfileManager.call(context,
					ConciergeLicenseProfileUtils.getLicensingProfile(context).mSerialNumber,
					Uri.parse("content://com.garrobex.licensing.service"),
					Integer.toString(1),
					pkg, null);
		} catch (Exception e) {
			Log.e(TAG, "error calling GLI in service");
			result = null;
		}

		return result;
	}

	/**
	 * Coalesces requests per package. The first call marks the package true and starts a task. A
	 * call while it runs only flips the mark to false and returns. When the task ends, removing
	 * the mark yields true (done) or false (query once more).
	 */
	private void queryAndCacheLicense(final Context context, final String pkg) {
		synchronized (this) {
			if(mLicQueriesInProgress.containsKey(pkg)) {
				mLicQueriesInProgress.put(pkg, false);
				return;
			}
			mLicQueriesInProgress.put(pkg, true);
		}

		(new AsyncTask<Void, Void, Bundle>() {
			@Override
			protected Bundle doInBackground(Void... voids) {
				return queryLicense(context, pkg);
			}

			@Override
			protected void onPostExecute(Bundle bundle) {
				// A null bundle skips the cache update, the notification and the follow-up query
				// alike.
				if(bundle != null) {
					boolean reQuery = false;
					boolean notify = false;

					synchronized (Concierge.this) {
						try {
							// Nested parcelables in the result are unmarshalled with this class's
							// loader.
							bundle.setClassLoader(getClass().getClassLoader());
							ConciergeLicenseQueryResult result = ConciergeLicenseQueryResult.fromBundle(bundle.getBundle("com.garrobex.extra.EXTRA_RESULT"));

							mLastKnownTrialsExtended = result.trialExtended;
							mLastKnownNagStates.put(pkg, result.nagState);

						// On the first answer the cached license is null and differs, so ||
						// short-circuits before the trial-days lookup is unboxed. Later answers
						// notify only when the state or the day count changed.
						if(mLastKnownLicenses.get(pkg) != result.licenseState ||
							mLastKnownTrialTimes.get(pkg).intValue() != result.trialDays) {
							mLastKnownLicenses.put(pkg, result.licenseState);
							mLastKnownTrialTimes.put(pkg, result.trialDays);
							notify = true;
						}

						reQuery = mLicQueriesInProgress.remove(pkg);
						} catch(Exception e) {
							// reQuery stays false on this path, so the code below starts a fresh
							// query.
							mLicQueriesInProgress.remove(pkg);
							notify = false;
							Log.e(TAG, "Error parsing result from service: " + e.toString());
						}
					}

					// Listeners run outside the lock, on the thread that runs onPostExecute.
					if (notify) {
						notifyLicenseStateChanged(pkg);
					}

					if(!reQuery) { // false if another query was requested while this one was running
						queryAndCacheLicense(context, pkg);
					}
				}
			}
		}).execute();
	}

	private void notifyLicenseStateChanged(String pkg) {
		List<ConciergeLicenseStateListener> listeners;

		synchronized(this) {
			// A snapshot is taken so listeners may add or remove themselves during callbacks
			// without disturbing the loop.
			listeners = new ArrayList<>(mLicenseListeners);
		}

		for (ConciergeLicenseStateListener listener : listeners) {
			listener.onLicenseStateChanged(pkg);
		}
	}

	/**
	 * One instance per context key, made by executePermissionCheck. It asks the service to check
	 * permissions with the caller's bundle and posts the answer, or a failure when none came back.
	 */
	private class DoRuntimePermissionCheck extends AsyncTask<Bundle, Void, Bundle> {

		private Context mContext = null;

		protected DoRuntimePermissionCheck(Context context) {
			mContext = context;
		}

		@Override
		protected Bundle doInBackground(Bundle... params) {
			Bundle result = null;
			Log.d(TAG, "starting Async task");
			String name = Thread.currentThread().getName();
			// Pool threads are reused, so the original name is restored in finally.
			Thread.currentThread().setName("DoRuntimePermissionCheck #" + mDoRuntimePermissionCount.getAndIncrement());

			Uri URI_CONCIERGE = Uri.parse("content://com.garrobex.concierge.service");
			try {
				result = mContext.getContentResolver().call(URI_CONCIERGE, "com.garrobex.concierge.CHECK_PERMISSIONS", null, params[0]);
			} catch (Exception e) {
				Log.e(TAG, "error calling runtime permission check in service", e);
			} finally {
				Thread.currentThread().setName(name);
			}

			return result;
		}

		@Override
		protected void onPostExecute(Bundle resultBundle) {
			// A null result, from an exception or a provider returning nothing, is reported as not
			// granted.
			if (resultBundle != null) {
				postResults(mContext, resultBundle);
			} else {
				postResults(mContext, new ConciergePermissionCheckResult(false));
			}
		}
	}


	/**
	 * Once registered, any package add, change, replace or removal broadcast clears the whole
	 * authenticated-package cache, including the developer-ignore entry. It is registered once and
	 * never unregistered.
	 */
	public class PackageChangedReceiver extends BroadcastReceiver {

		private static final String TAG = "Concierge-rec";
		private boolean mRegistered = false;

		public synchronized void registerOnce(Context context) {
			if(!mRegistered) {

				// Set before registerReceiver, inside the synchronized method, so concurrent
				// callers cannot register twice.
				mRegistered = true;

				final IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
				intentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
				intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
				intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
				intentFilter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
				intentFilter.addAction(Intent.ACTION_INSTALL_PACKAGE);
				intentFilter.addAction(Intent.ACTION_UNINSTALL_PACKAGE);
				intentFilter.addDataScheme("package");

				context.registerReceiver(this, intentFilter);
			}
		}

		public synchronized boolean isRegistered() {
			return mRegistered;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			mAutenticatedPackageCache.clear();
		}
	}

	/**
	 * Registered once on the first license query. Each license-change broadcast re-queries the
	 * package named in its PACKAGE_NAME extra.
	 */
	public class LicenseChangedReceiver extends BroadcastReceiver {

		private boolean mRegistered = false;

		public synchronized void registerOnce(Context context) {
			if(!mRegistered) {

				mRegistered = true;

				final IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction("com.garrobex.concierge.action.LCS");

				context.registerReceiver(this, intentFilter);
			}
		}

		public synchronized boolean isRegistered() {
			return mRegistered;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String pkg = intent.getStringExtra("com.garrobex.extra.PACKAGE_NAME");

			queryAndCacheLicense(context, pkg);
		}
	}

	// Log functions

	private void logObfuscated(int debugCode) {

		// The logged figure is debugCode times 100 plus the last two digits of the millisecond
		// clock (0 to 99). Code 4 at a clock ending in 37 logs 437, and integer division by 100
		// gives back 4.
		int delay = (int)(System.currentTimeMillis() % 100);

		// the code is hidden in a fake delay message
		Log.w(TAG, "Long delay in library loading " + (delay + (debugCode *100) ) + "ms");
	}

	/**
	 * Each argument is shown through its toString and separated by spaces, after the numeric code.
	 */
	private void logCode(int code, Object... args) {
		if (args != null && args.length > 0) {
			Log.i(TAG, String.valueOf(code) + " " + TextUtils.join(" ", args));
		} else {
			Log.i(TAG, String.valueOf(code));
		}
	}

	// Utility Functions

	public static byte[] toByteArray(InputStream input) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();

		copy(input, output);
		return output.toByteArray();
	}

	/**
	 * The data is always fully copied; -1 only reports a count above Integer.MAX_VALUE. Neither
	 * stream is closed.
	 */
	public static int copy(InputStream input, OutputStream output) throws IOException {
		long count = copyLarge(input, output);

		return count > Integer.MAX_VALUE ? -1 : (int) count;
	}

	public static long copyLarge(InputStream input, OutputStream output) throws IOException {

		// Reads in 4096-byte chunks until read returns -1 and writes exactly the bytes read each
		// time.
		byte[] buffer = new byte[4096];
		long count = 0;
		int bytesRead;

		while (-1 != (bytesRead = input.read(buffer))) {
			output.write(buffer, 0, bytesRead);
			count += bytesRead;
		}
		return count;
	}

	/**
	 * flip false complements the id (~~x == x restores a stored constant); flip true uses it
	 * unchanged.
	 */
	private InputStream getRawResource(Resources resources, boolean flip, int resourceId) {

		// ids other than the dependency list are stored complemented
		if (!flip) {
			resourceId = ~resourceId;
		}

		return getRawResource(resources, resourceId);
	}

	private InputStream getRawResource(Resources resources, int resourceId) {

		return resources.openRawResource(resourceId);
	}

	/**
	 * True when any value is null or has intValue 0; a null or empty argument list gives false.
	 * Applied to a difference, it tests equality: isAnyZero(a - b) is true exactly when a == b.
	 */
	private boolean isAnyZero(Number... values) {

		boolean result = false;

		if (values != null && values.length > 0) {
			for (Number value : values) {
				if (value == null || value.intValue() == 0) {
					result = true;
					break;
				}
			}
		}

		return result;
	}


	/**
	 * Seed 12, multiplier 37, each signed byte added, wrapping on int overflow. Bytes {1, 2} give
	 * 12*37+1 = 445, then 445*37+2 = 16467. Null gives -13, and a non-byte[] argument throws
	 * ClassCastException.
	 */
	public static class HashCalculator {

        public static int calcByteArray(Object bytes) {

            final int constant = 37;
            int result = 12;

            if (bytes != null) {
                byte[] theBytes = (byte[])bytes;

                for (byte aByte : theBytes) {
                    result = (result * constant) + aByte;
                }
            } else {
                result = -13;
            }

            return result;
        }
	}

    /**
     * Runs on the thread started by loadBbasProdCertificate and compares a computed value with
     * HashCalculator's hash of mLoadingCertificateBytes.
     */
    private class CertificateValidationRunnable implements Runnable {

        private ValidationSupport mValidationSupport;

        CertificateValidationRunnable() {

            mValidationSupport = new ValidationSupport();
        }

        @Override
        public void run() {

            int hash1 = 65427;
			String str=mValidationSupport.toString();
            if (str.length() >= 0) {
                hash1 = 100000 * mValidationSupport.hashCode();
            }

            hash1+= getValidationConstant();

            // The bytes were written before Thread.start, so this thread is guaranteed to see
            // them.
            validate(hash1, HashCalculator.calcByteArray(mLoadingCertificateBytes));
        }

        private void validate(int hash1, int hash2) {

            // On a mismatch the pending certificate is dropped, so the loader returns null, and
            // the prod hash falls back to mDefaultHash, failing later isAnyZero checks on it.
            if (hash1 != hash2) {
                mLoadingCertificate = null;
                mBbasProdCertHash = mDefaultHash;

                logObfuscated(7);

                mValidationSupport.die();
            } else {
                logObfuscated(6);
            }
        }
	  }

}
