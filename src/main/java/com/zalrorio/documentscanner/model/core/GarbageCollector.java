/*
 * Removes stored files and image rows that the database no longer references, on a background
 * service. A single instance is created once with the application context; collect moves its state
 * from STOPPED to REQUESTING and starts BackgroundService, which sets RUNNING, does the cleanup
 * and sets STOPPED again. The cleanup empties the external cache directory, deletes image rows the
 * table reports as redundant together with their files, then deletes every file in four storage
 * folders whose path is neither in the image table nor in the saved signature list.
 */
package com.zalrorio.documentscanner.model.core;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalrorio.documentscanner.model.db.tables.ImageSourceTable;
import com.zalrorio.documentscanner.model.db.tables.TableRegister;
import com.zalrorio.documentscanner.model.entities.ImageSource;
import com.zalrorio.documentscanner.utils.FileAndroidUtils;
import com.zalrorio.documentscanner.utils.PreferencesHelper;
import com.zalrorio.documentscanner.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A support class for clean file, data base.
 * Removes stored files that are not referenced in database.
 * Need run in background.
 */
public class GarbageCollector {
    private static final String TAG = "GarbageCollector";
    private static GarbageCollector INSTANCE;

    /**
     * Only the first call creates the instance; later calls keep the existing one. It has no
     * locking of its own.
     */
    public static void create(Context context){
        if(INSTANCE == null){
            INSTANCE = new GarbageCollector(context.getApplicationContext());
        }
    }

    private Context mApplicationContext;

    /**
     * Written by the caller's thread in collect and by the service worker thread, so it is
     * volatile.
     */
    public volatile State mCurrentState = State.STOPPED;

    private GarbageCollector(Context context) {
        mApplicationContext = context;
    }

    /**
     * Returns null until create has been called.
     */
    public static GarbageCollector get() {
        return INSTANCE;
    }

    public void collect(Activity activity) {
        // A request is ignored unless the collector is STOPPED, so repeated calls while a run is
        // requested or running do not start another run.
        if(mCurrentState == State.STOPPED){
            mCurrentState = State.REQUESTING;
            activity.startService(new Intent(activity, BackgroundService.class));
        }
    }

    /**
     * IntentService runs onHandleIntent on a worker thread, so the file and database work here
     * stays off the main thread.
     */
    public static class BackgroundService extends IntentService {
        public BackgroundService() {
            super("BackgroundService GarbageCollector");
        }

        @Override
        public void onHandleIntent(Intent intent) {
            /*
             * Run in background. Scan all file in storage. and compare with data in table imageSource.
             * File not appear in db is old file & can remove it.
             */
            onStart();
            FileAndroidUtils.deleteFiles(getExternalCacheDir().getAbsolutePath());
            ImageSourceTable table = (ImageSourceTable) TableRegister.get().getTable("tbl_image_source");
            // The redundant rows are read before they are deleted so their file paths are still
            // available for removing the files.
            List<ImageSource> cache = table.getAllRedundancyImages();
            if(cache.size() > 0){
                table.deleteAllRedundancyImages();
                for(ImageSource imageSource : cache){
                    Log.d(TAG, "delete file " + imageSource.getPath());
                    FileAndroidUtils.delete(imageSource.getPath());
                }
            }
            /*
             * Get all images file in data base
             */
            List<ImageSource> allImages = table.findAll();

            ArrayList<String> dbData = new ArrayList<>();
            ArrayList<String> files = new ArrayList<>();
            // Files from four storage folders are candidates; every other folder is left alone.
            files.addAll(LocalStorageManager.get().getAllFiles(LocalStorageManager.Folder.SMALL));
            files.addAll(LocalStorageManager.get().getAllFiles(LocalStorageManager.Folder.ORIGINAL));
            files.addAll(LocalStorageManager.get().getAllFiles(LocalStorageManager.Folder.SIGNATURE));
            files.addAll(LocalStorageManager.get().getAllFiles(LocalStorageManager.Folder.THUMB));

            // get all image data
            for(ImageSource source : allImages){
                dbData.add(source.getPath());
            }

            // get all signature data. signature paths are stored in preferences
            dbData.addAll(StringUtils.parsePath(PreferencesHelper.get().getString("KEY_SAVED_SIGNATURES", "")));

            // delete file not in db
            for(String path : files){
                // Each check scans the list, so the cost grows with files times known paths.
                if(!dbData.contains(path)){
                    LocalStorageManager.get().deleteFile(path);
                }
            }

            onFinish();
        }

        private void onStart(){
            GarbageCollector.get().mCurrentState = State.RUNNING;
        }

        private void onFinish(){
            GarbageCollector.get().mCurrentState = State.STOPPED;
        }
    }

    enum State{
        REQUESTING, RUNNING, STOPPED
    }
}
