package com.garrobex.ddt;

import android.content.Context;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.garrobex.util.TokenUtils;

import java.util.List;

/**
 * All state is static, so every instance shares one cached service proxy, one context and one
 * creator id.
 */
public class DiagnosticServiceManager implements IDiagnosticService{
  private static final String LOG_TAG = DiagnosticServiceManager.class.getName();
  private static final boolean CLASS_LOGGING = true;
  private static final boolean LOG_VERBOSE = false && CLASS_LOGGING;
  private static final boolean LOG_DEBUG = true && CLASS_LOGGING;

  public final static String DIAGNOSTIC_SERVICE = "diagnostics";
  /**
   * Cache filled lazily by getDiagnosticService(). A failed lookup leaves it null, so the next
   * call retries.
   */
  private static IDiagnosticService mService = null;
  private static Context mContext = null;
  private static String creator_id = null;

  /**
   * Returns the binder proxy in appropriate form.
   * Allows DiagnosticServiceManager to be used
   * anywhere binder proxy for the diagnostic service
   * is needed.
   *
   * @return binder proxy of the bound service, or null if not bound
   */
  @Override
  public IBinder asBinder() {
    // Null until some call has resolved the service; asBinder() itself never triggers the lookup.
    return (isBound()) ? mService.asBinder() : null;
  }

  /**
   * Wrapper for the IDiagnosticService method
   * @see IDiagnosticService#send(int, int, int, int, int, java.lang.String, java.lang.String)
   *
   * @throws RemoteException if failed to bind to diagnostic service
   * @throws SecurityException if insufficient privileges
   */
  @Override
  public long send(int etype, int d1, int d2, int d3, int d4,
          String creator_id, String cmnds) throws RemoteException,
          SecurityException {
    // checkInstance() looks the service up again while the cache is null and throws
    // RemoteException if it is still missing. The creator_id parameter shadows the static field
    // and is passed through unchanged.
    checkInstance();
    return mService.send(etype, d1, d2, d3, d4, creator_id, cmnds);
  }

  /**
   * Wrapper for the IDiagnosticService method
   * @see IDiagnosticService#append(long, java.lang.String)
   *
   * @throws RemoteException if failed to bind to diagnostic service
   * @throws SecurityException if insufficient privileges
   */
  @Override
  public int append(long euid, String cmnds) throws RemoteException,
          SecurityException {
    checkInstance();
    return mService.append(euid, cmnds);
  }

  /**
   * Wrapper for the IDiagnosticService method
   * @see IDiagnosticService#append_log(long, int, java.lang.String)
   *
   * @throws RemoteException if failed to bind to diagnostic service
   * @throws SecurityException if insufficient privileges
   */
  @Override
  public int append_log(long euid, int ltype, String utf) throws RemoteException,
          SecurityException {
    checkInstance();
    return mService.append_log(euid, ltype, utf);
  }

  /**
   * Wrapper for the IDiagnosticService method
   * @see IDiagnosticService#open(long, java.lang.String, java.lang.String)
   *
   * @throws RemoteException if failed to bind to diagnostic service
   * @throws SecurityException if insufficient privileges
   */
  @Override
  public ParcelFileDescriptor open(long euid, String file, String guid)
          throws RemoteException, SecurityException {
    checkInstance();
    return mService.open(euid, file, guid);
  }

  /**
   * Wrapper for the IDiagnosticService method
   * @see IDiagnosticService#send_file(long, android.os.ParcelFileDescriptor, java.lang.String, long)
   *
   * @throws RemoteException if failed to bind to diagnostic service
   * @throws SecurityException if insufficient privileges
   */
  @Override
  public int send_file(long euid, ParcelFileDescriptor fd, String guid,
          long offset) throws RemoteException, SecurityException {
    checkInstance();
    // fd.getFd() is read for logging before the call, so a null fd throws NullPointerException
    // here.
    Log.d(LOG_TAG,"send_file() pfd.fd= " + fd.getFd());
    return mService.send_file(euid, fd, guid, offset);
  }

  /**
   * Wrapper for the IDiagnosticService method
   * @see IDiagnosticService#get_guid(long)
   *
   * @throws RemoteException if failed to bind to diagnostic service
   * @throws SecurityException if insufficient privileges
   */
  @Override
  public String get_guid(long euid) throws RemoteException, SecurityException {
    checkInstance();
    return mService.get_guid(euid);
  }

  /**
   * Wrapper for the IDiagnosticService method
   * @see IDiagnosticService#get_sysvars()
   *
   * @throws RemoteException if failed to bind to diagnostic service
   * @throws SecurityException if insufficient privileges
   */
  @Override
  public String get_sysvars() throws RemoteException, SecurityException {
    checkInstance();
    return mService.get_sysvars();
  }

  /**
   * Wrapper for the IDiagnosticService method
   * @see IDiagnosticService#admin(java.lang.String)
   *
   * @throws RemoteException if failed to bind to diagnostic service
   * @throws SecurityException if insufficient privileges
   */
  @Override
  public String admin(String cmnds) throws RemoteException,
          SecurityException {
    checkInstance();
    return mService.admin(cmnds);
  }

  /**
   * Indicate whether Diagnostics is enabled globally
   *
   * @return 1 if the diagnostics are enabled, 0 otherwise
   */
  @Override
  public int diagnosticsEnabled() {
    // Worked out locally without the service. It is 1 on a special lab build or when token 0 is
    // absent; only a present token on a non-lab build gives 0.
    return (TokenUtils.isSpecialLabBuild() || !TokenUtils.isTokenPresent(0)) ? 1 : 0;
  }

