/*
 * Turns stored documents into PDF files, one per document. convert gathers each document's page
 * image paths and settings into an Entity. processDocument then passes each Entity to
 * performExport, which feeds its images to a PDFProcessor with optional overlays, and postProcess
 * checks the saved file. Progress goes to the PdfExportCallback: a start call with the total image
 * count, an update after each image, a failure per document whose output file is missing, and one
 * success call at the end. The watermark text applies to every entity, while the author line
 * applies only where an entity asks for it.
 */
package com.zalrorio.documentscanner.model.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;

import androidx.core.content.res.ResourcesCompat;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.model.PDFSettings;
import com.zalrorio.documentscanner.model.entities.Document;
import com.zalrorio.documentscanner.model.entities.Page;
import com.zalrorio.documentscanner.presenters.pageeditor.PageBuilder;
import com.zalrorio.documentscanner.utils.Utils;
import com.zalrorio.documentscanner.viewcallbacks.IDocumentListViewCallback;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.vincent.library.pdf.processor.PDFProcessor;
import com.vincent.library.pdf.processor.configs.PDFProcessorConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PdfExporter implements IDocumentListViewCallback {
    private static final String TAG = "PdfExporter";
    /**
     * Standard paper sizes taken from PDFBox's PDRectangle, in PDF points (1/72 inch).
     */
    public static final PdfSize A0 = new PdfSize("A0", PDRectangle.A0.getWidth(), PDRectangle.A0.getHeight());
    public static final PdfSize A1 = new PdfSize("A1", PDRectangle.A1.getWidth(), PDRectangle.A1.getHeight());
    public static final PdfSize A2 = new PdfSize("A2", PDRectangle.A2.getWidth(), PDRectangle.A2.getHeight());
    public static final PdfSize A3 = new PdfSize("A3", PDRectangle.A3.getWidth(), PDRectangle.A3.getHeight());
    public static final PdfSize A4 = new PdfSize("A4", PDRectangle.A4.getWidth(), PDRectangle.A4.getHeight());
    public static final PdfSize A5 = new PdfSize("A5", PDRectangle.A5.getWidth(), PDRectangle.A5.getHeight());
    public static final PdfSize A6 = new PdfSize("A6", PDRectangle.A6.getWidth(), PDRectangle.A6.getHeight());
    public static final PdfSize LEGAL = new PdfSize("Legal", PDRectangle.LEGAL.getWidth(), PDRectangle.LEGAL.getHeight());
    public static final PdfSize LETTER = new PdfSize("Letter", PDRectangle.LETTER.getWidth(), PDRectangle.LETTER.getHeight());
    private Context context;



    /**
     * Describes one PDF to produce: the output name, the ordered image paths (one page each) and
     * per-document options. The constructor copies the given paths into its own list.
     */
    public static class Entity {
        public List<String> mFileList = new ArrayList<>();;
        public String mName;
        /**
         * May stay null, in which case performExport keeps PDFProcessorConfig's default
         * orientation.
         */
        private PDFSettings.PageOrientation mPageOrientation = null;
        private boolean mEnableMargin = false;
        private boolean mAuthorMark = false;
        /**
         * Empty means no password; performExport calls isEmpty on this, so it must not be null.
         */
        private String mPassword = "";
        /**
         * The chosen page size in points; null keeps PDFProcessorConfig's A4.
         */
        private PDFSettings.PageSize mPageSize = null;

        public Entity(String name, List<String> inputs) {
            mFileList.addAll(inputs);
            mName = name;
        }

        public String getPassword() {
            return mPassword;
        }

        public void setPassword(String password) {
            this.mPassword = password;
        }

        public boolean isEnableMargin() {
            return mEnableMargin;
        }

        public void setEnableMargin(boolean enableMargin) {
            this.mEnableMargin = enableMargin;
        }

        public PDFSettings.PageOrientation getPageOrientation() {
            return mPageOrientation;
        }

        public void setPageOrientation(PDFSettings.PageOrientation pageOrientation) {
            this.mPageOrientation = pageOrientation;
        }

        public void setAuthorMark(boolean authorMark) {
            this.mAuthorMark = authorMark;
        }

        public boolean isAuthorMark() {
            return mAuthorMark;
        }

        public PDFSettings.PageSize getPageSize() {
            return mPageSize;
        }

        public void setPageSize(PDFSettings.PageSize pageSize) {
            this.mPageSize = pageSize;
        }
    }

    /**
     * Result for one saved file: its name, absolute path and length in bytes, as read by
     * postProcess.
     */
    public static class PdfInfo {
        private String path;
        private String name;
        private long size;

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * maxProcess is the total image count across all entities, and process is the running count of
     * images added so far.
     */
    public interface PdfExportCallback {
        void onPdfExportStarted(int maxProcess);

        void onPdfExportingUpdate(int process);

        void onPdfExportSuccess(List<PdfInfo> pdfInfoList);

        /**
         * Called once for each entity whose returned path does not exist as a file, with that
         * path.
         */
        void onPdfExportFailed(String path);
    }

    private String watermarkText;
    private DocumentManager mDocumentManager;
    /**
     * Images added so far in the current processDocument run; reset at the start of each run and
     * shared across its entities, so updates count up over the whole batch.
     */
    private int countPdfExport;
    private PdfExportCallback callback;

    public PdfExporter(Context context, PdfExportCallback callback) {
        this.callback = callback;
        this.context = context;
        mDocumentManager = new DocumentManager(context);
    }

    /**
     * Builds one Entity per document, with page images in position order and each page's mixed
     * image path as its file. Settings are copied only when the document has PDFSettings;
     * otherwise the Entity keeps no password, no margin, no author line, and the default
     * orientation and size. The author line flag comes from Authentication, not from the document.
     */
    public List<Entity> convert(List<Document> inputList) {
        List<Entity> outputList = new ArrayList<>();
        for (Document document : inputList) {
            List<String> files = new ArrayList<>();
            List<Page> pages = mDocumentManager.findAndSortPagesByPosition(document.getId());
            for (Page page : pages) {
                files.add(page.getMixedImagePath());
            }
            Entity entity = new Entity(document.getName(), files);
            if (document.getPDFSettings() != null) {
                entity.setPassword(document.getPDFSettings().getPassword());;
                entity.setAuthorMark(Authentication.getInstance().isEnableToAddPdfAuthorMark());
                entity.setEnableMargin(document.getPDFSettings().isEnablePageMargin());
                entity.setPageOrientation(document.getPDFSettings().getPageOrientation());
                entity.setPageSize(document.getPDFSettings().getPageSizeSelected());
            }
            outputList.add(entity);
        }
        return outputList;
    }

    /**
     * Writes into the temp folder and creates it with mkdir (one level) if it is missing. Runs on
     * the caller's thread, and the success callback fires at the end even when every entity
     * failed, carrying only the files that exist.
     */
    public void processDocument(List<PdfExporter.Entity> outputList) {
        callback.onPdfExportStarted(countFiles(outputList));
        List<PdfInfo> pdfInfoList = new ArrayList<>();
        File f = new File(LocalStorageManager.get().getTempFolder());
        if (!f.exists()) {
            f.mkdir();
        }
        countPdfExport = 0;
        for (PdfExporter.Entity entity : outputList) {
            String pathString = performExport(f, entity);
            Log.d(TAG, "pathString: " + pathString);
            PdfInfo pdfInfo = postProcess(pathString);
            if (pdfInfo != null) {
                pdfInfoList.add(pdfInfo);
            } else {
                callback.onPdfExportFailed(pathString);
            }
        }
        Log.d(TAG, "sizePdfInfoList: " + pdfInfoList.size());
        callback.onPdfExportSuccess(pdfInfoList);
    }

    /**
     * Same flow as the other overload, but output goes into externalDir, which is not created
     * here.
     */
    public void processDocument(File externalDir, List<PdfExporter.Entity> inputs) {
        callback.onPdfExportStarted(countFiles(inputs));
        List<PdfInfo> results = new ArrayList<>();
        countPdfExport = 0;
        for (PdfExporter.Entity entity : inputs) {
            String pathString = performExport(externalDir, entity);
            Log.d(TAG, "pathString: " + pathString);
            PdfInfo pdfInfo = postProcess(pathString);
            if (pdfInfo != null) {
                results.add(pdfInfo);
            } else {
                callback.onPdfExportFailed(pathString);
            }
        }
        Log.d(TAG, "sizePdfInfoList: " + results.size());
        callback.onPdfExportSuccess(results);
    }

    /**
     * Maps the entity's options onto a PDFProcessorConfig, adds each image as a page with the
     * overlays, and returns the path that save() reports. Page size is computed per image by
     * calculatePageSize, and the overlay bitmaps are sized from it.
     */
    private String performExport(File externalDir, PdfExporter.Entity entity) {
        PDFProcessor pdfProcessor = new PDFProcessor(externalDir.getAbsolutePath(), entity.mName);
        PDFProcessorConfig config = new PDFProcessorConfig();
        if (entity.getPageOrientation() != null) {
        switch (entity.getPageOrientation()) {
            case AUTO:
                config.setOrientation(PDFProcessorConfig.Orientation.AUTO);
                break;
            case LANDSCAPE:
                config.setOrientation(PDFProcessorConfig.Orientation.LANDSCAPE);
                break;
            case PORTRAIT:
                config.setOrientation(PDFProcessorConfig.Orientation.PORTRAIT);
                break;
        }
        }
        if (entity.getPageSize() != null) {
            // Width and height come from the chosen PageSize.
            config.setSize(new PDFProcessorConfig.Size(entity.getPageSize().getWidth(), entity.getPageSize().getHeight()));
        }
        if (entity.isEnableMargin()) {
            config.setMargin(PDFSettings.getDefaultMargin(context));
        }
        if (!entity.getPassword().isEmpty()) {
            pdfProcessor.setPassword(entity.getPassword());
        }
        pdfProcessor.setConfig(config);
        Bitmap watermarkBitmap = null;
        Bitmap authorBitmap = null;
        int width;
        int height;
        // Images are read one at a time in list order, so page order follows mFileList.
        for (String path : entity.mFileList) {
            Bitmap bitmap = LocalStorageManager.get().readImage(path);
            PDRectangle documentSize = pdfProcessor.calculatePageSize(config, bitmap);
            width = (int) documentSize.getWidth();
            height = (int) documentSize.getHeight();
            if (config.getOrientation() == PDFProcessorConfig.Orientation.AUTO) {
                // Page size may change per page, so overlays are rebuilt when it does
                if (watermarkText != null && !watermarkText.isEmpty()) {
                    // For example, a 595x842 page followed by an 842x595 page rebuilds the
                    // watermark. The author line is rebuilt only when the width changes, because
                    // its height depends only on the text.
                    if (watermarkBitmap == null || (watermarkBitmap.getHeight() != height || watermarkBitmap.getWidth() != width)) {
                        watermarkBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        watermarkBitmap.setHasAlpha(true);
                        watermarkBitmap = PageBuilder.get().addWaterMark(watermarkBitmap, watermarkText);
                    }
                }
                if (entity.isAuthorMark()) {
                    if (authorBitmap == null || (authorBitmap.getWidth() != width)) {
                        authorBitmap = createAuthorTextBitmap(context, width);
                    }
                }
            } else {
                // With a fixed orientation, the overlays are built once from the first page's size
                // and reused for every later page.
                if (watermarkText != null && !watermarkText.isEmpty()) {
                    if (watermarkBitmap == null) {
                        watermarkBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        watermarkBitmap.setHasAlpha(true);
                        watermarkBitmap = PageBuilder.get().addWaterMark(watermarkBitmap, watermarkText);
                    }
                }
                if (entity.isAuthorMark()) {
                    if (authorBitmap == null) {
                        authorBitmap = createAuthorTextBitmap(context, width);
                    }
                }
            }
            // A null overlay is passed when the watermark text is null or empty, or when the
            // author line is off.
            pdfProcessor.addBitmap(bitmap, watermarkBitmap, authorBitmap);
            // Pre-increment, so the first update reports 1 and the last equals maxProcess once
            // every image is added.
            callback.onPdfExportingUpdate(++countPdfExport);
        }
        return pdfProcessor.save();
    }

    /**
     * Draws a fixed line of 12px grey Roboto Medium text onto a transparent strip. The strip is as
     * wide as the page and 6dp taller than the text bounds.
     */
    private Bitmap createAuthorTextBitmap(Context context, int width) {
        String authorMark = "Scanned by CamScanner";

        Paint paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        Typeface typeface = ResourcesCompat.getFont(context, R.font.roboto_medium);
        paint.setTextSize(12f);
        paint.setTypeface(typeface);
        paint.setColor(Color.parseColor("#555555"));

        Rect rect = new Rect();
        paint.setTextAlign(Paint.Align.LEFT);
        paint.getTextBounds(authorMark, 0, authorMark.length(), rect);

        Bitmap bitmap = Bitmap.createBitmap(width, rect.height() + (int)Utils.convertDpToPixel(6, context), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // getClipBounds overwrites rect with the canvas size, so the text bounds are measured
        // again afterwards.
        canvas.getClipBounds(rect);
        int cHeight = rect.height();
        int cWidth = rect.width();
        paint.getTextBounds(authorMark, 0, authorMark.length(), rect);
        // Right-aligned with a 15dp inset, vertically centred
        canvas.drawText(authorMark, cWidth - rect.width() - rect.left - Utils.convertDpToPixel(15, context), cHeight/2f + rect.height()/2f - rect.bottom, paint);
        return bitmap;
    }

    /**
     * Returns null when nothing exists at the path, and callers report that as a failure for the
     * entity.
     */
    private PdfExporter.PdfInfo postProcess(String input) {
        File file = new File(input);
        if (file.exists()) {
            PdfInfo outPutInfo = new PdfInfo();
            outPutInfo.setName(file.getName());
            outPutInfo.setPath(file.getAbsolutePath());
            outPutInfo.setSize(file.length());
            return outPutInfo;
        }
        return null;
    }

    /**
     * Read on every performExport call. Null or empty turns the watermark off for all entities.
     */
    public void setWatermarkText(String watermarkText) {
        this.watermarkText = watermarkText;
    }

    /**
     * Sum of images across entities, used as the progress maximum. For example, documents of 3 and
     * 5 pages give 8.
     */
    private int countFiles(List<PdfExporter.Entity> entityList) {
        int results = 0;
        for (PdfExporter.Entity entity : entityList) {
            results += entity.mFileList.size();
        }
        return results;
    }

    /**
     * Returns a new list on each call, filled with the shared constants in the order A0 to A6,
     * Letter, Legal.
     */
    public static List<PdfSize> getDefaultPdfSizeList() {
        List<PdfSize> pdfSizeList = new ArrayList<>();
        pdfSizeList.add(A0);
        pdfSizeList.add(A1);
        pdfSizeList.add(A2);
        pdfSizeList.add(A3);
        pdfSizeList.add(A4);
        pdfSizeList.add(A5);
        pdfSizeList.add(A6);
        pdfSizeList.add(LETTER);
        pdfSizeList.add(LEGAL);
        return pdfSizeList;
    }

    public static class PdfSize {
        public float width = 0.0f;
        public float height = 0.0f;
        public String name = "";

        public PdfSize(String name, float width, float height) {
            this.name = name;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * These IDocumentListViewCallback methods have empty bodies, so the exporter reacts to none of
     * them.
     */
    @Override
    public void onValidateData() {

    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onZipSelectedDocumentList(List<File> files) {

    }
}
