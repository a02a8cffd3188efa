package com.zalrorio.documentscanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import androidx.test.core.app.ApplicationProvider;

import com.zalrorio.documentscanner.model.core.DocumentManager;
import com.zalrorio.documentscanner.model.db.tables.TagTable;
import com.zalrorio.documentscanner.model.entities.Document;
import com.zalrorio.documentscanner.presenters.pageeditor.DocBuilder;
import com.zalrorio.documentscanner.presenters.pageeditor.PageBuilder;
import com.zalrorio.documentscanner.stubs.ShadowFileCamera;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.PictureTaken;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Pictures and documents the tests work on, made through the app's own capture path. */
public final class TestData {

    private TestData() {
    }

    /**
     * A photo of a light page on a dark table: the page's corners are (60,80), (w-50,70),
     * (w-70,h-60), (50,h-80), and each text line is drawn large enough to be read.
     */
    public static Bitmap pagePhoto(int width, int height, String... lines) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(40, 40, 45));
        Path page = new Path();
        page.moveTo(60, 80);
        page.lineTo(width - 50, 70);
        page.lineTo(width - 70, height - 60);
        page.lineTo(50, height - 80);
        page.close();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(245, 245, 240));
        canvas.drawPath(page, paint);
        paint.setColor(Color.BLACK);
        paint.setTextSize(40);
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], 100, 180 + i * 70, paint);
        }
        return bitmap;
    }

    public static File writeJpeg(Bitmap bitmap, File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** Points the camera stand-in at a JPEG of the picture (read when the camera next opens); returns the file. */
    public static File useCameraImage(Bitmap picture) throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        File file = writeJpeg(picture, new File(context.getCacheDir(), "camera-" + System.nanoTime() + ".jpg"));
        System.setProperty(ShadowFileCamera.IMAGE_PROPERTY, file.getAbsolutePath());
        return file;
    }

    /** Creates a document of the given pages at the root folder, as a scan saves one. */
    public static Document createDocument(String name, Bitmap... pages) {
        return createDocument(name, false, pages);
    }

    /** Like createDocument(name, pages); autoCrop: each page is cut to the page found in its photo, as a camera scan saves it. */
    public static Document createDocument(String name, boolean autoCrop, Bitmap... pages) {
        List<PictureTaken> pictures = new ArrayList<>();
        for (Bitmap bitmap : pages) {
            pictures.add(PageBuilder.get().buildPictureTaken(bitmap, true, autoCrop));
        }
        if (!DocBuilder.get().createDoc(pictures, name, TagTable.DefaultTag.DOCUMENT)) {
            throw new IllegalStateException("document not created");
        }
        Document document = document(name);
        if (document == null) {
            throw new IllegalStateException("document not found");
        }
        return document;
    }

    /** The stored document with the given name at the root folder, read again from the database, or null. */
    public static Document document(String name) {
        for (Document document : rootDocuments()) {
            if (document.getName().equals(name)) {
                return document;
            }
        }
        return null;
    }

    /** The documents stored at the root folder. */
    public static List<Document> rootDocuments() {
        return documentManager().findAllDocuments(DocumentManager.ROOT_FOLDER_ID);
    }

    public static DocumentManager documentManager() {
        Context context = ApplicationProvider.getApplicationContext();
        return new DocumentManager(context);
    }
}
