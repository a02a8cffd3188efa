/*
 * Declares the tag table's name, its two columns with their type names, the fixed set of built-in
 * tags, and the tag queries added on top of the generic Table operations.
 */
package com.zalrorio.documentscanner.model.db.tables;

import com.zalrorio.documentscanner.model.entities.Document;
import com.zalrorio.documentscanner.model.entities.Tag;

import java.util.List;

public interface TagTable extends Table<Tag> {

    String TABLE_NAME = "tbl_tag";

    /* COLUMNS */

    String COLUMN_ID = "_id";
    /**
     * The type strings are the enum constant names, so INTEGER.name() gives "INTEGER".
     */
    String COLUMN_ID_TYPE = Table.ColumnType.INTEGER.name();

    String COLUMN_NAME = "name";
    String COLUMN_NAME_TYPE = Table.ColumnType.TEXT.name();
    /**
     * Built-in tags, each of which gets its display text from getDefaultTagName.
     */
    enum DefaultTag {
        UNGROUPED,
        BUSINESS_CARD,
        ID_CARD,
        NOTE,
        PPT,
        XXX,
        WHITEBOARD,
        DOCUMENT
    }

    List<Tag> getTagInDoc(Document document);
    boolean isTag(String tagName, DefaultTag defaultTag);
    Tag getTagByName(String name);

    String getDefaultTagName(DefaultTag defaultTag);
}
