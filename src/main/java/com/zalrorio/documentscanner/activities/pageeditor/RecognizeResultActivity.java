/*
 * Displays the text lines produced by recognition and offers ways to copy, e-mail or open them.
 * getData joins the string list from the intent into mResult, puts it into a lined text field, and
 * captures the page id the presenter is built with, so it must run first. The share button opens a
 * popup menu. Its item handler either passes mResult to the presenter for the clipboard or writes
 * it to a text file for the e-mail and open-in actions. Other buttons close the screen, open the
 * language list, or show a toast.
 */
package com.zalrorio.documentscanner.activities.pageeditor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;
import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.model.core.LocalStorageManager;
import com.zalrorio.documentscanner.presenters.RecognizeResultPresenter;
import com.zalrorio.documentscanner.ui.common.singnaturemodule.LinedEditText;
import com.zalrorio.documentscanner.utils.FileAndroidUtils;
import com.zalrorio.documentscanner.utils.Utils;
import com.zalrorio.documentscanner.viewcallbacks.RecognizeViewCallBack;
import com.zalrorio.documentscanner.views.common.base.BaseActivity;

import java.io.File;
import java.util.ArrayList;

public class RecognizeResultActivity extends BaseActivity implements View.OnClickListener, RecognizeViewCallBack, PopupMenu.OnMenuItemClickListener {
    public static final String BUNDLE_LIST_STRING_RESULT = "BUNDLE_LIST_STRING_RESULT";


    private ImageView mImgShare;
    private LinedEditText linedEditText;
    private TextView mTxtNamePage;
    private String mNamePage = "";
    private String mResult = "";
    private long mPageId;

    private RecognizeResultPresenter recognizeResultPresenter;

    @Override
    public int getLayoutId() {
        return R.layout.activity_recognize_result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_ALT_FOCUSABLE_IM on a focusable window stops it from interacting with the input
        // method, so tapping the text does not raise the keyboard.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    @Override
    public void onPostCreate() {

    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        findViewById(R.id.recognize_result_back_btn).setOnClickListener(this);
        mImgShare = findViewById(R.id.recognize_result_share_btn);
        linedEditText = findViewById(R.id.activity_recognize_line_edit);
        // The hidden cursor and the window flag together keep the field acting as a display of the
        // result rather than an input.
        linedEditText.setCursorVisible(false);
        mImgShare.setOnClickListener(this);
        findViewById(R.id.recognize_result_orc_language_btn).setOnClickListener(this);
        findViewById(R.id.recognize_result_translate_btn).setOnClickListener(this);
        mTxtNamePage = findViewById(R.id.recognize_result_name_txt);

        getData();

        // Created after getData so it receives the page id read from the intent, which is -1 when
        // the extra is missing.
        recognizeResultPresenter = new RecognizeResultPresenter(this, mPageId, this);
    }

    private void getData() {
        Intent intent = getIntent();
        mNamePage = intent.getStringExtra(RecognizeCropAreaActivity.PAGE_NAME);
        mPageId = intent.getLongExtra(RecognizeCropAreaActivity.PAGE_ID_KEY, -1);
        mTxtNamePage.setText(mNamePage);
        ArrayList<String> listString = intent.getStringArrayListExtra(BUNDLE_LIST_STRING_RESULT);
        StringBuilder result = new StringBuilder();
        // Each line gets a trailing newline, e.g. ["Total", "42"] becomes "Total\n42\n". With a
        // null or empty list, mResult stays "" and the field's text is not set.
        if (listString != null && listString.size() > 0) {
            for (String s : listString) {
                result.append(s).append("\n");
            }
            mResult = result.toString();
            linedEditText.setText(mResult);
        }
    }

    private void showPopupMenuShare() {
        // The theme wrapper applies the PopUp style to the menu, which is anchored to the share
        // icon.
        PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(this, R.style.PopUp), mImgShare);
        popupMenu.inflate(R.menu.menu_recognize_result_share);

        popupMenu.setOnMenuItemClickListener(this);

        popupMenu.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.dialog_recognize_copy_all_to_board:
                // Copies the joined text exactly as built by getData, then confirms with a
                // snackbar anchored to the share icon.
                recognizeResultPresenter.copyToPasteBoard(this, mResult);
                Snackbar.make(mImgShare, getResources().getString(R.string.copy_completed), Snackbar.LENGTH_SHORT).show();
                break;
            case R.id.dialog_recognize_email:
                // The attachment is named after the document in the public Downloads folder, e.g.
                // a document called Invoice gives Invoice.txt there.
                File fileTxt1 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                        .getAbsolutePath() + File.separator +
                        String.format("%s.txt", recognizeResultPresenter.getDocName()));
                boolean isGenerated = FileAndroidUtils.genTextFile(fileTxt1, mResult);
                if (isGenerated && fileTxt1.exists()) {
                    try {
                        Intent intent = new Intent(
                                Intent.ACTION_SEND);

                        // message/rfc822 asks the chooser for apps that handle e-mail messages.
                        intent.setType("message/rfc822");

                        intent.putExtra(Intent.EXTRA_SUBJECT,
                                "Subject");

                        // FileProvider exposes the file through a content URI. The authority
                        // string must equal the one declared for the provider, otherwise
                        // getUriForFile throws and the catch shows the exception in a toast.
                        Uri contentProviderUri = FileProvider.getUriForFile(this, "com.zalrorio.documentscanner.fileprovider", fileTxt1);
                        intent.putExtra(Intent.EXTRA_STREAM, contentProviderUri);
                        intent.putExtra(Intent.EXTRA_TEXT, "");

                        intent.putExtra(Intent.EXTRA_EMAIL,
                                new String[]{"mailto:recipient@mail.example"});

                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // Breaking after either outcome keeps a successful or failed send from
                        // also opening the file.
                        startActivity(Intent.createChooser(intent,
                                "Send email..."));
                        break;
                    } catch (Exception e) {
                        Toast.makeText(this, "" + e, Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
                // when the file for the e-mail can't be written, falls through to the open-in handling
            case R.id.dialog_recognize_open_in:
                // Written to a fixed tmp.txt in the app temp folder, so each open-in action reuses
                // the same path.
                File fileTxt = new File(LocalStorageManager.get().getTempFolder() + File.separator + "tmp.txt");
                boolean isCreated = FileAndroidUtils.genTextFile(fileTxt, mResult);
                if (isCreated && fileTxt.exists()) {
                    try {
                        // Exceptions from handing the file to another app are shown as a toast
                        // instead of propagating.
                        Utils.openUnknowFile(fileTxt, this);
                    } catch (Exception e) {
                        Toast.makeText(this, "" + e, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored while the base class reports a window waiting to be shown.
        if (isWaitingForShowingWindow()) {
            return;
        }

        switch (v.getId()) {
            case R.id.recognize_result_back_btn:
                finish();
                break;
            case R.id.recognize_result_share_btn:
                showPopupMenuShare();
                break;
            case R.id.recognize_result_orc_language_btn:
                Intent intent = new Intent(this, LanguageListActivity.class);
                startActivity(intent);
                break;
            case R.id.recognize_result_translate_btn:
                Toast.makeText(this, "translate", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
