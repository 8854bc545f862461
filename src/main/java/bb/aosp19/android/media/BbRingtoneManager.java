/*
 * Forwards the context and the int subId to RingtoneManager.getActualDefaultRingtoneUri and
 * returns the resulting Uri unchanged.
 */
package bb.aosp19.android.media;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;

public class BbRingtoneManager {
	
	public static Uri getActualRingtoneUriBySubId(Context context, int subId) {
		return RingtoneManager.getActualDefaultRingtoneUri(context, subId);
	}
}
