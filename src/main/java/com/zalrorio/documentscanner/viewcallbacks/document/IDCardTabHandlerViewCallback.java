/*
 * Declares ID-card capture callbacks: card types, capture states, picture results, the aspect
 * request and state changes.
 */
package com.zalrorio.documentscanner.viewcallbacks.document;

public interface IDCardTabHandlerViewCallback {
    enum Type{ID_CARD, PASSPORT}
    enum State{INTRODUCTION, INIT, FONT_CARD, DONE}

    void onTakePictureDone();

    void onTakePictureFailed();

    float getPictureAspect();

    void onStateChanged(State state);

}
