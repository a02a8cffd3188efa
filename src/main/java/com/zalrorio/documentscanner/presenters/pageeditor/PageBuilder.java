/*
 * Turns camera bitmaps into stored Page records and redraws a page's composite image whenever its
 * watermark, signature, highlight or text mark changes. Capture flows through buildPictureTaken,
 * which saves the original and preview, sets a detected or full-frame region and can save a crop;
 * buildPage then wraps the result in a Page with a FloatingImage crop and thumbnail. Editing
 * methods read the page's current mixed image, draw one layer on it, save a new file and repoint
 * the page. rebuildPage starts again from the cropped image and reapplies every active layer, so
 * removals are done by clearing a layer and rebuilding. Callers must run create once before get,
 * because every method reaches shared state through the single instance.
 */
package com.zalrorio.documentscanner.presenters.pageeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.zalrorio.documentscanner.CamScannerApplication;
import com.zalrorio.documentscanner.model.core.ImageEditor;
import com.zalrorio.documentscanner.model.core.LocalStorageManager;
import com.zalrorio.documentscanner.model.core.watermark.WatermarkBuilder;
import com.zalrorio.documentscanner.model.core.watermark.WatermarkText;
import com.zalrorio.documentscanner.model.db.tables.ImageSourceTable;
import com.zalrorio.documentscanner.model.db.tables.TableRegister;
import com.zalrorio.documentscanner.model.entities.FloatingImage;
import com.zalrorio.documentscanner.model.entities.Page;
import com.zalrorio.documentscanner.utils.PreferencesConstants;
import com.zalrorio.documentscanner.utils.Utils;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.PictureTaken;
import com.garterix.lib.page.detection.BookDetector;
import com.garterix.lib.page.detection.PageDetector;
import com.garterix.lib.page.detection.PagePoint;
import com.garterix.lib.page.detection.PageRegion;

import java.util.ArrayList;
import java.util.List;

public class PageBuilder {
	/**
	 * Set only by create. It stays null until create runs, so get returns null before that.
	 */
	private static PageBuilder INSTANCE;
	private PageDetector mPageDetector;
	private BookDetector mBookDetector;
	private ImageSourceTable mImageSourceTable;
	/**
	 * Used for dp-to-pixel conversion and for the detectors. It is held for as long as the
	 * instance lives.
	 */
	private Context mContext;
	public enum DetectorType{
		BOOK_DETECTOR,PAGE_DETECTOR
	}
	private PageBuilder(Context context){
		mPageDetector = PageDetector.getInstance();
		mBookDetector = BookDetector.getInstance();
		mImageSourceTable = (ImageSourceTable) TableRegister.get().getTable("tbl_image_source");
		mContext = context;
	}
	/**
	 * Each call replaces the previous instance with one built from the given context.
	 */
	public static void create(Context context){
		INSTANCE = new PageBuilder(context);
	}
	public static PageBuilder get(){
		return INSTANCE;
	}

