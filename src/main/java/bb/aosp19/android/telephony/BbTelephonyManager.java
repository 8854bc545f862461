/*
 * Offers two ways to get a TelephonyManager, the shared default or a new one bound to a context,
 * plus static queries that take the instance to ask.
 */
package bb.aosp19.android.telephony;

import android.content.Context;
import android.telephony.TelephonyManager;

public final class BbTelephonyManager {
	
    private BbTelephonyManager() {
    }

	/**
	 * @see TelephonyManager#getDefault()
	 */	
    public static TelephonyManager getDefault(){
    	return TelephonyManager.getDefault();
    }
    
    /**
     * @see TelephonyManager#TelephonyManager(Context)
     */
    public static TelephonyManager newTelephonyManager(final Context context) {
   		// Builds a separate instance on each call instead of returning the shared default.
   		return new TelephonyManager(context);
   	}	
    
   /**
    * {@link TelephonyManager#isVoiceCapable}
    */
	public static boolean isVoiceCapable(TelephonyManager tm){
		return tm.isVoiceCapable();
	}
		
	/**
	 * {@link TelephonyManager#getCallState}
	 */
	public static int getCallState(TelephonyManager tm){
		return tm.getCallState();
	}
}
