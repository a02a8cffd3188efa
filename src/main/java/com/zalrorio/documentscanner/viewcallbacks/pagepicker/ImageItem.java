/*
 * List entry for one image file; isHeader returns false, unlike header entries.
 */
package com.zalrorio.documentscanner.viewcallbacks.pagepicker;

import java.io.File;

public class ImageItem extends Item {
    private File mFile;

    public File getFile() {
        return mFile;
    }

    public void setFile(File file) {
        this.mFile = file;
    }

    @Override
    public boolean isHeader() {
        return false;
    }
}