	/**
	 * Captures and crops the bitmap, then applies the colour mode to the crop. ORIGINAL keeps the
	 * crop file as the mixed image, and the other modes save a new SMALL file. pageColorMode must
	 * not be null, because a switch on a null enum throws NullPointerException. A mode without a
	 * case leaves imagePath empty, so the method returns null.
	 */
	public Page buildPage(Bitmap bitmap, boolean isAutoCrop,
						  PreferencesConstants.PageColorMode pageColorMode) {
		PictureTaken pictureTaken = buildPictureTaken(bitmap, true, isAutoCrop);
		if (pictureTaken == null) return null;
		// Passes the captured bitmap's size as the parent size, so the crop corners stay in
		// original-image pixels.
		Page page = convert(pictureTaken, bitmap.getWidth(), bitmap.getHeight());
		String imagePath;
		Bitmap image = null;
		switch (pageColorMode) {
			case ORIGINAL:
				image = LocalStorageManager.get()
						.readImage(page.getCroppedImage().getImagePath());
				imagePath = page.getCroppedImage().getImagePath();
				break;
			case GRAY_MODE:
				image = ImageEditor.convertToGray(
						LocalStorageManager.get().readImage(page.getCroppedImage().getImagePath()));
				imagePath = LocalStorageManager.get().saveImageToFolder(LocalStorageManager.Folder.SMALL,image);
				break;
			case LIGHTEN:
				image = ImageEditor.adjustBrightness(
						LocalStorageManager.get().readImage(page.getCroppedImage().getImagePath())
						,0.7);
				imagePath = LocalStorageManager.get().saveImageToFolder(LocalStorageManager.Folder.SMALL,image);
				break;
			case BW1:
				image = ImageEditor.convertToBWImage1(
						LocalStorageManager.get().readImage(page.getCroppedImage().getImagePath()));
				imagePath = LocalStorageManager.get().saveImageToFolder(LocalStorageManager.Folder.SMALL,image);
				break;
			case BW2:
				image = ImageEditor.convertToBWImage2(
						LocalStorageManager.get().readImage(page.getCroppedImage().getImagePath()));
				imagePath = LocalStorageManager.get().saveImageToFolder(LocalStorageManager.Folder.SMALL,image);
				break;
			// Uses the same brightness call and factor as LIGHTEN.
			case MAGIC_COLOR:
				image = ImageEditor.adjustBrightness(
						LocalStorageManager.get().readImage(page.getCroppedImage().getImagePath())
						,0.7);
				imagePath = LocalStorageManager.get().saveImageToFolder(LocalStorageManager.Folder.SMALL,image);
				break;
			default:
				imagePath = "";
				break;
		}
		if (imagePath.isEmpty()) return null;
		// A thumbnail is built only when a bitmap was produced; otherwise the page keeps no
		// thumbnail path.
		if(image!=null) {
			page.setThumbnailMixedImagePath(LocalStorageManager.get().saveImageToFolder(LocalStorageManager.Folder.THUMB,
					get().buildThumbnailImage(image)));
		}
		page.setMixedImagePath(imagePath);
		page.setDetectedRegion(pictureTaken.getPageRegion());
		return page;
	}

	/**
	 * Rebuilds a page from a PictureTaken whose region may have been edited. It reads the stored
	 * original, crops it to the region, and saves both the crop and its thumbnail. Parent sizes
	 * come from the recorded original dimensions, so the corner points share the original's
	 * coordinate space. The OCR text list is copied across unchanged.
	 */
	public Page buildPage(PictureTaken pictureTaken) {
		Bitmap orginal = LocalStorageManager.get().readImage(pictureTaken.getOriginalImagePath());
		if(orginal == null) return null;
		Bitmap croppedImage = get().buildCroppedImage(orginal, pictureTaken.getPageRegion());
		if(croppedImage == null) return null;
		String thumbImagePath = LocalStorageManager.get().saveImageToFolder(LocalStorageManager.Folder.THUMB,
				get().buildThumbnailImage(croppedImage));
		String croppedImagePath = LocalStorageManager.get().saveImageToFolder(LocalStorageManager.Folder.SMALL, croppedImage);
		Page page = new Page();
		page.setOriginalImagePath(pictureTaken.getOriginalImagePath());
		page.setMixedImagePath(croppedImagePath);
		page.setThumbnailMixedImagePath(thumbImagePath);
		PageRegion pageRegion = pictureTaken.getPageRegion();
		FloatingImage croppedFloatingImage = new FloatingImage();
		croppedFloatingImage.setParentHeight(pictureTaken.getOriginalHeight());
		croppedFloatingImage.setParentWidth(pictureTaken.getOriginalWidth());
		croppedFloatingImage.setTopLeft(convert(pageRegion.getTopLeft()));
		croppedFloatingImage.setTopRight(convert(pageRegion.getTopRight()));
		croppedFloatingImage.setBottomRight(convert(pageRegion.getBottomRight()));
		croppedFloatingImage.setBottomLeft(convert(pageRegion.getBottomLeft()));
		croppedFloatingImage.setImagePath(croppedImagePath);
		page.setCroppedImage(croppedFloatingImage);
		page.setDetectedRegion(pageRegion);
		page.setOrcTextList(pictureTaken.getOcrTextList());
		return page;
	}

