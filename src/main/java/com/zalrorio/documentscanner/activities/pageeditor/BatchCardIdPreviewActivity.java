/*
 * Reuses the document batch previewer for ID card captures, changing only the layout, the reported
 * type and what Save all does.
 */
package com.zalrorio.documentscanner.activities.pageeditor;

import android.content.Intent;
import android.os.Bundle;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.BatchPagePreviewerCallback;
import com.zalrorio.documentscanner.views.common.base.BaseDialog;
import com.zalrorio.documentscanner.views.pageeditor.fragments.BatchPageFragment;

public class BatchCardIdPreviewActivity extends BatchDocsPreviewActivity implements BatchPagePreviewerCallback, BaseDialog.DialogStateListener, BatchPageFragment.BatchPageFragmentController {

    @Override
    public void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
    }

    @Override
    public Type getType() {
        return Type.ID_CARD;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_batch_id_card_preview;
    }

    /**
     * Instead of saving, hands the presenter's pictures and document name back to the caller under
     * the same extra keys this screen reads at launch, then finishes with RESULT_OK.
     */
    @Override
    public void onSaveAllClicked() {
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra("DOC_PICTURE_LIST_KEY", getPresenter().getDocPictures());
        intent.putExtra("DOC_NAME_KEY", getPresenter().getDocumentName());
        setResult(RESULT_OK, intent);
        finish();
    }
}
