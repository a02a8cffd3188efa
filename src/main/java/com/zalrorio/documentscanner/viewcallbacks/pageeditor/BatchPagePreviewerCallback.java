/*
 * Delivers loaded pictures or a failure, and asks the view whether it shows documents or ID cards.
 */
package com.zalrorio.documentscanner.viewcallbacks.pageeditor;

import java.util.List;

public interface BatchPagePreviewerCallback {

    enum Type{ DOC, ID_CARD}

    void onReady(List<PictureTaken> images);

    void onLoadDataFailed();

    Type getType();

}
