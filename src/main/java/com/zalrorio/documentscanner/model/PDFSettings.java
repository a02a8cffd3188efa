/*
 * Holds the user's PDF export options (password, page orientation, a list of page sizes of which
 * one is meant to be selected, and a margin flag) and turns them into a single string and back.
 * encode writes the four top-level fields joined by FIELD_SEP, with the last field being every
 * PageSize encoding followed by PAGE_SIZE_SEP. decode reverses this, nesting PageSize.decode for
 * each page entry. The separators are distinct character sequences so each level can be split
 * independently. getDefaultMargin supplies a fixed margin value next to the margin flag.
 */
package com.zalrorio.documentscanner.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class PDFSettings {
    /**
     * Separates the four top-level fields; PAGE_SIZE_SEP is the same two characters reversed and
     * ends each page entry.
     */
    private static final String FIELD_SEP = "\r\n";
    private static final String PAGE_SIZE_SEP = "\n\r";

    /**
     * An empty string means no password, which is what isPdfPasswordNotSet tests.
     */
    private String mPassword = "";
    private PageOrientation mPageOrientation = PageOrientation.AUTO;
    private List<PageSize> mPageSizeList = new ArrayList<>();
    private boolean mEnablePageMargin = false;

    public String getPassword() {
        return mPassword;
    }

    public boolean isPdfPasswordNotSet() {
        return getPassword().isEmpty();
    }

    public PageOrientation getPageOrientation() {
        return mPageOrientation;
    }

    public List<PageSize> getPageSizeList() {
        return mPageSizeList;
    }

    /**
     * Returns the first entry flagged selected; an empty list or one with nothing selected gives
     * null, so callers must handle that.
     */
    public PageSize getPageSizeSelected() {
        for (PageSize page : mPageSizeList) {
            if (page.isSelected()) {
                return page;
            }
        }
        return null;
    }

    public boolean isEnablePageMargin() {
        return mEnablePageMargin;
    }

    public String encode() {
        StringBuilder b = new StringBuilder();

        // For password "", AUTO and margin on with two pages the result is
        // "\r\nAUTO\r\n1\r\n<page1>\n\r<page2>\n\r"; an empty page list leaves the fourth field
        // empty.
        b.append(mPassword).append(FIELD_SEP)
                .append(mPageOrientation.name()).append(FIELD_SEP)
                .append(String.format("%d", mEnablePageMargin ? 1 : 0)).append(FIELD_SEP);

        StringBuilder ps = new StringBuilder();
        for (PageSize size : mPageSizeList) {
            ps.append(size.encode());
            ps.append(PAGE_SIZE_SEP);
        }

        b.append(ps.toString());
        return b.toString();
    }

    /**
     * Returns null when the top-level shape is wrong; otherwise it always returns settings,
     * keeping the defaults for fields it could not parse.
     */
    public static PDFSettings decode(String s) {
        // The negative limit keeps trailing empty strings, so an encoding with an empty page list
        // still yields four tokens.
        String[] tokens = s.split(FIELD_SEP, -1);

        if (tokens.length != 4) {
            return null;
        }
        PDFSettings d = new PDFSettings();
        d.mPassword = tokens[0];

        try {
            d.mPageOrientation = PageOrientation.valueOf(tokens[1]);
            d.mEnablePageMargin = Integer.parseInt(tokens[2]) == 1;

            // Without a negative limit the trailing empty piece after the last separator is
            // dropped; an empty fourth field yields [""], which PageSize.decode rejects with null,
            // so the list stays empty.
            String[] ps = tokens[3].split(PAGE_SIZE_SEP);
            for (String p : ps) {
                PageSize page = PageSize.decode(p);
                if (page != null) {
                    d.mPageSizeList.add(page);
                }
            }
        } catch (Exception ex) {
            // Any parse failure, including one thrown while decoding a page size, resets
            // orientation and margin, but the password and pages already added are kept.
            d.mPageOrientation = PageOrientation.AUTO;
            d.mEnablePageMargin = false;
        }

        return d;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public void setPageOrientation(PageOrientation pageOrientation) {
        mPageOrientation = pageOrientation;
    }

    public void setPageSizeList(List<PageSize> pageSizeList) {
        mPageSizeList = pageSizeList;
    }

    public void setEnablePageMargin(boolean enablePageMargin) {
        mEnablePageMargin = enablePageMargin;
    }

    /**
     * Always 15; the context argument is not read.
     */
    public static int getDefaultMargin(Context context) {
        return 15;
    }

    /**
     * One named paper size in the units the caller stores, plus whether it is the chosen one;
     * instances are encoded inside the PDFSettings string.
     */
    public static class PageSize {
        private String mName;
        private float mWidth;
        private float mHeight;
        private boolean mSelected = false;

        /**
         * Separates the four fields of one page entry; it contains neither outer separator
         * sequence.
         */
        private static final String FIELD_SEP = "\n\n";
        // 重写了父类的equals 重的方法判断
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof PageSize) {
                // Two page sizes are equal when their names match, whatever their dimensions or
                // selection.
                return ((PageSize) obj).mName.equals(getName());
            }
            // Reached only for non-PageSize objects, where Object.equals compares identity and so
            // gives false.
            return super.equals(obj);
        }
        // 编码转成对应的字符串
        public String encode() {
            // Height is written before width and decode reads them in that order; "%.2f" rounds to
            // two decimals, e.g. 595.276 becomes "595.28", and may use a locale decimal comma.
            return String.format("%s%s%.2f%s%.2f%s%d"
                    , mName, FIELD_SEP, mHeight, FIELD_SEP, mWidth, FIELD_SEP, mSelected ? 1 : 0);
        }
        // 从字符串找到对应的 PageSize
        public static PageSize decode(String s) {
            String[] tokens = s.split(FIELD_SEP);

            if (tokens.length != 4) {
                return null;
            }

            PageSize ret = new PageSize();
            ret.mName = tokens[0];
            // Turns a comma decimal such as "595,28" back into "595.28" so Float.parseFloat
            // accepts text written under a comma locale.
            ret.mHeight = Float.parseFloat(tokens[1].replace(',', '.'));
            ret.mWidth = Float.parseFloat(tokens[2].replace(',', '.'));
            ret.mSelected = Integer.parseInt(tokens[3]) == 1;

            return ret;
        }
        // 获取名字
        public String getName() {
            return mName;
        }
        // 获取宽度
        public float getWidth() {
            return mWidth;
        }
        // 获取高度
        public float getHeight() {
            return mHeight;
        }
        // 获取是否选择
        public boolean isSelected() {
            return mSelected;
        }
        // 设置名字
        public void setName(String name) {
            mName = name;
        }
        // 设置宽度
        public void setWidth(float width) {
            mWidth = width;
        }
        // 设置高度
        public void setHeight(float height) {
            mHeight = height;
        }
        // 设置是否选中选项
        public void setSelected(boolean selected) {
            mSelected = selected;
        }
        // 复制出一个新的 PageSize
        public PageSize copy() {
            PageSize page = new PageSize();
            page.setName(getName());
            page.setWidth(getWidth());
            page.setHeight(getHeight());
            page.setSelected(isSelected());
            return page;
        }
    }
    // 页面方向
    public enum PageOrientation {
        AUTO, PORTRAIT, LANDSCAPE
    }
}
