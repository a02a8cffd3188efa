/*
 * Base for picker list entries: each holds a selection flag, false at start, and enableForcus,
 * true at start. Subclasses report whether they are headers.
 */
package com.zalrorio.documentscanner.viewcallbacks.pagepicker;

public abstract class Item {
    private boolean mSelected;
    private boolean enableForcus = true;

    public abstract boolean isHeader();

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        this.mSelected = selected;
    }

    public boolean isEnableForcus() {
        return enableForcus;
    }

    public void setEnableForcus(boolean enableForcus) {
        this.enableForcus = enableForcus;
    }
}
