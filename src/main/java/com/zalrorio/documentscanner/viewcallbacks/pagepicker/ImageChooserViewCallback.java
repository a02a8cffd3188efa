/*
 * Delivers image items grouped by their header item as map key.
 */
package com.zalrorio.documentscanner.viewcallbacks.pagepicker;

import java.util.HashMap;
import java.util.List;

public interface ImageChooserViewCallback {
    void onRefresh(HashMap<HeaderItem, List<ImageItem>> pairResult);
}
