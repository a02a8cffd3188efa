/*
 * Receives files to share and whether they are images or PDFs.
 */
package com.zalrorio.documentscanner.viewcallbacks.pageeditor;

import java.io.File;
import java.util.List;

public interface ShareFileCallback {
    void onSharingFile(List<File> files, Type type);

    enum Type {
        IMAGE, PDF
    }
}
