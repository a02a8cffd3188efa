/*
 * Shows the pages of one document in a swipeable pager and lets the user move between pages and
 * act on the current one: rename, edit, bold text, text mark, anti-counterfeit watermark,
 * signature, text recognition, note and delete. initViews builds the presenter, shows a loading
 * dialog and posts a load, chosen from the intent extras, to a lazily created background thread.
 * The presenter answers through the view-callback methods such as onPagesLoaded, onPageDeleted and
 * onPageEdited, which rebuild the pager and call requestUI. The presenter keeps a 1-based current
 * page index that mirrors the ViewPager's 0-based position, so every crossing between them adds or
 * subtracts one. PageLoader records which pager positions have loaded images, and onClick lets
 * page actions run only when the current page's image is ready.
 */
package com.zalrorio.documentscanner.activities.pageeditor;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.android.tapi.cam.textrecognizer.TextRecognizer;
import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.activities.MainActivity;
import com.zalrorio.documentscanner.activities.TopGrossingPaymentActivity;
import com.zalrorio.documentscanner.model.core.Authentication;
import com.zalrorio.documentscanner.presenters.pageeditor.PageListEditorPresenter;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.DocCreatorCurrentState;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.PageItem;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.PageListEditorViewCallback;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.PictureTaken;
import com.zalrorio.documentscanner.views.common.base.BaseDialog;
import com.zalrorio.documentscanner.views.common.base.LoadingActivity;
import com.zalrorio.documentscanner.views.common.dialogs.EnterNameDialog;
import com.zalrorio.documentscanner.views.common.fragments.PageEditorPageViewFragment;
import com.zalrorio.documentscanner.views.pageeditor.adapters.FragmentStatePageEditorAdapter;
import com.zalrorio.documentscanner.views.pageeditor.dialogs.DeleteAntiCounterfeitDialog;
import com.zalrorio.documentscanner.views.pageeditor.dialogs.DeletePageConfirmDialog;
import com.zalrorio.documentscanner.views.pageeditor.dialogs.DeletePageSignedDialog;
import com.zalrorio.documentscanner.views.pageeditor.dialogs.DeleteTextMarkDialog;
import com.zalrorio.documentscanner.views.pageeditor.dialogs.EditAntiConterfeitDialog;
import com.zalrorio.documentscanner.views.pageeditor.dialogs.MarkBottomSheetDialog;
import com.zalrorio.documentscanner.views.pageeditor.dialogs.PageNoteDialog;
import com.zalrorio.documentscanner.views.pageeditor.dialogs.RecognizeBottomSheetDialog;
import com.zalrorio.documentscanner.views.pageeditor.dialogs.SignatureBottomSheetDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The activity is the listener for its own buttons, the popup menu, dialog state changes, the
 * presenter's view callbacks, the recognize bottom sheet and each page fragment's image-loading
 * callback, so all of these meet in one object.
 */
public class PageListEditorActivity extends LoadingActivity implements View.OnClickListener, BaseDialog.DialogStateListener,PageListEditorViewCallback, RecognizeBottomSheetDialog.ActionListener, PageEditorPageViewFragment.Callback, PopupMenu.OnMenuItemClickListener{
    /**
     * DOC_ID_KEY names the document to load. When CURRENT_PAGE_INDEX_KEY and PAGE_ID_KEY are both
     * present, loadData uses the index and ignores the page id.
     */
    public static final String DOC_ID_KEY = "DOC_ID_KEY";
    public static final String CURRENT_PAGE_INDEX_KEY = "CURRENT_PAGE_INDEX_KEY";
    public static final String PAGE_ID_KEY = "PAGE_ID_KEY";

    /**
     * Request codes let onActivityResult tell which child activity returned; each of the three
     * reloads the document on RESULT_OK.
     */
    private static final int REQUEST_CODE_FOR_START_SIGNATURE_ACTIVITY = 2;
    private static final int REQUEST_CODE_FOR_START_BOLD_TEXT_ACTIVITY = 3;
    private static final int REQUEST_CODE_FOR_START_TEXT_MARK_ACTIVITY = 4;

    /**
     * Created in initViews; it stays null before then, which is what onNewIntent checks.
     */
    public PageListEditorPresenter mPageListEditorPresenter;

    public ViewPager mPageListView;
    private TextView mPageIndexView;
    private ImageView mPrevPageView;
    private ImageView mNextPageView;
    private ImageView mEditDocNameView;
    private ImageView mMoreView;

