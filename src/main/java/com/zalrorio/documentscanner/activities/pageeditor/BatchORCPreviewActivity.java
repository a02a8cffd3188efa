/*
 * An empty subclass that inherits every behaviour of BatchDocsPreviewActivity.
 */
package com.zalrorio.documentscanner.activities.pageeditor;

public class BatchORCPreviewActivity extends BatchDocsPreviewActivity {

}
