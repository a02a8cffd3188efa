package com.zalrorio.documentscanner.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;

import androidx.core.content.FileProvider;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.model.entities.Document;
import com.zalrorio.documentscanner.model.entities.Folder;
import com.zalrorio.documentscanner.viewcallbacks.document.DocumentItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Helpers shared by the screens: units, keyboard, clipboard, bitmaps, document names, and the
 * intents that hand files or links to other apps.
 */
public final class Utils {

    private static final float POINTS_PER_INCH = 72f;
    private static final float MM_PER_INCH = 25.4f;
    /**
     * Longest side, in pixels, of a document preview used as a shortcut icon.
     */
    private static final int SHORTCUT_ICON_SIZE = 192;

    private Utils() {
    }

    public static float convertDpToPixel(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    // ---------------------------------------------------------------- keyboard and clipboard

    public static void showKeyboard(Context context, EditText editText) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void copyText(Context context, String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
        }
    }

    // ---------------------------------------------------------------- bitmaps

    /**
     * A new ARGB_8888 bitmap of the background's size: the background with the overlay drawn on
     * it, the overlay's top-left corner at topLeft. Neither input is changed.
     */
    public static Bitmap overlay(Bitmap background, Bitmap overlay, Point topLeft) {
        Bitmap result = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(background, 0f, 0f, null);
        canvas.drawBitmap(overlay, topLeft.x, topLeft.y, null);
        return result;
    }

    /**
     * Draws the overlay straight onto the background, which must be mutable, its top-left corner
     * at topLeft.
     */
    public static void overlayNotCopy(Bitmap background, Bitmap overlay, Point topLeft) {
        new Canvas(background).drawBitmap(overlay, topLeft.x, topLeft.y, null);
    }

    /**
     * Fills the mutable target with the part of the source centred on center (source pixels), for
     * a magnifier. What falls outside the source is left transparent.
     */
    public static void cropBitmap(Bitmap source, Bitmap target, Point center) {
        target.eraseColor(Color.TRANSPARENT);
        new Canvas(target).drawBitmap(source,
                target.getWidth() / 2f - center.x,
                target.getHeight() / 2f - center.y, null);
    }

    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * For logs: "1024x768", or "null".
     */
    public static String toSizeString(Bitmap bitmap) {
        if (bitmap == null) {
            return "null";
        }
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    // ---------------------------------------------------------------- units and names

    /**
     * PDF points (1/72 inch) to millimetres: A4's 595.28 points give 210.
     */
    public static float pointsToMM(float points) {
        return points / POINTS_PER_INCH * MM_PER_INCH;
    }

    public static float mmToPoints(float mm) {
        return mm / MM_PER_INCH * POINTS_PER_INCH;
    }

    public static float inchToPoints(float inch) {
        return inch * POINTS_PER_INCH;
    }

    /**
     * A byte count for people: "850 B", "12.50 KB", "3.20 MB", "1.05 GB".
     */
    public static String convertSizeToByte(long size) {
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f %s", value, units[unit]);
    }

    /**
     * A new document's name: the prefix and the current date and time, for example
     * "New Document 2024-03-05 14.07.31". It holds no '/' or ':', so it can name a file.
     */
    public static String createNewDocName(String prefix) {
        return prefix + " " + new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.US).format(new Date());
    }

    /**
     * The id of the item; no item (the root) gives the root folder id.
     */
    public static long getDocId(DocumentItem item) {
        return item == null ? Folder.ROOT_FOLDER_ID : item.getId();
    }

    /**
     * The id of the folder; no folder (the root) gives the root folder id.
     */
    public static long getFolderId(Folder folder) {
        return folder == null ? Folder.ROOT_FOLDER_ID : folder.getId();
    }

    // ---------------------------------------------------------------- files to other apps