    private LinearLayout mEditPageView;
    private LinearLayout mMarkPageView;
    private LinearLayout mRecognizeView;
    private LinearLayout mSignatureView;
    private LinearLayout mBoldTextView;


    /**
     * Replaced by a new adapter on every onPagesLoaded and null until the first load, so
     * getCurrentFragment must not run before pages arrive.
     */
    private FragmentStatePageEditorAdapter mPageListAdapter;

    /**
     * Per-position load state for page images, fed by the fragment callbacks that this activity
     * forwards.
     */
    private final PageLoader mPageLoader = new PageLoader();

    /**
     * Created on first use by getBackgroundHandler and released in onDestroy.
     */
    private Handler mBackgroundHandler;

    public TextView mPageNameView;
    private ImageView mBackView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        mEditDocNameView = (ImageView) findViewById(R.id.page_list_editor_edit_doc_name_view);
        mPageNameView = (TextView) findViewById(R.id.page_list_editor_page_name);
        mBackView =  (ImageView) findViewById(R.id.page_list_editor_back_view);
        mMoreView = (ImageView) findViewById(R.id.page_list_editor_more_view);
        mPrevPageView = (ImageView) findViewById(R.id.page_list_editor_prev_page_view);
        mNextPageView = (ImageView) findViewById(R.id.page_list_editor_next_page_view);
        mPageIndexView = (TextView) findViewById(R.id.page_list_editor_page_index_view);

        mPageListView = (ViewPager) findViewById(R.id.page_list_editor_preview);

        mEditPageView = (LinearLayout) findViewById(R.id.page_list_editor_edit_view);
        mMarkPageView = (LinearLayout) findViewById(R.id.page_list_editor_mark_view);
        mRecognizeView =  (LinearLayout) findViewById(R.id.page_list_editor_recognize_view);
        mSignatureView =  (LinearLayout) findViewById(R.id.page_list_editor_signature_view);
        mBoldTextView = (LinearLayout) findViewById(R.id.page_list_editor_bold_text_view);

        mPageListEditorPresenter = new PageListEditorPresenter(this, this);

