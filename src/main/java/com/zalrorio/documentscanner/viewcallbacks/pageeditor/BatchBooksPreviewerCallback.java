/*
 * Defines the callback for previewing captured books as pairs of pages, along with two Parcelable
 * value types. A Book holds a left and a right PictureTaken and three Lines derived from their
 * detected page regions. A Line is a pair of android Points. Both types write their fields to a
 * Parcel and read them back in the same order, so each Parcel constructor must change together
 * with its writeToParcel.
 */
package com.zalrorio.documentscanner.viewcallbacks.pageeditor;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import com.garterix.lib.page.detection.PagePoint;

import java.util.List;

public interface BatchBooksPreviewerCallback {

    void onReady(List<Book> pageCouples);

    void onLoadDataFailed();

    /**
     * A segment between two points; equality compares the endpoints in order, so a line from A to
     * B does not equal a line from B to A.
     */
    class Line implements Parcelable {
        Point mP1;
        Point mP2;

        public Line(Point P1, Point P2) {
            mP1 = P1;
            mP2 = P2;
        }

        /**
         * Reads P1 and then P2, the same order in which writeToParcel writes them.
         */
        protected Line(Parcel in) {
            mP1 = in.readParcelable(Point.class.getClassLoader());
            mP2 = in.readParcelable(Point.class.getClassLoader());
        }

        public static final Creator<Line> CREATOR = new Creator<Line>() {
            @Override
            public Line createFromParcel(Parcel in) {
                return new Line(in);
            }

            @Override
            public Line[] newArray(int size) {
                return new Line[size];
            }
        };

        public Point getP1() {
            return mP1;
        }

        public Point getP2() {
            return mP2;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }

            if (obj instanceof Line) {
                Line objLine = (Line) obj;
                // Fails with a NullPointerException if the other line's first point is null.
                return objLine.mP1.equals(mP1) && objLine.mP2.equals(mP2);
            }

            // Object.equals only checks identity, which was already ruled out above, so any object
            // that is not a Line compares unequal.
            return super.equals(obj);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(mP1, flags);
            dest.writeParcelable(mP2, flags);
        }
    }

    class Book implements Parcelable {
        PictureTaken mLeftPage;
        PictureTaken mRightPage;
        private Line mLeftLine; // from top-left to bottom-left (left detection)
        private Line mMiddleLine; // from top-right to bottom-right (left detection)
        private Line mRightLine; // from top-right to bottom-right (right detection)

        /**
         * Derives the lines from the page regions: the left line runs down the left page's left
         * edge, the middle line down the left page's right edge, and the right line down the right
         * page's right edge. The right page's left edge is not kept. For example, a left region
         * with top-left (10,20) and bottom-left (12,900) gives a left line from (10,20) to
         * (12,900). Both pages and their regions must be non-null.
         */
        public Book(PictureTaken leftPage, PictureTaken rightPage) {
            mLeftPage = leftPage;
            mRightPage = rightPage;
            mLeftLine = new Line(convert(mLeftPage.getPageRegion().getTopLeft()),
                    convert(mLeftPage.getPageRegion().getBottomLeft()));
            mMiddleLine = new Line(convert(mLeftPage.getPageRegion().getTopRight()),
                    convert(mLeftPage.getPageRegion().getBottomRight()));
            mRightLine = new Line(convert(mRightPage.getPageRegion().getTopRight()),
                    convert(mRightPage.getPageRegion().getBottomRight()));
        }

        /**
         * Builds an android Point with the same x and y as the detection-library point.
         */
        public Point convert(PagePoint value) {
            return new Point(value.getX(), value.getY());
        }

        /**
         * Reads the five fields in the order writeToParcel writes them: left page, right page,
         * then the left, middle and right lines.
         */
        protected Book(Parcel in) {
            mLeftPage = in.readParcelable(PictureTaken.class.getClassLoader());
            mRightPage = in.readParcelable(PictureTaken.class.getClassLoader());
            mLeftLine = in.readParcelable(Line.class.getClassLoader());
            mMiddleLine = in.readParcelable(Line.class.getClassLoader());
            mRightLine = in.readParcelable(Line.class.getClassLoader());
        }

        public static final Creator<Book> CREATOR = new Creator<Book>() {
            @Override
            public Book createFromParcel(Parcel in) {
                return new Book(in);
            }

            @Override
            public Book[] newArray(int size) {
                return new Book[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(mLeftPage, flags);
            dest.writeParcelable(mRightPage, flags);
            dest.writeParcelable(mLeftLine, flags);
            dest.writeParcelable(mMiddleLine, flags);
            dest.writeParcelable(mRightLine, flags);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public PictureTaken getLeftPage() {
            return mLeftPage;
        }

        /**
         * Replacing a page does not recompute the lines; they keep the values derived at
         * construction until they are set separately.
         */
        public void setLeftPage(PictureTaken mLeftPage) {
            this.mLeftPage = mLeftPage;
        }

        public PictureTaken getRightPage() {
            return mRightPage;
        }

        public void setRightPage(PictureTaken mRightPage) {
            this.mRightPage = mRightPage;
        }

        public Line getLeftLine() {
            return mLeftLine;
        }

        public void setLeftLine(Line mLeftLine) {
            this.mLeftLine = mLeftLine;
        }

        public Line getMiddleLine() {
            return mMiddleLine;
        }

        public void setMiddleLine(Line mMiddleLine) {
            this.mMiddleLine = mMiddleLine;
        }

        public Line getRightLine() {
            return mRightLine;
        }

        public void setRightLine(Line mRightLine) {
            this.mRightLine = mRightLine;
        }
    }

}
