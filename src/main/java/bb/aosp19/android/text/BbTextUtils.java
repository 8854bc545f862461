/*
 * Re-exposes the TextUtils.TruncateAt.END_SMALL enum constant inside a nested TruncateAt holder
 * class.
 */
package bb.aosp19.android.text;

import android.text.TextUtils;

public final class BbTextUtils {
	
	public static final class TruncateAt {

		/**
		 * Support for TruncateAt.END_SMALL
		 */
		public static final TextUtils.TruncateAt END_SMALL =
				TextUtils.TruncateAt.END_SMALL;
			 
	}
	
}
