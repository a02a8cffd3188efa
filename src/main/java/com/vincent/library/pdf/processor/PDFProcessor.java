package com.vincent.library.pdf.processor;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Environment;
import android.util.Log;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.vincent.library.pdf.processor.configs.PDFProcessorConfig;
import com.vincent.library.pdf.processor.configs.PDFProcessorConfig.Orientation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class PDFProcessor
{
	private PDDocument document;
	private PDFProcessorConfig config = new PDFProcessorConfig();
	private String path;
	private String name;
	private File destination;
	private String password;

	/**
	 * Constructor
	 *
	 * @param path pdf path
	 * @param name pdf name
	 */
	public PDFProcessor(String path, String name)
	{
		this.document = new PDDocument();
		this.path = path;
		this.name = name;
		// Nothing is written until save(); path "/x" and name "a" give /x/a.pdf.
		this.destination = new File(path + "/" + name + ".pdf");
		this.config = new PDFProcessorConfig();
	}

	/**
	 * Calculate Orientation
	 */
	public Orientation getOrientation(PDFProcessorConfig config, Bitmap bitmap)
	{
		// Under AUTO, only a strictly wider-than-tall bitmap is LANDSCAPE; a square one is
		// PORTRAIT. A fixed orientation in the config always wins.
		float aspect = bitmap.getWidth() * 1.0f / bitmap.getHeight();
		return config.getOrientation() != Orientation.AUTO
				? config.getOrientation()
				: (aspect > 1.0f
				? Orientation.LANDSCAPE
				: Orientation.PORTRAIT)
				;
	}

	/**
	 * Calculate Page size
	 */
	public PDRectangle calculatePageSize(PDFProcessorConfig config, Bitmap bitmap)
	{
		float aspect = bitmap.getWidth() * 1.0f / bitmap.getHeight();
		Orientation orientation = config.getOrientation();
		orientation = config.getOrientation() == Orientation.AUTO
				? aspect > 1.0f
				? Orientation.LANDSCAPE
				: Orientation.PORTRAIT
				: orientation;
		// The size constants hold portrait dimensions, so width and height start swapped and are
		// swapped back unless the orientation is LANDSCAPE. For A4 (about 595 x 842 points),
		// LANDSCAPE gives 842 x 595 and every other value gives 595 x 842.
		float width = config.getSize().height;
		float height = config.getSize().width;
		if (orientation != Orientation.LANDSCAPE)
		{
			float temp = width;
			width = height;
			height = temp;
		}
		return new PDRectangle(width, height);
	}

	/**
	 * Write content to PDF page(s)
	 *
	 * @param content bitmap content to write to PDF
	 */
	public boolean addBitmap(Bitmap content, Bitmap watermark)
	{
		return addBitmap(content, watermark, null);
	}

	/**
	 * Write content to PDF page(s)
	 *
	 * @param content bitmap content to write to PDF
	 */
	public boolean addBitmap(Bitmap content, Bitmap watermark, Bitmap watermarkback)
	{
		try
		{
			if (content != null)
			{
				// The page is added before drawing, so if drawing throws, the page stays in the
				// document and false is returned. Null content adds no page.
				PDPage page = new PDPage(calculatePageSize(config, content));
				document.addPage(page);
				addBitmapToPage(document, page, content, watermarkback);

				if (watermark != null)
				{
					addWatermarkBitmapToPage(document, page, watermark);
				}

				return true;
			} else
			{
				return false;
			}
		} catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Write content to PDF page(s)
	 *
	 * @param content bitmap content to write to PDF
	 */
	public boolean addBitmap(Bitmap content)
	{
		return addBitmap(content, null, null);
	}

	/**
	 * Save PDF to given path
	 *
	 * @return pdf file path
	 */
	public String save()
	{
		try
		{
			// The document is closed only after a successful save; on IOException null is returned
			// and the document stays open.
			document.save(destination);
			document.close();
			return destination.getAbsolutePath();
		} catch (IOException e)
		{
			return null;
		}
	}

	/**
	 * Fit image center
	 */
	private Bitmap fitCenter(float width, float height, Bitmap image)
	{
		float oa = image.getWidth() * 1.0f / image.getHeight();
		float na = width * 1.0f / height;
		// Scales uniformly to fit inside width x height, keeping the aspect ratio: a relatively
		// wider image is limited by width, otherwise by height. In a 500 x 700 box, a 1000 x 500
		// image becomes 500 x 250 and a 500 x 1000 image becomes 350 x 700.
		int nw = oa > na ? (int) width : (int) ((int) height * oa);
		float scale = nw * 1.0f / image.getWidth();
		Matrix m = new Matrix();
		m.postScale(scale, scale);
		return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), m, true);
	}

	/**
	 * Stretch image to the page media box
	 */
	private Bitmap fitXY(PDPage page, Bitmap image)
	{
		Matrix m = new Matrix();
		// Each axis is scaled independently, so the aspect ratio is not kept.
		m.postScale((page.getMediaBox().getWidth() * 1.0f) / image.getWidth(),
				(page.getMediaBox().getHeight() * 1.0f) / image.getHeight());
		return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), m, true);
	}

	/**
	 * Return the byte array of a bitmap chunk
	 */
	private byte[] getBytesFromBitmapChunk(Bitmap bitmap)
	{
		ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getRowBytes() * bitmap
				.getHeight());
		bitmap.copyPixelsToBuffer(byteBuffer);
		byteBuffer.rewind();
		return byteBuffer.array();
	}

	/**
	 * Return the byte array of the bitmap
	 */
	private byte[] getBitmapBytes(Bitmap bitmap)
	{
		int chunkNumbers = 10;
		byte[] imageData = new byte[bitmap.getRowBytes() * bitmap.getHeight()];
		int rows, cols;
		int chunkHeight, chunkWidth;
		// Ten chunks are asked for, but rows = (int) sqrt(10) = 3 and cols = 10 / 3 = 3, so nine
		// chunks are copied chunk after chunk, not pixel row after pixel row. When a dimension is
		// not a multiple of 3, the leftover pixels are skipped and the end of imageData stays
		// zero.
		rows = (int) Math.sqrt(chunkNumbers);
		cols = chunkNumbers / rows;
		chunkHeight = bitmap.getHeight() / rows;
		chunkWidth = bitmap.getWidth() / cols;
		int yCoord = 0;
		int bitmapsSizes = 0;

		byte[] bitmapArray;
		for (int x = 0; x < rows; x++)
		{
			int xCoord = 0;
			for (int y = 0; y < cols; y++)
			{
				Bitmap bitmapChunk = Bitmap.createBitmap(bitmap, xCoord, yCoord, chunkWidth, chunkHeight);
				bitmapArray = getBytesFromBitmapChunk(bitmapChunk);
				System.arraycopy(bitmapArray, 0, imageData, bitmapsSizes, bitmapArray.length);
				bitmapsSizes += bitmapArray.length;
				xCoord += chunkWidth;
				bitmapChunk.recycle();
			}
			yCoord += chunkHeight;
		}
		return imageData;
	}

	private File savebitmap(Bitmap bmp, String name)
	{
		// Temp PNGs go to pdfAPP/temp under external storage, which is created on demand; each
		// name is overwritten on every call.
		String extr = Environment.getExternalStorageDirectory().getAbsolutePath() + "/pdfAPP/temp/";
		File storage = new File(Environment.getExternalStorageDirectory(), "/pdfAPP/temp/");
		if (!storage.exists())
			storage.mkdirs();
		File file = new File(extr + "/", name + ".png");
		Log.d("_____", file.getAbsolutePath());
		OutputStream out = null;
		try
		{
			out = new FileOutputStream(file);
			// PNG is lossless, so the quality value has no effect. Write errors are printed, the
			// partial file is removed and null is returned.
			if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, out))
				throw new IOException("Could not compress bitmap");
			out.flush();
			out.close();
		} catch (Exception e)
		{
			e.printStackTrace();
			if (out != null)
			{
				try
				{
					out.close();
				} catch (IOException ignored)
				{
				}
			}
			file.delete();
			return null;
		}
		Log.e("file", file + "");
		return file;
	}

	/**
	 * Write content to PDF page
	 */
	private void addBitmapToPage(PDDocument document, PDPage page, Bitmap content,
								 Bitmap background) throws IOException
	{
		// With appendContent false, this stream replaces whatever the page held. It must run
		// before the watermark stream, which appends and so draws on top.
		PDPageContentStream contentStream = new PDPageContentStream(document, page,
				false, true, true);
		try
		{

		//Apply margins to the given PDF page
		applyMargin(page);

		// These are read after applyMargin, so they include the margins. Subtracting the margins
		// again below leaves the original page size as the fit area, centred on the original
		// centre. With A4 and margin 20, the width is 635 - 40 = 595 and the centre x is (-20 +
		// 615) / 2 = 297.5.
		float left = page.getMediaBox().getLowerLeftX();
		float bottom = page.getMediaBox().getLowerLeftY();
		float right = page.getMediaBox().getUpperRightX();
		float top = page.getMediaBox().getUpperRightY();
		float pageWidth = page.getMediaBox().getWidth();
		float pageHeight = page.getMediaBox().getHeight();

		//Handles background bitmap watermark
		if (background != null)
		{
			// This is the height of the background band when it spans the full page width, taken
			// from its aspect ratio; a 1000 x 200 background on a 595-wide page gives 119. The
			// content gets the remaining height and is shifted up by this amount, so the band sits
			// below it at the origin.
			float backHeight = page.getMediaBox().getWidth() /
					(background.getWidth() * 1.0f / background.getHeight());
			float innerWidth = pageWidth - config.getMarginLeft() - config.getMarginRight();
			float innerHeight = pageHeight - config.getMarginTop() - config.getMarginBottom() - backHeight;

			Bitmap backBitmap = fitCenter((pageWidth - config.getMarginLeft() - config.getMarginRight()),
					backHeight, background);
			// Both images below are saved under the same temp name, so each XObject is created
			// before the next save overwrites that file. Keep each save/create pair in this order.
			Bitmap innerBitmap = fitCenter(innerWidth, innerHeight, content);

			//Create pdf images
			PDImageXObject backXObject = createImageFromBitmap(backBitmap, "temp1");
			PDImageXObject innerXObject = createImageFromBitmap(innerBitmap, "temp1");

			//Draw PDF images to the given PDF page
			contentStream.drawImage(innerXObject, (innerWidth / 2) - innerXObject.getWidth() / 2f,
					(innerHeight / 2) - innerXObject.getHeight() / 2f + backHeight, innerXObject.getWidth(), innerXObject.getHeight());
			contentStream.drawImage(backXObject, 0f, 0, backXObject.getWidth(), backXObject.getHeight());
		} else
		{
			Bitmap imvage = fitCenter((pageWidth - config.getMarginLeft()
							- config.getMarginRight()),
					(pageHeight - config.getMarginTop() - config.getMarginBottom()), content);
			PDImageXObject ximage = createImageFromBitmap(imvage, "temp2");
			contentStream.drawImage(ximage, ((right + left) / 2) - ximage.getWidth() / 2f, ((top + bottom) / 2) -
					ximage.getHeight() / 2f, ximage.getWidth(), ximage.getHeight());

		}

		}
		finally
		{
			contentStream.close();
		}
	}

	/**
	 * Create a PDF image from a bitmap through a temporary file that is removed afterwards
	 */
	private PDImageXObject createImageFromBitmap(Bitmap bmp, String name) throws IOException
	{
		File file = savebitmap(bmp, name);
		if (file == null)
			throw new IOException("Could not write temporary image");
		try
		{
			return PDImageXObject.createFromFileByExtension(file, this.document);
		} finally
		{
			file.delete();
		}
	}

	/**
	 * Add watermark bitmap to PDF page
	 */
	private void addWatermarkBitmapToPage(PDDocument document, PDPage page, Bitmap watermark)
			throws IOException
	{
		// The box is as the content pass left it, margins included; the watermark is centred on it.
		float left = page.getMediaBox().getLowerLeftX();
		float bottom = page.getMediaBox().getLowerLeftY();
		float right = page.getMediaBox().getUpperRightX();
		float top = page.getMediaBox().getUpperRightY();
		PDImageXObject ximage = createImageFromBitmap(watermark, "temp3");
		PDPageContentStream watermarkContentStream = new PDPageContentStream(document, page,
				true, true, true);

		watermarkContentStream.drawImage(ximage, ((right + left) / 2) - ximage.getWidth() / 2f, ((top + bottom) / 2) -
				ximage.getHeight() / 2f, ximage.getWidth(), ximage.getHeight());

		watermarkContentStream.close();
	}

	/**
	 * Apply the user-specified margins to the given PDF page
	 */
	private void applyMargin(PDPage page)
	{
		//Apply left, right, top, and bottom margins
		PDRectangle mediabox = page.getCropBox();
		// Grows the crop and media box outward by the margins instead of shrinking the drawing
		// area; the left and top margins move the lower-left corner. With A4 and margin 20, the
		// box becomes origin (-20, -20), size 635 x 882. Each call grows it again, so it runs once
		// per page, in the content pass.
		RectF rect = new RectF();
		mediabox.toGeneralPath().computeBounds(rect, true);
		PDRectangle newRect = new PDRectangle(rect.left - config.getMarginLeft(),
				rect.top - config.getMarginTop(),
				rect.width() + config.getMarginLeft() + config.getMarginRight(),
				rect.height() + config.getMarginTop() + config.getMarginBottom());
		page.setCropBox(newRect);
		page.setMediaBox(newRect);
	}

	/**
	 * @param password to set
	 * @return Check if password set : true or not : false
	 */

	public boolean setPassword(String password)
	{
		try
		{
			AccessPermission ap = new AccessPermission();
			ap.setCanPrint(false);
			ap.setCanModify(false);
			// Owner and user password are the same string. Printing and modifying are denied, the
			// key is 256 bits, and encryption applies when the document is saved, so call this
			// before save().
			StandardProtectionPolicy stp = new StandardProtectionPolicy(password, password, ap);
			stp.setEncryptionKeyLength(256);
			stp.setPermissions(ap);
			document.protect(stp);
			return true;
		} catch (IOException e)
		{
			return false;
		}
	}

	public PDFProcessorConfig getConfig()
	{
		return config;
	}

	public void setConfig(PDFProcessorConfig config)
	{
		// A null config is ignored and the current one is kept.
		if (config != null)
		{
			this.config = config;
		}
	}
}
