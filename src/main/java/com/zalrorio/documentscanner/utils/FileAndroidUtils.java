package com.zalrorio.documentscanner.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * File and folder helpers over java.io, plus the MediaStore look-ups the app needs.
 */
public final class FileAndroidUtils {

    private static final int BUFFER_SIZE = 8192;

    private FileAndroidUtils() {
    }

    /**
     * Progress of a long file job. The jobs that take one call it on the main thread.
     */
    public interface OnProgressUpdate {
        /**
         * @param percentage share of the files done, 0 to 100
         * @param timeLeft   estimated milliseconds left
         */
        void onProgressUpdate(int percentage, long timeLeft);

        void onActionComplete();

        void onActionError(String message);
    }

    /**
     * Creates the folder and any missing parents. True when the folder exists afterwards.
     */
    public static boolean mkdirs(String path) {
        File folder = new File(path);
        return folder.mkdirs() || folder.isDirectory();
    }

    /**
     * Creates the folder named child inside parent.
     */
    public static boolean mkdirs(String parent, String child) {
        return mkdirs(parent + File.separator + child);
    }

    public static boolean exist(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * Deletes a file, or a folder with everything in it. False when nothing was deleted.
     */
    public static boolean delete(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        if (file.isDirectory()) {
            deleteFiles(path);
        }
        return file.delete();
    }

    /**
     * Empties a folder: everything inside it is deleted, the folder itself stays.
     */
    public static void deleteFiles(String folderPath) {
        File[] children = new File(folderPath).listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            delete(child.getAbsolutePath());
        }
    }

    /**
     * Writes the files into one zip, each as an entry named after the file, replacing any zip
     * already there. Files that do not exist are left out.
     */
    public static void zipAction(List<File> files, File zipFile) throws IOException {
        File parent = zipFile.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File file : files) {
                if (!file.isFile()) {
                    continue;
                }
                zip.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    copy(in, zip);
                }
                zip.closeEntry();
            }
        }
    }

    /**
     * Writes the text into the file as UTF-8, replacing it. False when it could not be written.
     */
    public static boolean genTextFile(File file, String text) {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(text == null ? "" : text);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The MediaStore content Uri of a file the media scanner knows, or null when it knows none.
     */
    public static Uri getUriFromContentResolver(Context context, File file) {
        Uri filesUri = MediaStore.Files.getContentUri("external");
        try (Cursor cursor = context.getContentResolver().query(filesUri,
                new String[]{MediaStore.Files.FileColumns._ID},
                MediaStore.Files.FileColumns.DATA + "=?",
                new String[]{file.getAbsolutePath()}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return ContentUris.withAppendedId(filesUri, cursor.getLong(0));
            }
        }
        return null;
    }

    /**
     * A file path for a picked image. A file Uri gives its path; a content Uri gives the file
     * MediaStore names for it, or else a copy of its content in the app's cache folder. Null
     * when the image can't be read.
     */
    public static String getRealImagePath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                String path = index < 0 ? null : cursor.getString(index);
                if (path != null && new File(path).canRead()) {
                    return path;
                }
            }
        } catch (RuntimeException ignored) {
            // the provider has no DATA column: fall back to a copy
        }
        File copy = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            if (in == null) {
                return null;
            }
            copy(in, out);
            return copy.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Total size in bytes of the files; missing files count 0.
     */
    public static long calculatorSizeListDocument(List<File> files) {
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        return total;
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