	/**
	 * Loads an image and caps its longer side at 2160 px, keeping the aspect ratio. For example,
	 * 4320x3240 gives scale 0.5 and returns 2160x1620. Smaller images come back as read.
	 */
	public Bitmap getPageImage(String originalImagePath) {
		Bitmap image = LocalStorageManager.get().readImage(originalImagePath);

		if(image==null) return null;
		float dim;
		if (image.getHeight() > image.getWidth()) {
			dim = image.getHeight();
		} else {
			dim = image.getWidth();
		}

		if (dim > 2160) {
			float scale = 2160f / dim;
			image = ImageEditor.resize(image, scale);
		}
		return image;
	}

	/**
	 * Scales so the longer side is at most 1080 px; for example, 3000x2000 gives scale 0.36 and
	 * 1080x720. Resize is still called at scale 1 for smaller images. Running out of memory
	 * returns null, which buildPictureTaken treats as failure.
	 */
	public Bitmap buildPreviewImage(Bitmap originalImage){
		try {
			float dim;
			if (originalImage.getHeight() > originalImage.getWidth()) {
				dim = originalImage.getHeight();
			} else {
				dim = originalImage.getWidth();
			}
			float scale;
			if (dim < 1080) {
				scale = 1f;
			} else {
				scale = 1080f / dim;
			}
			originalImage = ImageEditor.resize(originalImage, scale);
			return originalImage;
		}catch (OutOfMemoryError ex){
			return null;
		}
	}

	/**
	 * Resets the mixed image to the crop and reapplies layers in a fixed order: watermark,
	 * signature, highlight, text mark. Each step reads the mixed path left by the step before. A
	 * failing step returns false at once and leaves the page pointing at the partial result. After
	 * a step, the file it replaced is deleted only when the image source table shows no references
	 * and it is not the crop.
	 */
	public boolean rebuildPage(Page page){
		FloatingImage croppedImage = page.getCroppedImage();
		if(croppedImage==null) return false;
		String oldimagePath = croppedImage.getImagePath();
		// Starting from the crop stops layers from being drawn twice onto an image that already
		// holds them.
		page.setMixedImagePath(oldimagePath);

		if(page.isAntiCounterfeited()) {
			if(!addWaterMark(page, page.getWatermarkText())) return false;
		}

		if(page.isSigned()) {
			String lastMixedImagePath = page.getMixedImagePath();
			if(!addSignature(page,page.getSignatureImage())) return false;
			if(mImageSourceTable.getRefCount(lastMixedImagePath) == 0 &&
					!lastMixedImagePath.equals(oldimagePath)) {
				LocalStorageManager.get().deleteFile(lastMixedImagePath);
			}
		}

		if(page.isHighLighted()) {
			String lastMixedImagePath = page.getMixedImagePath();
			// addHighlightImage saves this bitmap again and gives the page a new highlight
			// FloatingImage, so the highlight path changes on every rebuild.
			if(!addHighlightImage(page,
					LocalStorageManager.get()
							.readImage(page.getHighlightImage().getImagePath())))
				return false;
			if(mImageSourceTable.getRefCount(lastMixedImagePath) == 0 &&
					!lastMixedImagePath.equals(oldimagePath)) {
				LocalStorageManager.get().deleteFile(lastMixedImagePath);
			}
		}

		if(page.isTextMarked()){
			String lastMixedImagePath = page.getMixedImagePath();
			if(!addTextMark(page,
					LocalStorageManager.get()
							.readImage(page.getTextMarkImage().getImagePath()))){
				return false;
			}
			if(mImageSourceTable.getRefCount(lastMixedImagePath) == 0 &&
					!lastMixedImagePath.equals(oldimagePath)) {
				LocalStorageManager.get().deleteFile(lastMixedImagePath);
			}
		}

		Bitmap bitmap = LocalStorageManager.get().readImage(page.getMixedImagePath());
		// A missing mixed image still counts as success; only the thumbnail refresh is skipped.
		if(bitmap==null) return true;
		page.setThumbnailMixedImagePath(
				LocalStorageManager.get().saveImageToFolder(LocalStorageManager.Folder.THUMB,
						PageBuilder.get().buildThumbnailImage(bitmap)));
		return true;
	}

