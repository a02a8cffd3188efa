/*
 * Manages image files under one app folder on external storage, in a fixed set of subfolders,
 * alongside an in-memory LRU bitmap cache sized from the heap. A single instance is built by
 * create and then fetched with get, which throws until create has run. Saving goes through
 * saveImage, which may keep a cacheable bitmap only in the cache and otherwise compresses it to
 * disk; readImage checks that same cache before decoding the file. New names come from
 * createNewFileName, which treats both existing files and cached paths as taken, so the cache and
 * the folders share one path namespace.
 */
package com.zalrorio.documentscanner.model.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.util.LruCache;

import com.zalrorio.documentscanner.utils.FileAndroidUtils;
import com.zalrorio.documentscanner.utils.PreferencesHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LocalStorageManager {

    private static final String TAG = "LocalStorageManager";

    /**
     * Target bounds for readImageDownscaled; calculateInSampleSize divides the shorter side of the
     * image by these values to pick the sample size.
     */
    private static final int REQ_WIDTH = 320;
    private static final int REQ_HEIGHT = 320;

    /**
     * Monitor used only by create to serialize building the single instance.
     */
    private static Object LOCK = new Object();

    /**
     * Compression quality passed to Bitmap.compress on every disk write by path.
     */
    public static final int QUALITY = 80;

    private static LocalStorageManager INSTANCE;
    private PreferencesHelper mPreferencesHelper = PreferencesHelper.get();
    private Context mContextApplication;
    private final BitmapCache mBitmapCache;

    private LocalStorageManager(Context context) {
        mContextApplication = context.getApplicationContext();
        createNecessaryFolders();
        // Heap limit in kilobytes, so the cache budget is in the same unit that BitmapCache.sizeOf
        // reports; for a 256 MB heap, 262144 KB divided by 8 gives a 32768 KB cache.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;
        Log.d(TAG, " + " + cacheSize);
        mBitmapCache = new BitmapCache(cacheSize);
    }

    /**
     * Double-checked creation: only the first call builds the instance, and later calls are
     * ignored even when they pass a different context.
     */
    public static void create(Context context) {
        if (INSTANCE == null) {
            synchronized (LOCK) {
                if (INSTANCE == null) {
                    INSTANCE = new LocalStorageManager(context);
                }
            }
        }
    }


    /**
     * Creates the app folder and its six subfolders; the save methods call this before writing, so
     * folders that were deleted since startup are made again.
     */
    private void createNecessaryFolders() {
        String appPath = getAppFolderPath();

        FileAndroidUtils.mkdirs(appPath);
        String tempPath = appPath + File.separator + ".tmp";
        String exportPath = appPath + File.separator + "export";
        FileAndroidUtils.mkdirs(appPath, ".tmp");

        String originalPath = appPath + File.separator + ".original";
        String smallPath = appPath + File.separator + ".small";
        String thumbPath = appPath + File.separator + ".thumb";
        String signaturePath = appPath + File.separator + ".signature";

        if (!FileAndroidUtils.exist(exportPath)) {
            FileAndroidUtils.mkdirs(appPath, "export");
        }

        if (!FileAndroidUtils.exist(tempPath)) {
            FileAndroidUtils.mkdirs(appPath, ".tmp");
        }

        if (!FileAndroidUtils.exist(originalPath)) {
            FileAndroidUtils.mkdirs(appPath, ".original");
        }

        if (!FileAndroidUtils.exist(smallPath)) {
            FileAndroidUtils.mkdirs(appPath, ".small");
        }

        if (!FileAndroidUtils.exist(thumbPath)) {
            FileAndroidUtils.mkdirs(appPath, ".thumb");
        }

        if (!FileAndroidUtils.exist(signaturePath)) {
            FileAndroidUtils.mkdirs(appPath, ".signature");
        }
    }


    /**
     * Every folder path in this class is built from this one, so changing it moves all stored
     * images.
     */
    public String getAppFolderPath() {
        return Environment.getExternalStorageDirectory() + File.separator + "CamScanner";
    }

    public static LocalStorageManager get() {
        if (INSTANCE != null) {
            return INSTANCE;
        }
        throw new RuntimeException("create function must be called before calling this function");

    }

    public String getTempFolder() {
        return getAppFolderPath() + File.separator + ".tmp";
    }

    private String getOriginalFolder() {
        return getAppFolderPath() + File.separator + ".original";
    }

    private String getSmallFolder() {
        return getAppFolderPath() + File.separator + ".small";
    }

    private String getSignatureFolder() {
        return getAppFolderPath() + File.separator + ".signature";
    }

    private String getThumbFolder() {
        return getAppFolderPath() + File.separator + ".thumb";
    }

    private String getExportFolder() {
        return getAppFolderPath() + File.separator + "export";
    }

    /**
     * Maps each Folder constant to its subfolder path.
     */
    public String getFolderPath(Folder folder) {
        switch (folder) {
            case ORIGINAL:
                return getOriginalFolder();
            case TMP:
                return getTempFolder();
            case SMALL:
                return getSmallFolder();
            case THUMB:
                return getThumbFolder();
            case SIGNATURE:
                return getSignatureFolder();
            case EXPORT:
                return getExportFolder();
            default:
                return "";
        }

    }

    /**
     * When config.cacheable is set and the bitmap fits, it is kept only in the cache and true is
     * returned before anything is written to disk; otherwise it is compressed to the file at path.
     */
    public boolean saveImage(String path, Bitmap bitmap, Config config) {
        if (config.cacheable) {
            // Drops any earlier entry for this path first, so its size is not counted in the fit
            // check that follows.
            mBitmapCache.remove(path);
            // Sizes are in kilobytes; with a 32768 KB budget already holding 30000 KB, a 1920x1080
            // ARGB_8888 bitmap (8100 KB) gives 38100, which is not below the limit, so the bitmap
            // goes to disk instead.
            if (mBitmapCache.size() + BitmapCache.getSizeOf(bitmap) < mBitmapCache.maxSize()) {
                mBitmapCache.put(path, bitmap);
                Log.d(TAG, " BitmapCache size " + mBitmapCache.size() + " cache image " + path);
                return true;
            } else {
                Log.d(TAG, " BitmapCache size " + mBitmapCache.size() + " not cache image " + path);
            }
        }
        createNecessaryFolders();
        // Removes any file already at this path before the new data is written.
        deleteFile(path);
        try (FileOutputStream out = new FileOutputStream(new File(path).getAbsolutePath())) {
            bitmap.compress(config.format, QUALITY, out);
            return true;
        } catch (Exception e) {
            // Any failure to open the stream or compress the bitmap is reported only as false.
            return false;
        }
    }

    public String saveImage(Folder folder, byte[] data) {
        return saveImage(folder, data, Bitmap.CompressFormat.JPEG);
    }

    /**
     * Writes already-encoded bytes unchanged into a freshly created, uniquely named file and
     * returns its path; the format only picks the file extension. Any IOException while opening or
     * writing gives an empty string.
     */
    public String saveImage(Folder folder, byte[] data, Bitmap.CompressFormat format) {
        createNecessaryFolders();
        String path = genEmptyImageFile(folder, format);
        FileOutputStream osw = null;
        try {

            osw = new FileOutputStream(new File(path));
            try {
                osw.write(data);
                osw.close();
            } catch (IOException e) {
                return "";
            }
        } catch (IOException e) {
            return "";
        } finally {
            if (osw != null) {
                try {
                    osw.close();
                } catch (IOException ignored) {

                }
            }
        }

        return path;
    }

    public boolean saveImage(String path, Bitmap bitmap) {
        return saveImage(path, bitmap, Config.DEFAULT);
    }

    /**
     * Returns the absolute path of the new image, or an empty string if saving failed; for a
     * cacheable config that path may exist only as a cache key.
     */
    public String saveImageToFolder(Folder folder, Bitmap bitmap, LocalStorageManager.Config config) {
        String folderPath = getFolderPath(folder);
        File destFile = new File(folderPath, createNewFileName(folderPath, config.format));
        String fileId = "";
        if (saveImage(destFile.getAbsolutePath(), bitmap, config)) {
            fileId = destFile.getAbsolutePath();
        }
        return fileId;
    }

    public String saveImageToFolder(Folder folder, Bitmap bitmap) {
        return saveImageToFolder(folder, bitmap, Config.DEFAULT);
    }

    public String genEmptyImageFile(Folder folder, Bitmap.CompressFormat format) {
        String folderPath = getFolderPath(folder);
        File destFile = new File(folderPath, createNewFileName(folderPath, format));
        // createNewFileName already skips names that are taken, so this returns empty only if the
        // file appears between naming and creation.
        if (destFile.exists()) {
            return "";
        }
        String path = "";
        try {
            // createNewFileName returns false when the file already exists, which also leaves the
            // path empty.
            if (destFile.createNewFile()) {
                path = destFile.getAbsolutePath();
            }
        } catch (IOException ignored) {

        }
        return path;
    }

    /**
     * Same as the format variant above, with the format fixed to JPEG.
     */
    public String genEmptyImageFile(Folder folder) {
        String folderPath = getFolderPath(folder);
        File destFile = new File(folderPath, createNewFileName(folderPath, Bitmap.CompressFormat.JPEG));
        if (destFile.exists()) {
            return "";
        }
        String path = "";
        try {
            if (destFile.createNewFile()) {
                path = destFile.getAbsolutePath();
            }
        } catch (IOException ignored) {

        }
        return path;
    }

    /**
     * Lists the absolute paths of every entry in the folder; listFiles returns null for a missing
     * folder, which yields an empty list.
     */
    public List<String> getAllFiles(Folder folder) {
        List<String> listFile = new ArrayList<>();
        String folderPath = getFolderPath(folder);
        if (folderPath != null && !folderPath.isEmpty()) {
            File dir = new File(folderPath);
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    listFile.add(file.getAbsolutePath());
                }
            }
        }
        return listFile;
    }


    public boolean deleteFile(String path) {

        return FileAndroidUtils.delete(path);
    }

    /**
     * Serves a cached bitmap when present; cacheable images kept only in memory can be read this
     * way, while BitmapFactory returns null for a missing or undecodable file.
     */
    public Bitmap readImage(String path) {
        Bitmap finalBitmap = mBitmapCache.get(path);
        if (finalBitmap != null) {
            return finalBitmap;
        }
        try {
            return BitmapFactory.decodeFile(path);
        } catch (OutOfMemoryError e) {
            // Requests a collection and retries the decode once; a second OutOfMemoryError reaches
            // the caller.
            System.gc();
            return BitmapFactory.decodeFile(path);
        }

    }

    /**
     * Decodes in two passes: the first reads only the dimensions into options, the second decodes
     * with the sample size derived from them. This bypasses the cache, so an image held only in
     * memory gives null.
     */
    public Bitmap readImageDownscaled(String path) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calculateInSampleSize(options, REQ_WIDTH,
                REQ_HEIGHT);

        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Note that get also marks the entry as recently used.
     */
    public boolean isCached(String path) {
        return mBitmapCache.get(path) != null;
    }

    /**
     * Deletes the files in the temp folder and then evicts every cache entry whose key contains
     * the temp folder path, so bitmaps held only in memory are dropped too.
     */
    public void clearTmpFolder() {
        FileAndroidUtils.deleteFiles(getTempFolder());
        String tempFolder = getTempFolder();
        // Iterates a snapshot copy so that removing entries does not change the map being looped
        // over.
        Map<String, Bitmap> snap = mBitmapCache.snapshot();
        Set<String> keys = snap.keySet();
        for (String key : keys) {
            if (key.contains(tempFolder)) {
                mBitmapCache.remove(key);
            }
        }
    }

    /**
     * JPEG gets the extension "jpg", and any other format its lower-case enum name, such as "png"
     * or "webp".
     */
    private String createNewFileName(String parent, Bitmap.CompressFormat format) {
        String baseName = "file_name";
        String ext = format.name().toLowerCase();
        switch (format) {
            case JPEG:
                ext = "jpg";
                break;
            case PNG:
                ext = format.name().toLowerCase();
                break;

        }

        // Counts up from 0: if file_name_0.jpg exists on disk or is a cache key, file_name_1.jpg
        // is tried next, and so on until a free name is found.
        int i = 0;
        String fileName = String.format("%s_%s.%s", baseName, i, ext);
        boolean isExit = true;
        do {
            String path = parent + File.separator + fileName;
            if ((FileAndroidUtils.exist(path)) || (mBitmapCache.get(path) != null)) {
                i++;
                fileName = String.format("%s_%s.%s", baseName, i, ext);
            } else {
                isExit = false;
            }
        } while (isExit);
        return fileName;
    }

    /**
     * Sample size is the shorter side divided by the matching required size, rounded; a 4000x3000
     * image gives round(3000 / 320) = round(9.375) = 9. Images within 320x320 keep 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options,
                                             int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }
        return inSampleSize;
    }

    public enum Folder {
        TMP,
        SMALL,
        THUMB,
        ORIGINAL,
        SIGNATURE,
        EXPORT
    }

    /**
     * Chooses the output format and whether saveImage may keep a bitmap in memory instead of
     * writing it; both are false-by-default JPEG in DEFAULT.
     */
    public static class Config {
        public static final Config DEFAULT = new Config(Bitmap.CompressFormat.JPEG, false);
        Bitmap.CompressFormat format;
        boolean cacheable;

        public Config(Bitmap.CompressFormat format, boolean cacheable) {
            this.format = format;
            this.cacheable = cacheable;
        }

        public Config(boolean cacheable) {
            this.format = Bitmap.CompressFormat.JPEG;
            this.cacheable = cacheable;
        }

        public Config(Bitmap.CompressFormat format) {
            this.format = format;
            this.cacheable = false;
        }
    }

    /**
     * LRU cache keyed by file path, with entry sizes and the capacity both measured in kilobytes.
     */
    static class BitmapCache extends LruCache<String, Bitmap> {
        public BitmapCache(int maxSize) {
            super(maxSize);
        }

        /**
         * Static twin of sizeOf, so saveImage can check whether a bitmap fits before calling put.
         */
        public static int getSizeOf(Bitmap bitmap) {
            return bitmap.getByteCount() / 1024;
        }

        @Override
        public int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount() / 1024;
        }

        /**
         * Logs every removal, whether from eviction, an explicit remove or replacement by put.
         */
        @Override
        public void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
            Log.d(TAG, " entryRemoved key " + key);
        }
    }
}
