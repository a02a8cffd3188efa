/*
 * Shows each document page as a PDF page preview in a RecyclerView, drawing its mixed image with
 * the current page settings and an optional tiled text watermark. Binding loads the page image
 * through Glide, and loadPage then applies margin, orientation, author mark, page size, image and
 * watermark to the PdfPreview view. There is one watermark bitmap for the whole adapter, sized to
 * the last dimensions any holder reported through onSizeChanged. setWatermark can therefore only
 * build it after a preview has been measured; before that it stores the text and leaves the bitmap
 * null. Author mark clicks from every holder are relayed to the one listener set on the adapter.
 */
package com.zalrorio.documentscanner.views.document.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.model.PDFSettings;
import com.zalrorio.documentscanner.model.core.Authentication;
import com.zalrorio.documentscanner.model.core.watermark.WatermarkBuilder;
import com.zalrorio.documentscanner.model.core.watermark.WatermarkText;
import com.zalrorio.documentscanner.ui.common.PdfPreview;
import com.zalrorio.documentscanner.utils.Utils;
import com.zalrorio.documentscanner.viewcallbacks.document.PageItem;

import java.util.List;

public class PdfPreviewAdapter extends RecyclerView.Adapter<PdfPreviewAdapter.PdfPreviewItemViewHolder> {

    private Context context;

    /**
     * Receives the author mark clicks relayed by every view holder; while it is null those clicks
     * are dropped.
     */
    public PdfPreview.OnAuthorMarkClickedListener mAuthorMarkClickedListener;

    private List<PageItem> listPage;
    /**
     * Last text passed to setWatermark; onSizeChanged reuses it to rebuild the bitmap for new
     * dimensions. Null or empty means no watermark.
     */
    public String mWatermarkText = "";
    private PDFSettings mPDFSettings;

    public Bitmap watermarkBitmap = null;
    /**
     * Written by onSizeChanged from whichever holder reported last; -1 means no size is known yet,
     * which stops setWatermark from building a bitmap.
     */
    public int watermarkViewHeight = -1;
    public int watermarkViewWidth = -1;

    public PdfPreviewAdapter(Context context, List<PageItem> listPage, PDFSettings mPDFSettings) {
        this.context = context;
        this.listPage = listPage;
        this.mPDFSettings = mPDFSettings;

    }

