/*
 * Stores Page entities in the page table and keeps per-image reference counts in the image-source
 * table in step with the page rows. convert and extract map a Page to and from a row, flattening
 * the OCR lines, the detected region and four floating images into delimited strings. Single and
 * batch inserts, deletes and single-page updates each open a transaction, change rows through the
 * inherited ContextTable methods, then raise or lower counts for every image path the pages use.
 * The transaction is marked successful only if both steps succeed, so a failed count update rolls
 * back the row change. onlyUpdate rewrites rows without touching counts.
 */
package com.zalrorio.documentscanner.model.db.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.util.Log;

import com.zalrorio.documentscanner.model.entities.FloatingImage;
import com.zalrorio.documentscanner.model.entities.Page;
import com.garterix.lib.page.detection.PagePoint;
import com.garterix.lib.page.detection.PageRegion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

class PageTableImpl extends ContextTable<Page> implements PageTable {

    public PageTableImpl(Context applicationContext) {
        super(applicationContext);
    }

    /**
     * Maps every Page field to a column. The OCR lines, the region and the floating images go
     * through the encode helpers below, and a null region or image is stored as an empty string.
     */
    @Override
    public ContentValues convert(Page data) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, data.getId());
        values.put(COLUMN_NAME, data.getName());
        values.put(COLUMN_NOTE, data.getNote());
        values.put(COLUMN_ANTI_COUNTERFEIT, data.getWatermarkText());
        values.put(COLUMN_DOC_ID, data.getDocId());
        values.put(COLUMN_ORIGINAL_IMAGE_PATH, data.getOriginalImagePath());
        values.put(COLUMN_OCR_TEXT, encodeOrcTextList(data.getOrcTextList()));
        values.put(COLUMN_MIXED_IMAGE_PATH, data.getMixedImagePath());
        values.put(COLUMN_POSITION, data.getPosition());
        values.put(COLUMN_DETECTED_REGION, encodeDetectedRegion(data.getDetectedRegion()));
        values.put(COLUMN_THUMBNAIL_MIXED_IMAGE_PATH, data.getThumbnailMixedImagePath());

        values.put(COLUMN_SIGNATURE_IMAGE, encodeFloatingImage(data.getSignatureImage()));
        values.put(COLUMN_CROPPED_IMAGE, encodeFloatingImage(data.getCroppedImage()));
        values.put(COLUMN_HIGHLIGHT_IMAGE, encodeFloatingImage(data.getHighlightImage()));
        values.put(COLUMN_TEXT_MARK, encodeFloatingImage(data.getTextMarkImage()));
        return values;
    }

    @Override
    public String getKey(Page data) {
        // The key is the decimal id; for example, id 42 gives "42".
        return String.valueOf(data.getId());
    }

    /**
     * Reads the cursor's current row without moving it, so the caller must position the cursor
     * first. Null name, note, watermark and path columns become empty strings. An empty or
     * malformed region gives a null region, and an empty image column gives a null image.
     */
    @Override
    public Page extract(Cursor cursor) {
        // Indexes are looked up by name on every call, so the column order of the query, such as
        // SELECT *, does not matter.
        int idIndex = cursor.getColumnIndex(COLUMN_ID);

        int nameIndex = cursor.getColumnIndex(COLUMN_NAME);
        int noteIndex = cursor.getColumnIndex(COLUMN_NOTE);
        int docIdIndex = cursor.getColumnIndex(COLUMN_DOC_ID);
        int originalImagePathIndex = cursor.getColumnIndex(COLUMN_ORIGINAL_IMAGE_PATH);
        int mixedImageIndex = cursor.getColumnIndex(COLUMN_MIXED_IMAGE_PATH);
        int thumbnailMixedImagePathIndex = cursor.getColumnIndex(COLUMN_THUMBNAIL_MIXED_IMAGE_PATH);
        int posIndex = cursor.getColumnIndex(COLUMN_POSITION);
        int antiCounterfeitIndex = cursor.getColumnIndex(COLUMN_ANTI_COUNTERFEIT);
        int detectedRegionIndex = cursor.getColumnIndex(COLUMN_DETECTED_REGION);
        int orcTextIndex = cursor.getColumnIndex(COLUMN_OCR_TEXT);
        int signatureIndex = cursor.getColumnIndex(COLUMN_SIGNATURE_IMAGE);
        int croppedIndex = cursor.getColumnIndex(COLUMN_CROPPED_IMAGE);
        int highlightIndex = cursor.getColumnIndex(COLUMN_HIGHLIGHT_IMAGE);
        int textMarkIndex = cursor.getColumnIndex(COLUMN_TEXT_MARK);

        Page page = new Page();
        page.setId(cursor.getLong(idIndex));
        String text = cursor.getString(nameIndex);
        if (text == null)
            text = "";

        page.setName(text);
        text = cursor.getString(noteIndex);
        if (text == null)
            text = "";

        page.setNote(text);

        text = cursor.getString(detectedRegionIndex);
        PageRegion pageRegion = decodeDetectedRegion(text);
        page.setDetectedRegion(pageRegion);

        text = cursor.getString(antiCounterfeitIndex);
        if (text == null)
            text = "";

        page.setWatermarkText(text);
        page.setDocId(cursor.getLong(docIdIndex));
        page.setPosition(cursor.getInt(posIndex));
        text = cursor.getString(orcTextIndex);
        // OCR text is stored as newline-terminated lines and comes back as a list without blank
        // lines.
        ArrayList<String> orcTextList = decodeOrcTextList(text);
        page.setOrcTextList(orcTextList);
        text = cursor.getString(originalImagePathIndex);
        if (text == null)
            text = "";

        page.setOriginalImagePath(text);
        text = cursor.getString(mixedImageIndex);
        if (text == null)
            text = "";

        page.setMixedImagePath(text);
        text = cursor.getString(thumbnailMixedImagePathIndex);
        if (text == null)
            text = "";

        page.setThumbnailMixedImagePath(text);
        page.setSignatureImage(decodeFloatingImage(cursor.getString(signatureIndex)));
        page.setCroppedImage(decodeFloatingImage(cursor.getString(croppedIndex)));
        page.setHighlightImage(decodeFloatingImage(cursor.getString(highlightIndex)));
        page.setTextMarkImage(decodeFloatingImage(cursor.getString(textMarkIndex)));

        Log.d(TABLE_NAME, "page id " + page.getId() + " position " + page.getPosition());
        return page;
    }

    @Override
    public long insert(Page data) {
        long id;
        boolean trigger = false;
        try {
            getDatabase().beginTransaction();
            id = super.insert(data);
            // Only a positive id from the inherited insert counts as success.
            if (id > 0) {
                List<Page> pages = new ArrayList<>();
                pages.add(data);
                // Counts are raised from the caller's Page, whose image paths are the ones just
                // stored.
                trigger = triggerAddPages(pages);
                if (trigger) {
                    // the new row id doubles as the page's initial position
                    data.setPosition((int) id);
                    // The position is set on the caller's Page before copy(). The row id is set
                    // only on the copy, which super.update then writes. For example, a new row id
                    // of 17 gives position 17.
                    data = data.copy();
                    data.setId(id);
                    trigger = super.update(data);
                }
            }
            if (trigger) {
                getDatabase().setTransactionSuccessful();
            }
        } finally {
            getDatabase().endTransaction();
        }
        // Gives -1 even when the row id was positive if counting or the update failed, because the
        // row was rolled back.
        return trigger ? id : -1;
    }

    @Override
    public int countOCRPage() {
        String query = String.format("SELECT COUNT(%s) FROM %s WHERE %s IS NOT NULL AND %s != ''", COLUMN_ID, getName(), COLUMN_OCR_TEXT, COLUMN_OCR_TEXT);
        Cursor cursor = getDatabase().rawQuery(query, new String[0]);
        if (cursor != null) {
            // The cursor is closed in finally even when the count is returned early.
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getInt(0);
                }
            } finally {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return 0;
    }

    @Override
    public boolean insert(List<Page> pages, UpdatePageListener listener) {
        try {
            boolean trigger = true;
            getDatabase().beginTransaction();
            if (listener != null) {
                listener.onPrepared(pages.size());
            }
            int count = 0;
            for (Page data : pages) {
                // The loop variable is later reassigned to the copy, so the caller's list keeps
                // the original objects, which have their positions set but not their ids.
                long id = super.insert(data);
                if (id > 0) {
                    data.setPosition((int) id);
                    data = data.copy();
                    data.setId(id);
                    if (super.update(data)) {
                        count++;
                        if (listener != null) {
                            listener.onPageInserted(data, count, pages.size());
                        }
                    } else {
                        trigger = false;
                        break;
                    }
                } else {
                    trigger = false;
                    break;
                }
            }
            if (trigger) {
                // Counts come from the caller's original Page objects, not from the copies.
                trigger = triggerAddPages(pages);
            }
            if (trigger) {
                getDatabase().setTransactionSuccessful();
                if (listener != null) {
                    listener.onFinish();
                }
            } else {
                if (listener != null) {
                    listener.onFailed();
                }
            }
            return trigger;

        } finally {
            getDatabase().endTransaction();
        }
    }

    /**
     * Builds a map from each image path to the number of references the given pages add, then
     * applies it in one updateRefCount call. For each page it takes the original, thumbnail,
     * cropped, mixed, highlight, text-mark and signature paths, skipping empty ones. Paths shared
     * across pages add up, so two pages with the same original path give that path 2.
     */
    private boolean triggerAddPages(List<Page> pages) {
        HashMap<String, Integer> update = new HashMap<>();
        // The registry entry for TBL_IMAGE_SOURCE must be an ImageSourceTable, or this cast throws
        // ClassCastException.
        ImageSourceTable imageSourceTable = (ImageSourceTable) TableRegister.get().getTable(TBL_IMAGE_SOURCE);
        for (Page page : pages) {
            ArrayList<String> localTables = new ArrayList<>();
            if (page.getOriginalImagePath() != null && !page.getOriginalImagePath().isEmpty()) {
                localTables.add(page.getOriginalImagePath());
            }
            String cropped = "";
            String mixed = "";
            String thumbnail = "";

            if (page.getCroppedImage() != null) {
                cropped = page.getCroppedImage().getImagePath();
            }

            if (page.getMixedImagePath() != null) {
                mixed = page.getMixedImagePath();
            }

            if (page.getThumbnailMixedImagePath() != null) {
                thumbnail = page.getThumbnailMixedImagePath();
            }
            if (!thumbnail.isEmpty()) {
                localTables.add(thumbnail);
            }

            // A path used as both cropped and mixed is counted once for the page. For example,
            // cropped "a.jpg" with mixed "a.jpg" adds one entry, while "a.jpg" with "b.jpg" adds
            // two.
            if (!cropped.isEmpty() && cropped.equals(mixed)) {
                localTables.add(cropped);
            } else {
                if (!cropped.isEmpty()) {
                    localTables.add(cropped);
                }
                if (!mixed.isEmpty()) {
                    localTables.add(mixed);
                }
            }

            if (page.getHighlightImage() != null && page.getHighlightImage().getImagePath() != null && !page.getHighlightImage().getImagePath().isEmpty()) {
                localTables.add(page.getHighlightImage().getImagePath());
            }

            if (page.getTextMarkImage() != null && page.getTextMarkImage().getImagePath() != null && !page.getTextMarkImage().getImagePath().isEmpty()) {
                localTables.add(page.getTextMarkImage().getImagePath());
            }

            if (page.getSignatureImage() != null && page.getSignatureImage().getImagePath() != null && !page.getSignatureImage().getImagePath().isEmpty()) {
                localTables.add(page.getSignatureImage().getImagePath());
            }

            // Every listed occurrence raises that path's total by one, including repeats within a
            // single page.
            for (String table : localTables) {
                if (update.containsKey(table)) {
                    Integer count = update.get(table);
                    count++;
                    update.put(table, count);
                } else {
                    update.put(table, 1);
                }
            }

        }
        return imageSourceTable.updateRefCount(update);
    }

    /**
     * Mirrors triggerAddPages with the same path selection and the same cropped/mixed rule, but
     * each occurrence subtracts one. For example, deleting two pages that share an original path
     * sends -2 for it. Both methods must select paths the same way, or counts drift after an add
     * followed by a remove.
     */
    private boolean triggerRemovePages(List<Page> pages) {
        HashMap<String, Integer> updateMap = new HashMap<>();
        ImageSourceTable imageSourceTable = (ImageSourceTable) TableRegister.get().getTable(TBL_IMAGE_SOURCE);
        for (Page page : pages) {
            ArrayList<String> localTables = new ArrayList<>();
            if (page.getOriginalImagePath() != null && !page.getOriginalImagePath().isEmpty()) {
                localTables.add(page.getOriginalImagePath());
            }
            String cropped = "";
            String mixed = "";
            String thumbnail = "";

            if (page.getCroppedImage() != null) {
                cropped = page.getCroppedImage().getImagePath();
            }

            if (page.getMixedImagePath() != null) {
                mixed = page.getMixedImagePath();
            }

            if (page.getThumbnailMixedImagePath() != null) {
                thumbnail = page.getThumbnailMixedImagePath();
            }

            if (!thumbnail.isEmpty()) {
                localTables.add(thumbnail);
            }

            if (!cropped.isEmpty() && cropped.equals(mixed)) {
                localTables.add(cropped);
            } else {
                if (!cropped.isEmpty()) {
                    localTables.add(cropped);
                }
                if (!mixed.isEmpty()) {
                    localTables.add(mixed);
                }
            }

            if (page.getHighlightImage() != null && page.getHighlightImage().getImagePath() != null && !page.getHighlightImage().getImagePath().isEmpty()) {
                localTables.add(page.getHighlightImage().getImagePath());
            }

            if (page.getTextMarkImage() != null && page.getTextMarkImage().getImagePath() != null && !page.getTextMarkImage().getImagePath().isEmpty()) {
                localTables.add(page.getTextMarkImage().getImagePath());
            }

            if (page.getSignatureImage() != null && page.getSignatureImage().getImagePath() != null && !page.getSignatureImage().getImagePath().isEmpty()) {
                localTables.add(page.getSignatureImage().getImagePath());
            }

            for (String table : localTables) {
                if (updateMap.containsKey(table)) {
                    Integer count = updateMap.get(table);
                    count--;
                    updateMap.put(table, count);
                } else {
                    updateMap.put(table, -1);
                }
            }
        }
        return imageSourceTable.updateRefCount(updateMap);
    }

    /**
     * Appends a newline after each line; for example, ["a","b"] gives "a\nb\n" and an empty list
     * gives "". decodeOrcTextList splits on the same character.
     */
    private String encodeOrcTextList(List<String> orcTextList) {
        StringBuilder builder = new StringBuilder();
        for (String s : orcTextList) {
            builder.append(s);
            builder.append("\n");
        }
        return builder.toString();
    }

    /**
     * Writes the four corners clockwise from top-left as x;y pairs, giving eight
     * semicolon-separated fields. decodeDetectedRegion reads them back in the same order.
     */
    private String encodeDetectedRegion(PageRegion region) {
        if (region == null) {
            return "";
        }
        String pattern = "%s;%s;%s;%s;%s;%s;%s;%s";
        return String.format(pattern,
                region.getTopLeft().getX(),
                region.getTopLeft().getY(),
                region.getTopRight().getX(),
                region.getTopRight().getY(),
                region.getBottomRight().getX(),
                region.getBottomRight().getY(),
                region.getBottomLeft().getX(),
                region.getBottomLeft().getY());
    }

    /**
     * Uses the same corner order as the region, then adds parent width, parent height and the
     * image path, 11 fields in all. The path comes last, which is where decodeFloatingImage
     * expects it.
     */
    private String encodeFloatingImage(FloatingImage image) {
        if (image == null) {
            return "";
        }
        String pattern = "%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s";
        return String.format(pattern,
                image.getTopLeft().x,
                image.getTopLeft().y,
                image.getTopRight().x,
                image.getTopRight().y,
                image.getBottomRight().x,
                image.getBottomRight().y,
                image.getBottomLeft().x,
                image.getBottomLeft().y,
                image.getParentWidth(),
                image.getParentHeight(),
                image.getImagePath());
    }

    /**
     * Returns null for a null or empty string or for any field count other than eight; otherwise
     * it parses each field as an int. A field that is not an integer throws NumberFormatException.
     */
    private PageRegion decodeDetectedRegion(String string) {
        if (string == null || string.isEmpty()) {
            return null;
        }
        String[] strings = string.split(";");
        if (strings.length != 8) {
            return null;
        }
        int[] corner = new int[8];
        for (int i = 0; i < strings.length; i++) {
            corner[i] = Integer.parseInt(strings[i]);
        }
        return new PageRegion(new PagePoint(corner[0], corner[1]),
                new PagePoint(corner[2], corner[3]),
                new PagePoint(corner[4], corner[5]),
                new PagePoint(corner[6], corner[7]));
    }


    /**
     * Treats null as no text. Lines are split on newlines and dropped if blank after trimming,
     * while kept lines are not trimmed; for example, "a\n \nb\n" gives ["a","b"].
     */
    private ArrayList<String> decodeOrcTextList(String text) {
        if (text == null) {
            text = "";
        }
        String[] strings = text.split("\n");
        ArrayList<String> arrayList = new ArrayList<>();
        for (String s : strings) {
            if (!s.trim().isEmpty()) {
                arrayList.add(s);
            }
        }
        return arrayList;
    }

    /**
     * Trims surrounding whitespace first, then returns null for an empty string or for fewer than
     * 11 fields.
     */
    private FloatingImage decodeFloatingImage(String string) {
        string = string.trim();
        if (string.isEmpty()) {
            return null;
        }
        FloatingImage image = new FloatingImage();
        String[] strings = string.split(";");
        if (strings.length < 11) {
            return null;
        }

        // The first eight fields are the corner coordinates in the order encodeFloatingImage
        // writes them.
        int[] temp = new int[8];
        for (int i = 0; i < temp.length; i++) {
            temp[i] = Integer.parseInt(strings[i]);
        }
        Point topLeft = new Point(temp[0], temp[1]);
        Point topRight = new Point(temp[2], temp[3]);
        Point bottomRight = new Point(temp[4], temp[5]);
        Point bottomLeft = new Point(temp[6], temp[7]);
        int parentWidth = Integer.parseInt(strings[8]);
        int parentHeight = Integer.parseInt(strings[9]);
        // The path is built from field 10 and any fields after it, appended in order.
        StringBuilder path = new StringBuilder();
        for (int i = 10; i < strings.length; i++) {
            path.append(strings[i]);
        }
        image.setTopLeft(topLeft);
        image.setTopRight(topRight);
        image.setBottomRight(bottomRight);
        image.setBottomLeft(bottomLeft);
        image.setParentWidth(parentWidth);
        image.setParentHeight(parentHeight);
        image.setImagePath(path.toString());
        return image;
    }

    @Override
    public boolean delete(long id) {
        boolean result = false;
        try {
            getDatabase().beginTransaction();
            Page localPage = get(id);
            result = super.delete(id);
            if (result) {
                ArrayList<Page> pages = new ArrayList<>();
                pages.add(localPage);
                result = triggerRemovePages(pages);
            }
            if (result) {
                getDatabase().setTransactionSuccessful();
            }

        } finally {
            getDatabase().endTransaction();
        }
        return result;
    }

    @Override
    public boolean delete(List pages) {
        try {
            getDatabase().beginTransaction();
            for (Object o : pages) {
                long id = ((Page) o).getId();
                boolean delete = super.delete(id);
                if (!delete) {
                    return false;
                }
            }
            boolean result = triggerRemovePages(pages);
            if (result) {
                getDatabase().setTransactionSuccessful();
            }
            return result;
        } finally {
            getDatabase().endTransaction();
        }
    }

    @Override
    public boolean onlyUpdate(List<Page> pages, Set<Long> deletedDocs, UpdatePageListener listener) {
        if (listener != null) {
            listener.onPrepared(pages.size());
        }
        boolean result = true;
        try {
            getDatabase().beginTransaction();
            int count = 0;
            for (Page page : pages) {
                if (listener != null) {
                    count++;
                    listener.onPageInserted(page, count, pages.size());
                }
                result = super.update(page);
                if (!result) {
                    break;
                }
            }
            if (result) {
                // documents left without any page are removed
                DocumentTable documentTable = (DocumentTable) TableRegister.get().getTable(Table.TBL_DOCUMENT);
                // findAllPages runs inside this same transaction, so it sees the updates just
                // made. For example, if a document's last page was moved to another document, the
                // list is empty and that document is deleted.
                for (Long docId : deletedDocs) {
                    List<Page> pagesInDoc = findAllPages(docId);
                    if (pagesInDoc.size() == 0) {
                        result = documentTable.delete(docId);
                        if (!result) {
                            break;
                        }
                    }
                }
            }
            if (result) {
                getDatabase().setTransactionSuccessful();
                if (listener != null) {
                    listener.onFinish();
                }
            } else {
                if (listener != null) {
                    listener.onFailed();
                }
            }
            return result;
        } finally {
            getDatabase().endTransaction();
        }
    }

    @Override
    public boolean update(Page data) {
        try {
            boolean trigger = false;
            getDatabase().beginTransaction();
            Page localPage = get(data.getId());
            trigger = super.update(data);
            if (!trigger) {
                return false;
            }

            ArrayList<Page> pages = new ArrayList<>();
            pages.add(localPage);
            trigger = triggerRemovePages(pages);
            if (!trigger) {
                return false;
            }
            pages.clear();
            pages.add(data);
            trigger = triggerAddPages(pages);
            if (!trigger) {
                return false;
            }
            if (trigger) {
                getDatabase().setTransactionSuccessful();
            }
            return trigger;
        } finally {
            getDatabase().endTransaction();
        }
    }

    @Override
    public List<Page> findAllPages(long id) {

        // The document id is bound as a ? argument, not concatenated into the SQL.
        String query = "SELECT * from " + getName() + " WHERE " + COLUMN_DOC_ID + "=?";
        Cursor cursor = getDatabase().rawQuery(query, new String[]{String.valueOf(id)});
        List<Page> pages = new ArrayList<>();
        Page page;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        page = extract(cursor);
                        pages.add(page);
                        cursor.moveToNext();
                    }
                }
            } finally {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return pages;
    }

    @Override
    public int countInDoc(long docId) {
        String query = "SELECT COUNT(" + COLUMN_ID + ") FROM " + getName() + " WHERE " + COLUMN_DOC_ID + " =?";
        Cursor cursor = getDatabase().rawQuery(query, new String[]{String.valueOf(docId)});
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getInt(0);
                }
            } finally {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return 0;
    }

    @Override
    public String getName() {
        return TABLE_NAME;
    }

    @Override
    public String getPrimaryColumn() {
        return COLUMN_ID;
    }

}