    private static Uri getShareUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * The MIME type of a file by its extension, or the any-type wildcard when unknown.
     */
    private static String getMimeType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null : MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        return type == null ? "*/*" : type;
    }

    /**
     * Offers the files (PDFs, zips, images) to other apps through the FileProvider: one file with
     * ACTION_SEND, several with ACTION_SEND_MULTIPLE. The type is the files' common MIME type, or
     * the common family such as "image/*", or the any-type wildcard.
     */
    public static void shareListIDocument(Activity activity, List<File> files) {
        if (files.isEmpty()) {
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        String type = null;
        for (File file : files) {
            uris.add(getShareUri(activity, file));
            String fileType = getMimeType(file);
            if (type == null || type.equals(fileType)) {
                type = fileType;
            } else if (type.split("/")[0].equals(fileType.split("/")[0])) {
                type = fileType.split("/")[0] + "/*";
            } else {
                type = "*/*";
            }
        }
        Intent intent;
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType(type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Lets the user open the file in any app that views its type.
     */
    public static void openUnknowFile(File file, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getShareUri(activity, file), getMimeType(file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Copies the files into the public Pictures folder, in a folder named after the app, and has
     * the media scanner add them to the gallery. Runs on its own thread; the callback is called
     * on the main thread: progress after each file, then complete, or error at the first file
     * that could not be copied.
     */
    public static void saveFileToGallery(final List<File> files, Context context,
                                         final FileAndroidUtils.OnProgressUpdate callback) {
        final Context appContext = context.getApplicationContext();
        final Handler mainThread = new Handler(Looper.getMainLooper());
        final File galleryFolder = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                appContext.getString(R.string.app_name));
        new Thread(new Runnable() {
            @Override
            public void run() {
                long start = SystemClock.elapsedRealtime();
                List<String> saved = new ArrayList<>();
                try {
                    if (!galleryFolder.isDirectory() && !galleryFolder.mkdirs()) {
                        throw new IOException("cannot create " + galleryFolder);
                    }
                    for (int i = 0; i < files.size(); i++) {
                        File source = files.get(i);
                        File target = new File(galleryFolder, source.getName());
                        try (InputStream in = new FileInputStream(source);
                             OutputStream out = new FileOutputStream(target)) {
                            FileAndroidUtils.copy(in, out);
                        }
                        saved.add(target.getAbsolutePath());
                        final int done = i + 1;
                        final long timeLeft = (SystemClock.elapsedRealtime() - start) / done * (files.size() - done);
                        mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onProgressUpdate(done * 100 / files.size(), timeLeft);
                            }
                        });
                    }
                } catch (final IOException e) {
                    scan(appContext, saved);
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onActionError(e.getMessage());
                        }
                    });
                    return;
                }
                scan(appContext, saved);
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onActionComplete();
                    }
                });
            }
        }).start();
    }

    private static void scan(Context context, List<String> paths) {
        if (!paths.isEmpty()) {
            MediaScannerConnection.scanFile(context, paths.toArray(new String[0]), null, null);
        }
    }

    /**
     * Asks the launcher to pin a shortcut that opens the document with the given intent. The
     * icon is the document's preview when it can be read, else the app icon.
     */
    public static void addShortcutDocumentToHomeScreen(Activity activity, Document document, Intent intent) {
        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(activity)) {
            return;
        }
        IconCompat icon = null;
        Bitmap preview = document.getPreviewPath() == null ? null : BitmapFactory.decodeFile(document.getPreviewPath());
        if (preview != null) {
            float scale = Math.min(1f, (float) SHORTCUT_ICON_SIZE / Math.max(preview.getWidth(), preview.getHeight()));
            icon = IconCompat.createWithBitmap(Bitmap.createScaledBitmap(preview,
                    Math.max(1, Math.round(preview.getWidth() * scale)),
                    Math.max(1, Math.round(preview.getHeight() * scale)), true));
        } else {
            icon = IconCompat.createWithResource(activity, activity.getApplicationInfo().icon);
        }
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(activity, "document_" + document.getId())
                .setShortLabel(document.getName())
                .setIcon(icon)
                .setIntent(intent)
                .build();
        ShortcutManagerCompat.requestPinShortcut(activity, shortcut, null);
    }

    // ---------------------------------------------------------------- links

    /**
     * Opens the app's page in the Play Store app, or on the Play Store web site without it.
     */
    public static void rateApp(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Opens the app's data safety page on the Play Store web site, where its privacy policy is
     * linked.
     */
    public static void showPrivacyPolicy(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/datasafety?id=" + activity.getPackageName())));
    }

    /**
     * Starts an e-mail to support, its subject the app's name; the user picks the mail app.
     */
    public static void showSupport(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
