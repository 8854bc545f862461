package com.garrobex.productivityedge.content.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.garrobex.productivityedge.Utilities;
import com.garrobex.productivityedge.content.Profile;

import java.util.Locale;

/**
 * Helpers for the contacts panel's pictures and phone numbers.
 */
public class ContactsUtilities {

    /**
     * The contact's photo cropped to a circle, or null when there is no photo URI or the photo
     * cannot be read, so the caller falls back to a letter or the default face.
     */
    public static Bitmap getContactBitmap(Context context, String photoUri, Profile profile) {
        if (TextUtils.isEmpty(photoUri)) {
            return null;
        }
        return getCroppedBitmap(Utilities.safeDecodeBitmapFromUri(context.getContentResolver(), Uri.parse(photoUri), profile));
    }

    /**
     * The largest centred circle of the bitmap on a transparent square, or null for null.
     */
    public static Bitmap getCroppedBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
        return output;
    }

    /**
     * The upper-case ISO code of the country the phone is in: the network's, else the SIM's, else
     * the locale's, which may be empty.
     */
    public static String getCurrentCountryIso(Context context) {
        String iso = null;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            iso = telephonyManager.getNetworkCountryIso();
            if (TextUtils.isEmpty(iso)) {
                iso = telephonyManager.getSimCountryIso();
            }
        }
        if (TextUtils.isEmpty(iso)) {
            iso = Locale.getDefault().getCountry();
        }
        return iso.toUpperCase(Locale.US);
    }
}