	/**
	 * Tiles the text across the bitmap at -45 degrees, alpha 140 of 255, 13 dp and medium gray,
	 * and returns the builder's output image.
	 */
	public Bitmap addWaterMark(Bitmap bitmap, String watermarkContent){
		WatermarkText watermarkText = new WatermarkText(watermarkContent)
				.setTextAlpha(140)
				.setTextSize(Utils.convertDpToPixel(13f,mContext))
				.setRotation(-45)
				.setTextColor(0xFF888888);
		WatermarkBuilder watermarkBuilder = WatermarkBuilder.create(mContext, bitmap)
				.setTileMode(true)
				.loadWatermarkText(watermarkText);
		return watermarkBuilder.getWatermark().getOutputImage();
	}

	/**
	 * Overlays a full-page mark image on the current mixed image. The mark is first saved as a PNG
	 * so rebuildPage can reread it later. When its size differs, it is stretched to the page size.
	 * The thumbnail is written before the empty-path check, so it can change even when false is
	 * returned.
	 */
	public boolean addTextMark(Page page, Bitmap hightlightImageBM){
		Bitmap pageBitmap = LocalStorageManager.get().readImage(page.getMixedImagePath());
		if(pageBitmap == null || hightlightImageBM == null) return false;

		String fileImage = LocalStorageManager.get().saveImageToFolder(LocalStorageManager.Folder.SMALL,
				hightlightImageBM, new LocalStorageManager.Config(Bitmap.CompressFormat.PNG, false));

		if (pageBitmap.getWidth() != hightlightImageBM.getWidth() ||
				pageBitmap.getHeight() != hightlightImageBM.getHeight()) {
			hightlightImageBM = ImageEditor.resize(hightlightImageBM,
					pageBitmap.getWidth(), pageBitmap.getHeight());
		}
		if(hightlightImageBM==null) return false;
		Bitmap result = Utils.overlay(pageBitmap, hightlightImageBM, new Point(0, 0));

		String mixedImagePath = LocalStorageManager.get().saveImageToFolder(LocalStorageManager.Folder.SMALL,result);

		if(result!=null) {
			page.setThumbnailMixedImagePath(LocalStorageManager.get().saveImageToFolder(LocalStorageManager.Folder.THUMB,
					get().buildThumbnailImage(result)));
		}

		if (mixedImagePath.isEmpty()) return false;
		page.setMixedImagePath(mixedImagePath);

		// The mark's corners cover the whole page at page resolution, whatever size the input
		// bitmap had.
		FloatingImage textMarkImage = new FloatingImage();
		textMarkImage.setParentWidth(pageBitmap.getWidth());
		textMarkImage.setParentHeight(pageBitmap.getHeight());
		textMarkImage.setTopLeft(new Point(0, 0));
		textMarkImage.setTopRight(new Point(pageBitmap.getWidth(), 0));
		textMarkImage.setBottomRight(new Point(pageBitmap.getWidth(), pageBitmap.getHeight()));
		textMarkImage.setBottomLeft(new Point(0, pageBitmap.getHeight()));
		textMarkImage.setImagePath(fileImage);

		page.setTextMarkImage(textMarkImage);
		return true;
	}

	/**
	 * Already unmarked counts as success. Otherwise the mark is cleared and the page rebuilt
	 * without it.
	 */
	public boolean removeTextMark(Page page) {
		if(!page.isTextMarked()) return true;
		page.setTextMarkImage((FloatingImage) null);
		return rebuildPage(page);
	}

	/**
	 * Stores the watermark text on the page only after the new image saves, which lets rebuildPage
	 * draw it again later.
	 */
	public boolean addWaterMark(Page page, String waterMarkContent){
		Bitmap pageBitmap = LocalStorageManager.get().readImage(page.getMixedImagePath());
		if(pageBitmap == null){
			return false;
		}
		Bitmap result = addWaterMark(pageBitmap,waterMarkContent);
		String mixedImagePath = LocalStorageManager.get().saveImageToFolder(LocalStorageManager.Folder.SMALL,result);

		if(result!=null) {
			page.setThumbnailMixedImagePath(LocalStorageManager.get().saveImageToFolder(LocalStorageManager.Folder.THUMB,
					PageBuilder.get().buildThumbnailImage(result)));
		}
		if (mixedImagePath.isEmpty()) return false;
		page.setMixedImagePath(mixedImagePath);
		page.setWatermarkText(waterMarkContent);
		return true;
	}

