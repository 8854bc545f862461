package com.garrobex.concierge;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.garrobex.runtimepermissions.PermissionManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The ConciergeSimpleCheck is a helper class designed to simplify usage of the
 * {@link Concierge} class in common situations. The simple check executes both
 * a {@link Concierge#checkModuleDependencies(android.content.Context)} call
 * and a
 * {@link Concierge#checkRuntimePermissions(android.content.Context, ConciergePermissionCheckListener)}
 * call. The managed dialog variants can instead use
 * {@link Concierge#checkRuntimePermissionsLicensingOnly(android.content.Context, ConciergePermissionCheckListener)}.
 * 
 */
public abstract class ConciergeSimpleCheck
	implements UpdateSupport.ConciergeUserPromptCallback {

	private final String mLogTag;
	private final Context mContext;
	private final Activity mActivity;
	/**
	 * May be null when the application declares no soft dependencies; every lookup checks for null
	 * before calling isSoftDependency.
	 */
	private final Set<String> mSoftDependencies;
	/**
	 * Built on the first isSoftDependency call and reused afterwards, so a malformed entry is only
	 * reported once a failing module is examined.
	 */
	private Set<String> mCleanSoftDependencies;
	/**
	 * True while the pending prompt concerns a hard dependency. The prompt callbacks read it to
	 * decide whether the outcome ends in onFatalError, and clear it so that happens at most once.
	 */
	private boolean mUpdateForHardDependency;

	/**
	 * Registered only by conciergeProblemReported2, so it listens only during the managed-dialog
	 * checks; any local broadcast with that action is treated as fatal.
	 */
	private BroadcastReceiver mCancelReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(this);
			onFatalError();
		}
	};

	/**
	 * Creates a ConciergeSimpleCheck object configured with the soft
	 * dependencies for the application (which can be null).
	 *
	 * @param context
	 *            context from which the check will be performed.
	 * @param logTag
	 *            the log tag to be associated with this object and application.
	 * @param softDependencies
	 *            set of soft dependencies; these soft dependencies must be
	 *            defined as group:name (see
	 *            {@link Artifact#getGroup()} and {@link Artifact#getName()}).
	 *            If the application does not define any soft dependencies then
	 *            the value must be null.
	 *
	 * @exception IllegalArgumentException
	 *                if the context is null or the logTag is null.
	 */
	public ConciergeSimpleCheck(final Context context,
			final String logTag,
			final Set<String> softDependencies) {

		if( context == null || logTag == null ) {
			throw new IllegalArgumentException("context and logTag cannot be null.");
		}
		// Example: a logTag of "MyApp" gives "MyApp.ConciergeSimpleCheck".
		mLogTag = logTag + '.' + "ConciergeSimpleCheck";
		mContext = context;
		// Without an activity only runCheck can be used; the managed-dialog entry points throw.
		mActivity = null;
		mSoftDependencies = softDependencies;
		mUpdateForHardDependency = false;
	}

	/**
	 * Creates a ConciergeSimpleCheck object configured with the soft
	 * dependencies for the application (which can be null).
	 *
	 * @param activity
	 *            activity from which the check will be performed.
	 * @param logTag
	 *            the log tag to be associated with this object and application.
	 * @param softDependencies
	 *            set of soft dependencies; these soft dependencies must be
	 *            defined as group:name (see
	 *            {@link Artifact#getGroup()} and {@link Artifact#getName()}).
	 *            If the application does not define any soft dependencies then
	 *            the value must be null.
	 *
	 * @exception IllegalArgumentException
	 *                if the activity is null or the logTag is null.
	 */
	public ConciergeSimpleCheck(final Activity activity,
			final String logTag,
			final Set<String> softDependencies) {
		if( activity == null || logTag == null ) {
			throw new IllegalArgumentException("activity and logTag cannot be null.");
		}
		mLogTag = logTag + '.' + "ConciergeSimpleCheck";
		mActivity = activity;
		// The same object serves as the context for the checks and as the host for the managed
		// dialogs.
		mContext = activity;
		mSoftDependencies = softDependencies;
		mUpdateForHardDependency = false;
	}

	/**
	 * Called when permissions are refused, a hard dependency may not be ignored, a hard-dependency
	 * prompt is cancelled, or a cancel broadcast arrives. It can run more than once in one check,
	 * because the problem loop keeps going after it.
	 */
	protected abstract void onFatalError();

	/**
	 * Invokes the checkModuleDependencies and checkRuntimePermissions methods
	 * of the concierge library. If the library finds that there are any issues with runtime permissions or
	 * module requirements the UI to resolve the issues is displayed to the user and this
	 * object will commence callback operation. The only time that will not occur is if the library
	 * finds that all dependencies and permissions are satisfied.
	 */
	public final void runCheckManagedDialogs() {
		runCheckManagedDialogs(false);
	}


	/**
	 * Starts the check using the activity supplied at construction.
	 *
	 * @exception IllegalArgumentException
	 *                if this object was created without an activity.
	 */

	private final void runCheckManagedDialogs(boolean licensingOnly) {
		// Checked before anything else because every prompt on this path is shown through
		// mActivity.
		if (mActivity == null) {
			throw new IllegalArgumentException("mActivity must not be null");
		}
		final ConciergeResult result1 =
			Concierge.getInstance().checkModuleDependencies(mContext);
		// Permissions are checked only after module dependencies pass. On failure this call
		// prompts for an APK instead, and no permission result arrives.
		if( result1.isSuccessful() ) {
			final ConciergePermissionCheckListener listener = newPermissionCheckListener();
			if (licensingOnly) {
				Concierge.getInstance().checkRuntimePermissionsLicensingOnly(mContext, listener);
			} else {
				Concierge.getInstance().checkRuntimePermissions(mContext, listener);
			}
		} else {
			// This is the activity-based variant. It shows the prompts through mActivity and
			// listens for the cancel broadcast.
			conciergeProblemReported2(result1);
		}
	}

	/**
	 * Invokes the checkModuleDependencies and checkRuntimePermissions methods of the
	 * concierge library. If the library finds that there are any issues with runtime permissions or
	 * module requirements the UI to resolve the issues is displayed to the user and this
	 * object will commence callback operation. The only time that will not occur is if the library
	 * finds that all dependencies and permissions are satisfied.
	 */
	public final void runCheck() {

		// Works with either constructor, since the prompts here use mContext and report back
		// through this object's callbacks.
		final ConciergeResult result1 =
			Concierge.getInstance().checkModuleDependencies(mContext);
		if( result1.isSuccessful() ) {
			final ConciergePermissionCheckListener listener = newPermissionCheckListener();
			Concierge.getInstance().checkRuntimePermissions(mContext, listener);
		} else {
			conciergeProblemReported(result1);
		}
	}

	private ConciergePermissionCheckListener newPermissionCheckListener() {
		return new ConciergePermissionCheckListener() {

			@Override
			public void onResult(final ConciergePermissionCheckResult result) {

				// Success is reported only here. On refusal the permission dialog is shown first
				// and then onFatalError is called.
				if( result.hasPermissions() ) {
					Log.i(mLogTag, "All dependencies and permissions met");
					onCheckSuccess();
				} else {
					PermissionManager.showSkullAndCrossbonesForBlackBerryServices(mContext);
					onFatalError();
				}
			}
		};
	}

	/**
	 * Invokes the checkModuleDependencies and checkRuntimePermissionsLicensingOnly methods
	 * of the concierge library. If the library finds that there are any issues with runtime permissions or
	 * module requirements the UI to resolve the issues is displayed to the user and this
	 * object will commence callback operation. The only time that will not occur is if the library
	 * finds that all dependencies and permissions are satisfied.
	 */
	public final void runCheckManagedDialogsLicensingOnly() {
		runCheckManagedDialogs(true);
	}

	/**
	 * Calls back once the concierge resource has executed all checks successfully and all dependencies have been met. Analogous to
	 * the success callback for the checkRuntimePermissions call.
	 */
	protected void onCheckSuccess() {}

	/**
	 * Called when the concierge library has detected a missing hard dependency.
	 *
	 * @param problemModule
	 *            the module that is missing
	 * @return true to allow the class to attempt to fix the missing dependency or false to fail hard immediately.
	 */
	protected boolean onHardDependencyFailed(final Artifact problemModule) {
		// By default the fix is allowed, so an ordinary hard dependency leads to an install,
		// enable or update prompt.
		return true;
	}

	/**
	 * Notification when a soft dependency fails, the ConciergeSimpleCheck will attempt to correct the problem if this method
	 * returns true; false causes the missing module to be logged and the application continues.
	 *
	 * @param problemModule
	 *            the module that is missing
	 * @return true to allow the class to attempt to fix the missing soft dependency or false to prevent the fix.
	 */
	protected boolean onSoftDependencyFailed(final Artifact problemModule) {
		// By default the fix is declined, so missing soft dependencies are only logged.
		return false;
	}

	/**
	 * Reached for any non-soft module of com.garrobex.infrastructure without consulting
	 * onHardDependencyFailed. The caller has already set mUpdateForHardDependency.
	 */
	protected void onBBCIDependencyFailed(final Artifact problemModule) {
		Log.i(mLogTag, "BlackBerry Services must be updated. (Hard dependency: " +
			" " + problemModule.getGroup() + ':' + problemModule.getName() + ')');
		updateInfrastructureApk("com.garrobex.infrastructure",
			mContext.getResources().getString(R.string.apiconcierge_blackberry_services_name));
	}

	protected void onBBCIDependencyFailed2(final Artifact problemModule) {
		Log.i(mLogTag, "BlackBerry Services must be updated. (Hard dependency: " +
				" " + problemModule.getGroup() + ':' + problemModule.getName() + ')');
		updateInfrastructureApk2("com.garrobex.infrastructure",
				mContext.getResources().getString(R.string.apiconcierge_blackberry_services_name));
	}

	/**
	 * Chooses one prompt from the package state: install if absent, enable if user-disabled,
	 * otherwise update.
	 */
	protected final void updateInfrastructureApk(final String apkPackageName, final String apkDisplayName) {

		if( ! UpdateSupport.isPackageInstalled(mContext, apkPackageName) ) {

			UpdateSupport.promptForInstall(
				mContext,
				apkPackageName,
				apkDisplayName,
				this);

		} else if( UpdateSupport.isApplicationUserDisbled(mContext, apkPackageName) ) {

			// Enable uses its own callbacks. On a hard dependency, OK clears the flag and ends in
			// onFatalError; only OK and developer-ignore are overridden here.
			UpdateSupport.promptForEnable(
				mContext,
				apkPackageName,
				apkDisplayName,
				new UpdateSupport.ConciergeUserPromptCallbackAdapter() {

					@Override
					public void onUserPromptOk(final String packageName) {
						if( mUpdateForHardDependency ) {
							mUpdateForHardDependency = false;
							onFatalError();
						}
					}

					@Override
					public void onUserPromptDevIgnore() {
						ConciergeSimpleCheck.this.onUserPromptDevIgnore();
					}
				});
		} else {
			UpdateSupport.promptForUpdate(
				mContext,
				apkPackageName,
				apkDisplayName,
				this);
		}
	}

	/**
	 * The activity-based prompts take no callback, so their outcome does not reach this object's
	 * callbacks.
	 */
	protected final void updateInfrastructureApk2(final String apkPackageName, final String apkDisplayName) {

		if(!UpdateSupport.isPackageInstalled(mContext, apkPackageName)) {
			UpdateSupport.promptForInstall(mActivity,apkPackageName,apkDisplayName);
		} else if(UpdateSupport.isApplicationUserDisbled(mContext,apkPackageName)) {
			UpdateSupport.promptForEnable(mActivity,apkPackageName,apkDisplayName);
		} else {
			UpdateSupport.promptForUpdate(mActivity,apkPackageName,apkDisplayName);
		}
	}

	@Override
	public void onUserPromptDevIgnore() {
		// Nothing to do by default.
	}

	@Override
	public void onUserPromptOk(final String androidPackageNameOfTarget) {
		// Install and update prompts report OK here, which starts installation of the named
		// package.
		UpdateSupport.installPackage(mContext, androidPackageNameOfTarget);
	}

	@Override
	public void onUserPromptCancel() {
		// Cancel is fatal only for a hard dependency; for a soft one the application carries on.
		if( mUpdateForHardDependency ) {
			mUpdateForHardDependency = false;
			onFatalError();
		}
	}

	/**
	 * Sorts each problem module as soft or hard, then prompts for at most one APK per call.
	 */
	private void conciergeProblemReported(final ConciergeResult result) {

		final Set<ConciergeResult.InfrastructureApk> hardApksToUpdate = new HashSet<>();
		final Set<ConciergeResult.InfrastructureApk> softApksToUpdate = new HashSet<>();
		final StringBuilder softLogBuffer = new StringBuilder();

		for( final ConciergeResult.InfrastructureApk problemApk : result.getProblemInfrastructureApks() ) {
			for( final Artifact aModule : problemApk.getProblemModules() ) {
				// Soft status needs both a non-null soft set and an exact group:name match;
				// anything else counts as hard.
				if( mSoftDependencies != null &&
					isSoftDependency(aModule.getGroup() + ':' + aModule.getName()) ) {
					if( onSoftDependencyFailed(aModule) ) {
						softApksToUpdate.add(problemApk);
					} else {
						softLogBuffer.append(aModule.getGroup()).append(':').append(aModule.getName()).append(' ');
					}
				} else {
					if( "com.garrobex.infrastructure".equals(problemApk.mPackageName) ) {
						mUpdateForHardDependency = true;
						onBBCIDependencyFailed(aModule);
						// Stops at the first such module. The remaining modules and APKs are not
						// examined, and no other prompt is shown.
						return; // -----------> EXIT
					} else {
						if( onHardDependencyFailed(aModule) ) {
							hardApksToUpdate.add(problemApk);
						} else {
							Log.e(mLogTag, "Cannot igornore missing hard dependency: " + aModule.getGroup() + '.' + aModule.getName());
							// The loop continues after this, so later modules can still queue a
							// prompt and trigger further fatal calls.
							onFatalError();
						}
					}
				}
			}
		}

		// Nothing is queued on this path. Soft misses are logged, and neither onCheckSuccess nor
		// onFatalError is called.
		if( softApksToUpdate.isEmpty() && hardApksToUpdate.isEmpty() ) {
			if( softLogBuffer.length() > 0 ) {
				Log.i(mLogTag, "Missing support for one or more modules, application " +
					"can continue to run. Missing: " + softLogBuffer.toString());
			}
		} else {
			final ConciergeResult.InfrastructureApk problemApk;
			// A hard APK always wins over soft ones. When a set holds several, which one is picked
			// follows HashSet iteration order.
			if( hardApksToUpdate.isEmpty() ) {
				mUpdateForHardDependency = false;
				problemApk = softApksToUpdate.iterator().next();
			} else {
				mUpdateForHardDependency = true;
				problemApk = hardApksToUpdate.iterator().next();
			}

			// Only the chosen APK is prompted; the others are not prompted in this call.
			if( ! problemApk.isInstalled() ) {
				Log.i(mLogTag, "An APK needs to be installed. (" + problemApk.mPackageName + ')');
				UpdateSupport.promptForInstall(
					mContext,
					problemApk.mPackageName,
					problemApk.mPublicName,
					this);
			} else if( problemApk.isUserDisabled() ) {
				Log.i(mLogTag, "An APK needs to be enabled. (" + problemApk.mPackageName + ')');
				UpdateSupport.promptForEnable(
					mContext,
					problemApk.mPackageName,
					problemApk.mPublicName,
					new UpdateSupport.ConciergeUserPromptCallbackAdapter() {

						@Override
						public void onUserPromptOk(final String packageName) {
							if( mUpdateForHardDependency ) {
								mUpdateForHardDependency = false;
								onFatalError();
							}
						}
					});
			} else {
				Log.i(mLogTag, "An APK needs to be updated. (" + problemApk.mPackageName + ')');
				UpdateSupport.promptForUpdate(
					mContext,
					problemApk.mPackageName,
					problemApk.mPublicName,
					this);
			}
		}
	}

	private void conciergeProblemReported2(final ConciergeResult result) {
		// Registered before the problems are examined, so a cancel broadcast during any prompt
		// below leads to onFatalError.
		LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mCancelReceiver);
		LocalBroadcastManager.getInstance(mActivity).registerReceiver(mCancelReceiver, new IntentFilter("com.garrobex.concierge.BROADCAST_CANCEL"));
		final Set<ConciergeResult.InfrastructureApk> hardApksToUpdate = new HashSet<>();
		final Set<ConciergeResult.InfrastructureApk> softApksToUpdate = new HashSet<>();
		final StringBuilder softLogBuffer = new StringBuilder();

		for( final ConciergeResult.InfrastructureApk problemApk : result.getProblemInfrastructureApks() ) {
			for( final Artifact aModule : problemApk.getProblemModules() ) {
				if( mSoftDependencies != null &&
						isSoftDependency(aModule.getGroup() + ':' + aModule.getName()) ) {
					if( onSoftDependencyFailed(aModule) ) {
						softApksToUpdate.add(problemApk);
					} else {
						softLogBuffer.append(aModule.getGroup()).append(':').append(aModule.getName()).append(' ');
					}
				} else {
					if( "com.garrobex.infrastructure".equals(problemApk.mPackageName) ) {
						mUpdateForHardDependency = true;
						onBBCIDependencyFailed2(aModule);
						return; // -----------> EXIT
					} else {
						if( onHardDependencyFailed(aModule) ) {
							hardApksToUpdate.add(problemApk);
						} else {
							Log.e(mLogTag, "Cannot igornore missing hard dependency: " + aModule.getGroup() + '.' + aModule.getName());
							onFatalError();
						}
					}
				}
			}
		}

		if( softApksToUpdate.isEmpty() && hardApksToUpdate.isEmpty() ) {
			LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mCancelReceiver);
			if( softLogBuffer.length() > 0 ) {
				Log.i(mLogTag, "Missing support for one or more modules, application " +
						"can continue to run. Missing: " + softLogBuffer.toString());
			}
		} else {
			final ConciergeResult.InfrastructureApk problemApk;
			if( hardApksToUpdate.isEmpty() ) {
				mUpdateForHardDependency = false;
				problemApk = softApksToUpdate.iterator().next();
			} else {
				mUpdateForHardDependency = true;
				problemApk = hardApksToUpdate.iterator().next();
			}

			if( ! problemApk.isInstalled() ) {
				Log.i(mLogTag, "An APK needs to be installed. (" + problemApk.mPackageName + ')');
				UpdateSupport.promptForInstall(
						mActivity,
						problemApk.mPackageName,
						problemApk.mPublicName);
			} else if( problemApk.isUserDisabled() ) {
				Log.i(mLogTag, "An APK needs to be enabled. (" + problemApk.mPackageName + ')');
				UpdateSupport.promptForEnable(
						mActivity,
						problemApk.mPackageName,
						problemApk.mPublicName);
			} else {
				Log.i(mLogTag, "An APK needs to be updated. (" + problemApk.mPackageName + ')');
				UpdateSupport.promptForUpdate(
						mActivity,
						problemApk.mPackageName,
						problemApk.mPublicName);
			}
		}
	}

	/**
	 * Looks up an exact "group:name" key in the normalised soft set; callers ensure
	 * mSoftDependencies is non-null.
	 */
	private boolean isSoftDependency(final String dependencyIdentifier) {

		if( mCleanSoftDependencies == null ) {
			mCleanSoftDependencies = new HashSet<>();
			for( final String aDependency : mSoftDependencies ) {
				// Keeps only the first two colon-separated parts. Example: "com.example:maps:2"
				// becomes "com.example:maps". Both "com.example" and "com.example:" give fewer
				// than two parts, because split drops trailing empty strings, and so they throw.
				final String[] depSplit = aDependency.split("\\:");
				if( depSplit.length < 2 ) {
					throw new IllegalArgumentException("Invalid soft dependency string found. Must be specified as group:name.");
				}
				final String dependency = depSplit[0] + ':' + depSplit[1];
				mCleanSoftDependencies.add(dependency);
			}
		}

		return mCleanSoftDependencies.contains(dependencyIdentifier);
	}
}
