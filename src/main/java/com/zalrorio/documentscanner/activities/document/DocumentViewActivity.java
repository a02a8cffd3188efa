/*
 * Shows one document's pages in a two-column grid and lets the user select pages to share, save to
 * the gallery, delete, or copy or move into another document, and also rename the document,
 * reorder pages and add pages from the camera or the gallery. The document id arrives as an intent
 * extra. The presenter loads that document and supplies its PageItems, which are copied into
 * listPage for the adapter; initData and reload reread the presenter after each change. Copying,
 * moving, gallery import and sharing run on one lazily started background HandlerThread. Progress
 * comes back through CopyPageHandler, DocumentBuilder and the PDF export callbacks, which drive
 * processing dialogs. Copy, move and share each span two steps, so a choice made first is kept in
 * pendingRequestAction or mShareType and read once the chooser activity or the share dialog
 * answers.
 */
package com.zalrorio.documentscanner.activities.document;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.getbase.floatingactionbutton.AddFloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.material.snackbar.Snackbar;
import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.activities.MainActivity;
import com.zalrorio.documentscanner.activities.pageeditor.PageListEditorActivity;
import com.zalrorio.documentscanner.activities.pageeditor.ReorderPagesActivity;
import com.zalrorio.documentscanner.activities.pageeditor.SinglePageRegionAdjustmentActivity;
import com.zalrorio.documentscanner.model.core.GarbageCollector;
import com.zalrorio.documentscanner.model.core.PdfExporter;
import com.zalrorio.documentscanner.model.entities.Document;
import com.zalrorio.documentscanner.presenters.document.DocumentViewPresenter;
import com.zalrorio.documentscanner.presenters.pageeditor.PageBuilder;
import com.zalrorio.documentscanner.utils.FileAndroidUtils;
import com.zalrorio.documentscanner.utils.PreferencesConstants;
import com.zalrorio.documentscanner.utils.Utils;
import com.zalrorio.documentscanner.viewcallbacks.document.DocumentViewCallback;
import com.zalrorio.documentscanner.viewcallbacks.document.PageItem;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.DocCreatorCurrentState;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.PictureTaken;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.ShareFileCallback;
import com.zalrorio.documentscanner.views.common.base.BackStackManager;
import com.zalrorio.documentscanner.views.common.base.LoadingActivity;
import com.zalrorio.documentscanner.views.common.dialogs.ConfirmDialog;
import com.zalrorio.documentscanner.views.common.dialogs.DocumentCreatorProcessingDialog;
import com.zalrorio.documentscanner.views.common.dialogs.EnterNameDialog;
import com.zalrorio.documentscanner.views.common.dialogs.ShareDocumentDialog;
import com.zalrorio.documentscanner.views.document.adapters.PageItemAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DocumentViewActivity extends LoadingActivity implements
        DocumentViewCallback, PageItemAdapter.PageItemListEventListener, View.OnClickListener,
        PopupMenu.OnMenuItemClickListener, ShareFileCallback, CompoundButton.OnCheckedChangeListener,
        ShareDocumentDialog.OnShareAction {
    /**
     * Key for the document id, both in the intents that open this screen and in the result that
     * ChooseDocumentActivity returns, which onActivityResult reads with this same key.
     */
    public static final String EXTRA_DOCUMENT_ID = "EXTRA_DOCUMENT_ID";
    public static final int REQUEST_CODE_CHOOSE_DOCUMENT = 34;
    public static final int REQUEST_CODE_CREATE_PAGE_FROM_IMPORT_GALLERY = 12323;
    /**
     * Request code used by start(), so the caller's onActivityResult receives this screen's result
     * under it.
     */
    public static final int REQUEST_CODE = 12325;
    /**
     * Private request codes that onActivityResult uses to tell the page editor's result from the
     * reorder screen's result.
     */
    private static final int REQUEST_CODE_FOR_START_PAGE_LIST_EDITOR_ACTIVITY = 1;
    private static final int REQUEST_CODE_FOR_START_REORDER_PAGES_ACTIVITY = 2;

    /**
     * Message sent by onRefresh to mainHandler, whose handleMessage calls
     * adapter.notifyDataSetChanged on the main thread.
     */
    private static final int MESSAGE_PAGES_REFRESH = 88;
    private static final int MESSAGE_PAGES_VALIDATE = 99;
    /**
     * -1 means no document; initData loads only when the id is greater than -1.
     */
    private long docId = -1;
    /**
     * Created in onPreCreate and created again by every initData call that has a document id.
     */
    public DocumentViewPresenter presenter;

    public TextView textDocName;
    private ImageView buttonEditName;
    private TextView textTotal;
    private RecyclerView recyclerViewPages;
    public PageItemAdapter adapter;
    public AppCompatCheckBox checkBoxToggleSelect;
    private ShareDocumentDialog shareDocumentDialog;
    //Button
    private View buttonShare;
    private View buttonSaveGallery;
    private View buttonDelete;
    public View buttonMore;

    private View layoutBottomOptions;
    public ImageView mBackView;

    private DividerItemDecoration dividerItemDecoration;
    /**
     * Backing list shared with every adapter that initList builds; it is cleared and refilled in
     * place rather than replaced, so the adapter keeps the same list object.
     */
    private List<PageItem> listPage;
    private ImageView mBtnPdfPreview;

    public DocumentCreatorProcessingDialog documentProcessingDialog;
    /**
     * Created only in initData when a document id is present; processAddPages hands gallery
     * results to it on the background thread.
     */
    public DocumentBuilder mDocumentBuilder;

    private FloatingActionButton mFabImportFromGallery;
    private FloatingActionButton mFabTakePicture;

    /**
     * The add-page button has two states. At rest only the collapsed button is visible; tapping it
     * reveals and expands this menu, and collapsing the menu swaps the two back in the listener
     * set up in bindEvents.
     */
    public FloatingActionsMenu mExpandedFabAddPage;
    public AddFloatingActionButton mCollapsedFabAddPage;

    private ImageView btnToRightMoreView;
    /**
     * mainHandler is bound to the main looper. mBackgroundHandler is created on first use by
     * getBackgroundHandler and its looper is quit in onDestroy.
     */
    private Handler mainHandler;
    private Handler mBackgroundHandler;
    /**
     * One shared callback for copy and move; performCopy and performMove set its type before each
     * run, so the success handler knows which follow-up to do.
     */
    public final CopyPageHandler mCopyPageHandler = new CopyPageHandler();

    /**
     * Opens this screen for a document and expects a result under REQUEST_CODE.
     */
    public static void start(Activity activity, long docId) {
        Intent intent = new Intent(activity, DocumentViewActivity.class);
        intent.putExtra(EXTRA_DOCUMENT_ID, docId);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Builds the same intent as start() but leaves launching to the caller.
     */
    public static Intent buildIntentToStartActivity(Activity activity, long docId) {
        Intent intent = new Intent(activity, DocumentViewActivity.class);
        intent.putExtra(EXTRA_DOCUMENT_ID, docId);
        return intent;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_document_view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // GarbageCollector.collect is called with this activity both here and again in onDestroy.
        GarbageCollector.get().collect(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents without a document id are ignored. Otherwise the new intent replaces the old one
        // and its document is loaded.
        if (intent == null || !intent.hasExtra(EXTRA_DOCUMENT_ID)) {
            return;
        }
        setIntent(intent);
        // The -1 default cannot apply here, because the guard above already returned when the
        // extra is missing.
        docId = intent.getLongExtra(EXTRA_DOCUMENT_ID, -1);
        reload();
    }

    @Override
    public void onPreCreate() {
        super.onPreCreate();
        presenter = new DocumentViewPresenter(this, this);
        listPage = new ArrayList<>();

        mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MESSAGE_PAGES_REFRESH) {
                    adapter.notifyDataSetChanged();
                }

                super.handleMessage(msg);
            }
        };
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        initToolbar();

        recyclerViewPages = findViewById(R.id.doc_view_list_doc);
        layoutBottomOptions = findViewById(R.id.doc_view_bottom_view);
        buttonEditName = findViewById(R.id.doc_view_edit_name);
        textTotal = findViewById(R.id.doc_view_text_total);
        textDocName = findViewById(R.id.doc_view_text_doc_name);
        checkBoxToggleSelect = findViewById(R.id.doc_view_checkbox_toggle_select);
        buttonShare = findViewById(R.id.doc_view_button_share);
        buttonSaveGallery = findViewById(R.id.doc_view_button_save_gallery);
        buttonDelete = findViewById(R.id.doc_view_button_delete);
        buttonMore = findViewById(R.id.doc_view_button_more);
        mBtnPdfPreview = findViewById(R.id.doc_view_pdf_preview);
        btnToRightMoreView = findViewById(R.id.doc_view_top_right_more);
        mFabImportFromGallery = findViewById(R.id.doc_view_fab_import_from_gallery);
        mFabTakePicture = findViewById(R.id.doc_view_fab_take_picture);
        mExpandedFabAddPage = findViewById(R.id.doc_view_fab_expanded_add_page);
        mCollapsedFabAddPage = findViewById(R.id.doc_view_btn_collapsed_add_page);
        mBackView = findViewById(R.id.doc_view_back_view);
        dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
    }

    @Override
    public void bindEvents() {
        super.bindEvents();
        buttonShare.setOnClickListener(this);
        buttonSaveGallery.setOnClickListener(this);
        buttonDelete.setOnClickListener(this);
        buttonMore.setOnClickListener(this);
        buttonEditName.setOnClickListener(this);
        btnToRightMoreView.setOnClickListener(this);
        mBackView.setOnClickListener(this);
        mFabTakePicture.setOnClickListener(this);
        mFabImportFromGallery.setOnClickListener(this);
        checkBoxToggleSelect.setOnCheckedChangeListener(this);
        mCollapsedFabAddPage.setOnClickListener(this);
        mBtnPdfPreview.setOnClickListener(this);

        // Expanding and collapsing both clear the waiting flag that the collapsed-button click
        // set, so page clicks work again. On collapse the expanded menu is hidden and the
        // collapsed button shown again.
        mExpandedFabAddPage.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                setWaitingForShowingWindow(false);
            }

            @Override
            public void onMenuCollapsed() {
                setWaitingForShowingWindow(false);

                mExpandedFabAddPage.setVisibility(View.INVISIBLE);
                mCollapsedFabAddPage.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onPostCreate() {
        initData();
        initList();
    }

    @Override
    public void onRefresh() {
        // Posts rather than notifying the adapter directly, so callers on background threads never
        // touch the RecyclerView.
        mainHandler.sendEmptyMessage(MESSAGE_PAGES_REFRESH);
    }

    @Override
    public void onValidateData() {
        mainHandler.sendEmptyMessage(MESSAGE_PAGES_VALIDATE);
    }

    //Toolbar
    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    //Initalization
    private void initData() {
        // Reads the id from the current intent; onNewIntent has already replaced that intent by
        // the time reload runs.
        docId = getIntent().getLongExtra(EXTRA_DOCUMENT_ID, -1);

        // Without a document id, nothing is loaded and listPage stays empty.
        if (docId > -1) {
            presenter = new DocumentViewPresenter(this, this);
            mDocumentBuilder = new DocumentBuilder();
            presenter.load(docId);

            // A null current document means the id no longer resolves, for example after deletion.
            // A toast is shown, and when BackStackManager reports no previous activity,
            // MainActivity is started with NEW_TASK and CLEAR_TOP before this screen finishes, so
            // finishing does not close the app's last screen.
            if (presenter.getCurrentDocument() == null) {
                Toast.makeText(this, getResources().getString(R.string.error_message_document_is_deleted), Toast.LENGTH_SHORT).show();
                if (BackStackManager.getPrevActivityName() == null){
                    Intent intent = new Intent(DocumentViewActivity.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                finish();
                return;
            }

            // The list is refilled in place and the page total is updated from the freshly loaded
            // presenter.
            listPage.clear();
            listPage.addAll(presenter.getListPageItems());
            textDocName.setText(presenter.getCurrentDocument().getName());
            refreshInfoComponent();
        }
    }

    /**
     * Repeats initData's loading steps with the existing presenter and docId, then rebuilds the
     * adapter. Called after delete, move, copy, gallery import, reorder and a new intent, it
     * always returns the screen to non-selecting mode, because initList turns that mode off.
     */
    public void reload() {
        presenter.load(docId);

        if (presenter.getCurrentDocument() == null) {
            Toast.makeText(this, getResources().getString(R.string.error_message_document_is_deleted), Toast.LENGTH_SHORT).show();
            if (BackStackManager.getPrevActivityName() == null){
                Intent intent = new Intent(DocumentViewActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
            return;
        }

        listPage.clear();
        listPage.addAll(presenter.getListPageItems());
        textDocName.setText(presenter.getCurrentDocument().getName());
        refreshInfoComponent();
        initList();
    }

    /**
     * A new adapter is built on each call over the shared listPage, laid out as a two-column grid.
     * Top and side padding are set from main_list_padding, while the existing bottom padding is
     * kept.
     */
    private void initList() {
        adapter = new PageItemAdapter(this, listPage, this);
        int padding = getResources().getDimensionPixelSize(R.dimen.main_list_padding);
        recyclerViewPages.removeItemDecoration(dividerItemDecoration);
        recyclerViewPages.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerViewPages.setPadding(padding, padding, padding, recyclerViewPages.getPaddingBottom());
        recyclerViewPages.setAdapter(adapter);
        onDocumentSelectingModeToggled(false);
    }

    public void refreshInfoComponent() {
        // Formats doc_view_total with the presenter's current item count; for example, a document
        // with 5 pages passes 5 to the format string.
        textTotal.setText(String.format(getString(R.string.doc_view_total), presenter.getListPageItems().size()));
    }

    //Events
    private void selectAll() {
        // The checkbox is updated silently first, because a normal setChecked would call
        // onCheckedChanged and re-enter selectAll.
        toggleSelectButtonStateOnly(true);

        for (PageItem item : presenter.getListPageItems()) {
            item.setSelected(true);
        }

        adapter.setSelectingMode(true);
        onDocumentSelectingModeToggled(true);
    }

    /**
     * Public because the menu, back, save, share and copy paths all end by leaving selecting mode
     * through here.
     */
    public void deselectAll() {
        toggleSelectButtonStateOnly(false);

        for (PageItem item : presenter.getListPageItems()) {
            item.setSelected(false);
        }

        adapter.setSelectingMode(false);
        onDocumentSelectingModeToggled(false);
    }

    private void showMoreMenu() {
        // The ContextThemeWrapper applies the PopUp style to the popup. This menu, for copy and
        // move, is anchored on the bottom bar's more button.
        Context contextThemeWrapper = new ContextThemeWrapper(this, R.style.PopUp);
        PopupMenu popup = new PopupMenu(contextThemeWrapper, buttonMore);
        popup.inflate(R.menu.doc_view);
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    /**
     * The second popup is anchored on the top-right button and offers PDF settings, share-all and
     * manual sorting; both popups report to onMenuItemClick.
     */
    private void showRightMoreMenu() {
        Context contextThemeWrapper = new ContextThemeWrapper(this, R.style.PopUp);
        PopupMenu popup = new PopupMenu(contextThemeWrapper, btnToRightMoreView);
        popup.inflate(R.menu.menu_doc_view_right_more_btn);
        popup.setOnMenuItemClickListener(this);
        popup.show();

    }

    @Override
    public void onDocumentSelectingModeToggled(boolean on) {
        layoutBottomOptions.setVisibility(on ? View.VISIBLE : View.GONE);

        if (on) {
            mExpandedFabAddPage.collapse();
            mCollapsedFabAddPage.setVisibility(View.INVISIBLE);
            mExpandedFabAddPage.setVisibility(View.INVISIBLE);
        } else {
            mCollapsedFabAddPage.setVisibility(View.VISIBLE);
            mExpandedFabAddPage.setVisibility(View.INVISIBLE);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDocumentItemClick(PageItem pageItem, int position) {
        // The waiting flag set here blocks further taps while the page editor is being opened, so
        // a double tap cannot start it twice.
        if (pageItem != null && !isWaitingForShowingWindow()) {
            mExpandedFabAddPage.collapse();
            setWaitingForShowingWindow(true);

            Intent intent = new Intent(DocumentViewActivity.this, PageListEditorActivity.class);
            // The editor receives the page's document id and page id. Its result, under request
            // code 1, makes onActivityResult reload the data and restore the scroll position.
            intent.putExtra("DOC_ID_KEY", pageItem.getPage().getDocId());
            intent.putExtra("PAGE_ID_KEY", pageItem.getPage().getId());
            startActivityForResult(intent, REQUEST_CODE_FOR_START_PAGE_LIST_EDITOR_ACTIVITY);
        }
    }

    private void importPageFromGallery() {
        // The chosen image paths come back in onActivityResult under
        // REQUEST_CODE_CREATE_PAGE_FROM_IMPORT_GALLERY.
        Intent importGalleryIntent = new Intent(this, ImageChooserActivity.class);
        startActivityForResult(importGalleryIntent, REQUEST_CODE_CREATE_PAGE_FROM_IMPORT_GALLERY);
    }

    @Override
    public void onDocumentItemSelect(PageItem pageItem, int position) {
        int totalSelected = presenter.countSelected();

        if (totalSelected == 0) {
            toggleSelectButtonStateOnly(false);
            deselectAll();
            return;
        }

        if (!pageItem.isSelected()) {
            toggleSelectButtonStateOnly(false);
        }

        if (totalSelected == presenter.getListPageItems().size()) {
            toggleSelectButtonStateOnly(true);
        }
    }

    /**
     * Detaches the listener around setChecked, so changing the box's look does not call
     * onCheckedChanged and select or deselect every page.
     */
    public void toggleSelectButtonStateOnly(boolean selected) {
        checkBoxToggleSelect.setOnCheckedChangeListener(null);
        checkBoxToggleSelect.setChecked(selected);
        checkBoxToggleSelect.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.doc_view_button_share:
                // The dialog instance is reused across taps on the bottom share button.
                if (null == shareDocumentDialog) {
                    shareDocumentDialog = new ShareDocumentDialog();
                }
                // OPTION makes onShareAction share only the selected pages. The size summary from
                // calculatorSizeListSelected reaches the dialog as its DATA_SHARE_DIALOG argument.
                mShareType = ShareType.OPTION;
                String configShare = presenter.calculatorSizeListSelected();
                Bundle data = new Bundle();
                data.putString("DATA_SHARE_DIALOG", configShare);
                shareDocumentDialog.setArguments(data);
                // Returns without showing again when the dialog is already visible.
                if (!shareDocumentDialog.isHidden() && !shareDocumentDialog.isDetached() && shareDocumentDialog.isVisible())
                    return;
                shareDocumentDialog.show(getSupportFragmentManager(), ShareDocumentDialog.class.getSimpleName());
                break;
            case R.id.doc_view_button_save_gallery:
                // After saving, the screen leaves selecting mode.
                presenter.saveToGallery();
                deselectAll();
                break;
            case R.id.doc_view_button_delete:
                delete();
                break;
            case R.id.doc_view_button_more:
                showMoreMenu();
                break;
            case R.id.doc_view_btn_collapsed_add_page:
                // Swaps the collapsed button for the expanded menu and expands it. The waiting
                // flag set here is cleared again by onMenuExpanded.
                setWaitingForShowingWindow(true);
                mExpandedFabAddPage.setVisibility(View.VISIBLE);
                mCollapsedFabAddPage.setVisibility(View.INVISIBLE);
                mExpandedFabAddPage.expand();
                break;
            case R.id.doc_view_edit_name:
                showRenameDialog();
                break;
            case R.id.doc_view_pdf_preview:
                // Opens the PDF preview for the loaded document, with the waiting flag set to
                // block other launches meanwhile.
                setWaitingForShowingWindow(true);
                PdfPreviewActivity.start(this, presenter.getCurrentDocument().getId());
                break;
            case R.id.doc_view_back_view:
                onBackPressed();
                break;
            case R.id.doc_view_top_right_more:
                showRightMoreMenu();
                break;
            case R.id.doc_view_fab_import_from_gallery:
                setWaitingForShowingWindow(true);
                mExpandedFabAddPage.collapse();
                importPageFromGallery();
                break;
            case R.id.doc_view_fab_take_picture:
                setWaitingForShowingWindow(true);
                mExpandedFabAddPage.collapse();
                // Records this document's id in DocCreatorCurrentState as the insert target before
                // starting the camera screen.
                DocCreatorCurrentState.changeStateToInsertNewPage(presenter.getCurrentDocument().getId());
                DocCreatorActivity.startActivity(this);
                break;
        }
    }

    private void startReorderPagesActivity() {
        // A RESULT_OK from the reorder screen makes onActivityResult post a reload.
        setWaitingForShowingWindow(true);
        Intent intent = new Intent(DocumentViewActivity.this, ReorderPagesActivity.class);
        intent.putExtra(ReorderPagesActivity.DOC_ID_KEY, presenter.getCurrentDocument().getId());
        startActivityForResult(intent, REQUEST_CODE_FOR_START_REORDER_PAGES_ACTIVITY);
    }

    private void showRenameDialog() {
        // The dialog is prefilled with the current name. After confirmation, the label is set from
        // the presenter's document rather than from the typed text, so it shows what the presenter
        // stored.
        EnterNameDialog enterNameDialog = EnterNameDialog.newInstance(
                getString(R.string.dialog_enter_name_title_rename), presenter.getCurrentDocument().getName());
        enterNameDialog.setActionListener(new EnterNameDialog.RenameDialogListener() {
            @Override
            public void onDialogNameConfirmed(EnterNameDialog dialog, String name) {
                presenter.renameDocument(name);
                textDocName.setText(presenter.getCurrentDocument().getName());
            }
        });
        enterNameDialog.show(getSupportFragmentManager(), "EnterNameDialog");
    }

    private void delete() {
        // Deletes the selected pages after confirmation. If nothing is selected it shows a toast
        // instead. A document left with no pages closes this screen; otherwise reload rebuilds the
        // list.
        ConfirmDialog confirmDialog = ConfirmDialog.newInstance(getResources().getString(R.string.dialog_delete_title),
                getResources().getString(R.string.dialog_delete_multi_page_message), false);
        confirmDialog.setActionListener(new ConfirmDialog.ActionListener() {
            @Override
            public void onOkButtonClicked() {
                if (presenter.countSelected() > 0) {
                    presenter.delete(presenter.getSelectedItems());
                    if (presenter.getListPageItems().size() == 0) {
                        finish();
                        return;
                    }
                    reload();
                } else {
                    showNoSelectedToast();
                }

                if (presenter.getListPageItems().size() == 0) {
                    finish();
                } else {
                    // setChecked runs with the listener attached, so if the box was checked,
                    // onCheckedChanged calls deselectAll.
                    checkBoxToggleSelect.setChecked(false);
                }
            }

            @Override
            public void onCancelButtonClicked() {

            }
        });
        confirmDialog.show(getSupportFragmentManager(), ConfirmDialog.class.getSimpleName());
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.doc_view_copy:
                copy();
                break;
            case R.id.doc_view_move:
                move();
                break;
            case R.id.doc_view_right_more_pdf_setting:
                // The PDF settings screen receives the id from the current intent extra, -1 when
                // it is missing.
                PDFSettingActivity.start(this, getIntent().getLongExtra(EXTRA_DOCUMENT_ID, -1));
                break;
            case R.id.doc_view_right_more_share:
                showDialogShare();
                break;
            case R.id.doc_view_right_more_manual_sorting:
                startReorderPagesActivity();
                break;
        }
        return false;
    }

    //Handle View Behaviours
    private void move() {
        // Only records the request and opens the document chooser. The move itself runs when
        // onActivityResult passes the chosen id to processPendingRequest.
        if (presenter.countSelected() > 0) {
            pendingRequestAction = PendingRequestAction.MOVE;
            ChooseDocumentActivity.start(DocumentViewActivity.this, REQUEST_CODE_CHOOSE_DOCUMENT, false);
        } else {
            showNoSelectedToast();
        }
    }

    private void copy() {
        if (presenter.countSelected() > 0) {
            pendingRequestAction = PendingRequestAction.COPY;
            ChooseDocumentActivity.start(DocumentViewActivity.this, REQUEST_CODE_CHOOSE_DOCUMENT, false);
        } else {
            showNoSelectedToast();
        }
    }

    /**
     * Runs the copy or move recorded before the chooser opened. It does nothing when no request is
     * pending; the id is -1 if the chooser returned none.
     */
    private void processPendingRequest(final long documentId) {
        if (pendingRequestAction == null) return;
        switch (pendingRequestAction) {
            case COPY: {
                performCopy(documentId);
                break;
            }
            case MOVE: {
                performMove(documentId);
                break;
            }
            default:
        }
    }

    private void performMove(final long documentId) {
        // The type must be set before posting, because the presenter reports through
        // mCopyPageHandler and its success handler branches on this type.
        mCopyPageHandler.setType(CopyPageHandler.MOVE_TYPE);
        getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                // Runs on the background thread; the presenter reports preparation, progress and
                // the outcome through mCopyPageHandler.
                presenter.move(presenter.getSelectedItems(), presenter.findDocument(documentId), mCopyPageHandler);
                Snackbar.make(buttonMore, getString(R.string.main_message_moved_completed), Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    private void performCopy(final long documentId) {
        mCopyPageHandler.setType(CopyPageHandler.COPY_TYPE);
        getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                // Same flow as performMove, with the copy type and the presenter's copy operation.
                presenter.copy(presenter.getSelectedItems(), presenter.findDocument(documentId), mCopyPageHandler);
                Snackbar.make(buttonMore, getString(R.string.main_message_copied_completed), Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (adapter.isSelectingMode()) {
            deselectAll();
            return;
        }

        if (BackStackManager.getPrevActivityName() == null){
            Intent intent = new Intent(DocumentViewActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        if (id == R.id.doc_view_checkbox_toggle_select) {
            if (isChecked) {
                selectAll();
            } else {
                deselectAll();
            }
        }
    }

    public void showNoSelectedToast() {
        Toast.makeText(this, R.string.no_page_selected, Toast.LENGTH_SHORT).show();
    }

    private void processAddPages(final Intent intent) {
        // Nothing is posted when the list is missing or empty. Otherwise DocumentBuilder reads the
        // remaining extras from the same intent on the background thread.
        ArrayList<String> images = intent.getStringArrayListExtra("KEY_IMAGE_PATH_LIST");
        if (images != null && images.size() != 0) {
            getBackgroundHandler().post(new Runnable() {
                @Override
                public void run() {
                    mDocumentBuilder.handle(intent);
                }
            });
        }
    }

    @Override
    public void onPdfExportStarted(final int total) {
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The export dialog has no cancel button and no listener; onPdfExportingUpdate and
                // the success and failure callbacks rely on the instance stored here.
                documentProcessingDialog = new DocumentCreatorProcessingDialog.Builder(total)
                        .setShowCancelButton(false)
                        .build();
                documentProcessingDialog.setListener(null);
                documentProcessingDialog.show(getSupportFragmentManager(), "DocumentProcessingDialo");

            }
        });
        Log.d("pdfexport", "onPdfExportStarted");
    }

    @Override
    public void onPdfExportingUpdate(final int done) {
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                documentProcessingDialog.setCountFileDone(done);
            }
        });
    }

    @Override
    public void onPdfExportSuccess(List<PdfExporter.PdfInfo> results) {
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                documentProcessingDialog.dismiss();
            }
        });
    }

    @Override
    public void onPdfExportFailed(String errorMessage) {
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                documentProcessingDialog.dismiss();
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        GarbageCollector.get().collect(this);

        if (mBackgroundHandler != null) {
            if (Build.VERSION.SDK_INT >= 18) {
                mBackgroundHandler.getLooper().quitSafely();
            } else {
                mBackgroundHandler.getLooper().quit();
            }

            mBackgroundHandler = null;
        }
    }

    /**
     * Receives progress from the presenter's copy and move. A dialog is shown and updated only
     * when nonblocking is true, and on success each type runs its own follow-up.
     */
    class CopyPageHandler implements PageCopyCallback {
        private DocumentCreatorProcessingDialog mPageCopyDialog;
        private int mType = COPY_TYPE;
        static final int COPY_TYPE = 1;
        static final int MOVE_TYPE = 2;

        @Override
        public void onPagesCopyPrepare(boolean nonblocking, int total) {
            if (nonblocking) {
                if (mPageCopyDialog != null) {
                    mPageCopyDialog.dismiss();
                }

                String title = mType == COPY_TYPE ? getString(R.string.copying) : getString(R.string.moving);
                mPageCopyDialog = new DocumentCreatorProcessingDialog.Builder(total)
                        .setTitle(title)
                        .build();
                mPageCopyDialog.show(getSupportFragmentManager(), DocumentCreatorProcessingDialog.class.getSimpleName());
            }
        }

        @Override
        public void onPagesCopying(boolean nonblocking, int done) {
            if (nonblocking) {
                // Updates the done count on the dialog that onPagesCopyPrepare created.
                mPageCopyDialog.setCountFileDone(done);
            }
        }

        @Override
        public void onPagesCopySuccess(boolean nonblocking) {
            if (nonblocking && mPageCopyDialog != null) {
                mPageCopyDialog.dismiss();
            }

            if (mType == MOVE_TYPE) {
                refreshInfoComponent();
                reload();

                if (presenter.getListPageItems().size() == 0) {
                    finish();
                } else {
                    toggleSelectButtonStateOnly(false);
                }
            }

            if (mType == COPY_TYPE) {
                pendingRequestAction = null;

                if (adapter.isSelectingMode()) {
                    deselectAll();
                }

                refreshInfoComponent();
                reload();
                toggleSelectButtonStateOnly(false);
            }
        }

        @Override
        public void onPagesCopyFailed(boolean nonblocking) {
            if (nonblocking && mPageCopyDialog != null) {
                mPageCopyDialog.dismiss();
            }

            pendingRequestAction = null;

            if (adapter.isSelectingMode()) {
                deselectAll();
            }
        }

        /**
         * Values other than the two constants are ignored; for example, setType(3) keeps the
         * previous type.
         */
        public void setType(int type) {
            if (type == COPY_TYPE || type == MOVE_TYPE) {
                mType = type;
            }
        }
    }

    /**
     * Turns the image paths that the gallery chooser returned into pages of this document. It also
     * acts as the presenter's progress callback for importing several images.
     */
    class DocumentBuilder implements DocumentViewPresenter.BuildDocFromListImagePathCallback {
        private DocumentCreatorProcessingDialog mWaitingForCreatingDocFromGalleryDialog;

        public DocumentBuilder() {
        }

        public void handle(final Intent intent) {
            // Auto crop defaults to true. The color mode stays ORIGINAL when the extra is absent
            // or empty; otherwise it is parsed with valueOf, which throws IllegalArgumentException
            // for a name that is not a constant.
            ArrayList<String> images = intent.getStringArrayListExtra("KEY_IMAGE_PATH_LIST");
            boolean autoCrop = intent.getBooleanExtra("KEY_AUTO_CROP", true);
            String pageColorModeStr = intent.getStringExtra("KEY_PAGE_COLOR_MODE");
            PreferencesConstants.PageColorMode pageColorMode = PreferencesConstants.PageColorMode.ORIGINAL;
            if (pageColorModeStr != null && !pageColorModeStr.isEmpty()) {
                pageColorMode = PreferencesConstants.PageColorMode.valueOf(pageColorModeStr);
            }

            // handle runs on the background thread, so the loading dialog is shown through
            // mBackView.post. A single image goes to the region adjustment screen for manual
            // cropping; several images are added in one batch by the presenter.
            if (images.size() == 1) {
                mBackView.post(new Runnable() {
                    @Override
                    public void run() {
                        showLoadingDialog();
                    }
                });
                PictureTaken pictureTaken = PageBuilder.get().buildPictureTaken(
                        images.get(0), false, true);
                hideLoadingDialog();

                // The insert target is set to the current document before the adjustment screen
                // starts.
                Document currentDocument = presenter.getCurrentDocument();
                Intent adjustmentIntent = new Intent(DocumentViewActivity.this, SinglePageRegionAdjustmentActivity.class);
                adjustmentIntent.putExtra("PICTURE_TAKEN_KEY", pictureTaken);
                DocCreatorCurrentState.changeStateToInsertNewPage(currentDocument.getId());
                startActivity(adjustmentIntent);
            } else {
                presenter.addPageFromImportGallery(images, autoCrop, pageColorMode, this);
            }
        }

        @Override
        public void onPrepared(int total) {
            if (mWaitingForCreatingDocFromGalleryDialog != null) {
                mWaitingForCreatingDocFromGalleryDialog.dismiss();
            }

            mWaitingForCreatingDocFromGalleryDialog = DocumentCreatorProcessingDialog.newInstance(total);
            mWaitingForCreatingDocFromGalleryDialog.show(getSupportFragmentManager(), DocumentCreatorProcessingDialog.class.getSimpleName());
        }

        @Override
        public void onDone(Document document) {
            if (mWaitingForCreatingDocFromGalleryDialog != null) {
                mWaitingForCreatingDocFromGalleryDialog.dismiss();
            }

            reload();
        }

        @Override
        public void onFailed() {
            if (mWaitingForCreatingDocFromGalleryDialog != null) {
                mWaitingForCreatingDocFromGalleryDialog.dismiss();
            }

            refreshInfoComponent();
            toggleSelectButtonStateOnly(false);
            Toast.makeText(DocumentViewActivity.this, R.string.document_view_message_add_pages_failed, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onProcess(int done, int total) {
            // Progress is written to the dialog that onPrepared created.
            mWaitingForCreatingDocFromGalleryDialog.setCountFileDone(done);
        }

        @Override
        public boolean isCancelled() {
            return mWaitingForCreatingDocFromGalleryDialog != null && mWaitingForCreatingDocFromGalleryDialog.isCancelled();
        }

        @Override
        public void onCancelled() {
            if (mWaitingForCreatingDocFromGalleryDialog != null) {
                mWaitingForCreatingDocFromGalleryDialog.dismiss();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_FOR_START_PAGE_LIST_EDITOR_ACTIVITY) {
            int state = recyclerViewPages.computeVerticalScrollOffset();
            initData();
            initList();
            recyclerViewPages.scrollToPosition(0);
            recyclerViewPages.scrollBy(0, state);
        } else if (requestCode == REQUEST_CODE_FOR_START_REORDER_PAGES_ACTIVITY) {
            if (resultCode == Activity.RESULT_OK) {
                // Posted to the view's queue, so the reload runs on the main thread after this
                // result has been delivered.
                mBackView.post(new Runnable() {
                    @Override
                    public void run() {
                        reload();
                    }
                });
            }
        } else if (requestCode == REQUEST_CODE_CHOOSE_DOCUMENT) {
            // The chooser's result carries the target document id under EXTRA_DOCUMENT_ID.
            if (data != null && resultCode == Activity.RESULT_OK) {
                processPendingRequest(data.getLongExtra(EXTRA_DOCUMENT_ID, -1));
            }
        } else {
            switch (requestCode) {
                case REQUEST_CODE_CREATE_PAGE_FROM_IMPORT_GALLERY:
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        ArrayList<String> imagePaths = data.getStringArrayListExtra("KEY_IMAGE_PATH_LIST");
                        if (imagePaths != null) {
                            processAddPages(data);
                        }
                    }

                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Null until a share dialog opens. The bottom share button sets OPTION and the top-right menu
     * sets ALL; onShareAction reads it.
     */
    public ShareType mShareType = null;

    enum ShareType {
        OPTION, ALL
    }

    @Override
    public void onShareAction(final int format, int shareType) {
        if (mShareType != null) {
            if (format == ShareDocumentDialog.ACTION_SHARE_PDF) {
                getBackgroundHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mShareType == ShareType.OPTION) {
                                presenter.shareSelectedPages(DocumentViewActivity.this, Type.PDF);
                            } else {
                                presenter.shareAllPages(DocumentViewActivity.this, Type.PDF);
                            }
                        } catch (IOException e) {
                            hideLoadingDialog();
                        }
                    }
                });

            } else if (format == ShareDocumentDialog.ACTION_SHARE_JPG) {
                showLoadingDialog();
                getBackgroundHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mShareType == ShareType.OPTION) {
                                presenter.shareSelectedPages(DocumentViewActivity.this, Type.IMAGE);
                            } else {
                                presenter.shareAllPages(DocumentViewActivity.this, Type.IMAGE);
                            }
                        } catch (IOException e) {
                            hideLoadingDialog();
                        }
                    }
                });

            }
        }
    }

    @Override
    public void onSharingFile(List<File> listFile, Type type) {

        if (type == Type.IMAGE) {
            try {
                Utils.shareListIDocument(DocumentViewActivity.this, listFile);
            } catch (Exception e) {
            }
        }
        if (type == Type.PDF) {
            final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            ArrayList<Uri> uris = new ArrayList<>();

            for (File file : listFile) {
                Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", file);
                if (uri == null) {
                    uri = FileAndroidUtils.getUriFromContentResolver(this, file);
                }

                // setDataAndType runs on every pass, so the intent's data ends as the last file's
                // URI, while all URIs travel in EXTRA_STREAM.
                intent.setDataAndType(uri, "application/pdf");
                uris.add(uri);
            }

            // The chooser opens only when at least one URI was built. Afterwards deselectAll is
            // posted to the main thread whatever the type.
            if (uris.size() > 0) {
                intent.putExtra(Intent.EXTRA_STREAM, uris);
                startActivity(Intent.createChooser(intent, "Share PDF"));
            }
        }
        mBackView.post(new Runnable() {
            @Override
            public void run() {
                deselectAll();
            }
        });
    }

    private void showDialogShare() {
        // Unlike the bottom share button, this path builds a new dialog each time and passes the
        // size summary of the whole document.
        mShareType = ShareType.ALL;
        this.shareDocumentDialog = new ShareDocumentDialog();
        Bundle data = new Bundle();
        data.putString("DATA_SHARE_DIALOG", presenter.calculatorSizeDoc());
        shareDocumentDialog.setArguments(data);
        if (shareDocumentDialog.isHidden() || shareDocumentDialog.isDetached() || !shareDocumentDialog.isVisible()) {
            shareDocumentDialog.show(getSupportFragmentManager(), ShareDocumentDialog.class.getSimpleName());
        }
    }


    /**
     * Starts one HandlerThread on first use. Every background task in this screen is posted to it,
     * so they run one at a time in the order they were posted.
     */
    public Handler getBackgroundHandler() {
        if (mBackgroundHandler == null) {
            HandlerThread thread = new HandlerThread("DocumentViewActivity background");
            thread.start();
            mBackgroundHandler = new Handler(thread.getLooper());
        }

        return mBackgroundHandler;
    }

    /**
     * Set by copy() or move() before the chooser opens, and cleared after a successful copy or any
     * failed copy or move.
     */
    public PendingRequestAction pendingRequestAction;

    enum PendingRequestAction {
        MOVE, COPY
    }
}
