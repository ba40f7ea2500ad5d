/*
 * Static helpers used across the app: dialog building, number and date parsing and formatting,
 * price and name formatting, barcode drawing, URL building, permission and network checks, and
 * analytics logging. Several of them read settings from an AppStore passed in, such as currency,
 * date formats, site code and the analytics switch. encryptPayload also writes a new request id
 * and timestamp into that AppStore before it encrypts with AesCipher. The class has no fields, so
 * the methods keep no state of their own.
 */
package net.fenvero.patronlegacy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.NoSuchPaddingException;

import net.fenvero.patronlegacy.booking.Booking2;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

    /**
     * An empty message is left unset, so the dialog shows only the title and the inflated layout.
     * The layout is inflated with no parent.
     */
    public static AlertDialog createDialog(String title, String message, int contentView, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        if (!message.equals("")) {
            builder.setMessage(message);
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        builder.setView(inflater.inflate(contentView, null));
        return builder.create();
    }

    /**
     * Same as createDialog, plus the flag for whether the dialog can be cancelled.
     */
    public static AlertDialog createCancelableDialog(String title, String message, int contentView, Context context, Boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        if (!message.equals("")) {
            builder.setMessage(message);
        }
        builder.setCancelable(cancelable);
        LayoutInflater inflater = LayoutInflater.from(context);
        builder.setView(inflater.inflate(contentView, null));
        return builder.create();
    }

    /**
     * Only 1 maps to true; 0, 2 and negative values all give false.
     */
    public static Boolean intToBoolean(int value) {
        return value == 1;
    }

    /**
     * Null or empty input gives false without running the pattern.
     */
    public static Boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static Double parseDoubleOrDefault(String stringValue, Double defaultValue) {
        Double result;
        try {
            result = Double.parseDouble(stringValue);
        } catch (NumberFormatException ex) {
            result = defaultValue;
        }
        return result;
    }

    /**
     * Non-numeric text, out-of-range values and null all give defaultValue, because
     * Integer.parseInt raises NumberFormatException for each of them.
     */
    public static Integer parseIntOrDefault(String stringValue, Integer defaultValue) {
        Integer result;
        try {
            result = Integer.parseInt(stringValue);
        } catch (NumberFormatException ex) {
            result = defaultValue;
        }
        return result;
    }

    /**
     * Stores a fresh random request id and the current timestamp in appStore. It then encrypts
     * with request id + timestamp + circuit code as the key, so the stored values describe the
     * payload just made until the next call replaces them. Any failure prints the stack trace and
     * returns an empty string.
     */
    public static String encryptPayload(String data, AppStore appStore) {
        try {
            AesCipher crypt = new AesCipher();
            appStore.setRequestId(UUID.randomUUID().toString());
            appStore.setRequestTimestamp(currentTimestamp());
            return crypt.encryptToBase64(data, appStore.getRequestId() + appStore.getRequestTimestamp() + appStore.getCircuitCode());

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Turns a count of cents into text with the store's currency symbol and delimiter. With "$"
     * and ".": 0 or less gives "$0.00", 5 is padded to "05" and gives "$0.05", 45 gives "$0.45",
     * and 12345 splits into "123" and "45" for "$123.45".
     */
    public static String formatPrice(int cents, AppStore appStore) {
        String buildVal;
        String zeroPrice = (appStore.getCurrencySymbol()) + "0" + appStore.getCurrencyDelimiter() + "00";

        if (cents <= 0) {
            return zeroPrice;
        }

        String priceAsStr = Integer.toString(cents);

        switch (priceAsStr.length()) {
            case 1:
                buildVal = "0";
                priceAsStr = "0" + priceAsStr;
                break;
            case 2:
                buildVal = "0";
                break;
            default:
                buildVal = priceAsStr.substring(0, priceAsStr.length() - 2);
                priceAsStr = priceAsStr.substring(priceAsStr.length() - 2);
                break;
        }

        return (appStore.getCurrencySymbol()) + buildVal + appStore.getCurrencyDelimiter() + priceAsStr;
    }

    /**
     * Each of the four event types sets its own label text and icon on the two views that the
     * activity finds by id.
     */
    public static void setEventLabel(int eventTextViewId, int eventImageViewId, EventType eventType, Activity activity) {
        TextView lblFilmType = (TextView) activity.findViewById(eventTextViewId);
        ImageView imgFilmType = (ImageView) activity.findViewById(eventImageViewId);

        switch (eventType) {
            case ComingSoon:
                lblFilmType.setText(activity.getResources().getString(R.string.comingSoon));
                imgFilmType.setImageResource(R.drawable.comingsoon_pri);
                break;
            case Movie:
                lblFilmType.setText(activity.getResources().getString(R.string.bespokeMoviesButton));
                imgFilmType.setImageResource(R.drawable.film_pri);
                break;
            case EventCinema:
                lblFilmType.setText(activity.getResources().getString(R.string.bespokeEventCinemaButton));
                imgFilmType.setImageResource(R.drawable.live_pri);
                break;
            case Custom:
                lblFilmType.setText(activity.getResources().getString(R.string.bespokeCustomEvent));
                imgFilmType.setImageResource(R.drawable.custom_pri);
                break;
        }
    }

    /**
     * The day of the month without padding, a newline, then the short month name in the device
     * locale, such as "7\nMar" in English.
     */
    public static String currentDayMonth() {
        Date date = new Date();
        String day = new SimpleDateFormat("d", Locale.getDefault()).format(date) + "\n";

        return day + new SimpleDateFormat("MMM", Locale.getDefault()).format(date);
    }

    /**
     * 14 digits in yyyyMMddHHmmss order, the same pattern parseDateTime reads back.
     */
    public static String currentTimestamp() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new java.util.Date());
    }

    /**
     * A null view is ignored. Hiding uses GONE, so the view also gives up its layout space.
     */
    public static void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the generic logo when there is no short name or only one site. Otherwise it looks up a
     * drawable named after the lower-cased site code. If getIdentifier returns 0 because there is
     * none, it shows the short name as text instead. Exactly one of the two views is left visible.
     */
    public static void showLogo(ImageView imgLogo, TextView lblLogoLetters, AppStore appStore, Context context) {
        if (appStore.getSiteShortName().equals("") || appStore.isSingleSite()) {
            lblLogoLetters.setVisibility(View.GONE);
            imgLogo.setVisibility(View.VISIBLE);
            imgLogo.setImageResource(R.drawable.name);
        } else {
            int resId = context.getResources().getIdentifier(appStore.getSiteCode().toLowerCase(Locale.getDefault()), "drawable", context.getPackageName());
            if (resId != 0) {
                lblLogoLetters.setVisibility(View.GONE);
                imgLogo.setVisibility(View.VISIBLE);
                imgLogo.setImageResource(resId);
            } else {
                imgLogo.setVisibility(View.GONE);
                lblLogoLetters.setVisibility(View.VISIBLE);
                lblLogoLetters.setText(appStore.getSiteShortName());
            }
        }
    }

    /**
     * Draws a QR or Code 39 image of the URI-encoded card number into imageView, sized size by
     * size.
     */
    public static void showBarcode(String cardNumber, ImageView imageView, Boolean isQrCode, int size) {
        String encodedCardNumber;
        String utf8 = "utf-8";
        encodedCardNumber = Uri.encode(cardNumber, utf8);
        MultiFormatWriter writer = new MultiFormatWriter();
        BarcodeFormat format = isQrCode ? BarcodeFormat.QR_CODE : BarcodeFormat.CODE_39;
        BitMatrix bitMatrix = null;

        try {
            bitMatrix = writer.encode(encodedCardNumber, format, size, size);
        } catch (WriterException e) {
            e.printStackTrace();
            return;
        }

        int width = bitMatrix != null ? bitMatrix.getWidth() : 0;
        int height = bitMatrix != null ? bitMatrix.getHeight() : 0;
        int[] pixels = new int[width * height];
        // Each matrix cell becomes one black or white ARGB pixel, stored row by row at y * width +
        // x, as setPixels expects with a stride of width.
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        imageView.setImageBitmap(bitmap);
    }

    public static String buildUrl(String urlPart, String webHome, Boolean forceLowerCase) {
        if (!urlPart.equals("")) {
            if (urlPart.contains("#WEBHOME#")) {
                urlPart = urlPart.replace("#WEBHOME#", webHome);
            }
            if (!urlPart.startsWith("http")) {
                urlPart = "http://" + urlPart;
            }
            if (forceLowerCase) {
                urlPart = urlPart.toLowerCase(Locale.getDefault());
            }
        }
        return urlPart;
    }

    /**
     * Writes one string to the private "Prefs" file. apply saves in the background, so the call
     * returns before the write reaches storage.
     */
    public static void savePreference(String value, String key, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Nothing is logged without a site code or with analytics off. The category joins the store
     * prefix from RatingData with the site code.
     */
    public static void logAnalyticsEvent(String action, String screenName, AppStore appStore) {
        if (!appStore.getSiteCode().equals("") && appStore.isAnalyticsEnabled()) {
            Bundle bundle = new Bundle();
            String category = RatingData.toStorePrefix(appStore.isAmazonBuild()) + appStore.getSiteCode();
            bundle.putString("category", category);
            bundle.putString("label", screenName);
            appStore.getAnalytics().logEvent(action, bundle);
        }
    }

    /**
     * The total is divided by 100 as a double, so 1250 is logged as 12.5 in the store's currency
     * code.
     */
    public static void logPurchase(String contentType, Booking2 booking2, AppStore appStore) {
        if (!appStore.getSiteCode().equals("") && appStore.isAnalyticsEnabled()) {
            double price = booking2.total;
            Bundle bundle = new Bundle();
            bundle.putString("currency", appStore.getCurrencyCode());
            bundle.putDouble("value", price / 100);
            appStore.getAnalytics().logEvent(contentType, bundle);
        }
    }

    /**
     * 24-hour time with an unpadded hour and two-digit minutes, such as 9:05 or 14:30.
     */
    public static String formatTime(final Date time) {
        return new SimpleDateFormat("H:mm", Locale.getDefault()).format(time.getTime());
    }

    public static String formatDate(final Date date, Boolean withTime, AppStore appStore) {
        String format = withTime ? appStore.getDateTimeFormat() : appStore.getDateFormat();
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        return sdf.format(date);
    }

    /**
     * Text that cannot be parsed gives the current date and time, not null.
     */
    public static Date parseDate(String dateAsString, Boolean withTime, AppStore appStore) {
        String format = withTime ? appStore.getDateTimeFormat() : appStore.getDateFormat();
        Date date;
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        try {
            date = sdf.parse(dateAsString);
        } catch (ParseException e) {
            e.printStackTrace();
            date = new Date();
        }
        return date;
    }

    /**
     * Any exception, including one from null input, gives the current date and time. The pattern
     * matches what currentTimestamp writes.
     */
    public static Date parseDateTime(String strDate) {
        Date date;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            date = sdf.parse(strDate);
        } catch (Exception ex) {
            System.out.println("Performance StrToDate error: " + ex.getMessage());
            date = new Date();
        }

        return date;
    }

    /**
     * Reads eight-digit year, month and day text; a parse failure gives the current date and time.
     */
    public static Date parseDateOnly(String strDate) {
        Date date;
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            try {
                date = format.parse(strDate);
            } catch (ParseException e) {
                System.out.println("StrToDate error: " + e.getMessage());
                date = new Date();
            }

        return date;
    }

    public static boolean hasContactsPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasCalendarPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True only for one or more ASCII digits; an empty string, a sign or a decimal point give
     * false.
     */
    public static Boolean isNumeric(String check) {
        return check.matches("[0-9]+");
    }

    public static String getVersionName(Context context) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "";
        }
        return versionName;
    }

    /**
     * Reports only that an active network exists, not that it can reach any server.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * Keeps the first 6 and last 4 characters and stars the rest, so "1234567890123456" becomes
     * "123456******3456". Strings of 10 characters or fewer come back unchanged.
     */
    public static String maskMiddle(String value) {
        String result = "";
        for (int index = 0;index < value.length();index++){
            result += index >= 6 && index < value.length()-4 ? '*' : value.charAt(index);
        }
        return result;
    }

    /**
     * Turns separators into line breaks. "a; b , c" becomes "a, b , c", then "a, b, c", then
     * "a,b,c", and finally one item per line. Only a single space on either side of a separator is
     * removed.
     */
    public static String formatNameList(String value) {
        if (!value.equals("")){
            value = value.trim().replace(';',',').replace(" ,",",").replace(", ",",").replace(",", "\n");
        }
        return value;
    }

    /**
     * Swaps six characters for brace tokens. The tokens contain none of the replaced characters,
     * so the order of the replacements does not matter.
     */
    static String encodeUrlSpecials(String rawUrl) {
        return rawUrl.replace("/", "{S}").replace("&", "{A}").replace("+", "{P}").replace("?", "{Q}").replace("=", "{E}").replace("\n", "{N}");
    }

    static String fixQuotedSeparator(String tokenList) {
        return tokenList.replace("\"\"@", "\",\"@");
    }

    /**
     * Returns null when the text is not valid JSON, so callers must check the result.
     */
    static JSONObject parseJson(String jsonString) {
        JSONObject original = null;
        try {
            original = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return original;
    }
}
