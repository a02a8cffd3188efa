/*
 * Converts FloatingImage objects to and from rows of the floating image table for the generic
 * operations inherited from ContextTable. Each of the four corner Points is split into an x column
 * and a y column on write and rebuilt as a new Point on read. The parent size is copied as two
 * plain integers.
 */
package com.zalrorio.documentscanner.model.db.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;

import com.zalrorio.documentscanner.model.entities.FloatingImage;

class FloatingImageTableImpl extends ContextTable<FloatingImage> implements FloatingImageTable {
    public FloatingImageTableImpl(Context context) {
        super(context);
    }

    @Override
    public ContentValues convert(FloatingImage object) {
        // No id is put here; with the default autoincrement setting the database assigns _id on
        // insert.
        ContentValues values = new ContentValues();
        values.put(COLUMN_IMAGE_PATH, object.getImagePath());
        values.put(COLUMN_LEFT_TOP_X, object.getTopLeft().x);
        values.put(COLUMN_LEFT_TOP_Y, object.getTopLeft().y);
        values.put(COLUMN_RIGHT_TOP_X, object.getTopRight().x);
        values.put(COLUMN_RIGHT_TOP_Y, object.getTopRight().y);
        values.put(COLUMN_RIGHT_BOTTOM_X, object.getBottomRight().x);
        values.put(COLUMN_RIGHT_BOTTOM_Y, object.getBottomRight().y);
        values.put(COLUMN_LEFT_BOTTOM_X, object.getBottomLeft().x);
        values.put(COLUMN_LEFT_BOTTOM_Y, object.getBottomLeft().y);
        values.put(COLUMN_PARENT_WIDTH, object.getParentWidth());
        values.put(COLUMN_PARENT_HEIGHT, object.getParentHeight());

        return values;
    }

    @Override
    public String getKey(FloatingImage image) {
        // String.valueOf turns a null path into the text "null" rather than returning null.
        return String.valueOf(image.getImagePath());
    }

    @Override
    public FloatingImage extract(Cursor cursor) {
        cursor.getColumnIndex(COLUMN_ID);
        int imagePathIndex = cursor.getColumnIndex(COLUMN_IMAGE_PATH);
        int leftTopXIndex = cursor.getColumnIndex(COLUMN_LEFT_TOP_X);
        int leftTopYIndex = cursor.getColumnIndex(COLUMN_LEFT_TOP_Y);
        int rightTopXIndex = cursor.getColumnIndex(COLUMN_RIGHT_TOP_X);
        int rightTopYIndex = cursor.getColumnIndex(COLUMN_RIGHT_TOP_Y);
        int rightBottomXIndex = cursor.getColumnIndex(COLUMN_RIGHT_BOTTOM_X);
        int rightBottomYIndex = cursor.getColumnIndex(COLUMN_RIGHT_BOTTOM_Y);
        int leftBottomXIndex = cursor.getColumnIndex(COLUMN_LEFT_BOTTOM_X);
        int leftBottomYIndex = cursor.getColumnIndex(COLUMN_LEFT_BOTTOM_Y);
        int parentWidthIndex = cursor.getColumnIndex(COLUMN_PARENT_WIDTH);
        int parentHeightIndex = cursor.getColumnIndex(COLUMN_PARENT_HEIGHT);

        FloatingImage image = new FloatingImage();
        String imagePath = cursor.getString(imagePathIndex);
        // A null path in the row is read back as an empty string.
        image.setImagePath(imagePath == null ? "" : imagePath);
        // Each Point is rebuilt from its own pair of columns, e.g. left_top_x 10 and left_top_y 20
        // give new Point(10, 20) for the top left corner.
        image.setTopLeft(new Point(cursor.getInt(leftTopXIndex), cursor.getInt(leftTopYIndex)));
        image.setTopRight(new Point(cursor.getInt(rightTopXIndex), cursor.getInt(rightTopYIndex)));
        image.setBottomRight(new Point(cursor.getInt(rightBottomXIndex), cursor.getInt(rightBottomYIndex)));
        image.setBottomLeft(new Point(cursor.getInt(leftBottomXIndex), cursor.getInt(leftBottomYIndex)));
        // Parent width and height come back as the same integers that convert wrote.
        image.setParentWidth(cursor.getInt(parentWidthIndex));
        image.setParentHeight(cursor.getInt(parentHeightIndex));
        return image;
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
