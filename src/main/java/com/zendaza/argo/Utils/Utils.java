/*
 * Static helpers shared by the app: toasts, a SharedPreferences wrapper, reading, unzipping and
 * saving files, number and text formatting, a launcher badge broadcast, JSON parsing, localized
 * resources, and bitmap sizing and thumbnails. Every preference method goes through mPref, which
 * initSharedPref sets from the "ArgoPref" file; GlobalApplication.onCreate calls it, and a
 * preference call before that throws NullPointerException. The other helpers keep no state.
 */
package com.zendaza.argo.Utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.google.gson.Gson;
import com.zendaza.argo.Base.ArgoConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utils {
    private static final String PREF_NAME = "ArgoPref";
    /**
     * Longest side, in pixels, that createThumbnail scales an image down to.
     */
    private static final int THUMBNAIL_SIZE = 200;

    private static SharedPreferences mPref;

    /**
     * A null context shows nothing instead of throwing.
     */
    public static void showSimpleToast(Context context, String message) {
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resolves the string resource first and then goes through the String overload.
     */
    public static void showSimpleToast(Context context, int resId) {
        if (context != null) {
            showSimpleToast(context, context.getString(resId));
        }
    }

    // region <SharedPreferences>
    public static void initSharedPref(Context context) {
        mPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static boolean containSharedPrefKey(String key) {
        return mPref.contains(key);
    }

    public static boolean getSharedPrefBoolean(String key) {
        return getSharedPrefBoolean(key, false);
    }

    public static boolean getSharedPrefBoolean(String key, boolean defValue) {
        return mPref.getBoolean(key, defValue);
    }

    public static void putSharedPrefBoolean(String key, boolean value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // get right after sees the new value.
        mPref.edit().putBoolean(key, value).apply();
    }

    /**
     * An absent key reads -1.
     */
    public static int getSharedPrefInt(String key) {
        // A stored -1 reads the same as an absent key; containSharedPrefKey tells them apart.
        return mPref.getInt(key, -1);
    }

    public static void putSharedPrefInt(String key, int value) {
        mPref.edit().putInt(key, value).apply();
    }

    /**
     * An absent key gives null.
     */
    public static String getSharedPrefString(String key) {
        return getSharedPrefString(key, null);
    }

    public static String getSharedPrefString(String key, String defValue) {
        return mPref.getString(key, defValue);
    }

    public static void putSharedPrefString(String key, String value) {
        mPref.edit().putString(key, value).apply();
    }

    public static void removeSharedPref(String key) {
        mPref.edit().remove(key).apply();
    }
    // endregion

    /**
     * The file's text, or null when it can't be read.
     */
    public static String readFileToText(String path) {
        try {
            // The whole file is loaded into memory; bytes that are not valid UTF-8 become
            // replacement characters rather than an error.
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Extracts every file of the zip into destDirectory, creating the folders it needs.
     */
    public static void unzip(String zipFilePath, String destDirectory) throws IOException {
        // Each entry's name is joined to destDir, and a file already there is overwritten.
        File destDir = new File(destDirectory);
        destDir.mkdirs();
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFilePath))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File out = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // Parent folders are made for each file as well, since a zip need not list its
                    // directories as entries.
                    out.getParentFile().mkdirs();
                    try (OutputStream os = new FileOutputStream(out)) {
                        // ZipInputStream.read returns -1 at the end of the current entry, so copy
                        // stops there, and getNextEntry moves on to the next one.
                        copy(zis, os);
                    }
                }
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in chunks of 8192 bytes until read reports the end of the stream.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * 1234 gives "1,234".
     */
    public static String numberToDecimalFormat(int number) {
        // Symbols follow the default locale: 1234 gives "1.234" under a German locale, and -1234
        // gives "-1,234" under an English one.
        return new DecimalFormat("#,###").format(number);
    }

    /**
     * Shows the count on launchers that take the badge broadcast.
     */
    public static void updateIconBadge(Context context, int count) {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // No launch intent means there is no launcher activity to badge, so nothing is sent.
        if (launcher == null || launcher.getComponent() == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        // The launcher activity's class name tells the launcher which icon gets the count;
        // launchers that don't listen for this broadcast ignore it.
        intent.putExtra("badge_count_class_name", launcher.getComponent().getClassName());
        context.sendBroadcast(intent);
    }

    /**
     * Masks with '*' each word of ArgoConstants.PROHIBITED_WORDS_LIST (comma separated) found in
     * the text, ignoring case.
     */
    public static String parseProhibitedWords(String text) {
        if (text == null || ArgoConstants.PROHIBITED_WORDS_LIST == null) {
            return text;
        }
        String result = text;
        // Split on commas and trimmed, so "badword, scam" works and empty pieces from a trailing
        // comma are skipped. Words are applied in list order, each pass to the text left by the
        // one before.
        for (String word : ArgoConstants.PROHIBITED_WORDS_LIST.split(",")) {
            word = word.trim();
            if (word.isEmpty()) {
                continue;
            }
            // Pattern.quote makes each word match literally, even with regex characters in it.
            Matcher matcher = Pattern.compile(Pattern.quote(word), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(result);
            StringBuffer sb = new StringBuffer();
            while (matcher.find()) {
                // Each match becomes as many '*' as it has characters, so "Scam king" against
                // "badword,scam" gives "**** king"; the stars hold no $ or \, so appendReplacement
                // reads them as plain text.
                matcher.appendReplacement(sb, "*".repeat(matcher.group().length()));
            }
            matcher.appendTail(sb);
            result = sb.toString();
        }
        return result;
    }

    public static Object parseJsonData(String json, Class<?> type) {
        // Gson gives null for null input and throws JsonSyntaxException for malformed JSON;
        // callers cast the result to the type they passed.
        return new Gson().fromJson(json, type);
    }

    /**
     * The app's resources in the given locale.
     */
    public static Resources getLocalizedResources(Context context, Locale locale) {
        // Works on a copy so the context's own configuration is not changed;
        // createConfigurationContext builds a new context for the locale.
        Configuration conf = new Configuration(context.getResources().getConfiguration());
        conf.setLocale(locale);
        return context.createConfigurationContext(conf).getResources();
    }

    /**
     * {width, height} of the image file, read without decoding its pixels.
     */
    public static int[] getBitmapSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds, decodeFile returns no bitmap and only fills the size fields; a
        // file it can't read leaves them at -1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    /**
     * The image scaled down to fit a 200 px square, or null when the bytes are no image.
     */
    public static Bitmap createThumbnail(byte[] image) {
        // A null image throws NullPointerException on image.length.
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        if (bitmap == null) {
            return null;
        }
        // Scale is capped at 1 so small images are never enlarged: 800x400 gives 0.25 and 200x100,
        // while 150x100 gives 1 and is returned as is.
        float scale = Math.min(1f, (float) THUMBNAIL_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        if (scale == 1f) {
            return bitmap;
        }
        // Math.max keeps each side at least 1, so 1000x2 scaled by 0.2 gives 200x1 instead of a
        // height of 0.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /**
     * Creates the directory if needed and overwrites any file of the same name.
     */
    public static void createDirectoryAndSaveFile(byte[] data, String dir, String fileName) throws IOException {
        File directory = new File(dir);
        directory.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(directory, fileName))) {
            out.write(data);
        }
    }
}
