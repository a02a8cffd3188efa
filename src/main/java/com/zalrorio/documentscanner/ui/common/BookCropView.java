/*
 * Declares BookCropView as an empty class with no fields or methods.
 */
package com.zalrorio.documentscanner.ui.common;

public class BookCropView {}
