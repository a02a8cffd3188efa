package com.zalrorio.documentscanner.capture;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.zalrorio.documentscanner.AppTestCase;
import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.activities.MainActivity;
import com.zalrorio.documentscanner.activities.document.DocCreatorActivity;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Base of the ID card, QR and OCR tests: the way into DocCreatorActivity that the app takes, and files for their pictures. */
abstract class CreatorTestCase extends AppTestCase {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /** Opens the app, taps new scan and opens the camera screen that tap starts, its tabs set up. */
    protected static ActivityController<DocCreatorActivity> openCreator() throws Exception {
        MainActivity main = openMain().get();
        main.findViewById(R.id.main_button_new).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DocCreatorActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<DocCreatorActivity> controller = Robolectric.buildActivity(DocCreatorActivity.class, intent);
        controller.setup().visible();
        final DocCreatorActivity creator = controller.get();
        settle(() -> creator.mSetupDone);
        return controller;
    }

    /** The tab, chosen by swiping the pager to it. */
    protected static void selectTab(DocCreatorActivity creator, int tabIndex) {
        creator.mLockableViewPager.setCurrentItem(tabIndex);
        idle();
    }

    /** Large black lines of text on white, readable by OCR. */
    protected static Bitmap textImage(int width, int height, String... lines) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(48);
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], 60, 100 + i * 80, paint);
        }
        return bitmap;
    }
}
