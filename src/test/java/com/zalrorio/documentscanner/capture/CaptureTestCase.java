package com.zalrorio.documentscanner.capture;

import com.zalrorio.documentscanner.AppTestCase;
import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.TestData;
import com.zalrorio.documentscanner.activities.MainActivity;
import com.zalrorio.documentscanner.activities.document.DocCreatorActivity;
import com.zalrorio.documentscanner.ui.common.AnimationTextView;

import org.junit.Before;

/** Base of the camera, book, batch and gallery tests: camera and storage granted, the camera stand-in set to a page photo. */
public abstract class CaptureTestCase extends AppTestCase {

    @Before
    public void grantAndSetCamera() throws Exception {
        grantPermissions();
        TestData.useCameraImage(TestData.pagePhoto(800, 1000, "Invoice"));
    }

    /** Opens the app and taps new scan: the camera screen it starts, set up with the camera open. */
    protected static DocCreatorActivity openCamera() throws Exception {
        MainActivity main = openMain().get();
        main.findViewById(R.id.main_button_new).performClick();
        final DocCreatorActivity creator = start(DocCreatorActivity.class, nextStarted(main));
        settle(() -> creator.mSetupDone && creator.getCameraSource().isOpened());
        return creator;
    }

    /** Turns batch mode on and takes the shots, each waited for until the page count shows it. */
    protected static void takeBatchShots(DocCreatorActivity creator, int shots) throws Exception {
        creator.findViewById(R.id.document_creator_batch_mode_view).performClick();
        AnimationTextView count = creator.findViewById(R.id.document_creator_iv_page_count_view);
        for (int shot = 1; shot <= shots; shot++) {
            creator.findViewById(R.id.document_creator_iv_take_picture_view).performClick();
            String expected = String.valueOf(shot);
            settle(() -> expected.contentEquals(count.mTextView.getText()) && !creator.isLoadingDialogVisible());
        }
    }
}
