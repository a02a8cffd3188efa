/*
 * Reuses every document-tab callback for the OCR tab and adds no methods.
 */
package com.zalrorio.documentscanner.viewcallbacks.document;

public interface OCRTabHandlerViewCallback extends DocsTabHandlerViewCallback {

}
