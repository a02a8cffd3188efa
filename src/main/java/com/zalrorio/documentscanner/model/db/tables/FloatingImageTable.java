/*
 * Declares the contract for a table of floating images: a table name, an integer id, the image
 * path, the x and y of four corner points stored as separate integer columns, and the parent width
 * and height. Each column name is paired with a type string taken from a Table.ColumnType
 * constant's name, and no queries are added beyond the generic Table operations.
 */
package com.zalrorio.documentscanner.model.db.tables;

import com.zalrorio.documentscanner.model.entities.FloatingImage;

public interface FloatingImageTable extends Table<FloatingImage> {
    String TABLE_NAME = "tbl_image_floating";

    String COLUMN_ID = "_id";
    String COLUMN_ID_TYPE = Table.ColumnType.INTEGER.name();

    String COLUMN_IMAGE_PATH = "image_path";
    String COLUMN_IMAGE_PATH_TYPE = Table.ColumnType.TEXT.name();

    /**
     * Each point takes two columns, named by corner and then axis, e.g. left_top_x and left_top_y.
     */
    String COLUMN_LEFT_TOP_X = "left_top_x";
    String COLUMN_LEFT_TOP_X_TYPE = Table.ColumnType.INTEGER.name();

    String COLUMN_LEFT_TOP_Y = "left_top_y";
    String COLUMN_LEFT_TOP_Y_TYPE = Table.ColumnType.INTEGER.name();

    String COLUMN_RIGHT_TOP_X = "right_top_x";
    String COLUMN_RIGHT_TOP_X_TYPE = Table.ColumnType.INTEGER.name();

    String COLUMN_RIGHT_TOP_Y = "right_top_y";
    String COLUMN_RIGHT_TOP_Y_TYPE = Table.ColumnType.INTEGER.name();

    String COLUMN_RIGHT_BOTTOM_X = "right_bottom_x";
    String COLUMN_RIGHT_BOTTOM_X_TYPE = Table.ColumnType.INTEGER.name();

    String COLUMN_RIGHT_BOTTOM_Y = "right_bottom_y";
    String COLUMN_RIGHT_BOTTOM_Y_TYPE = Table.ColumnType.INTEGER.name();

    String COLUMN_LEFT_BOTTOM_X = "left_bottom_x";
    String COLUMN_LEFT_BOTTOM_X_TYPE = Table.ColumnType.INTEGER.name();

    String COLUMN_LEFT_BOTTOM_Y = "left_bottom_y";
    String COLUMN_LEFT_BOTTOM_Y_TYPE = Table.ColumnType.INTEGER.name();

    String COLUMN_PARENT_WIDTH = "parent_width";
    String COLUMN_PARENT_WIDTH_TYPE = Table.ColumnType.INTEGER.name();

    String COLUMN_PARENT_HEIGHT = "parent_height";
    String COLUMN_PARENT_HEIGHT_TYPE = Table.ColumnType.INTEGER.name();
}
