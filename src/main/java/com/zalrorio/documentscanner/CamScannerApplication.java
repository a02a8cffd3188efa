package com.zalrorio.documentscanner;

import android.app.Application;
import android.content.Context;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.zalrorio.documentscanner.model.core.GarbageCollector;
import com.zalrorio.documentscanner.model.core.LocalStorageManager;
import com.zalrorio.documentscanner.model.db.tables.TableRegister;
import com.zalrorio.documentscanner.model.db.tables.TagTable;
import com.zalrorio.documentscanner.model.entities.Tag;
import com.zalrorio.documentscanner.presenters.pageeditor.DocBuilder;
import com.zalrorio.documentscanner.presenters.pageeditor.PageBuilder;
import com.zalrorio.documentscanner.utils.PreferencesHelper;

import org.opencv.core.Core;

/**
 * Where the app starts: loads the native libraries and creates, once, every singleton that the
 * rest of the code reaches through get().
 */
public class CamScannerApplication extends Application {

    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();

        System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
        System.loadLibrary("docscan_native");
        PDFBoxResourceLoader.init(sContext);

        PreferencesHelper.create(sContext);
        TableRegister.create(sContext);
        createDefaultTags();
        LocalStorageManager.create(sContext);
        GarbageCollector.create(sContext);
        PageBuilder.create(sContext);
        DocBuilder.create(sContext);
    }

    /**
     * The presenters look the default tags up by their names, so each one is stored on the first
     * run.
     */
    private void createDefaultTags() {
        TagTable tagTable = (TagTable) TableRegister.get().getTable(TagTable.TABLE_NAME);
        for (TagTable.DefaultTag defaultTag : TagTable.DefaultTag.values()) {
            String name = tagTable.getDefaultTagName(defaultTag);
            if (tagTable.getTagByName(name) == null) {
                Tag tag = new Tag();
                tag.setName(name);
                tagTable.insert(tag);
            }
        }
    }
}