	/**
	 * Writes the bitmap to a temporary PNG and points the highlight (existing or new) at it before
	 * rebuilding. The file is deleted only after rebuildPage returns, because addHighlightImage
	 * reads that path and saves its own copy during the rebuild.
	 */
	public boolean buildHighlightImage(Page page,Bitmap bitmap){
		String fileImage = LocalStorageManager.get().saveImageToFolder(LocalStorageManager.Folder.SMALL,
				bitmap, new LocalStorageManager.Config(Bitmap.CompressFormat.PNG, false));
		if(fileImage.isEmpty()){
			return false;
		}
		FloatingImage highlightImage;
		if(page.isHighLighted()) {
			highlightImage = page.getHighlightImage();
		}else{
			highlightImage = new FloatingImage();
			page.setHighlightImage(highlightImage);
		}
		highlightImage.setImagePath(fileImage);
		boolean rs = rebuildPage(page);
		LocalStorageManager.get().deleteFile(fileImage);
		return rs;
	}

	/**
	 * Produces the composite without the highlight by rebuilding a copy, so the caller's page is
	 * not changed. Files whose paths differ from the page's own (mixed, signature, crop) are then
	 * deleted. Unhighlighted pages just return the current mixed image.
	 */
	public Bitmap getMixImageButNotHighlight(Page page){
		Page copied = page.copy();
		if(!copied.isHighLighted()){
			return LocalStorageManager.get().readImage(copied.getMixedImagePath());
		}else{
			copied.setHighlightImage(null);
			rebuildPage(copied);
			Bitmap bitmapRs = LocalStorageManager.get().readImage(copied.getMixedImagePath());
			if(!copied.getMixedImagePath().equals(page.getMixedImagePath())
					&& !copied.getMixedImagePath().equals(page.getCroppedImage().getImagePath())) {
				LocalStorageManager.get().deleteFile(copied.getMixedImagePath());
			}
			if(copied.isSigned()
					&& !copied.getSignatureImage().getImagePath().equals(page.getSignatureImage().getImagePath())) {
				LocalStorageManager.get().deleteFile(copied.getSignatureImage().getImagePath());
			}
			if(!copied.getCroppedImage().getImagePath().equals(page.getCroppedImage().getImagePath())) {
				LocalStorageManager.get().deleteFile(copied.getCroppedImage().getImagePath());
			}
			return bitmapRs;
		}
	}

	/**
	 * Used only by rebuildPage. It works like addTextMark, but the overlay is made
	 * semi-transparent by createHighlightImage before drawing, and the result is stored as the
	 * page's highlight image.
	 */
	private boolean addHighlightImage(Page page,Bitmap bitmap){
		Bitmap pageBitmap = LocalStorageManager.get().readImage(page.getMixedImagePath());
		if(pageBitmap == null || bitmap == null){
			return false;
		}
		String fileImage = LocalStorageManager.get().saveImageToFolder(LocalStorageManager.Folder.SMALL,
				bitmap, new LocalStorageManager.Config(Bitmap.CompressFormat.PNG, false));

		if (pageBitmap.getWidth() != bitmap.getWidth() || pageBitmap.getHeight() != bitmap.getHeight()) {
			bitmap = ImageEditor.resize(bitmap, pageBitmap.getWidth(), pageBitmap.getHeight());
		}
		bitmap = createHighlightImage(bitmap);
		Bitmap result = Utils.overlay(pageBitmap, bitmap, new Point(0, 0));
		String mixedImagePath = LocalStorageManager.get().saveImageToFolder(LocalStorageManager.Folder.SMALL,result);

		if(result!=null) {
			page.setThumbnailMixedImagePath(LocalStorageManager.get().saveImageToFolder(LocalStorageManager.Folder.THUMB,
					get().buildThumbnailImage(result)));
		}

		if (mixedImagePath.isEmpty()) return false;
		page.setMixedImagePath(mixedImagePath);

		FloatingImage highlightImage = new FloatingImage();
		highlightImage.setParentWidth(pageBitmap.getWidth());
		highlightImage.setParentHeight(pageBitmap.getHeight());
		highlightImage.setTopLeft(new Point(0, 0));
		highlightImage.setTopRight(new Point(pageBitmap.getWidth(), 0));
		highlightImage.setBottomRight(new Point(pageBitmap.getWidth(), pageBitmap.getHeight()));
		highlightImage.setBottomLeft(new Point(0, pageBitmap.getHeight()));
		highlightImage.setImagePath(fileImage);

		page.setHighlightImage(highlightImage);
		return true;
	}