        // The loading dialog is hidden again by onPagesLoaded or onLoadPagesFailed.
        showLoadingDialog();
        loadData();
    }

    /**
     * Reads the current intent inside the posted task, so a setIntent call made before the post
     * (as in onNewIntent) decides which document is loaded.
     */
    private void loadData(){
        getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                Intent intent = getIntent();
                // A missing DOC_ID_KEY gives -1, which is passed straight to the presenter.
                long doc_id = intent.getLongExtra(DOC_ID_KEY, -1);

                // getIntExtra selects the presenter's index overload and getLongExtra its page-id
                // overload; with neither extra the presenter chooses the starting page itself.
                if (intent.hasExtra(CURRENT_PAGE_INDEX_KEY)) {
                    mPageListEditorPresenter.load(doc_id, getIntent().getIntExtra(CURRENT_PAGE_INDEX_KEY, -1));
                } else if (intent.hasExtra(PAGE_ID_KEY)) {
                    mPageListEditorPresenter.load(doc_id, getIntent().getLongExtra(PAGE_ID_KEY, -1));
                } else {
                    mPageListEditorPresenter.load(doc_id);
                }
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The presenter is only created in initViews, so an intent that arrives before that is
        // ignored. Only intents that carry DOC_ID_KEY replace the old intent and trigger a reload.
        if(mPageListEditorPresenter == null) return;;
        if (intent == null) return;
        if (intent.hasExtra(DOC_ID_KEY)) {
            setIntent(intent);
            loadData();
        }
    }


    @Override
    public void bindEvents() {
        mEditDocNameView.setOnClickListener(this);
        mBackView.setOnClickListener(this);
        mMoreView.setOnClickListener(this);

        mPrevPageView.setOnClickListener(this);
        mNextPageView.setOnClickListener(this);

        mEditPageView.setOnClickListener(this);
        mMarkPageView.setOnClickListener(this);
        mRecognizeView.setOnClickListener(this);
        mSignatureView.setOnClickListener(this);
        mBoldTextView.setOnClickListener(this);

        mPageListView.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // ViewPager positions start at 0 and presenter indices at 1: swiping to position 2
                // selects page 3, and requestUI then shows "3/N".
                mPageListEditorPresenter.selectPageIndex(position + 1);
                requestUI();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        });
    }

    private void showRightMoreMenu(){
        // Wrapping the context with the PopUp style themes the menu without changing the
        // activity's own theme.
        Context wrapper = new ContextThemeWrapper(this, R.style.PopUp);
        PopupMenu popupMenu = new PopupMenu(wrapper, mMoreView);
        popupMenu.inflate(R.menu.menu_page_list_editor_right_more_btn);
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch(item.getItemId()){
            case R.id.page_list_editor_right_more_delete_btn:
                showDeletePageConfirmDialog();
                break;
            case R.id.page_list_editor_right_more_note_btn:
                showNoteDialog();
                break;
        }
        return false;
    }

    @Override
    public void onClick(final View v) {
        // While a dialog or child activity is being opened the flag is set, so repeated taps
        // return here instead of opening a second window.
        if(isWaitingForShowingWindow()) return;
        // Page actions need the current page's image. PageLoader is keyed by 0-based position, so
        // the presenter index is reduced by one; a position with no report or a failed load counts
        // as not ready.
        if(!mPageLoader.isReady(mPageListEditorPresenter.getCurrentPageIndex() - 1)){
            if(v.getId() == R.id.page_list_editor_back_view){
                onBackPressed();
            }else{
                // When the page is not ready, prev/next taps are dropped without a message and
                // every other button except back shows a load-failed toast.
                if((v.getId() != R.id.page_list_editor_prev_page_view) && (v.getId() != R.id.page_list_editor_next_page_view)){
                    Toast.makeText(this, R.string.page_list_editor_message_load_page_failed, Toast.LENGTH_SHORT).show();
                }
            }
            return;
        }
        switch (v.getId()){
            case R.id.page_list_editor_edit_view:
                // The edit runs on the background thread with the loading dialog up; the activity
                // handles the outcome in onPageEdited or onPageEditedFailed, which hide that
                // dialog.
                setWaitingForShowingWindow(true);
                showLoadingDialog();
                getBackgroundHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        mPageListEditorPresenter.editCurrentPage();
                    }
                });
                break;
            case R.id.page_list_editor_prev_page_view:
                // The presenter moves first and the pager follows its index; setCurrentItem then
                // fires onPageSelected, which selects the same index again and refreshes the
                // header.
                if(!mPageListEditorPresenter.isFirstPage()) {
                    mPageListEditorPresenter.prevPage();
                    mPageListView.setCurrentItem(mPageListEditorPresenter.getCurrentPageIndex()-1);
                }
                break;
            case R.id.page_list_editor_next_page_view:
                if(!mPageListEditorPresenter.isLastPage()) {
                    mPageListEditorPresenter.nextPage();
                    mPageListView.setCurrentItem(mPageListEditorPresenter.getCurrentPageIndex()-1);
                }
                break;
            case R.id.page_list_editor_back_view:
                onBackPressed();
                break;
            case R.id.page_list_editor_edit_doc_name_view:
                // The dialog is prefilled with the current name. On confirm the page is fetched
                // again, and the header changes only when editPageName returns true.
                final PageItem pageItem = mPageListEditorPresenter.getCurrentPage();
                setWaitingForShowingWindow(true);
                EnterNameDialog dialogEnterName = EnterNameDialog.newInstance(getString(R.string.dialog_enter_name_title_rename), pageItem.getName());
                dialogEnterName.setCancelable(false);
                dialogEnterName.setDialogStateListener(this);
                dialogEnterName.setActionListener(new EnterNameDialog.RenameDialogListener() {
                    @Override
                    public void onDialogNameConfirmed(EnterNameDialog dialog, String result) {
                        if(mPageListEditorPresenter.editPageName(mPageListEditorPresenter.getCurrentPage(), result)){
                            mPageNameView.setText(result);
                        }
                    }
                });
                dialogEnterName.show(getSupportFragmentManager(), "EnterNameDialog");
                break;
            case R.id.page_list_editor_bold_text_view:
                setWaitingForShowingWindow(true);
                // The result comes back through onActivityResult with the bold-text request code,
                // which reloads the document.
                BoldTextActivity.startActivityForResult(this, mPageListEditorPresenter.getCurrentPage().getId(), REQUEST_CODE_FOR_START_BOLD_TEXT_ACTIVITY);
                break;
            case R.id.page_list_editor_mark_view:
                setWaitingForShowingWindow(true);
                PageItem markPageItem = mPageListEditorPresenter.getCurrentPage();
                // The sheet is built from the page's current anti-counterfeit and text-mark flags;
                // each listener method opens the matching add or delete flow for the page current
                // at the time of the tap.
                MarkBottomSheetDialog markDialog = MarkBottomSheetDialog.newInstance(this, markPageItem.isAntiCounterfeited(), markPageItem.isTextMarked());
                markDialog.setDialogStateListener(this);
                markDialog.setActionListener(new MarkBottomSheetDialog.ActionListener() {
                    @Override
                    public void onDeleteTextMark() {
                        showDeleteTextMarkDialog();
                    }

                    @Override
                    public void onAddTextMark() {
                        showAddTextMarkDialog(mPageListEditorPresenter.getCurrentPage());
                    }

                    @Override
                    public void onDeleteAntiCounterfeit() {
                        showDeleteAntiCounterfeitDialog();
                    }

                    @Override
                    public void onAddAntiCounterfeit() {
                        showEditAntiCounterfeitDialog(mPageListEditorPresenter.getCurrentPage());
                    }
                });
                markDialog.show();
                break;
            case R.id.page_list_editor_recognize_view:
                // The page is refreshed first so the recognized text list read below is current; a
                // null page leaves the waiting flag untouched and opens nothing.
                mPageListEditorPresenter.refreshCurrentPage();
                if(mPageListEditorPresenter.getCurrentPage() != null){
                    setWaitingForShowingWindow(true);
                    RecognizeBottomSheetDialog mBottomSheetDialog;
                    // Both branches build the same sheet and differ only in setHasResult: an empty
                    // recognized text list gives false, any entries give true.
                    if (mPageListEditorPresenter.getCurrentPage().getOrcTextList().size() == 0) {
                        mBottomSheetDialog = RecognizeBottomSheetDialog.newInstate(this, this);
                        mBottomSheetDialog.setHasResult(false);
                    } else {
                        mBottomSheetDialog = RecognizeBottomSheetDialog.newInstate(this, this);
                        mBottomSheetDialog.setHasResult(true);
                    }
                    mBottomSheetDialog.setDialogStateListener(this);
                    mBottomSheetDialog.show();
                }
                break;
            case R.id.page_list_editor_signature_view:
                setWaitingForShowingWindow(true);
                final PageItem currentItem = mPageListEditorPresenter.getCurrentPage();
                SignatureBottomSheetDialog signatureDialog = new SignatureBottomSheetDialog(this);
                // A signed page offers deletion and an unsigned page offers a new signature;
                // adding starts SignatureActivity, whose result reloads the document in
                // onActivityResult.
                if(currentItem.isSigned()){
                    signatureDialog.setType(SignatureBottomSheetDialog.Type.DELETE);
                }else{
                    signatureDialog.setType(SignatureBottomSheetDialog.Type.NEW);
                }
                signatureDialog.setDialogStateListener(this);
                signatureDialog.setActionListener(new SignatureBottomSheetDialog.ActionListener() {
                    @Override
                    public void onDeleteSignature() {
                        showDeleteSignatureDialog();
                    }

                    @Override
                    public void onAddSignature() {
                        SignatureActivity.startActivityForResult(PageListEditorActivity.this, mPageListEditorPresenter.getCurrentPage().getId(), REQUEST_CODE_FOR_START_SIGNATURE_ACTIVITY);
                    }
                });
                signatureDialog.show();
                break;
            case R.id.page_color_adjustment_delete_view:
                final DeletePageConfirmDialog deleteDialog = DeletePageConfirmDialog.newInstance(this);
                deleteDialog.setDialogStateListener(this);
                deleteDialog.setActionListener(new DeletePageConfirmDialog.ActionListener() {
                    @Override
                    public void onOkButtonClicked() {
                        mPageListEditorPresenter.deleteCurrentPage();
                    }
                });
                break;
            case R.id.page_list_editor_more_view:
                showRightMoreMenu();
                break;
        }
    }


    @Override
    public int getLayoutId() {
        return R.layout.activity_page_list_editor;
    }

    @Override
    public void onPostCreate() {

    }

    /**
     * Looks up the fragment shown at the pager's current position in the adapter; it relies on
     * onPagesLoaded having set the adapter.
     */
    public PageEditorPageViewFragment getCurrentFragment(){
        return mPageListAdapter.findItem(mPageListView.getCurrentItem());
    }

    @Override
    public void onPageEdited(PictureTaken pictureTaken) {
        hideLoadingDialog();

        // Marks the creator state as updating this page of this document before
        // SinglePageRegionAdjustmentActivity is started with the same PictureTaken.
        DocCreatorCurrentState.changeStateToUpdatePage(pictureTaken.getDocId(), pictureTaken.getPageId());

        // go to single step adjust
        Intent intent = new Intent(this, SinglePageRegionAdjustmentActivity.class);
        intent.putExtra("PICTURE_TAKEN_KEY", pictureTaken);
        startActivity(intent);
    }

    @Override
    public void onPageEditedFailed(PictureTaken pictureTaken) {
        hideLoadingDialog();
        setWaitingForShowingWindow(false);
        Toast.makeText(this, "edit page failed", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRecognizeSuccess(ArrayList<String> mListStringResult) {

        Intent intent = new Intent(this, RecognizeResultActivity.class);
        // PAGE_NAME is added only for a non-empty name, so the result screen must cope with the
        // extra being absent.
        intent.putStringArrayListExtra("BUNDLE_LIST_STRING_RESULT", mListStringResult);
        if(!TextUtils.isEmpty(mPageListEditorPresenter.getCurrentPage().getName())) {
            intent.putExtra("PAGE_NAME", mPageListEditorPresenter.getCurrentPage().getName());
        }
        intent.putExtra(PAGE_ID_KEY, mPageListEditorPresenter.getCurrentPage().getId());
        hideLoadingDialog();
        startActivity(intent);
    }

    @Override
    public void onRecognizeFailure(Exception e) {
        // Concatenating with an empty string turns a null exception message into the text "null"
        // instead of passing null.
        Toast.makeText(this, e.getMessage()+"", Toast.LENGTH_SHORT).show();
        hideLoadingDialog();
    }

    // listener of PageListEditorPresenter
    @Override
    public void onLoadPagesFailed() {
        hideLoadingDialog();
        setWaitingForShowingWindow(false);
        Toast.makeText(this, "onLoadPagesFailed ", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPagesLoaded(List<PageItem> pages) {
        hideLoadingDialog();
        mPageListAdapter = new FragmentStatePageEditorAdapter(getSupportFragmentManager(), pages);
        mPageListView.setAdapter(mPageListAdapter);

        mPageListView.setCurrentItem(mPageListEditorPresenter.getCurrentPageIndex()-1);

        requestUI();
    }

    /**
     * Recomputes the header from the presenter: prev and next arrows get a grey tint on the first
     * or last page and white otherwise. A one-page document greys both.
     */
    public void requestUI(){
        if (mPageListEditorPresenter.isLastPage()) {
            mNextPageView.setColorFilter(Color.parseColor("#AAAAAA"));
        } else {
            mNextPageView.setColorFilter(Color.parseColor("#ffffff"));
        }
        if (mPageListEditorPresenter.isFirstPage()) {
            mPrevPageView.setColorFilter(Color.parseColor("#AAAAAA"));
        } else {
            mPrevPageView.setColorFilter(Color.parseColor("#ffffff"));
        }

        // For example, current index 2 of 7 pages shows "2/7"; the index is already 1-based, so no
        // adjustment is made.
        mPageIndexView.setText(String.format("%s/%s", mPageListEditorPresenter.getCurrentPageIndex(), mPageListEditorPresenter.getTotalPages()));

        // Requires a non-null current page.
        mPageNameView.setText(mPageListEditorPresenter.getCurrentPage().getName());
    }

    /**
     * Uses a single HandlerThread, so posted tasks such as loads, edits and deletions run one at a
     * time in the order they were posted. After onDestroy nulls the field, a later call would
     * start a fresh thread.
     */
    public Handler getBackgroundHandler(){
        if(mBackgroundHandler == null){
            HandlerThread handlerThread = new HandlerThread("PageListEditorActivity background");
            handlerThread.start();
            mBackgroundHandler = new Handler(handlerThread.getLooper());
        }
        return mBackgroundHandler;
    }
    /**
     * Confirming deletes the signature on the background thread and refreshes the current fragment
     * with the new preview image only when the presenter reports success.
     */
    public void showDeleteSignatureDialog() {
        setWaitingForShowingWindow(true);
        final DeletePageSignedDialog dialog = DeletePageSignedDialog.newInstance(this);
        dialog.setDialogStateListener(this);
        dialog.setActionListener(new DeletePageSignedDialog.ActionListener() {
            @Override
            public void onOkButtonClicked() {
                getBackgroundHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        showLoadingDialog();
                        if(mPageListEditorPresenter.deleteSignature()){
                            // The fragment is refreshed with the page's preview path after the
                            // change, and the pager position tells it which slot it is in.
                            getCurrentFragment().refresh(mPageListEditorPresenter.getCurrentPage().getPreviewImagePath(), mPageListView.getCurrentItem());
                        }
                        hideLoadingDialog();
                    }
                });
            }
        });
        dialog.show(getSupportFragmentManager(), DeletePageSignedDialog.class.getSimpleName());
    }

    /**
     * Same flow as signature deletion: the presenter removes the watermark, and the fragment is
     * redrawn only on success.
     */
    public void showDeleteAntiCounterfeitDialog() {
        final DeleteAntiCounterfeitDialog deleteAntiCounterfeitDialog = DeleteAntiCounterfeitDialog.newInstance(this);
        deleteAntiCounterfeitDialog.setDialogStateListener(this);
        deleteAntiCounterfeitDialog.setActionListener(new DeleteAntiCounterfeitDialog.ActionListener() {
            @Override
            public void onOkButtonClicked() {
                getBackgroundHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        showLoadingDialog();
                        if(mPageListEditorPresenter.deleteAntiCounterfeit()){
                            getCurrentFragment().refresh(mPageListEditorPresenter.getCurrentPage().getPreviewImagePath(), mPageListView.getCurrentItem());
                        }
                        hideLoadingDialog();
                    }
                });
            }
        });
        deleteAntiCounterfeitDialog.show(getSupportFragmentManager(), DeletePageSignedDialog.class.getSimpleName());
    }

    /**
     * The dialog opens with the page's existing watermark text; on confirm the loading dialog is
     * shown before the background edit, and the preview is refreshed only if editWatermark returns
     * true.
     */
    public void showEditAntiCounterfeitDialog(PageItem pageItem) {
        setWaitingForShowingWindow(true);
        final EditAntiConterfeitDialog editAntiCounterfeitDialog = EditAntiConterfeitDialog.newInstance(pageItem.getWatermarkText());
        editAntiCounterfeitDialog.setDialogStateListener(this);
        editAntiCounterfeitDialog.setActionListener(new EditAntiConterfeitDialog.ActionListener() {
            @Override
            public void onEditMarkName(final String markName) {
                showLoadingDialog();
                getBackgroundHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if(mPageListEditorPresenter.editWatermark(markName)){
                            getCurrentFragment().refresh(mPageListEditorPresenter.getCurrentPage().getPreviewImagePath(), mPageListView.getCurrentItem());
                        }
                        hideLoadingDialog();
                    }
                });
            }
        });
        editAntiCounterfeitDialog.show(getSupportFragmentManager(), "EditAntiConterfeitDialog");
    }

    /**
     * Confirming shows the loading dialog, removes the text mark on the background thread and
     * refreshes the preview only when the removal succeeds.
     */
    public void showDeleteTextMarkDialog() {
        setWaitingForShowingWindow(true);
        DeleteTextMarkDialog deleteTextMarkDialog = DeleteTextMarkDialog.newInstance(this);
        deleteTextMarkDialog.setDialogStateListener(this);
        deleteTextMarkDialog.setActionListener(new DeleteTextMarkDialog.ActionListener() {
            @Override
            public void onOkButtonClicked() {
                showLoadingDialog();
                getBackgroundHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if(mPageListEditorPresenter.deleteTextMark()){
                            getCurrentFragment().refresh(mPageListEditorPresenter.getCurrentPage().getPreviewImagePath(), mPageListView.getCurrentItem());
                        }
                        hideLoadingDialog();
                    }
                });
            }
        });
        deleteTextMarkDialog.show(getSupportFragmentManager(), DeleteTextMarkDialog.class.getSimpleName());
    }

    /**
     * Despite the dialog wording, this starts TextMarkPageActivity; its RESULT_OK is handled in
     * onActivityResult, which reloads the document at this page.
     */
    public void showAddTextMarkDialog(PageItem currentPageItem){
        setWaitingForShowingWindow(true);
        TextMarkPageActivity.startActivityForResult(this, currentPageItem.getId(), REQUEST_CODE_FOR_START_TEXT_MARK_ACTIVITY);
    }

    /**
     * Deletion itself is done by the presenter, which reports back through onPageDeleted so the
     * pager can be rebuilt.
     */
    private void showDeletePageConfirmDialog(){
        setWaitingForShowingWindow(true);
        final DeletePageConfirmDialog deleteDialog = DeletePageConfirmDialog.newInstance(this);
        deleteDialog.setDialogStateListener(this);
        deleteDialog.setActionListener(new DeletePageConfirmDialog.ActionListener() {
            @Override
            public void onOkButtonClicked() {
                mPageListEditorPresenter.deleteCurrentPage();
            }
        });
        deleteDialog.show(getSupportFragmentManager(), "DeletePageConfirmDialog");
    }

    private void showNoteDialog(){
        setWaitingForShowingWindow(true);
        // The page is captured when the dialog opens, so the saved note goes to that page even if
        // the pager moves before the user saves.
        final PageItem currentPageItem = mPageListEditorPresenter.getCurrentPage();
        String pageNoteName = currentPageItem.getNote();
        PageNoteDialog pageNoteDialog = PageNoteDialog.newInstance(pageNoteName);

        pageNoteDialog.setDialogStateListener(this);
        pageNoteDialog.setOnActionListener(new PageNoteDialog.OnActionListener() {
            @Override
            public void onSaveDone(String noteName) {
                mPageListEditorPresenter.editNoteName(currentPageItem, noteName);
            }
        });
        pageNoteDialog.show(getSupportFragmentManager(), "PageNoteDialog");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mBackgroundHandler != null){
            // On API 18 and above, quitSafely lets messages already due run before the looper
            // stops; quit on older versions drops every pending message.
            if (Build.VERSION.SDK_INT >= 18) {
                mBackgroundHandler.getLooper().quitSafely();
            } else {
                mBackgroundHandler.getLooper().quit();
            }
            mBackgroundHandler = null;
        }
    }

    @Override
    public void onPageDeleted(int currentPageIndex) {
        // Deleting the last page leaves nothing to show, so the main screen is brought forward
        // with the back stack above it cleared and this activity finishes.
        if(mPageListEditorPresenter.getTotalPages() == 0){
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }else{
            // Setting the same adapter again after notifyDataSetChanged makes the pager rebuild
            // its pages; the current item then follows the presenter's index, which may have moved
            // after the deletion.
            mPageListAdapter.notifyDataSetChanged();
            mPageListView.setAdapter(mPageListAdapter);
            mPageListView.setCurrentItem(mPageListEditorPresenter.getCurrentPageIndex()-1);
            requestUI();
        }
    }

    @Override
    public void onBackPressed() {
        // Back always reports RESULT_OK to the caller, whatever was or was not edited.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_FOR_START_SIGNATURE_ACTIVITY) {
            if (resultCode == RESULT_OK) {
                // The reload is posted to the pager's queue, so it runs after this callback
                // returns. It reloads by the current page's document and page id (the long
                // overload), which keeps the same page selected; non-OK results are ignored.
                mPageListView.post(new Runnable() {
                    @Override
                    public void run() {
                        PageItem currentPageItem = mPageListEditorPresenter.getCurrentPage();
                        mPageListEditorPresenter.load(currentPageItem.getDocId(), currentPageItem.getId());
                    }
                });
            }
        } else if(requestCode == REQUEST_CODE_FOR_START_BOLD_TEXT_ACTIVITY){
            if(resultCode == RESULT_OK){
                mPageListView.post(new Runnable() {
                    @Override
                    public void run() {
                        PageItem currentPageItem = mPageListEditorPresenter.getCurrentPage();
                        mPageListEditorPresenter.load(currentPageItem.getDocId(), currentPageItem.getId());
                    }
                });
            }
        }else if(requestCode == REQUEST_CODE_FOR_START_TEXT_MARK_ACTIVITY){
            if(resultCode == RESULT_OK ){
                mPageListView.post(new Runnable() {
                    @Override
                    public void run() {
                        PageItem currentPageItem = mPageListEditorPresenter.getCurrentPage();
                        mPageListEditorPresenter.load(currentPageItem.getDocId(), currentPageItem.getId());
                    }
                });
            }
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onViewRecognizeResult() {
        Intent intent = new Intent(this, RecognizeResultActivity.class);
        intent.putStringArrayListExtra("BUNDLE_LIST_STRING_RESULT", mPageListEditorPresenter.getCurrentPage().getOrcTextList());
        intent.putExtra(PAGE_ID_KEY, mPageListEditorPresenter.getCurrentPage().getId());
        startActivity(intent);
    }

    @Override
    public void onLocalFastRecognition() {
        if(mPageListEditorPresenter.getCurrentPage() != null){
            setWaitingForShowingWindow(true);
            mPageListEditorPresenter.setTypeRecognize(TextRecognizer.Type.LOCAL);
            Intent intent = new Intent(PageListEditorActivity.this, RecognizeCropAreaActivity.class);
            intent.putExtra("TYPE_RECOGNIZE", mPageListEditorPresenter.getTypeRecognize());
            intent.putExtra(PAGE_ID_KEY, mPageListEditorPresenter.getCurrentPage().getId());
            if(!TextUtils.isEmpty(mPageListEditorPresenter.getCurrentPage().getName())) {
                intent.putExtra("PAGE_NAME", mPageListEditorPresenter.getCurrentPage().getName());
            }
            startActivity(intent);
        }
    }

    @Override
    public void onCloudORC() {
        // Cloud recognition is allowed only while the account has remaining OCR uses; at zero or
        // fewer the upgrade dialog opens instead, and the waiting flag is set in both branches.
        if (Authentication.getInstance().getRemainingOCRUsingTime() <= 0) {
            setWaitingForShowingWindow(true);
            showUpgradeDialog();
        } else {
            setWaitingForShowingWindow(true);
            mPageListEditorPresenter.setTypeRecognize(TextRecognizer.Type.COULD);
            Intent intent = new Intent(PageListEditorActivity.this, RecognizeCropAreaActivity.class);
            intent.putExtra("TYPE_RECOGNIZE", mPageListEditorPresenter.getTypeRecognize());
            intent.putExtra(PAGE_ID_KEY, mPageListEditorPresenter.getCurrentPage().getId());
            if(!TextUtils.isEmpty(mPageListEditorPresenter.getCurrentPage().getName())) {
                intent.putExtra("PAGE_NAME", mPageListEditorPresenter.getCurrentPage().getName());
            }
            startActivity(intent);
        }
    }
    private void showUpgradeDialog() {
        final Dialog dialog = new Dialog(this);
        // The window feature must be requested before setContentView; the match-parent layout and
        // transparent background let the layout fill the screen with its own backdrop.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setContentView(R.layout.dialog_layout_payment_vip);
        final ImageView ivVipMemberArrow = dialog.findViewById(R.id.iv_vip_member_arrow);
        ImageView ivClose = dialog.findViewById(R.id.iv_dialog_close);
        LinearLayout llContinue = dialog.findViewById(R.id.ll_continue);
        // Continue opens the payment screen but leaves this dialog open; only the close icon
        // dismisses it.
        llContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PageListEditorActivity.this, TopGrossingPaymentActivity.class));

            }
        });
        setAnimation(ivVipMemberArrow);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
    }
    /**
     * Runs the two slide animations back and forth without end: each one's end starts the other,
     * so the arrow keeps moving for as long as the view exists.
     */
    private void setAnimation(final ImageView imageView) {
        final Animation animToRight = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_to_right);
        final Animation animToLeft = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_to_left);
        imageView.startAnimation(animToRight);
        animToRight.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imageView.startAnimation(animToLeft);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animToLeft.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imageView.startAnimation(animToRight);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    @Override
    public boolean isAnimationEnable() {
        return mPageLoader.isAnimationEnable();
    }

    @Override
    public void loadImageDone(int position) {
        mPageLoader.loadImageDone(position);
    }

    @Override
    public void loadImageFailed(int position) {
        mPageLoader.loadImageFailed(position);
    }

    /**
     * Tracks image loading per 0-based pager position. A position reads as ready only after
     * loadImageDone and stays so until a later loadImageFailed for the same position, e.g. done(2)
     * then failed(2) makes isReady(2) false; a position never reported is not ready.
     */
    class PageLoader implements PageEditorPageViewFragment.Callback{
        private boolean mFirstTime = true; // show loading page animation at the first time
        private HashMap<Integer, Boolean> mapPageState = new HashMap<>(); // the checker of ready page;

        @Override
        public boolean isAnimationEnable() {
            return mFirstTime;
        }

        @Override
        public void loadImageDone(int position) {
            mapPageState.put(position, true);
            // Only the image of the page that is current when loading completes turns the
            // first-load animation off; images that finish for other positions leave it on.
            int currentPageIndex = mPageListEditorPresenter.getCurrentPageIndex() -1;
            if(mFirstTime && (currentPageIndex == position)) mFirstTime = false; // show loading page the first time
        }

        @Override
        public void loadImageFailed(int position) {
            mapPageState.put(position, false);
        }

        public boolean isReady(int position){
            // A missing entry yields null, so the null check keeps unreported positions from
            // unboxing and reports them as not ready.
            if(mapPageState.get(position) != null) return mapPageState.get(position).booleanValue();
            return false;
        }

    }
}
