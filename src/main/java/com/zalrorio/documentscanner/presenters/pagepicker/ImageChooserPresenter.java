/*
 * Scans the public external storage directories for image files and groups them two ways for a
 * picker screen: by the day each file was last modified, and by the name of the folder that holds
 * it. load() walks the directories and builds the day groups first. It then flattens them into one
 * list, regroups that list by folder, and adds an all-photos folder that starts selected.
 * getAllFolders() and filter() read the maps that load() leaves in fields, so load() must run
 * before either. load() sends the day groups to the view on the main thread, while filter() sends
 * a folder's regrouped items on the calling thread.
 */
package com.zalrorio.documentscanner.presenters.pagepicker;

import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.utils.DocumentIcons;
import com.zalrorio.documentscanner.viewcallbacks.pagepicker.Folder;
import com.zalrorio.documentscanner.viewcallbacks.pagepicker.HeaderItem;
import com.zalrorio.documentscanner.viewcallbacks.pagepicker.ImageChooserViewCallback;
import com.zalrorio.documentscanner.viewcallbacks.pagepicker.ImageItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ImageChooserPresenter {
    /**
     * These header names replace the formatted date for the three most recent days; any older day
     * keeps its dd/MM/yyyy string as its header name.
     */
    private static final String TODAY = "Today";
    private static final String YESTERDAY = "Yesterday";
    private static final String TWO_DAY_AGO = "Two day ago";
    private final float MAX_THUMBNAIL_WIDTH = 320;
    private Folder mAllFolder = null;
    /**
     * Maps each folder to its images and is rebuilt by load(); it also holds mAllFolder, which
     * getAllFolders() skips by identity.
     */
    private HashMap<Folder, List<ImageItem>> mFolderItemListMap = new HashMap<>();
    /**
     * Starts null and is set to mAllFolder in load(), so filter() depends on load() having run.
     */
    private Folder mFolderSelected = null;
    /**
     * Bound to the main looper so load() can hand its result to the view from whatever thread runs
     * it.
     */
    private Handler mMainThread = new Handler(Looper.getMainLooper());
    public HashMap<HeaderItem, List<ImageItem>> mTimeItemListMap = new HashMap<>();
    public ImageChooserViewCallback mImageChooserViewCallback;
    private AppCompatActivity mActivity;

    public ImageChooserPresenter(AppCompatActivity activity, ImageChooserViewCallback viewCallback) {
        mImageChooserViewCallback = viewCallback;
        mActivity = activity;

    }

    /**
     * Does file I/O over whole directory trees and posts only the final view refresh, so it can
     * run on a worker thread. The day map comes first because the folder map and the all-photos
     * list reuse the ImageItem objects it creates. Each image therefore has one ImageItem, shared
     * by its day group, its folder group and the all-photos list.
     */
    public void load() {
        mTimeItemListMap.clear();
        mFolderItemListMap.clear();
        List<File> allFile = new ArrayList<>();
        List<File> targetList = getTargetFolderList();
        for (File file: targetList) {
            getAllImages(file, allFile);
        }

        mTimeItemListMap = convertFileListToHeaderItemMap(allFile);
        List<ImageItem> imageItemList = new ArrayList<>();
        // The order follows HashMap iteration, so the flattened all-photos list is not guaranteed
        // to be chronological.
        for (HeaderItem headerItem : mTimeItemListMap.keySet()) {
            imageItemList.addAll(mTimeItemListMap.get(headerItem));
        }

        mFolderItemListMap = convertImageItemListToFolderMap(imageItemList);
        // The all-photos folder holds this same list object, so its count equals the total number
        // of images found.
        mAllFolder = new Folder();
        mAllFolder.setFolderName(mActivity.getString(R.string.all_photo));
        mAllFolder.setCount(imageItemList.size());
        mFolderItemListMap.put(mAllFolder, imageItemList);
        mFolderSelected = mAllFolder;

        // Each folder's thumbnail is its first item. Folders from convertImageItemListToFolderMap
        // already have one, so this pass mainly fills mAllFolder's thumbnail; an empty scan leaves
        // mAllFolder without one.
        for (Folder folder: mFolderItemListMap.keySet()) {
            List<ImageItem> imageItems = mFolderItemListMap.get(folder);
            if (imageItems.size() > 0) {
                folder.setThumbnailPath(imageItems.get(0).getFile().getAbsolutePath());
            }
        }

        mMainThread.post(new Runnable() {
            @Override
            public void run() {
                mImageChooserViewCallback.onRefresh(mTimeItemListMap);
            }
        });

    }

    /**
     * Each standard public directory is added only when the platform returns a non-null File for
     * it.
     */
    private List<File> getTargetFolderList() {
        List<File> result = new ArrayList<>();
        File storage = null;
        storage = Environment.getExternalStoragePublicDirectory(Environment
                .DIRECTORY_ALARMS);

        if (storage != null) {
            result.add(storage);
        }

        storage = Environment.getExternalStoragePublicDirectory(Environment
                .DIRECTORY_DCIM);
        if (storage != null) {
            result.add(storage);
        }

        storage = Environment.getExternalStoragePublicDirectory(Environment
                .DIRECTORY_DOWNLOADS);

        if (storage != null) {
            result.add(storage);
        }

        storage = Environment.getExternalStoragePublicDirectory(Environment
                .DIRECTORY_MOVIES);
        if (storage != null) {
            result.add(storage);
        }
        storage = Environment.getExternalStoragePublicDirectory(Environment
                .DIRECTORY_MUSIC);

        if (storage != null) {
            result.add(storage);
        }
        storage = Environment.getExternalStoragePublicDirectory(Environment
                .DIRECTORY_NOTIFICATIONS);
        if (storage != null) {
            result.add(storage);
        }

        storage = Environment.getExternalStoragePublicDirectory(Environment
                .DIRECTORY_PICTURES);
        if (storage != null) {
            result.add(storage);
        }

        storage = Environment.getExternalStoragePublicDirectory(Environment
                .DIRECTORY_PODCASTS);
        if (storage != null) {
            result.add(storage);
        }

        // The audiobooks and screenshots directory constants exist only from API level 29, hence
        // the version check.
        if (Build.VERSION.SDK_INT >= 29) {
            storage = Environment.getExternalStoragePublicDirectory(Environment
                    .DIRECTORY_AUDIOBOOKS);

            if (storage != null) {
                result.add(storage);
            }

            storage = Environment.getExternalStoragePublicDirectory(Environment
                    .DIRECTORY_SCREENSHOTS);

            if (storage != null) {
                result.add(storage);
            }
        }

        return result;
    }

    /**
     * Groups items by the bare name of their parent directory, not its full path, so same-named
     * directories under different roots merge into one Folder. Items with no parent directory are
     * dropped. A fresh list is built on each pass but kept only when the name is new; otherwise
     * the existing group list is reused.
     */
    private HashMap convertImageItemListToFolderMap(List<ImageItem> imageItemList) {
        HashMap result = new HashMap();
        HashMap temp = new HashMap();

        // mapping
        for (ImageItem imageItem: imageItemList) {
            String folderName = getParentFolderName(imageItem.getFile());
            if (folderName == null) {
                continue;
            }
            List<ImageItem> itemList = new ArrayList<>();
            if (temp.containsKey(folderName)) {
                itemList = (List<ImageItem>) temp.get(folderName);
            } else {
                temp.put(folderName, itemList);
            }

            itemList.add(imageItem);
        }

        Iterator iter = temp.keySet().iterator();

        while (iter.hasNext()) {
            String folderName = (String) iter.next();
            List<ImageItem> itemList = (List<ImageItem>) temp.get(folderName);
            Folder folder = new Folder();
            folder.setFolderName(folderName);
            folder.setCount(itemList.size());

            if (itemList.size() > 0) {
                folder.setThumbnailPath(itemList.get(0).getFile().getAbsolutePath());
            }

            result.put(folder, itemList);
        }

        return result;
    }

    /**
     * Does the same day grouping as convertFileListToHeaderItemMap but over existing ImageItem
     * objects, so filter() can regroup a folder's items without creating new ones.
     */
    private HashMap convertImageItemListToHeaderItemMap(List<ImageItem> imageItemList) {
        Calendar todayCalendar = Calendar.getInstance();
        String todayFormatDate = twoDigitsNumber(todayCalendar.get(Calendar.DAY_OF_MONTH)) + "/" +
                twoDigitsNumber((todayCalendar.get(Calendar.MONTH) + 1)) + "/" +
                todayCalendar.get(Calendar.YEAR);

        // Steps the same Calendar back one day at a time. DAY_OF_YEAR arithmetic rolls across
        // month and year boundaries, so the first of a month yields the last day of the previous
        // month.
        todayCalendar.add(Calendar.DAY_OF_YEAR, -1);
        String yesterdayFormatDate = twoDigitsNumber(todayCalendar.get(Calendar.DAY_OF_MONTH)) + "/" +
                twoDigitsNumber((todayCalendar.get(Calendar.MONTH) + 1)) + "/" +
                todayCalendar.get(Calendar.YEAR);

        todayCalendar.add(Calendar.DAY_OF_YEAR, -1);
        String twoDaysAgoFormatDate = twoDigitsNumber(todayCalendar.get(Calendar.DAY_OF_MONTH)) + "/" +
                twoDigitsNumber((todayCalendar.get(Calendar.MONTH) + 1)) + "/" +
                todayCalendar.get(Calendar.YEAR);

        HashMap result = new HashMap();
        HashMap temp = new HashMap();

        // mapping
        for (ImageItem imageItem: imageItemList) {
            // The three checks run in sequence. Once a date is replaced by a word label it can no
            // longer equal a date string, so at most one replacement applies.
            String modifiedTime = convertTimeMillisecondsToCalendar(imageItem.getFile().lastModified());
            if (modifiedTime.equals(todayFormatDate)) {
                modifiedTime = TODAY;
            }
            if (modifiedTime.equals(yesterdayFormatDate)) {
                modifiedTime = YESTERDAY;
            }
            if (modifiedTime.equals(twoDaysAgoFormatDate)) {
                modifiedTime = TWO_DAY_AGO;
            }
            List<ImageItem> itemList = new ArrayList<>();
            if (temp.containsKey(modifiedTime)) {
                itemList = (List<ImageItem>) temp.get(modifiedTime);
            } else {
                temp.put(modifiedTime, itemList);
            }

            itemList.add(imageItem);
        }

        Iterator iter = temp.keySet().iterator();

        while (iter.hasNext()) {
            String modifiedTime = (String) iter.next();
            List<ImageItem> itemList = (List<ImageItem>) temp.get(modifiedTime);
            HeaderItem headerItem = new HeaderItem();
            headerItem.setName(modifiedTime);
            headerItem.setCount(itemList.size());
            result.put(headerItem, itemList);
        }

        return result;
    }

    /**
     * Wraps each file in a new ImageItem and groups the items by last-modified day in the default
     * time zone. A file from day 7 of month 3 gets a key starting 07/03/ followed by the
     * four-digit year, unless that day is one of the last three, which get word labels. The
     * current time is read once per call, so a scan that crosses midnight still compares against
     * the day the call began.
     */
    private HashMap convertFileListToHeaderItemMap(List<File> fileList) {
        HashMap result = new HashMap();
        HashMap temp = new HashMap();
        Calendar todayCalendar = Calendar.getInstance();
        String todayFormatDate = twoDigitsNumber(todayCalendar.get(Calendar.DAY_OF_MONTH)) + "/" +
                twoDigitsNumber((todayCalendar.get(Calendar.MONTH) + 1)) + "/" +
                todayCalendar.get(Calendar.YEAR);

        todayCalendar.add(Calendar.DAY_OF_YEAR, -1);
        String yesterdayFormatDate = twoDigitsNumber(todayCalendar.get(Calendar.DAY_OF_MONTH)) + "/" +
                twoDigitsNumber((todayCalendar.get(Calendar.MONTH) + 1)) + "/" +
                todayCalendar.get(Calendar.YEAR);

        todayCalendar.add(Calendar.DAY_OF_YEAR, -1);
        String twoDaysAgoFormatDate = twoDigitsNumber(todayCalendar.get(Calendar.DAY_OF_MONTH)) + "/" +
                twoDigitsNumber((todayCalendar.get(Calendar.MONTH) + 1)) + "/" +
                todayCalendar.get(Calendar.YEAR);
        // mapping
        for (File file : fileList) {
            // lastModified returns 0 for a file it cannot read, so such a file lands in the group
            // for the epoch date.
            String modifiedTime = convertTimeMillisecondsToCalendar(file.lastModified());
            if (modifiedTime.equals(todayFormatDate)) {
                modifiedTime = TODAY;
            }
            if (modifiedTime.equals(yesterdayFormatDate)) {
                modifiedTime = YESTERDAY;
            }
            if (modifiedTime.equals(twoDaysAgoFormatDate)) {
                modifiedTime = TWO_DAY_AGO;
            }
            ImageItem imageItem = new ImageItem();
            imageItem.setFile(file);
            List<ImageItem> itemList = new ArrayList<>();
            if (temp.containsKey(modifiedTime)) {
                itemList = (List<ImageItem>) temp.get(modifiedTime);
            } else {
                temp.put(modifiedTime, itemList);
            }

            itemList.add(imageItem);
        }

        Iterator iter = temp.keySet().iterator();

        while (iter.hasNext()) {
            String modifiedTime = (String) iter.next();
            List<ImageItem> itemList = (List<ImageItem>) temp.get(modifiedTime);
            HeaderItem headerItem = new HeaderItem();
            headerItem.setName(modifiedTime);
            headerItem.setCount(itemList.size());
            result.put(headerItem, itemList);
        }

        return result;
    }

    /**
     * Depth-first walk that appends every non-hidden file that DocumentIcons classifies as an
     * image. A hidden directory is skipped along with everything beneath it. listFiles returns
     * null for an unreadable directory, which is then treated like an empty one.
     */
    private void getAllImages(File file, List<File> outListItem) {
        if (!file.isHidden()) {
            if (file.isDirectory()) {
                File[] subFile = file.listFiles();
                if (subFile != null && subFile.length > 0) {
                    for (File f: subFile) {
                        getAllImages(f, outListItem);
                    }
                }
            } else {
                // type 8 is the image file type
                if (DocumentIcons.getTypeOfFile(file.getAbsolutePath(), false) == 8) {
                    outListItem.add(file);
                }
            }
        }
    }

    /**
     * Produces the same dd/MM/yyyy shape as the today, yesterday and two-days-ago strings, so
     * plain string equality can match them.
     */
    private static String convertTimeMillisecondsToCalendar(long timeMill) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMill);
        String date = twoDigitsNumber(calendar.get(Calendar.DAY_OF_MONTH)) + "/" +
                twoDigitsNumber((calendar.get(Calendar.MONTH) + 1)) + "/" +
                calendar.get(Calendar.YEAR);
        return date;
    }

    /**
     * Zero-pads single digits: 7 gives 07, while 12 stays 12.
     */
    private static String twoDigitsNumber(int number) {
        if (number >= 10) {
            return String.valueOf(number);
        } else {
            return String.format("0%s", number);
        }

    }

    private static String getShortNameExternal(String str) {
        return str.substring(str.lastIndexOf(File.separator));
    }

    /**
     * Returns only the last path segment of the parent. It returns null when there is no parent or
     * the parent is not a directory, which makes the caller drop the item.
     */
    private String getParentFolderName(File file) {
        File parentFile = file.getParentFile();

        if (parentFile != null && parentFile.isDirectory()) {
            return parentFile.getName();
        }

        return null;
    }

    /**
     * Puts the all-photos folder first, then the others in HashMap iteration order. Before load()
     * runs, the list holds a single null entry.
     */
    public ArrayList<Folder> getAllFolders() {
        ArrayList<Folder> result = new ArrayList<>();
        result.add(mAllFolder);
        for (Folder folder: mFolderItemListMap.keySet()) {
            if (folder == mAllFolder) {
                continue;
            }
            result.add(folder);
        }
        return result;
    }

    /**
     * Switching folders clears the selection flag on every item of the new folder, then regroups
     * those items by day for the view; choosing the current folder does nothing. The argument
     * should be a folder from getAllFolders(), because the lookup relies on Folder's equality and
     * a folder missing from the map gives no list to iterate.
     */
    public void filter(Folder folder) {
        if (!mFolderSelected.equals(folder)) {
            List<ImageItem> imageItems = mFolderItemListMap.get(folder);
            for (ImageItem imageItem: imageItems) {
                imageItem.setSelected(false);
            }
            this.mFolderSelected = folder;
            mImageChooserViewCallback.onRefresh(convertImageItemListToHeaderItemMap(imageItems));
        }
    }

    public Folder getFolderSelected() {
        return mFolderSelected;
    }

}
