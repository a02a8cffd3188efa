/*
 * Declares an empty callback interface that has no methods to implement.
 */
package com.zalrorio.documentscanner.viewcallbacks;

public interface RecognizeViewCallBack {

}