    @Override
    public PdfPreviewAdapter.PdfPreviewItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_pdf_preview, viewGroup, false);
        return new PdfPreviewAdapter.PdfPreviewItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final PdfPreviewAdapter.PdfPreviewItemViewHolder pdfPreviewItemViewHolder, int position) {

        // Stored because loadPage runs later, when Glide delivers the bitmap, and needs it to give
        // page 0 its own author mark.
        pdfPreviewItemViewHolder.position = position;
        pdfPreviewItemViewHolder.item = listPage.get(position);

        // Glide neither reads nor writes its disk cache for this page image. Failed and cleared
        // loads are ignored, and the view is left as it was.
        Glide.with(pdfPreviewItemViewHolder.view.getContext())
                .asBitmap()
                .load(pdfPreviewItemViewHolder.item.getPage().getMixedImagePath())
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(new CustomViewTarget<PdfPreview, Bitmap>(pdfPreviewItemViewHolder.image) {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        loadPage(resource, pdfPreviewItemViewHolder);
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {

                    }

                    @Override
                    protected void onResourceCleared(@Nullable Drawable placeholder) {

                    }
                });
    }

    /**
     * Runs from the Glide target once the image is decoded, so the view gets its margin,
     * orientation and size in the same pass as the image.
     */
    public void loadPage(Bitmap loadedImage, PdfPreviewAdapter.PdfPreviewItemViewHolder pdfPreviewItemViewHolder) {

        if (mPDFSettings.isEnablePageMargin()) {
            pdfPreviewItemViewHolder.image.setMargin(PDFSettings.getDefaultMargin(context));
        } else {
            pdfPreviewItemViewHolder.image.setMargin(0);
        }

        PDFSettings.PageOrientation pageOrientation = mPDFSettings.getPageOrientation();
        switch (pageOrientation) {
            case AUTO:
                pdfPreviewItemViewHolder.image.setOrientation(PdfPreview.Orientation.AUTO);
                break;
            case PORTRAIT:
                pdfPreviewItemViewHolder.image.setOrientation(PdfPreview.Orientation.PORTRAIT);
                break;
            case LANDSCAPE:
                pdfPreviewItemViewHolder.image.setOrientation(PdfPreview.Orientation.LANDSCAPE);
                break;
        }

        PDFSettings.PageSize selectedPageSize = mPDFSettings.getPageSizeSelected();
        //add author display
        if (Authentication.getInstance().isEnableToAddPdfAuthorMark()) {
            // With a fixed orientation and a chosen page size, page 0 asks for the first mark
            // variant and every other page for the second. AUTO orientation or no page size falls
            // back to text. When the mark is not enabled, the author display is not set here.
            if (mPDFSettings.getPageOrientation() != PDFSettings.PageOrientation.AUTO && selectedPageSize != null) {
                if (pdfPreviewItemViewHolder.position == 0) {
                    pdfPreviewItemViewHolder.image.setAuthorDisplay(PdfPreview.AuthorDisplay.MARK1_IF_POSSIBLE);
                } else {
                    pdfPreviewItemViewHolder.image.setAuthorDisplay(PdfPreview.AuthorDisplay.MARK2_IF_POSSIBLE);
                }
            } else {
                pdfPreviewItemViewHolder.image.setAuthorDisplay(PdfPreview.AuthorDisplay.TEXT);
            }
        }

        if (selectedPageSize != null) {
            pdfPreviewItemViewHolder.image.setPdfSize(new PdfPreview.Size(selectedPageSize.getWidth(), selectedPageSize.getHeight()));
        }
        pdfPreviewItemViewHolder.image.setPdfImage(loadedImage);
        // The shared watermark bitmap, which is null when there is no watermark.
        pdfPreviewItemViewHolder.image.setWatermarkBitmap(watermarkBitmap);
    }


    @Override
    public int getItemCount() {
        return listPage.size();
    }

    /**
     * Draws the text tiled over a blank ARGB_8888 bitmap of the last reported preview size: gray,
     * alpha 100, 13dp converted to pixels, rotated -45 degrees. Otherwise the bitmap is cleared.
     * Every row is then rebound to pick up the result. For example, with a reported size of 600 x
     * 800 and the text "Draft", a 600 x 800 bitmap is built; while the width is still -1, only the
     * text is stored.
     */
    public void setWatermark(String watermarkText) {
        mWatermarkText = watermarkText;
        if (watermarkViewWidth > 0 && watermarkViewHeight > 0 && watermarkText != null && !watermarkText.isEmpty()) {
            watermarkBitmap = Bitmap.createBitmap(watermarkViewWidth, watermarkViewHeight, Bitmap.Config.ARGB_8888);
            watermarkBitmap = WatermarkBuilder
                    .create(context.getApplicationContext(), watermarkBitmap)
                    .setTileMode(true)
                    .loadWatermarkText(
                            new WatermarkText(watermarkText)
                                    .setTextAlpha(100)
                                    .setTextSize(Utils.convertDpToPixel(13, context.getApplicationContext()))
                                    .setRotation(-45d)
                                    .setTextColor(Color.GRAY))
                    .getWatermark().getOutputImage();
        } else {
            watermarkBitmap = null;
        }
        notifyDataSetChanged();
    }


    public void setAuthorMarkClickedListener(PdfPreview.OnAuthorMarkClickedListener authorMarkClickedListener) {
        mAuthorMarkClickedListener = authorMarkClickedListener;
    }

    class PdfPreviewItemViewHolder extends RecyclerView.ViewHolder implements PdfPreview.OnPdfSizeChangedListener, PdfPreview.OnAuthorMarkClickedListener {
        PageItem item;
        int position;
        View view;
        PdfPreview image;

        public PdfPreviewItemViewHolder(View view) {
            super(view);

            this.view = view;
            image = (PdfPreview) view.findViewById(R.id.item_pdf_preview_image);

            image.setOnPdfSizeChangedListener(this);
            image.setOnAuthorMarkClickedListener(this);
        }

        /**
         * Records the adapter-wide watermark size and rebuilds the watermark only when there is
         * text and the bitmap is missing or a different size. Because setWatermark rebinds every
         * row, this check stops a loop: a holder that again reports 600 x 800 against a 600 x 800
         * bitmap triggers nothing. The item view is then resized to the reported size.
         */
        @Override
        public void onSizeChanged(int w, int h) {
            watermarkViewHeight = h;
            watermarkViewWidth = w;
            if (mWatermarkText != null && !mWatermarkText.isEmpty() &&
                    (watermarkBitmap == null || (watermarkBitmap.getHeight() != watermarkViewHeight || watermarkBitmap.getWidth() != watermarkViewWidth))) {
                setWatermark(mWatermarkText);
            }
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = w;
            layoutParams.height = h;
            view.setLayoutParams(layoutParams);
        }

        @Override
        public void onWatermarkClicked(PdfPreview.AuthorDisplay authorDisplay) {
            if (mAuthorMarkClickedListener != null) {
                mAuthorMarkClickedListener.onWatermarkClicked(authorDisplay);
            }
        }
    }
}