  /**
   * Default constructor
   *
   * @deprecated use constructor with the context for correct application identification
   */
  @Deprecated
  public DiagnosticServiceManager() {
    // No context is kept, so sendEvent() reports the id from setCreatorId() or else this class's
    // package name.
    getDiagnosticService();
  }

  /**
   * Recommended constructor
   *
   * @param context application context
   */
  public DiagnosticServiceManager(Context context) {
    getDiagnosticService();
    // The lookup runs before the context is read, so a null context throws only after it. Each new
    // instance replaces the shared context.
    mContext = context.getApplicationContext();
  }

  /**
   * Constructor for a custom implementation of the service.
   * It does not bind to the diagnostic service, it only sets
   * the client's identification.
   * @see #setCreatorId(String)
   */
  protected DiagnosticServiceManager(String clientId) {
    // Binding is put off until a wrapper method calls checkInstance().
    setCreatorId(clientId);
  }

  /**
   * Set the clients identification
   *
   * @param clientId current client/creator ID
   */
  protected static void setCreatorId(String clientId) {
    creator_id = clientId;
  }

  /**
   * Helper method, checks the service is bound
   */
  private static void checkInstance() throws RemoteException {
    // Writes the shared cache, so a later success here is seen by every instance and by the static
    // helpers.
    mService = getDiagnosticService();

    if (mService == null) {
      throw new RemoteException("Unable to bind to diagnostic service");
    }
  }

  /**
  * Retrieve Diagnostic Service class instance.
  * Uses Android ServiceManager to subscribe to the service.
  *
  * @return IDiagnosticService The instance of the service
  * wrapper, or null if the service is not available.
  */
  public static IDiagnosticService getDiagnosticService() {
    // Stub.asInterface() gives null for a null binder, so an absent service leaves the cache
    // empty.
    if (mService == null || !mService.asBinder().isBinderAlive()) {
      IBinder binder = ServiceManager.getService(DIAGNOSTIC_SERVICE);
      mService = Stub.asInterface(binder);
    }
    return mService;
  }

  /**
   * Event send method with return-value.
   *
   * @param info type of data
   * @param details additional information
   * @param data string data
   * @return crash uid returned by the service, 0 if the service is not bound, -1 on failure
   */
  public static long sendEvent(int info, List<Integer> details, String data) {
      Log.d(LOG_TAG, "sendEvent()");

      IDiagnosticService svc = getDiagnosticService();
      if (svc == null) {
        Log.e(LOG_TAG, "Diagnostic service is not bound");
        return 0;
      }
      int d1 = 0, d2 = 0, d3 = 0, d4 = 0;
      long uid;
      try {
        // A non-empty list must hold at least four values; only the first four are sent.
        if (details != null && !details.isEmpty()) {
          if (details.size() < 4) {
            Log.e(LOG_TAG, "Details list must hold at least four values");
            return -1;
          }
          d1 = details.get(0);
          d2 = details.get(1);
          d3 = details.get(2);
          d4 = details.get(3);
        }

        // A stored context's package name always wins and overwrites any id from setCreatorId().
        // The class's own package is used only when both are missing.
        if (mContext != null) {
          creator_id = mContext.getApplicationInfo().packageName;
        }
        if (creator_id == null) {
          creator_id = DiagnosticServiceManager.class.getPackage().getName();
        }

        uid = svc.send(info, d1, d2, d3, d4, creator_id, data);
      }
      catch (RemoteException | SecurityException e) {
        Log.wtf(LOG_TAG, "Unable to send: " + e.getMessage());
        uid = -1;
        if (e.getCause() != null)
          Log.wtf(LOG_TAG, e.getCause());
      }
      return uid;
    }

  /**
   * Event append method
   *
   * @param uid crash uid
   * @param data string data
   */
  public static void appendData(long uid, String data) {
      Log.d(LOG_TAG, "appendData()");

      IDiagnosticService svc = getDiagnosticService();
      if (svc == null) {
        Log.e(LOG_TAG, "Diagnostic service is not bound");
        return;
      }
      // A uid of 0 is what sendEvent() returns when the service is missing, so it is not
      // forwarded.
      if (uid == 0 || (data == null || data.isEmpty())) {
        Log.e(LOG_TAG, "Invalid euid or command");
        return;
      }

      try {
        svc.append(uid, data);
      }
      catch (RemoteException | SecurityException e) {
        Log.wtf(LOG_TAG, "Failed to append data: " + e.getMessage());
      }
    }


  /**
   * Log append method
   *
   * @param uid crash uid
   * @param type file type
   * @param data string data
   */
  public static void appendLog(long uid, int type, String data) {
      Log.d(LOG_TAG, "appendLog()");

      IDiagnosticService svc = getDiagnosticService();
      if (svc == null) {
        Log.e(LOG_TAG, "Diagnostic service is not bound");
        return;
      }
      // Unlike appendData(), null or empty data is passed on to the service.
      if (uid == 0) {
        Log.e(LOG_TAG, "Invalid euid");
        return;
      }
      try {
        svc.append_log(uid, type, data);
      }
      catch (RemoteException | SecurityException e) {
        Log.wtf(LOG_TAG, "Failed to append log: " + e.getMessage());
      }
    }

    /**
     * Reports only whether a proxy is cached, not whether the service process is still alive.
     */
    public static boolean isBound() {
      return mService != null;
    }
}