	/**
	 * Draws the bitmap with paint alpha 100 of 255 onto a blank ARGB_8888 canvas, so roughly 39%
	 * opacity remains and the page shows through when it is overlaid.
	 */
	private Bitmap createHighlightImage(Bitmap bitmap){
		Bitmap bmpGrayscale = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmpGrayscale);
		Paint paint = new Paint();
		paint.setAlpha(100);
		c.drawBitmap(bitmap, 0, 0, paint);
		return bmpGrayscale;
	}

	/**
	 * Clears the watermark text and rebuilds; unwatermarked pages return true without any work.
	 */
	public boolean removeWatermark(Page page) {
		if( page.isAntiCounterfeited()) {
			page.setWatermarkText("");
			return rebuildPage(page);
		}
		return true;
	}

	/**
	 * Draws the signature onto the current mixed image at its top-left point, scaled to the box
	 * between its corners. For example, topLeft (100,200), bottomRight (700,500) and parent
	 * 600x800 clamp x to 600 and give a 500x300 signature. The clamped corner is written back to
	 * the signature before the image is drawn.
	 */
	public boolean addSignature(Page page, FloatingImage signature){
		Bitmap pageBitmap = LocalStorageManager.get().readImage(page.getMixedImagePath());
		Bitmap signatureBitmap = LocalStorageManager.get().readImage(signature.getImagePath());
		if(pageBitmap == null || signatureBitmap == null) return false;

		Point topLeft = signature.getTopLeft();
		Point bottomRight = signature.getBottomRight();
		int screenWidth = signature.getParentWidth();
		int screenHeight = signature.getParentHeight();

		if (bottomRight.x > screenWidth) bottomRight.x = screenWidth;
		if (bottomRight.y > screenHeight) bottomRight.y = screenHeight;

		signature.setBottomRight(bottomRight);
		// Math.abs lets the box be sized even when bottomRight lies above or left of topLeft.
		Bitmap smallSign = ImageEditor.resize(signatureBitmap, Math.abs(bottomRight.x - topLeft.x),
				Math.abs(bottomRight.y - topLeft.y));

		Bitmap result = Utils.overlay(pageBitmap, smallSign, topLeft);

		String mixedImagePath = LocalStorageManager.get().saveImageToFolder(LocalStorageManager.Folder.SMALL,result);

		if(result!=null) {
			page.setThumbnailMixedImagePath(LocalStorageManager.get().saveImageToFolder(LocalStorageManager.Folder.THUMB,
					get().buildThumbnailImage(result)));
		}
		// When the save path is empty this returns false with the page's mixed path and signature
		// unchanged.
		if (mixedImagePath.isEmpty()) return false;

		signature.setParentWidth(screenWidth);
		signature.setParentHeight(screenHeight);

		page.setMixedImagePath(mixedImagePath);
		page.setSignatureImage(signature);
		return true;
	}

	/**
	 * Already unsigned counts as success; otherwise the signature is cleared and the page rebuilt.
	 */
	public boolean removeSignature(Page page) {
		if(!page.isSigned()) return true;
		page.setSignatureImage((FloatingImage) null);
		return rebuildPage(page);
	}

	/**
	 * Centres the bitmap on a white canvas with an 80 dp border on every side. For a padding of p
	 * pixels, a w x h image gives a canvas of (w+2p) x (h+2p).
	 */
	public Bitmap buildPassportPage(Bitmap bitmap){
		int leftPadding = (int) Utils.convertDpToPixel(80,mContext);
		Bitmap resizeBM = Bitmap.createBitmap(bitmap.getWidth()+leftPadding*2,
				bitmap.getHeight()+leftPadding*2,
				Bitmap.Config.ARGB_8888);
		resizeBM.eraseColor(Color.WHITE);
		Point point = new Point(leftPadding,leftPadding);
		Utils.overlayNotCopy(resizeBM,bitmap,point);
		return resizeBM;
	}

	/**
	 * Stacks the first bitmap above recto on a white canvas with a 40 dp margin and a 15 dp gap,
	 * centring each image horizontally in the wider width. For example, widths 800 and 600 give a
	 * canvas 800 plus two margins wide, with recto offset 100 px further right.
	 */
	public Bitmap buildIdCardPage(Bitmap bitmap,Bitmap recto){
		int margin = (int) Utils.convertDpToPixel(40,mContext);
		int sperate = (int) Utils.convertDpToPixel(15,mContext);
		int versoWidth = bitmap.getWidth();
		int versoHeight = bitmap.getHeight();
		int rectoWidth = recto.getWidth();
		int rectoHeight = recto.getHeight();
		int maxWidth;
		if(versoWidth>rectoWidth){
			maxWidth = versoWidth;
		}else{
			maxWidth = rectoWidth;
		}
		Bitmap resizeBM = Bitmap.createBitmap(maxWidth+margin*2,
				margin*2+sperate+versoHeight+rectoHeight,
				Bitmap.Config.ARGB_8888);
		resizeBM.eraseColor(Color.WHITE);
		Utils.overlayNotCopy(resizeBM,bitmap,new Point(margin+(maxWidth-versoWidth)/2,margin));
		Utils.overlayNotCopy(resizeBM,recto,new Point(margin+(maxWidth-rectoWidth)/2,margin+versoHeight+sperate));
		return resizeBM;
	}

	/**
	 * Builds regions only, with no disk writes. PAGE_DETECTOR gives one entry, BOOK_DETECTOR gives
	 * two, and null gives an empty list.
	 */
	public List<PictureTaken> buildPictureTakenNotSaveImage(Bitmap originalImage,
														 boolean isAutoCrop,
														 DetectorType detectorType){
		List<PictureTaken> rs = new ArrayList<>();
		if(detectorType == DetectorType.PAGE_DETECTOR){
			rs.add(new PictureTaken());
		}else if(detectorType == DetectorType.BOOK_DETECTOR){
			rs.add(new PictureTaken());
			rs.add(new PictureTaken());
		}
		if(rs.size()==0){
			return rs;
		}
		if (!isAutoCrop) {
			PageRegion region = new PageRegion(
					new PagePoint(0, 0),
					new PagePoint(originalImage.getWidth(), 0),
					new PagePoint(originalImage.getWidth(), originalImage.getHeight()),
					new PagePoint(0, originalImage.getHeight())
			);
			for(PictureTaken pictureTaken:rs) {
				// Each entry gets its own copies, so editing one region cannot change another.
				pictureTaken.setPageRegion(region.copy());
				pictureTaken.setDetectedPageRegion(region.copy());
			}
		} else {
			if(detectorType == DetectorType.PAGE_DETECTOR){
				PageRegion region = (PageRegion) mPageDetector.detect(mContext,
						originalImage, true).get(0);
				rs.get(0).setPageRegion(region);
				rs.get(0).setDetectedPageRegion(region);
			}else if(detectorType == DetectorType.BOOK_DETECTOR){
				// Index 0 of the book detector's result is used as the left page and index 1 as
				// the right.
				List<PageRegion> detected = mBookDetector.detect(mContext,
						originalImage);
				PageRegion left = detected.get(0);
				rs.get(0).setPageRegion(left);
				rs.get(0).setDetectedPageRegion(left);
				PageRegion rightRegion = detected.get(1);
				rs.get(1).setPageRegion(rightRegion);
				rs.get(1).setDetectedPageRegion(rightRegion);
			}
		}
		return rs;
	}

	/**
	 * Caps the longer side at 360 px; for example, 1080x720 gives scale 1/3 and 360x240. At scale
	 * 1 the same Bitmap instance is returned, so recycling the result also recycles the input.
	 */
	public Bitmap buildThumbnailImage(Bitmap originalImage){
		float dim;
		if (originalImage.getHeight() > originalImage.getWidth()) {
			dim = originalImage.getHeight();
		} else {
			dim = originalImage.getWidth();
		}
		float scale;
		if (dim > 360) {
			scale = 360f / dim;
		} else {
			scale = 1f;
		}
		if(scale==1) return originalImage;
		originalImage = ImageEditor.resize(originalImage, scale);
		return originalImage;
	}

	/**
	 * Crops with the application context from CamScannerApplication rather than the stored
	 * context.
	 */
	public Bitmap buildCroppedImage(Bitmap originalImage, PageRegion userRegion){
		Bitmap croppedImage = ImageEditor.crop(CamScannerApplication.getContext(), originalImage, userRegion,true);
		return croppedImage;
	}

	/**
	 * Loads through getPageImage, so an image over 2160 px is downscaled before being saved again
	 * as a new original.
	 */
	public PictureTaken buildPictureTaken(String originalImagePath,
										  boolean saveCroppedImage,
										  boolean isAutoCrop){
		Bitmap originalImage = get().getPageImage(originalImagePath);
		if(originalImage == null) return null;
		return buildPictureTaken(originalImage,saveCroppedImage,isAutoCrop);
	}

	/**
	 * Saves the original, then a TMP preview, then sets the region and optionally saves a SMALL
	 * crop, returning null at the first failed step. The preview bitmap is recycled right after
	 * its save, since only its path is kept. Auto-crop runs detection on the full-size original,
	 * so the region uses original pixels.
	 */
	public PictureTaken buildPictureTaken(Bitmap originalImage,
										  boolean saveCroppedImage,
										  boolean isAutoCrop) {
		String originalImagePath = LocalStorageManager.get().saveImageToFolder(LocalStorageManager.Folder.ORIGINAL, originalImage);
		if (originalImagePath.isEmpty()) {
			return null;
		}
		Bitmap previewImage = buildPreviewImage(originalImage);
		if(previewImage == null) return null;
		String previewImagePath = LocalStorageManager.get().saveImageToFolder(LocalStorageManager.Folder.TMP, previewImage);
		previewImage.recycle();
		if(previewImagePath.isEmpty()) return null;
		PictureTaken pictureTaken = new PictureTaken();

		if (isAutoCrop) {
			PageRegion region = (PageRegion) mPageDetector.detect(mContext,
					originalImage, true).get(0);
			pictureTaken.setPageRegion(region);
			pictureTaken.setDetectedPageRegion(region);
		} else {
			// Without auto-crop the region is the whole frame, corner to corner.
			PageRegion region = new PageRegion(
					new PagePoint(0, 0),
					new PagePoint(originalImage.getWidth(), 0),
					new PagePoint(originalImage.getWidth(), originalImage.getHeight()),
					new PagePoint(0, originalImage.getHeight())
			);
			pictureTaken.setPageRegion(region);
			pictureTaken.setDetectedPageRegion(region);
		}
		if(saveCroppedImage) {
			Bitmap croppedImage = buildCroppedImage(originalImage, pictureTaken.getPageRegion());
			if(croppedImage == null) return null;
			String croppedImagePath = LocalStorageManager.get().saveImageToFolder(
					LocalStorageManager.Folder.SMALL, croppedImage);
			if (croppedImagePath.isEmpty()) {
				return null;
			}
			pictureTaken.setCroppedImagePath(croppedImagePath);
		}
		pictureTaken.setOriginalImagePath(originalImagePath);
		pictureTaken.setPreviewImagePath(previewImagePath);
		pictureTaken.setOriginalWidth(originalImage.getWidth());
		pictureTaken.setOriginalHeight(originalImage.getHeight());
		return pictureTaken;
	}

	/**
	 * Copies the paths and region corners into a new Page. The crop path serves as both the mixed
	 * image and the cropped image, and width and height become the parent size.
	 */
	private Page convert(PictureTaken pictureTaken, int width, int height) {
		Page page = new Page();
		page.setOriginalImagePath(pictureTaken.getOriginalImagePath());
		page.setMixedImagePath(pictureTaken.getCroppedImagePath());
		PageRegion pageRegion = pictureTaken.getPageRegion();
		FloatingImage croppedImage = new FloatingImage();
		croppedImage.setParentHeight(height);
		croppedImage.setParentWidth(width);
		croppedImage.setTopLeft(convert(pageRegion.getTopLeft()));
		croppedImage.setTopRight(convert(pageRegion.getTopRight()));
		croppedImage.setBottomRight(convert(pageRegion.getBottomRight()));
		croppedImage.setBottomLeft(convert(pageRegion.getBottomLeft()));
		croppedImage.setImagePath(pictureTaken.getCroppedImagePath());
		page.setCroppedImage(croppedImage);
		return page;
	}

	private Point convert(PagePoint pp) {
		return new Point(pp.getX(), pp.getY());
	}


}
