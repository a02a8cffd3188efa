/*
 * Maps Document objects to and from rows of the document table, on top of the generic insert, get,
 * update and delete logic inherited from ContextTable. convert and extract mirror each other and
 * are called by those inherited methods; the tag id list is packed into one semicolon-delimited
 * string and the locked flag is stored as 1 or 0. The extra queries select documents by folder id
 * or by tag and count documents per folder, each closing its cursor in a finally block.
 */
package com.zalrorio.documentscanner.model.db.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zalrorio.documentscanner.model.PDFSettings;
import com.zalrorio.documentscanner.model.entities.Document;

import java.util.ArrayList;
import java.util.List;

class DocumentTableImpl extends ContextTable<Document> implements DocumentTable {
    /**
     * Default Constructor
     *
     * @param context application context
     */
    public DocumentTableImpl(Context context) {
        super(context);
    }

    @Override
    public ContentValues convert(Document document) {
        ContentValues result = new ContentValues();
        // The id is included, but the inherited insert (autoincrement by default) and update both
        // remove the primary column, so this value is never what the database stores as the id.
        result.put(COLUMN_ID, Long.valueOf(document.getId()));
        result.put(COLUMN_NAME, document.getName());
        result.put(COLUMN_MODIFIED, Long.valueOf(document.getModified()));
        result.put(COLUMN_CREATED, Long.valueOf(document.getCreated()));
        result.put(COLUMN_FOLDER_ID, Long.valueOf(document.getFolderId()));
        result.put(COLUMN_TAG_ID_LIST, encodeTagList(document.getTagIdList()));
        // Stored as 1 or 0; extract treats exactly 1 as locked.
        result.put(COLUMN_LOCKED, document.isLocked() ? 1 : 0);
        result.put(COLUMN_PREVIEW_PATH, document.getPreviewPath());
        // A missing PDF setting is written as an empty string, which extract later hands to
        // PDFSettings.decode.
        result.put(COLUMN_PDF_SIZE_SETTING, document.getPDFSettings() == null ? "" : document.getPDFSettings().encode());
        return result;
    }

    @Override
    public String getKey(Document document) {
        return String.valueOf(document.getId());
    }

    @Override
    public Document extract(Cursor cursor) {
        // Columns are looked up by name, so extract works on any cursor that selects these columns
        // in any order, such as the SELECT * results below.
        int idColumnIndex = cursor.getColumnIndex(COLUMN_ID);
        int nameColumnIndex = cursor.getColumnIndex(COLUMN_NAME);
        int modifiedColumnIndex = cursor.getColumnIndex(COLUMN_MODIFIED);
        int createdColumnIndex = cursor.getColumnIndex(COLUMN_CREATED);
        int folderIdColumnIndex = cursor.getColumnIndex(COLUMN_FOLDER_ID);
        int tagIdListColumnIndex = cursor.getColumnIndex(COLUMN_TAG_ID_LIST);
        int lockedColumnIndex = cursor.getColumnIndex(COLUMN_LOCKED);
        int previewPathColumnIndex = cursor.getColumnIndex(COLUMN_PREVIEW_PATH);
        int pdfSettingColumnIndex = cursor.getColumnIndex(COLUMN_PDF_SIZE_SETTING);

        Document result = new Document();
        result.setId(cursor.getInt(idColumnIndex));
        String name = cursor.getString(nameColumnIndex);
        result.setName(name == null ? "" : name);
        result.setModified(cursor.getLong(modifiedColumnIndex));
        result.setCreated(cursor.getLong(createdColumnIndex));
        result.setFolderId(cursor.getInt(folderIdColumnIndex));
        result.setLocked(cursor.getInt(lockedColumnIndex) == 1);
        result.setTagIdList(decodeTagList(cursor.getString(tagIdListColumnIndex)));
        String previewPath = cursor.getString(previewPathColumnIndex);
        result.setPreviewPath(previewPath != null ? previewPath : "");
        result.setPDFSettings(PDFSettings.decode(cursor.getString(pdfSettingColumnIndex)));
        return result;
    }

    /**
     * Wraps every id in semicolons, e.g. [3, 12] becomes ";3;12;" and an empty list becomes ";",
     * so each id has a delimiter on both sides for the LIKE match in filterByTag.
     */
    private String encodeTagList(List<Long> tagIds) {
        String result = ";";
        for (Long tagId : tagIds) {
            result += String.format("%s;", String.valueOf(tagId));
        }
        return result;
    }

    private List<Long> decodeTagList(String encodingTagIdStr) {
        List<Long> result = new ArrayList<>();
        // Splitting ";3;12;" gives "", "3" and "12"; empty pieces are skipped, so ";" decodes to
        // an empty list, and a non-numeric piece makes Long.parseLong throw NumberFormatException.
        String[] ids = encodingTagIdStr.split(";");
        for (String id : ids) {
            String trimmedId = id.trim();
            if (trimmedId.isEmpty()) continue;
            result.add(Long.parseLong(trimmedId));
        }
        return result;
    }

    @Override
    public List<Document> filterByFolder(long folderId) {
        String sql = "SELECT * FROM " + this.getName() + " WHERE " + COLUMN_FOLDER_ID + "=?";
        Cursor cursor = this.getDatabase().rawQuery(sql, new String[]{String.valueOf(folderId)});
        List<Document> result = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Document document = extract(cursor);
                    result.add(document);
                    cursor.moveToNext();
                }
            }
        } finally {
            if (!cursor.isClosed())
                cursor.close();
        }
        return result;
    }

    @Override
    public List<Document> filterByTag(long tagId) {
        // The pattern requires a semicolon on both sides of the id, so tag 3 matches ";3;12;" but
        // not ";13;" or ";31;".
        String sql = "SELECT * FROM " + this.getName() + " WHERE " + COLUMN_TAG_ID_LIST + " LIKE '%;" + tagId + ";%'";
        Cursor cursor = this.getDatabase().rawQuery(sql, new String[]{});
        List<Document> result = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Document document = extract(cursor);
                    result.add(document);
                    cursor.moveToNext();
                }
            }
        } finally {
            if (!cursor.isClosed())
                cursor.close();
        }
        return result;
    }

    @Override
    public int countInFolder(long folderId) {
        // COUNT yields a single row, holding 0 when no document has this folder id.
        String sql = "SELECT COUNT(_id) FROM " + this.getName() + " WHERE " + DocumentTable.COLUMN_FOLDER_ID + " =?";
        Cursor cursor = getDatabase().rawQuery(sql, new String[]{String.valueOf(folderId)});
        if (cursor != null) {
            try {
                if (cursor.moveToFirst())
                    return cursor.getInt(0);
                else
                    return 0;
            } finally {
                if (!cursor.isClosed())
                    cursor.close();
            }
        } else {
            return 0;
        }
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
