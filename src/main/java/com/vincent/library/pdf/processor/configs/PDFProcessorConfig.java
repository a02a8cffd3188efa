/*
 * Holds the page layout settings: four margins, an orientation and a paper size, kept in public
 * mutable fields that can be written directly, through the setters, or through the chained
 * Builder. Defaults are portrait A4 with zero margins, and Size stores width and height in PDF
 * points, copied from the library's standard page rectangles.
 */
package com.vincent.library.pdf.processor.configs;

import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

public class PDFProcessorConfig {
	/**
	 * AUTO fixes no orientation by itself; the page-size code picks LANDSCAPE when the image is
	 * wider than tall, and PORTRAIT otherwise.
	 */
	public enum Orientation {
		AUTO, LANDSCAPE, PORTRAIT
	}

	/**
	 * Margins are in points, the same unit as Size, and are not range-checked, so negative values
	 * are stored as given.
	 */
	public int marginBottom = 0;
	public int marginLeft = 0;
	public int marginRight = 0;
	public int marginTop = 0;

	public Orientation orientation = Orientation.PORTRAIT;
	public Size size = Size.A4;

	public static class Size {
		public static final Size A0 = new Size(PDRectangle.A0.getWidth(), PDRectangle.A0.getHeight());
		public static final Size A1 = new Size(PDRectangle.A1.getWidth(), PDRectangle.A1.getHeight());
		public static final Size A2 = new Size(PDRectangle.A2.getWidth(), PDRectangle.A2.getHeight());
		public static final Size A3 = new Size(PDRectangle.A3.getWidth(), PDRectangle.A3.getHeight());
		public static final Size A4 = new Size(PDRectangle.A4.getWidth(), PDRectangle.A4.getHeight());
		public static final Size A5 = new Size(PDRectangle.A5.getWidth(), PDRectangle.A5.getHeight());
		public static final Size LEGAL = new Size(PDRectangle.LEGAL.getWidth(), PDRectangle.LEGAL.getHeight());
		public static final Size LETTER = new Size(PDRectangle.LETTER.getWidth(), PDRectangle.LETTER.getHeight());

		public float width;
		public float height;

		public Size(float w, float h) {
			this.width = w;
			this.height = h;
		}

		/**
		 * A4 is about 595 by 842 points, giving an aspect near 0.71; a zero height makes the float
		 * division return infinity or NaN.
		 */
		public float getAspect() {
			return this.width * 1.0f / this.height;
		}
	}

	public void setSize(Size size) {
		this.size = size;
	}

	public void setOrientation(Orientation orientation) {
		this.orientation = orientation;
	}

	/**
	 * Overwrites all four sides at once; per-side setters called afterwards change single sides
	 * again.
	 */
	public void setMargin(int all) {
		this.marginLeft = this.marginTop = this.marginRight = this.marginBottom = all;
	}

	public Size getSize() {
		return size;
	}

	public Orientation getOrientation() {
		return orientation;
	}

	public int getMarginBottom() {
		return marginBottom;
	}

	public void setMarginBottom(int marginBottom) {
		this.marginBottom = marginBottom;
	}

	public int getMarginTop() {
		return marginTop;
	}

	public void setMarginTop(int marginTop) {
		this.marginTop = marginTop;
	}

	public int getMarginRight() {
		return marginRight;
	}

	public void setMarginRight(int marginRight) {
		this.marginRight = marginRight;
	}

	public int getMarginLeft() {
		return marginLeft;
	}

	public void setMarginLeft(int marginLeft) {
		this.marginLeft = marginLeft;
	}

	/**
	 * Every setter writes into one shared config instance, and build returns that same instance,
	 * so setters called after build still change the returned config.
	 */
	public static class Builder {
		private PDFProcessorConfig config;

		public Builder() {
			this.config = new PDFProcessorConfig();
		}

		public Builder setSize(Size size) {
			config.size = size;
			return this;
		}

		public Builder setOrientation(Orientation orientation) {
			config.orientation = orientation;
			return this;
		}

		public Builder setMargin(int all) {
			config.marginLeft = config.marginTop = config.marginRight = config.marginBottom = all;
			return this;
		}

		public Builder setMarginBottom(int marginBottom) {
			config.marginBottom = marginBottom;
			return this;
		}

		public Builder setMarginTop(int marginTop) {
			config.marginTop = marginTop;
			return this;
		}

		public Builder setMarginRight(int marginRight) {
			config.marginRight = marginRight;
			return this;
		}

		public Builder setMarginLeft(int marginLeft) {
			config.marginLeft = marginLeft;
			return this;
		}

		public PDFProcessorConfig build() {
			return config;
		}
	}
}
