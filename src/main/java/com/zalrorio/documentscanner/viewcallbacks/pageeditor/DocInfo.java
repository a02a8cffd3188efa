/*
 * Holds a document's name, its preview image path and its creation time already formatted as text
 * for display; each field is null until it is set.
 */
package com.zalrorio.documentscanner.viewcallbacks.pageeditor;

public class DocInfo {

    private String mName;
    private String previewPath;
    private String mCreatedStr;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getPreviewPath() {
        return previewPath;
    }

    public void setPreviewPath(String previewPath) {
        this.previewPath = previewPath;
    }

    public String getCreatedStr() {
        return mCreatedStr;
    }

    public void setCreatedStr(String createdStr) {
        this.mCreatedStr = createdStr;
    }

}
