/*
 * Runs the main document browser screen. It lists the folders and documents of the current folder
 * through DocumentListPresenter and keeps a breadcrumb of the folders opened so far. It handles
 * selection, search, tag filtering, share, rename, delete, copy, move, merge and locking on the
 * chosen items. Long operations run on a worker Thread or a lazily created HandlerThread and send
 * MESSAGE_PROCESS_* codes to processHandler on the main looper, which updates dialogs and the
 * list. pendingRequestAction ties a started copy, move, merge or delete to its result, and
 * DocumentLocker asks for a password before actions on locked documents and then replays them.
 */
package com.zalrorio.documentscanner.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.activities.document.ChooseDocumentActivity;
import com.zalrorio.documentscanner.activities.document.DocCreatorActivity;
import com.zalrorio.documentscanner.activities.document.DocumentViewActivity;
import com.zalrorio.documentscanner.activities.document.ImageChooserActivity;
import com.zalrorio.documentscanner.activities.document.SettingActivity;
import com.zalrorio.documentscanner.activities.document.TagEditorActivity;
import com.zalrorio.documentscanner.activities.document.TaggerActivity;
import com.zalrorio.documentscanner.activities.pageeditor.SinglePageRegionAdjustmentActivity;
import com.zalrorio.documentscanner.model.core.Authentication;
import com.zalrorio.documentscanner.model.core.GarbageCollector;
import com.zalrorio.documentscanner.model.core.LocalStorageManager;
import com.zalrorio.documentscanner.model.core.PdfExporter;
import com.zalrorio.documentscanner.model.entities.Document;
import com.zalrorio.documentscanner.model.entities.Folder;
import com.zalrorio.documentscanner.presenters.document.DocumentListPresenter;
import com.zalrorio.documentscanner.presenters.pageeditor.DocBuilder;
import com.zalrorio.documentscanner.presenters.pageeditor.PageBuilder;
import com.zalrorio.documentscanner.ui.common.MainTagSpinner;
import com.zalrorio.documentscanner.utils.FileAndroidUtils;
import com.zalrorio.documentscanner.utils.PreferencesConstants;
import com.zalrorio.documentscanner.utils.PreferencesHelper;
import com.zalrorio.documentscanner.utils.Utils;
import com.zalrorio.documentscanner.viewcallbacks.IDocumentListViewCallback;
import com.zalrorio.documentscanner.viewcallbacks.document.DocumentItem;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.DocCreatorCurrentState;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.PictureTaken;
import com.zalrorio.documentscanner.views.common.adapters.DocumentItemAdapter;
import com.zalrorio.documentscanner.views.common.adapters.MainNavigationAdapter;
import com.zalrorio.documentscanner.views.common.adapters.MainTagAdapter;
import com.zalrorio.documentscanner.views.common.base.PermissionsActivity;
import com.zalrorio.documentscanner.views.common.dialogs.ConfirmDialog;
import com.zalrorio.documentscanner.views.common.dialogs.DocumentCreatorProcessingDialog;
import com.zalrorio.documentscanner.views.common.dialogs.EnterNameDialog;
import com.zalrorio.documentscanner.views.common.dialogs.LoadingDialog;
import com.zalrorio.documentscanner.views.common.dialogs.ProcessingDialog;
import com.zalrorio.documentscanner.views.common.dialogs.ShareDocumentDialog;
import com.zalrorio.documentscanner.views.common.dialogs.SortBottomSheetDialog;
import com.zalrorio.documentscanner.views.security.dialogs.ConfirmPasswordDialog;
import com.zalrorio.documentscanner.views.security.dialogs.RequestNotHavePasswordDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity implements every listener itself, so the presenter, list adapter, dialogs, PDF
 * exporter and billing processor all call back into this one object and share its fields, such as
 * currentFolder, adapter and processHandler.
 */
public class MainActivity extends PermissionsActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        IDocumentListViewCallback,
        DocumentItemAdapter.DocumentItemListEventListener,
        View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        PopupMenu.OnMenuItemClickListener,
        SortBottomSheetDialog.SortEventListener,
        ShareDocumentDialog.OnShareAction,
        ProcessingDialog.ProcessingDialogListener,
        MainNavigationAdapter.MainNavigationListener,
        PdfExporter.PdfExportCallback,
        DocumentCreatorProcessingDialog.DocumentProcessingDialogListener,
        BillingProcessor.IBillingHandler {

    private static final String TAG = "MainActivity";
    /**
     * Request codes passed to startActivityForResult. onActivityResult uses them to tell which
     * screen returned; the two tag screens share a single branch there.
     */
    private static final int REQUEST_CODE_TO_START_TAGGER_ACTIVITY = 1;
    private static final int REQUEST_CODE_TO_START_TAG_EDITOR_ACTIVITY = 2;
    public static final int REQUEST_CODE_CREATE_DOCUMENT_FROM_IMPORT_GALLERY = 3;
    public static final int REQUEST_CODE_CHOOSE_DOCUMENT = 33;
    /**
     * Values for Message.what, handled only by processHandler. MESSAGE_PROCESS_CANCELED has the
     * same value as REQUEST_CODE_CHOOSE_DOCUMENT, but one is only compared with msg.what and the
     * other with requestCode, so the two never meet.
     */
    public static final int MESSAGE_PROCESS_UPDATE = 10;
    public static final int MESSAGE_PROCESS_STARTED = 11;
    public static final int MESSAGE_PROCESS_FINISH = 22;
    public static final int MESSAGE_PROCESS_CANCELED = 33;
    public static final int MESSAGE_PROCESS_REFRESH = 44;
    public static final int MESSAGE_PROCESS_VALIDATE = 55;
    public static final int MESSAGE_PROCESS_FAILED = 66;
    /**
     * Static, so every instance of the activity and the static showInterstitial share one ad
     * object; onDestroy sets it back to null and onResume creates it again when needed.
     */
    private static InterstitialAd interstitialAd;
    public NavigationView navigationView;
    /**
     * Remembers which bulk operation is in flight between starting a chooser or worker and the
     * MESSAGE_PROCESS_FINISH message. The finish handler switches on it, and finish, failure, a
     * cancelled chooser or a refused move reset it to null.
     */
    public PendingRequestAction pendingRequestAction;
    public MainTagSpinner spinnerTag;
    public DrawerLayout drawerLayout;
    public TextView textTotal;
    public TextView textSelectedCount;
    /**
     * Main-looper handler created in initBackgroundProcessors; worker threads send it progress and
     * result messages so every UI change happens on the main thread.
     */
    public Handler processHandler;
    /**
     * The runnable and thread of the latest copy, move, delete or merge; each new operation
     * interrupts the previous thread before replacing both.
     */
    public Runnable processingRunnable;
    public Thread processingThread;
    public ProcessingDialog processingDialog;
    public LoadingDialog mLoadingDialog;
    public View buttonMore;
    public View buttonLock;
    /**
     * Item whose own share action opened the share dialog; onShareAction reads it when typeShare
     * is 3 instead of using the whole selection.
     */
    public DocumentItem documentItemChooise;
    public Folder currentFolder;
    public DocumentItemAdapter adapter;
    public View viewEmptyList;
    public RelativeLayout mListEmptyGroupView;
    public boolean isSearching = false;
    public boolean isTogglingViewType = false;
    /**
     * When false, MESSAGE_PROCESS_STARTED, UPDATE and the dismiss steps skip
     * documentProcessingDialog. Delete and merge set it false so only the loading dialog shows;
     * the finish, cancel and fail handlers always set it back to true.
     */
    public boolean mAllowShowingDocumentProcessingDialog = true;
    public Handler mMainThread = new Handler(Looper.getMainLooper());
    public RequestNotHavePasswordDialog requestNotHavePasswordDialog;
    public DocumentCreatorProcessingDialog documentProcessingDialog;
    public DocumentListPresenter mDocumentListPresenter;
    public View layoutToggles;
    /**
     * Owns the lock state machine shared by the item callbacks, bottom buttons and the more menu.
     */
    private final DocumentLocker documentLocker = new DocumentLocker();
    private Toolbar toolbar;
    private ActionBarDrawerToggle actionBarDrawerToggle;
    private AppCompatCheckBox checkBoxToggleSelect;
    private ImageView buttonNewScan;
    private View buttonShare, buttonTag, buttonDelete;
    private View layoutBottomOptions;
    private ImageView buttonToggleViewType;
    private RecyclerView recyclerViewDocument;
    private RecyclerView recyclerViewNavigation;
    /**
     * Breadcrumb shown by mainNavigationAdapter. After a reset it holds a single null entry
     * standing for the root, and each opened folder adds one DocumentItem after it.
     */
    private List<DocumentItem> exploreTree;
    /**
     * True while the root is shown; onBackPressed uses it to choose between the exit confirmation
     * and going up one folder.
     */
    private boolean isInRoot = true;
    private Menu mainMenu;
    private SearchView searchView;
    private boolean isUsingGrid;
    private MenuItem searchMenuItem;
    private DividerItemDecoration dividerItemDecoration;
    /**
     * Adapter position of the last opened item; backFolder scrolls back to it after returning to
     * the parent list.
     */
    private int lastSelectedIndex;
    private SharedPreferences prefs;
    /**
     * Set once setup has run, so onResume does not rebuild the presenter and list a second time
     * after onPostCreate already did.
     */
    private boolean mDataLoaded = false;
    private ShareDocumentDialog shareDocumentDialog;
    private SharedPreferences update_prefs;
    private BillingProcessor bp;
    private MainTagAdapter tagAdapter;
    /**
     * Created on first use by getBackgroundHandler and quit in onDestroy.
     */
    private Handler mBackgroundHandler;
    private MainNavigationAdapter mainNavigationAdapter;
    private Folder parent = null;
    private DocumentBuilder mDocumentBuilder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Billing is set up before anything else, with this activity as its handler, so the
        // purchase callbacks can write the purchased flag; initPreferences must run before
        // onResume reads prefs and update_prefs.
        super.onCreate(savedInstanceState);

        bp = BillingProcessor.newBillingProcessor(this, "YOUR_GOOGLE_PLAY_LICENSE_KEY", this);
        bp.initialize();
        initPreferences();
        initInterstitialAds();
        GarbageCollector.get().collect(this);
    }

    /**
     * Creates the shared interstitial, assigns its unit id from resources and starts loading an
     * ad. Its listener asks for another ad each time one finishes loading.
     */
    private void initInterstitialAds() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.admob_interstitial_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                requestNewInterstitial();
            }
        });
        requestNewInterstitial();
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Shows the ad only when one has been created and has finished loading; otherwise it does
     * nothing, so callers may invoke it at any time.
     */
    public static void showInterstitial(){
        // Show the ad only if it's ready.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }


    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        setItemPurchased(true);
    }

    @Override
    public void onPurchaseHistoryRestored() {
        // Goes through every owned product id. Any id containing either substring sets the flag
        // and opens the restore dialog, so each matching product opens its own dialog.
        List<String> restoredPurchases = bp.listOwnedProducts();

        for (String productID : restoredPurchases) {
            if (productID.contains("lifetime_purchase_discount")) {
                setItemPurchased(true);
                showRestoreDialog();
            } else if (productID.contains("lifetime_purchase")) {
                setItemPurchased(true);
                showRestoreDialog();
            }
        }
    }

    /**
     * commit writes the flag synchronously, so a getPurchased call that follows at once already
     * sees the new value.
     */
    private void setItemPurchased(boolean state) {
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        prefsEditor.putBoolean(Constants.PURCHASED, state);
        prefsEditor.commit();
    }

    private void showRestoreDialog() {
        // Confirming the restore dialog calls onBackPressed, which here clears the selection, asks
        // to exit at the root, or goes up one folder, depending on the current state.
        ContextThemeWrapper themeWrapper = new ContextThemeWrapper(this, R.style.RateUsDialogTheme);
        new AlertDialog.Builder(themeWrapper)
                .setTitle("Restored Purchase")
                .setMessage("Purchase was restored. Enjoy the full version.")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        onBackPressed();
                    }
                })
                .setIcon(R.drawable.ic_menu_help)
                .show();
    }


    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        refreshUI();
        GarbageCollector.get().collect(this);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
    }


    @Override
    public void onPreCreate() {
        super.onPreCreate();

        // Reads the stored list type; initViews picks the toggle icon from this value and
        // refreshUI reads it again on every reload. If nothing is stored, grid is the default.
        isUsingGrid = PreferencesHelper.get().getBoolean("KEY_MAIN_LIST_TYPE", true);
        mDocumentBuilder = new DocumentBuilder();
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        // Collects the views used by the rest of the class; the toggle icon shows the mode that a
        // tap switches to, so grid mode shows the list icon.
        initToolbar();

        drawerLayout = findViewById(R.id.main_drawer_layout);
        navigationView = findViewById(R.id.main_navigation_view);
        textTotal = findViewById(R.id.main_text_total);
        recyclerViewDocument = findViewById(R.id.main_list_doc);
        recyclerViewNavigation = findViewById(R.id.main_folder_navigation_view);
        textSelectedCount = findViewById(R.id.main_text_selected);
        viewEmptyList = findViewById(R.id.main_list_empty);
        buttonToggleViewType = findViewById(R.id.main_button_toggle_view_type);
        layoutBottomOptions = findViewById(R.id.main_bottom_view);
        layoutToggles = findViewById(R.id.main_layout_toggles);
        spinnerTag = findViewById(R.id.main_spinner_tag);
        checkBoxToggleSelect = findViewById(R.id.main_checkbox_toggle_select);
        buttonNewScan = findViewById(R.id.main_button_new);
        buttonShare = findViewById(R.id.main_button_share);
        buttonLock = findViewById(R.id.main_button_lock);
        buttonTag = findViewById(R.id.main_button_tag);
        buttonDelete = findViewById(R.id.main_button_delete);
        buttonMore = findViewById(R.id.main_button_more);
        mListEmptyGroupView = findViewById(R.id.main_activity_doc_list_empty_group_view);

        // Built once and reused, so initList can remove it before adding it again and never stack
        // two dividers.
        dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);

        buttonToggleViewType.setImageResource(isUsingGrid ?
                R.drawable.main_ic_toggle_view_mode_list : R.drawable.main_ic_toggle_view_mode_grid);
        documentLocker.initViews();
    }

    @Override
    public void bindEvents() {
        super.bindEvents();
        documentLocker.bindEvents();

        // Ties the drawer to the toolbar's home button; syncState keeps the icon in step with the
        // drawer's open or closed state.
        actionBarDrawerToggle = new ActionBarDrawerToggle(this,
                drawerLayout, R.string.main_drawer_open, R.string.main_drawer_close);
        drawerLayout.addDrawerListener(actionBarDrawerToggle);

        actionBarDrawerToggle.syncState();

        navigationView.setNavigationItemSelectedListener(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.main_ic_nav_menu);
        }

        // The select-all checkbox reports to onCheckedChanged; code that only wants to change its
        // look detaches this listener first, as in toggleSelectButtonStateOnly.
        checkBoxToggleSelect.setOnCheckedChangeListener(this);

        buttonToggleViewType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleViewType();
            }
        });

        buttonShare.setOnClickListener(this);
        buttonTag.setOnClickListener(this);
        buttonDelete.setOnClickListener(this);
        buttonMore.setOnClickListener(this);
        buttonNewScan.setOnClickListener(this);
    }

    /**
     * Does nothing until setup has created the presenter. Otherwise it rereads the list type,
     * turns list headers on only in list mode, reloads the current folder and clears any
     * selection.
     */
    public void refreshUI() {
        if (mDocumentListPresenter != null) {
            isUsingGrid = PreferencesHelper.get().getBoolean("KEY_MAIN_LIST_TYPE", true);
            mDocumentListPresenter.setHeaderEnabled(!isUsingGrid);
            mDocumentListPresenter.load(currentFolder);
            deselectAll();
        }
    }

    /**
     * Clearing the RecyclerView adapter first means the old layout is not drawn while the mode
     * changes. validateData is then expected to lead to onValidateData, whose
     * MESSAGE_PROCESS_VALIDATE rebuilds the list through initList with the new layout.
     */
    public void toggleViewType() {
        isTogglingViewType = true;
        recyclerViewDocument.setAdapter(null);
        checkBoxToggleSelect.setChecked(false);

        if (isUsingGrid) {
            isUsingGrid = false;
            buttonToggleViewType.setImageResource(R.drawable.main_ic_toggle_view_mode_grid);
        } else {
            isUsingGrid = true;
            buttonToggleViewType.setImageResource(R.drawable.main_ic_toggle_view_mode_list);
        }

        PreferencesHelper.get().putBoolean("KEY_MAIN_LIST_TYPE", isUsingGrid);
        mDocumentListPresenter.setHeaderEnabled(!isUsingGrid);
        mDocumentListPresenter.validateData();

        // Full List will be init at onValidateData
    }

    private void initToolbar() {
        toolbar = findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.main_ic_nav_menu);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    /**
     * Creates the presenter, with this activity as its context and callback, and the empty
     * breadcrumb. It then loads the root through the null overload, which also installs the
     * navigation adapter.
     */
    private void initData() {
        exploreTree = new ArrayList<>();
        mDocumentListPresenter = new DocumentListPresenter(this, this);
        mDocumentListPresenter.setHeaderEnabled(!isUsingGrid);
        loadFolder((DocumentItem<Folder>) null);
    }

    private void initTags() {
        // Popup height is tag count times the item height, capped at three fifths of the screen
        // height plus a third of an item. With 48px items on a 1920px screen the cap is 1152 + 16
        // = 1168, so 10 tags use 480px and 30 tags (1440px) use 1168px.
        tagAdapter = new MainTagAdapter(this, mDocumentListPresenter.getAllTag());
        int height = mDocumentListPresenter.getAllTag().size() *
                getResources().getDimensionPixelSize(R.dimen.main_tag_item_height);
        int maxHeight = getResources().getDisplayMetrics().heightPixels * 3 / 5 +
                getResources().getDimensionPixelSize(R.dimen.main_tag_item_height) / 3;

        final ListPopupWindow listPopupWindow = new ListPopupWindow(this);
        listPopupWindow.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.main_spinner_bg));
        listPopupWindow.setAnchorView(toolbar);
        listPopupWindow.setModal(true);
        // Width is three fifths of the screen and the offset is one fifth, which centres the
        // popup: on a 1080px screen it is 648px wide starting 216px in.
        listPopupWindow.setWidth(getResources().getDisplayMetrics().widthPixels * 3 / 5);
        listPopupWindow.setHeight(height > maxHeight ? maxHeight : height);
        listPopupWindow.setHorizontalOffset(getResources().getDisplayMetrics().widthPixels / 5);

        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Applies the tag at the clicked position as the filter and shows the presenter's
                // resulting filter name on the spinner.
                mDocumentListPresenter.filterTag(mDocumentListPresenter.getAllTag().get(position));
                spinnerTag.setSelectedTagName(mDocumentListPresenter.getFilteringTagName());
                listPopupWindow.dismiss();
            }
        });

        spinnerTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listPopupWindow.show();
                spinnerTag.setSelected(true);
            }
        });

        // Clears the spinner's selected look however the popup closes, whether by a pick or by a
        // tap outside.
        listPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                spinnerTag.setSelected(false);
            }
        });

        listPopupWindow.setAdapter(tagAdapter);
        spinnerTag.setSelectedTagName(mDocumentListPresenter.getFilteringTagName());
    }

    /**
     * Builds a fresh adapter over the presenter's current list and leaves selection mode. The
     * select-all checkbox is enabled only when the list has at least one item.
     */
    public void initList() {
        collapseSearchView();
        viewEmptyList.setVisibility(View.INVISIBLE);
        mListEmptyGroupView.setVisibility(View.INVISIBLE);

        adapter = new DocumentItemAdapter(this,
                mDocumentListPresenter.getDocumentList(), this, isUsingGrid);

        // Grid mode uses two columns with side and top padding and no divider. List mode removes
        // the divider before adding it so exactly one copy stays attached. Both keep the existing
        // bottom padding.
        if (isUsingGrid) {
            int padding = getResources().getDimensionPixelSize(R.dimen.main_list_padding);
            recyclerViewDocument.removeItemDecoration(dividerItemDecoration);
            recyclerViewDocument.setLayoutManager(new GridLayoutManager(this, 2));
            recyclerViewDocument.setPadding(padding, padding, padding, recyclerViewDocument.getPaddingBottom());
        } else {
            recyclerViewDocument.removeItemDecoration(dividerItemDecoration);
            recyclerViewDocument.addItemDecoration(dividerItemDecoration);

            recyclerViewDocument.setLayoutManager(new LinearLayoutManager(this));
            recyclerViewDocument.setPadding(0, 0, 0, recyclerViewDocument.getPaddingBottom());
        }

        recyclerViewDocument.setAdapter(adapter);
        checkBoxToggleSelect.setEnabled(mDocumentListPresenter.getDocumentList().size() > 0);
        onDocumentSelectingModeToggled(false);
    }

    @Override
    public void onPostCreate() {
        setupIfReady();
    }

    public void setupIfReady() {
        if (checkPermissionsStorage()) {
            setup();
        }
    }

    /**
     * The handler is created first so it exists before the presenter can call onRefresh or
     * onValidateData. initData must come before initTags and initList, which both read the
     * presenter.
     */
    private void setup() {
        initBackgroundProcessors();
        initData();
        initTags();
        initList();
        mDataLoaded = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        initSearchView(menu);
        // Kept so toggleLayoutSearch can hide the option group while searching; until the menu
        // exists that step is skipped.
        mainMenu = menu;
        return true;
    }

    /**
     * Resets the search state and collapses the action view if the menu has been built, then
     * reapplies the layout rules for the non-search state.
     */
    public void collapseSearchView() {
        isSearching = false;
        if (searchMenuItem != null) {
            searchMenuItem.collapseActionView();
        }
        toggleLayoutSearch();
    }

    private void initBackgroundProcessors() {
        // Handles all MESSAGE_PROCESS_* codes on the main thread, so the worker threads never
        // touch views directly.
        processHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case MESSAGE_PROCESS_UPDATE:
                        // Progress updates only reach the dialog when progress is allowed and a
                        // dialog exists; arg1 carries the number of finished items.
                        if (mAllowShowingDocumentProcessingDialog && documentProcessingDialog != null) {
                            documentProcessingDialog.setCountFileDone(msg.arg1);
                        }
                        break;
                    case MESSAGE_PROCESS_STARTED:
                        // Any older progress dialog is dismissed before a new one is built with
                        // arg1 as the total and obj as the title. Cancelling it refreshes the
                        // list, drops the queued runnable and interrupts the worker thread.
                        if (mAllowShowingDocumentProcessingDialog) {
                            if (documentProcessingDialog != null) {
                                documentProcessingDialog.dismiss();
                            }
                            documentProcessingDialog = new DocumentCreatorProcessingDialog
                                    .Builder(msg.arg1)
                                    .setTitle((String) msg.obj)
                                    .build();
                            documentProcessingDialog.setListener(new DocumentCreatorProcessingDialog.DocumentProcessingDialogListener() {
                                @Override
                                public void onDocumentProcessingDialogCancelled() {
                                    Toast.makeText(MainActivity.this, getString(R.string.canceled), Toast.LENGTH_SHORT).show();
                                    refreshUI();
                                    processHandler.removeCallbacks(processingRunnable);
                                    processingThread.interrupt();
                                }
                            });
                            documentProcessingDialog.show(getSupportFragmentManager(), "DocumentProcessingDialo");
                        }
                        break;
                    case MESSAGE_PROCESS_FINISH:
                        // obj carries different payloads: a DocumentItem target for copy and move,
                        // a String name for merge, and currentFolder for delete. For a String,
                        // targetId keeps its -1 and currentParentId is set to -1, so a merge
                        // always passes the equality test and refreshes.
                        String currentDir = getString(R.string.main_root_folder);
                        long targetId = -1L;
                        long currentParentId = -1L;
                        String targetTitle = "";
                        if (msg.obj instanceof DocumentItem) {
                            targetId = Utils.getDocId((DocumentItem) msg.obj);
                            currentParentId = Utils.getFolderId(currentFolder);
                            targetTitle = ((DocumentItem) msg.obj).getName();
                        }
                        if (msg.obj instanceof String) {
                            currentDir = (String) msg.obj;
                            currentParentId = -1L;
                        }
                        // Copy and merge refresh only when the target is the folder on screen:
                        // copying into folder id 7 while viewing id 7 reloads the list, while
                        // viewing id 3 only shows the snackbar. Move always refreshes because
                        // items leave the current view.
                        switch (pendingRequestAction) {
                            case COPY:
                                Snackbar.make(buttonMore, getString(R.string.main_message_copied_completed),
                                        Snackbar.LENGTH_SHORT).show();
                                if (targetId == currentParentId) {
                                    refreshUI();
                                }
                                break;
                            case MOVE:
                                Snackbar.make(buttonMore, getString(R.string.main_message_moved_completed),
                                        Snackbar.LENGTH_SHORT).show();
                                refreshUI();
                                break;
                            case DELETE:
                                Snackbar.make(buttonMore, getString(R.string.main_message_deleted_completed),
                                        Snackbar.LENGTH_SHORT).show();
                                break;
                            case MERGE:
                                Snackbar.make(buttonMore, getString(R.string.main_message_merged_completed),
                                        Snackbar.LENGTH_SHORT).show();
                                if (targetId == currentParentId) {
                                    refreshUI();
                                }
                                break;
                        }

                        // Every dialog that an operation may have opened is closed. The flag and
                        // pending action are then reset and selection and search cleared, ready
                        // for the next operation.
                        if (mLoadingDialog != null) {
                            mLoadingDialog.dismiss();
                        }

                        if (processingDialog != null) {
                            processingDialog.dismiss();
                        }

                        if (mAllowShowingDocumentProcessingDialog && documentProcessingDialog != null) {
                            documentProcessingDialog.dismiss();
                        }
                        mAllowShowingDocumentProcessingDialog = true;
                        pendingRequestAction = null;
                        deselectAll();
                        collapseSearchView();
                        break;
                    case MESSAGE_PROCESS_CANCELED:
                        // Cancellation reloads the list so items already handled before the stop
                        // appear, and closes the progress dialogs.
                        Toast.makeText(MainActivity.this, getString(R.string.canceled), Toast.LENGTH_SHORT).show();
                        refreshUI();

                        if (processingDialog != null) {
                            processingDialog.dismiss();
                        }

                        if (mAllowShowingDocumentProcessingDialog && documentProcessingDialog != null) {
                            documentProcessingDialog.dismiss();
                        }
                        mAllowShowingDocumentProcessingDialog = true;
                        break;
                    case MESSAGE_PROCESS_REFRESH:
                        // Updates the total and selected counts. The empty-folder placeholder
                        // shows only when the folder is empty and no search is active, while the
                        // no-results view shows only during a search with zero filtered matches.
                        textTotal.setText(String.format(getString(R.string.main_text_total),
                                mDocumentListPresenter.count()));
                        textSelectedCount.setText(String.format(getString(R.string.main_selected_count),
                                mDocumentListPresenter.countSelected()));

                        if (mDocumentListPresenter.getDocumentList().size() == 0) {
                            mListEmptyGroupView.setVisibility(isSearching ? View.INVISIBLE : View.VISIBLE);
                            layoutToggles.setVisibility(View.INVISIBLE);
                        } else {
                            mListEmptyGroupView.setVisibility(View.INVISIBLE);
                            layoutToggles.setVisibility(View.VISIBLE);
                        }

                        viewEmptyList.setVisibility(isSearching &&
                                mDocumentListPresenter.countFiltered() <= 0 ?
                                View.VISIBLE : View.INVISIBLE);

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    case MESSAGE_PROCESS_VALIDATE:
                        // Ends the view-type switch and rebuilds the list and layout manager; this
                        // is the step toggleViewType relies on.
                        if (isTogglingViewType) {
                            isTogglingViewType = false;
                        }
                        initList();
                        break;
                    case MESSAGE_PROCESS_FAILED:
                        // Failure resets the pending action and closes the progress dialogs but
                        // leaves the selection in place.
                        Toast.makeText(MainActivity.this, getString(R.string.main_failed), Toast.LENGTH_SHORT).show();
                        pendingRequestAction = null;
                        if (processingDialog != null) {
                            processingDialog.dismiss();
                        }

                        if (mAllowShowingDocumentProcessingDialog && documentProcessingDialog != null) {
                            documentProcessingDialog.dismiss();
                        }
                        mAllowShowingDocumentProcessingDialog = true;
                        break;
                }

                super.handleMessage(msg);
            }
        };
    }

    private void initSearchView(Menu menu) {

        // The search item's action view is the appcompat SearchView; it is searchable through this
        // activity's component in the search manager.
        searchView = (SearchView) menu
                .findItem(R.id.main_menu_search)
                .getActionView();
        searchMenuItem = menu.findItem(R.id.main_menu_search);
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                isSearching = true;
                toggleLayoutSearch();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                isSearching = false;
                toggleLayoutSearch();
                return true;
            }
        });

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);

        // Clears the default backgrounds of the SearchView's own child views and puts one rounded
        // background on the edit frame, then restyles the icons and text.
        for (int i = 0; i < searchView.getChildCount(); i++) {
            searchView.getChildAt(i).setBackground(null);
        }

        searchView.findViewById(R.id.search_bar).setBackground(null);
        searchView.findViewById(R.id.search_plate).setBackground(null);
        searchView.findViewById(R.id.search_edit_frame).setBackground(
                ContextCompat.getDrawable(this, R.drawable.main_search_view_bg));
        ((ImageView) searchView.findViewById(R.id.search_mag_icon))
                .setImageResource(R.drawable.dialog_ic_search);
        ((ImageView) searchView.findViewById(R.id.search_close_btn))
                .setImageResource(R.drawable.common_ic_clear);
        EditText editText = searchView.findViewById(R.id.search_src_text);
        editText.setTextColor(ContextCompat.getColor(this, R.color.colorGray5));
        editText.setBackground(null);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke filters the list through the presenter; returning false leaves
                // the default handling in place.
                mDocumentListPresenter.search(newText);
                return false;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search clears the query in the presenter, so the full list comes
                // back before the search layout is turned off.
                isSearching = false;
                mDocumentListPresenter.search("");
                toggleLayoutSearch();
                return true;
            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isSearching = true;
                toggleLayoutSearch();
            }
        });
    }

    /**
     * Sets visibility from isSearching and selection mode. The tag spinner shows only when neither
     * is active, the bottom bar only in selection mode, the toggles only for a non-empty list
     * outside search, and the scan button only when neither is active. Until the adapter exists
     * only the menu group is updated.
     */
    public void toggleLayoutSearch() {

        if (mainMenu != null) {
            mainMenu.setGroupVisible(R.id.main_menu_group_options, !isSearching);
        }

        if (adapter != null) {
            spinnerTag.setVisibility(!isSearching && !adapter.isSelectingMode() ?
                    View.VISIBLE : View.INVISIBLE);

            layoutBottomOptions.setVisibility(adapter.isSelectingMode() ? View.VISIBLE : View.GONE);

            if (mDocumentListPresenter.getDocumentList().size() > 0) {
                layoutToggles.setVisibility(isSearching ? View.GONE : View.VISIBLE);
            } else {
                layoutToggles.setVisibility(View.INVISIBLE);
            }

            buttonNewScan.setVisibility(isSearching ||
                    adapter.isSelectingMode() ? View.INVISIBLE : View.VISIBLE);
        }
    }

    private void initPreferences() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Separate "Updater" preferences hold the showAds string read by getShowAds; the default
        // preferences hold the launch count and purchased flag.
        update_prefs = getSharedPreferences("Updater", 0);
    }

    /**
     * Shows the upgrade entry and hides the support entry, the reverse of showSupportItem, so
     * exactly one of the two is visible; nothing changes before initViews has found the navigation
     * view.
     */
    private void showUpgradeItem() {
        if (navigationView != null) {
            navigationView = findViewById(R.id.main_navigation_view);
            Menu nav_menu = navigationView.getMenu();
            nav_menu.findItem(R.id.main_nav_item_upgrade).setVisible(true);
            navigationView = findViewById(R.id.main_navigation_view);
            nav_menu = navigationView.getMenu();
            nav_menu.findItem(R.id.main_nav_item_support).setVisible(false);
        }
    }

    private void showSupportItem() {
        if (navigationView != null) {
            navigationView = findViewById(R.id.main_navigation_view);
            Menu nav_menu = navigationView.getMenu();
            nav_menu.findItem(R.id.main_nav_item_support).setVisible(true);
            navigationView = findViewById(R.id.main_navigation_view);
            nav_menu = navigationView.getMenu();
            nav_menu.findItem(R.id.main_nav_item_upgrade).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While another window is opening, the click falls through to the default handling so a
        // second dialog or screen cannot start.
        if (isWaitingForShowingWindow()) {
            return super.onOptionsItemSelected(item);
        }

        // The drawer toggle consumes the home button tap that opens or closes the drawer.
        if (actionBarDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.main_menu_create_folder:
                setWaitingForShowingWindow(true);
                // Folder creation is allowed only when Authentication permits it; otherwise the
                // upgrade dialog is shown. Both paths set the waiting flag first, and the dialogs
                // are given this activity as state listener or clear the flag on dismiss.
                if (!Authentication.getInstance().isEnableToCreateFolder()) {
                    showUpgradeDialog();
                } else {
                    EnterNameDialog dialog = EnterNameDialog.newInstance(
                            getString(R.string.dialog_enter_name_title_create), "");
                    dialog.setCancelable(false);
                    dialog.setDialogStateListener(this);
                    dialog.setActionListener(new EnterNameDialog.RenameDialogListener() {
                        @Override
                        public void onDialogNameConfirmed(EnterNameDialog dialog, String name) {
                            // A false result from createFolder is treated as a name clash: the
                            // entry dialog stays open and an information dialog appears. On
                            // success the current folder reloads and the selection is cleared.
                            if (mDocumentListPresenter.createFolder(name, currentFolder)) {
                                loadFolder(currentFolder);
                                dialog.dismiss();
                                deselectAll();
                            } else {
                                ConfirmDialog nameExistsDialog = ConfirmDialog.newInstance(getResources()
                                        .getString(R.string.dialog_name_exist_title), getResources()
                                        .getString(R.string.dialog_name_exist_folder_message), true);
                                nameExistsDialog.setActionListener(new ConfirmDialog.ActionListener() {
                                    @Override
                                    public void onOkButtonClicked() {
                                    }

                                    @Override
                                    public void onCancelButtonClicked() {
                                    }
                                });

                                nameExistsDialog.show(getSupportFragmentManager(), ConfirmDialog.class.getSimpleName());
                            }
                        }
                    });
                    dialog.show(getSupportFragmentManager(), "EnterNameDialog");
                }

                break;
            case R.id.main_menu_import_gallery:
                setWaitingForShowingWindow(true);
                // The chosen images come back to onActivityResult with
                // REQUEST_CODE_CREATE_DOCUMENT_FROM_IMPORT_GALLERY and are passed to
                // mDocumentBuilder.
                Intent intent = new Intent(this, ImageChooserActivity.class);
                startActivityForResult(intent, REQUEST_CODE_CREATE_DOCUMENT_FROM_IMPORT_GALLERY);
                break;
            case R.id.main_menu_sort:
                // The sort sheet calls onSortTypeConfirmed when the user picks an order.
                SortBottomSheetDialog sortBottomSheetDialog = new SortBottomSheetDialog(MainActivity.this);
                sortBottomSheetDialog.setListener(MainActivity.this);
                sortBottomSheetDialog.show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showUpgradeDialog() {
        // Full-screen, transparent, untitled dialog built from a layout. Continue opens the
        // payment screen, close dismisses it, and dismissal clears the waiting flag set by the
        // caller.
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_layout_payment_vip);

        ImageView imageArrow = dialog.findViewById(R.id.iv_vip_member_arrow);
        ImageView imageClose = dialog.findViewById(R.id.iv_dialog_close);

        LinearLayout continueBtn = dialog.findViewById(R.id.ll_continue);
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, TopGrossingPaymentActivity.class));
            }
        });

        setAnimation(imageArrow);

        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.setOnDismissListener(d -> setWaitingForShowingWindow(false));
        dialog.show();

        imageClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Plays the two slides in turn, each one starting the other when it ends. The attached check
     * ends the loop once the dialog closes and the view leaves the window.
     */
    private void setAnimation(ImageView view) {
        Animation toRightAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_to_right);
        Animation toLeftAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_to_left);
        view.startAnimation(toRightAnim);
        toRightAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (view.isAttachedToWindow()) view.startAnimation(toLeftAnim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        toLeftAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (view.isAttachedToWindow()) view.startAnimation(toRightAnim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Returning false keeps the tapped item from being shown as selected in the drawer.
        if (isWaitingForShowingWindow()) {
            return false;
        }

        switch (menuItem.getItemId()) {
            case R.id.main_nav_item_all_doc:
                // All Documents resets the tag filter to the default tag, returns to the root
                // breadcrumb and closes the drawer at once.
                mDocumentListPresenter.setFilteringTag(mDocumentListPresenter.getDefaultTag());
                spinnerTag.setSelectedTagName(mDocumentListPresenter.getFilteringTagName());
                loadFolder((DocumentItem<Folder>) null);

                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
                return false;
            case R.id.main_nav_item_setting:
                setWaitingForShowingWindow(true);
                startActivity(new Intent(MainActivity.this, SettingActivity.class));
                break;
            case R.id.main_nav_item_tag:
                setWaitingForShowingWindow(true);
                startActivityForResult(new Intent(MainActivity.this,
                        TagEditorActivity.class), REQUEST_CODE_TO_START_TAG_EDITOR_ACTIVITY);
                break;
            case R.id.main_nav_item_rate:
                Utils.rateApp(MainActivity.this);
                break;
            case R.id.main_nav_item_policy:
                Utils.showPrivacyPolicy(MainActivity.this);
                break;
            case R.id.main_nav_item_support:
                Utils.showSupport(MainActivity.this);
                break;
            case R.id.main_nav_item_upgrade:
                startActivity(new Intent(MainActivity.this, TopGrossingPaymentActivity.class));
                break;

        }
        // Other items close the drawer after 500 ms, after the new screen or dialog has been
        // started.
        mMainThread.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
            }
        }, 500);
        return false;
    }

    /**
     * Presenter callbacks may come from any thread, so both only send a message and leave the work
     * to processHandler.
     */
    @Override
    public void onRefresh() {
        processHandler.sendEmptyMessage(MESSAGE_PROCESS_REFRESH);
    }

    @Override
    public void onValidateData() {
        processHandler.sendEmptyMessage(MESSAGE_PROCESS_VALIDATE);
    }

    /**
     * Called when the JPG zip for sharing is ready; the presenter shares the files and the loading
     * dialog shown by onShareAction is closed.
     */
    @Override
    public void onZipSelectedDocumentList(List<File> files) {
        mDocumentListPresenter.share(files);
        hideLoadingDialog();
    }

    /**
     * Same reference, which includes both being null for the root, or both non-null with equal
     * ids.
     */
    private boolean isCurrentFolder(Folder folder) {
        boolean isCurrentFolder = currentFolder == folder;

        if (!isCurrentFolder
                && currentFolder != null
                && folder != null
                && currentFolder.getId() == folder.getId()) {
            isCurrentFolder = true;
        }

        return isCurrentFolder;
    }

    /**
     * A null item resets the breadcrumb to the root entry with a new navigation adapter. Otherwise
     * the folder is appended and scrolled into view only if it is not already current, so
     * reopening the same folder adds no duplicate. Both paths then load the folder and uncheck
     * select-all.
     */
    private void loadFolder(DocumentItem<Folder> folder) {

        if (folder == null) {
            exploreTree.clear();
            exploreTree.add(null);
            mainNavigationAdapter = new MainNavigationAdapter(exploreTree, MainActivity.this);
            recyclerViewNavigation.setAdapter(mainNavigationAdapter);
            loadFolder((Folder) null);
        } else {
            if (!isCurrentFolder(folder.getDocument())) {
                exploreTree.add(folder);
                mainNavigationAdapter.notifyDataSetChanged();
                recyclerViewNavigation.smoothScrollToPosition(exploreTree.size() - 1);
            }

            loadFolder(folder.getDocument());
        }

        toggleSelectButtonStateOnly(false);
    }

    /**
     * currentFolder, parent and isInRoot change only when the folder differs, but the presenter
     * reloads on every call, so calling it with the current folder acts as a refresh.
     */
    public void loadFolder(@Nullable Folder folder) {
        if (!isCurrentFolder(folder)) {
            currentFolder = folder;

            if (folder != null) {
                parent = currentFolder.getParentFolder();
                isInRoot = false;
            } else {
                isInRoot = true;
            }
        }

        mDocumentListPresenter.load(folder);
    }

    /**
     * Removes the last breadcrumb entry and loads the new last one. A non-null folder goes through
     * the Folder overload so it is not appended again, while the null root goes through the item
     * overload, which rebuilds the breadcrumb. Any exception is caught and ignored.
     */
    private void backFolder() {
        try {
            if (exploreTree.size() > 1) {
                exploreTree.remove(exploreTree.size() - 1);
                if (exploreTree.get(exploreTree.size() - 1) != null) {
                    loadFolder((Folder) exploreTree.get(exploreTree.size() - 1).getDocument());
                } else {
                    loadFolder((DocumentItem<Folder>) null);
                }
                mainNavigationAdapter.notifyDataSetChanged();
            }

            // Scrolls back to the item opened last, but only while that position still exists in
            // the reloaded list.
            if (lastSelectedIndex < mDocumentListPresenter.getDocumentList().size()) {
                recyclerViewDocument.scrollToPosition(lastSelectedIndex);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onDocumentSelectingModeToggled(boolean isSelecting) {
        layoutBottomOptions.setVisibility(isSelecting ? View.VISIBLE : View.GONE);
        textSelectedCount.setVisibility(isSelecting ? View.VISIBLE : View.INVISIBLE);
        spinnerTag.setVisibility(isSelecting || isSearching ? View.INVISIBLE : View.VISIBLE);
        buttonNewScan.setVisibility(isSelecting ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onDocumentItemClick(DocumentItem item, int index) {

        // A locked document opens the password dialog, which calls this method again after the
        // password is confirmed; until then isLocked is true and the body is skipped.
        documentLocker.clickedOnCallBack(item, index, documentLocker.CLICK_DOCUMENT_EVENT);

        if (!documentLocker.isLocked()) {
            if (item.isFolder()) {
                loadFolder(item);
            } else if (item.isDocument()) {
                // A folder opens in place; a document opens in DocumentViewActivity by its id.
                DocumentViewActivity.start(this, ((Document) item.getDocument()).getId());
            }

            lastSelectedIndex = index;
        }
    }

    @Override
    public void onDocumentItemSelect(DocumentItem item, int index) {
        // Recomputes the select-all checkbox from the new count. Zero leaves selection mode, fully
        // clearing it outside search but keeping the presenter's selection during a search. A
        // count equal to countDocument checks the box, and any other unselect unchecks it.
        int selectedCount = mDocumentListPresenter.countSelected();
        textSelectedCount.setText(String.format(getString(R.string.main_selected_count), selectedCount));

        if (selectedCount == 0) {
            toggleSelectButtonStateOnly(false);

            if (!isSearching) {
                deselectAll();
                buttonTag.setVisibility(View.GONE);
            } else {
                exitSelectMode();
            }

        } else {
            if (!item.isSelected()) {
                toggleSelectButtonStateOnly(false);
            }

            if (selectedCount == mDocumentListPresenter.countDocument()) {
                toggleSelectButtonStateOnly(true);
            }

            buttonTag.setVisibility(View.VISIBLE);
        }
        documentLocker.updateLockBtn();
    }

    // rename
    @Override
    public void onDocumentRenameClick(DocumentItem item, int index) {
        // Rename, share and delete follow the same pattern as onDocumentItemClick: the locker runs
        // first and the action runs only when it does not report a lock.
        documentLocker.clickedOnCallBack(item, index, documentLocker.RENAME_DOCUMENT_EVENT);

        if (!documentLocker.isLocked()) {
            rename(item, index);
        }
    }

    // share
    @Override
    public void onDocumentShareClick(DocumentItem item, int index) {
        documentLocker.clickedOnCallBack(item, index, documentLocker.SHARE_DOCUMENT_EVENT);

        if (!documentLocker.isLocked()) {
            documentItemChooise = item;
            // Type 3 tells the share dialog and onShareAction to use documentItemChooise rather
            // than the selection.
            showDialogShare(3);
        }
    }

    // delete
    @Override
    public void onDocumentDeleteClick(DocumentItem item, int index) {

        documentLocker.clickedOnCallBack(item, index, documentLocker.DELETE_DOCUMENT_EVENT);

        if (!documentLocker.isLocked()) {
            delete(false, item);
        }

    }

    /**
     * The checkbox listener is detached while unchecking, otherwise onCheckedChanged would call
     * deselectAll again. Unlike exitSelectMode, this also clears the presenter's selection.
     */
    public void deselectAll() {
        mDocumentListPresenter.deselectAll();
        checkBoxToggleSelect.setOnCheckedChangeListener(null);
        checkBoxToggleSelect.setChecked(false);
        adapter.setSelectingMode(false);
        onDocumentSelectingModeToggled(false);
        checkBoxToggleSelect.setOnCheckedChangeListener(this);
        documentLocker.updateLockBtn();
        adapter.notifyDataSetChanged();
    }

    /**
     * Leaves selection mode on screen but keeps the presenter's selection; onDocumentItemSelect
     * uses it when the count reaches zero during a search.
     */
    private void exitSelectMode() {
        checkBoxToggleSelect.setOnCheckedChangeListener(null);
        checkBoxToggleSelect.setChecked(false);
        adapter.setSelectingMode(false);
        onDocumentSelectingModeToggled(false);
        checkBoxToggleSelect.setOnCheckedChangeListener(this);
        documentLocker.updateLockBtn();
        adapter.notifyDataSetChanged();
    }

    /**
     * Selects all through the presenter and switches the adapter and bottom bar to selection mode;
     * the lock button label is updated for the new selection.
     */
    private void selectAll() {
        mDocumentListPresenter.selectAll();
        adapter.setSelectingMode(true);
        onDocumentSelectingModeToggled(true);
        documentLocker.updateLockBtn();
    }

    private void showMoreMenu() {
        // More than one selected item gets the multi-item menu; otherwise the single-item menu.
        // Both report to onMenuItemClick.
        PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(this,
                R.style.PopUp), buttonMore);
        popupMenu.inflate(mDocumentListPresenter.countSelected() > 1 ?
                R.menu.main_more_multi : R.menu.main_more_single);
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode, then asks before closing at the root, and otherwise
        // goes up one folder.
        if (adapter.isSelectingMode()) {
            deselectAll();
        } else if (isInRoot) {
            ConfirmDialog.Builder builder = new ConfirmDialog.Builder();
            builder.setContent(getResources().getString
                    (R.string.are_you_sure_want_exit));
            builder.setNoTitle(true);
            ConfirmDialog dialog = builder.build();
            dialog.setActionListener(new ConfirmDialog.ActionListener() {
                @Override
                public void onOkButtonClicked() {
                    MainActivity.super.onBackPressed();
                }

                @Override
                public void onCancelButtonClicked() {
                }
            });

            dialog.show(getSupportFragmentManager(), ConfirmDialog.class.getSimpleName());
        } else {
            backFolder();
        }
    }

    @Override
    public void onClick(View view) {
        // The locker sees every click first; a locked selection shows the password dialog instead
        // of running the action, and it replays the click once the password is confirmed.
        documentLocker.clickedOnView(view);
        if (!documentLocker.isLocked() && !isWaitingForShowingWindow()) {
            switch (view.getId()) {
                case R.id.main_button_new:
                    // Without camera permission the request is made, and
                    // onCameraPermissionIsGranted starts the camera after the user grants it.
                    if (checkPermissionsCamera()) {
                        startActivityCamera();
                    } else {
                        requestRequiredPermissionCamera();
                    }
                    break;
                case R.id.main_button_more:
                    showMoreMenu();
                    break;
                case R.id.main_button_tag:
                    startTagScreen();
                    break;
                case R.id.main_button_share:
                    // Share and delete act only when at least one item is selected.
                    if (mDocumentListPresenter.countSelected() > 0) {
                        showDialogShare(0);
                    }
                    break;
                case R.id.main_button_delete:
                    if (mDocumentListPresenter.countSelected() > 0) {
                        delete(true, null);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void startActivityCamera() {
        setWaitingForShowingWindow(true);
        // Records the current folder id, or -1 at the root, as the target of the new scan before
        // DocCreatorActivity opens.
        DocCreatorCurrentState.changeStateToInsertNewDoc(currentFolder != null ? currentFolder.getId() : -1);
        DocCreatorActivity.startActivity(this);
    }

    /**
     * Type 3 sizes only documentItemChooise and any other type sizes the whole selection. The
     * computed size string and type are passed to the dialog as arguments.
     */
    private void showDialogShare(int typeShare) {
        shareDocumentDialog = new ShareDocumentDialog();
        String sizeCalculator;
        if (typeShare == 3) {
            List<DocumentItem> selectedDoc = new ArrayList<>();
            selectedDoc.add(documentItemChooise);
            sizeCalculator = mDocumentListPresenter.calculatorSizeListSelected(selectedDoc);
        } else {
            sizeCalculator = mDocumentListPresenter.calculatorSizeListSelected(mDocumentListPresenter.getSelectedDocumentList());
        }
        Bundle bundle = new Bundle();
        bundle.putString("DATA_SHARE_DIALOG", sizeCalculator);
        bundle.putInt("DATA_SHARE_DIALOG_TYPE", typeShare);
        shareDocumentDialog.setArguments(bundle);
        if (shareDocumentDialog.isHidden() || shareDocumentDialog.isDetached() || !shareDocumentDialog.isVisible()) {
            shareDocumentDialog.show(getSupportFragmentManager(), ShareDocumentDialog.class.getSimpleName());
        }
    }

    /**
     * Does nothing on an empty selection; otherwise the selected ids go to TaggerActivity as a
     * long array, and its result reloads the tags.
     */
    private void startTagScreen() {
        List<DocumentItem> selected = mDocumentListPresenter.getSelectedDocumentList();
        if (selected.size() == 0) return;

        setWaitingForShowingWindow(true);

        long[] ids = new long[selected.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = selected.get(i).getId();
        }

        final Intent intent = new Intent(this, TaggerActivity.class);
        intent.putExtra("DOC_ID_LIST_KEY", ids);
        startActivityForResult(intent, REQUEST_CODE_TO_START_TAGGER_ACTIVITY);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // Reacts only to the select-all checkbox: checked selects every item and unchecked clears
        // the selection.
        if (compoundButton.getId() == R.id.main_checkbox_toggle_select) {
            if (checked) {
                selectAll();
            } else {
                deselectAll();
            }
        }
    }

    private void rename(final DocumentItem documentItem, final int index) {
        // The waiting flag keeps a second rename dialog from opening on a quick double tap.
        if (isWaitingForShowingWindow()) {
            return;
        }
        setWaitingForShowingWindow(true);
        final EnterNameDialog dialog = EnterNameDialog.newInstance(
                getString(R.string.dialog_enter_name_title_rename), documentItem.getName());
        dialog.setCancelable(false);
        dialog.setDialogStateListener(this);
        dialog.setActionListener(new EnterNameDialog.RenameDialogListener() {
            @Override
            public void onDialogNameConfirmed(EnterNameDialog dialog, String name) {
                // On a name clash rename returns false and the entry dialog stays open behind the
                // message; on success the dialog closes and the selection is cleared.
                if (mDocumentListPresenter.rename(documentItem, name)) {
                    dialog.dismiss();
                    toggleSelectButtonStateOnly(false);
                    deselectAll();
                } else {
                    ConfirmDialog confirmDialog = ConfirmDialog.newInstance(
                            getResources().getString(R.string.doc_item_rename),
                            getResources().getString(R.string.dialog_name_exist_message),
                            true);
                    confirmDialog.show(getSupportFragmentManager(), ConfirmDialog.class.getSimpleName());
                }
            }
        });
        dialog.show(getSupportFragmentManager(), "EnterNameDialog");
    }

    /**
     * Asks for confirmation with the message for several items or for one, then runs performDelete
     * with the same arguments; cancelling does nothing.
     */
    private void delete(final boolean multiple, final DocumentItem documentItem) {
        if (multiple) {
            ConfirmDialog dialog = ConfirmDialog.newInstance(
                    getResources().getString(R.string.dialog_delete_title),
                    getResources().getString(R.string.dialog_delete_multi_message),
                    false);
            dialog.setActionListener(new ConfirmDialog.ActionListener() {
                @Override
                public void onOkButtonClicked() {
                    performDelete(documentItem, multiple);
                }

                @Override
                public void onCancelButtonClicked() {
                    // Do nothing
                }
            });

            dialog.show(getSupportFragmentManager(), ConfirmDialog.class.getSimpleName());
        } else {

            ConfirmDialog dialog = ConfirmDialog.newInstance(
                    getResources().getString(R.string.dialog_delete_title),
                    getResources().getString(R.string.dialog_delete_single_message),
                    false);
            dialog.setActionListener(new ConfirmDialog.ActionListener() {
                @Override
                public void onOkButtonClicked() {
                    performDelete(documentItem, multiple);
                }

                @Override
                public void onCancelButtonClicked() {
                    // Do nothing
                }
            });

            dialog.show(getSupportFragmentManager(), ConfirmDialog.class.getSimpleName());
        }
    }

    /**
     * Opens the folder chooser and records MOVE; the chosen folder id comes back through
     * onActivityResult to processPendingRequest. Nothing happens without a selection.
     */
    private void move() {
        if (mDocumentListPresenter.countSelected() > 0) {
            ChooseDocumentActivity.start(this, REQUEST_CODE_CHOOSE_DOCUMENT, true);
            pendingRequestAction = PendingRequestAction.MOVE;
        }
    }

    private void copy() {
        if (mDocumentListPresenter.countSelected() > 0) {
            ChooseDocumentActivity.start(this, REQUEST_CODE_CHOOSE_DOCUMENT, true);
            pendingRequestAction = PendingRequestAction.COPY;
        }
    }

    /**
     * Merge needs at least two selected items and the waiting flag stops a second chooser from
     * opening.
     */
    private void showMergeActions() {
        if (mDocumentListPresenter.countSelected() > 1) {
            if (isWaitingForShowingWindow()) {
                return;
            }
            setWaitingForShowingWindow(true);
            ChooseDocumentActivity.start(this, REQUEST_CODE_CHOOSE_DOCUMENT, true);
            pendingRequestAction = PendingRequestAction.MERGE;
        }
    }


    /**
     * A null name returns false without calling the presenter; otherwise the result is the
     * presenter's merge result.
     */
    public boolean merge(String documentName, Folder parentFolder, boolean shouldKeepOld) {
        return documentName != null && mDocumentListPresenter.merge(documentName, parentFolder, shouldKeepOld);
    }

    /**
     * Renames the first selected item in list order and stops there.
     */
    private void renameFromMenu() {
        for (int i = 0; i < mDocumentListPresenter.getDocumentList().size(); i++) {
            if (mDocumentListPresenter.getDocumentList().get(i).isSelected()) {
                rename(mDocumentListPresenter.getDocumentList().get(i), i);
                return;
            }
        }
    }

    public void performDelete(final DocumentItem documentItem, final boolean multiple) {
        // Any earlier worker is interrupted first. The progress dialog is turned off so only the
        // loading dialog shows, and the STARTED message sent afterwards therefore opens no dialog.
        if (processingThread != null) {
            processingThread.interrupt();
        }

        mAllowShowingDocumentProcessingDialog = false;
        processingRunnable = new Runnable() {
            @Override
            public void run() {
                if (multiple) {
                    mDocumentListPresenter.deleteSelected();
                } else {
                    mDocumentListPresenter.delete(documentItem);
                }
                hideLoadingDialog();

                // The finish message carries currentFolder as obj, so the copy and move target
                // comparison is not used for a delete.
                Message message = new Message();
                message.what = MESSAGE_PROCESS_FINISH;
                message.obj = currentFolder;
                processHandler.sendMessage(message);
            }
        };

        showLoadingDialog();
        pendingRequestAction = PendingRequestAction.DELETE;

        processingThread = new Thread(processingRunnable);
        processingThread.start();
        Message message = new Message();
        message.what = MESSAGE_PROCESS_STARTED;
        message.obj = getString(R.string.deleting);
        processHandler.sendMessage(message);
    }

    private void performCopy(final DocumentItem documentItem) {
        if (processingThread != null) {
            processingThread.interrupt();
        }

        // Each presenter callback first stores whether progress may be shown, then sends the
        // matching message. Prepare sends the total in arg1, progress sends the copied count,
        // success carries the target item and failure sends MESSAGE_PROCESS_FAILED.
        processingRunnable = new Runnable() {
            @Override
            public void run() {
                mDocumentListPresenter.copy(documentItem, new DocumentCopyCallback() {
                    @Override
                    public void onDocsCopyPrepare(boolean allowShowingProcessingDialog, int totalTask) {
                        mAllowShowingDocumentProcessingDialog = allowShowingProcessingDialog;
                        Message message = new Message();
                        message.what = MESSAGE_PROCESS_STARTED;
                        message.obj = getString(R.string.copying);
                        message.arg1 = totalTask;
                        processHandler.sendMessage(message);
                    }

                    @Override
                    public void onDocsCopying(boolean allowShowingDocumentProcessingDialog, int copiedTask) {
                        mAllowShowingDocumentProcessingDialog = allowShowingDocumentProcessingDialog;
                        Message message = new Message();
                        message.what = MESSAGE_PROCESS_UPDATE;
                        message.arg1 = copiedTask;
                        processHandler.sendMessage(message);
                    }

                    @Override
                    public void onDocsCopySuccess(boolean allowShowingDocumentProcessingDialog) {
                        mAllowShowingDocumentProcessingDialog = allowShowingDocumentProcessingDialog;
                        Message message = new Message();
                        message.what = MESSAGE_PROCESS_FINISH;
                        message.obj = documentItem;
                        processHandler.sendMessage(message);
                    }

                    @Override
                    public void onDocsCopyFailed(boolean allowShowingDocumentProcessingDialog) {
                        mAllowShowingDocumentProcessingDialog = allowShowingDocumentProcessingDialog;
                        processHandler.sendEmptyMessage(MESSAGE_PROCESS_FAILED);
                    }
                });
            }
        };

        processingThread = new Thread(processingRunnable);
        processingThread.start();
    }

    private void performMove(final DocumentItem documentItem) {
        // Moving items into the folder they are already in is refused with a toast and the pending
        // action is cleared; any other target runs on a new worker thread.
        if (Utils.getDocId(documentItem) != Utils.getFolderId(currentFolder)) {
            if (processingThread != null) {
                processingThread.interrupt();
            }

            processingRunnable = new Runnable() {
                @Override
                public void run() {
                    mDocumentListPresenter.move(documentItem, new DocumentCopyCallback() {
                        @Override
                        public void onDocsCopyPrepare(boolean allowShowingProcessingDialog, int totalTask) {
                            mAllowShowingDocumentProcessingDialog = allowShowingProcessingDialog;
                            Message message = new Message();
                            message.what = MESSAGE_PROCESS_STARTED;
                            message.obj = getString(R.string.moving);
                            message.arg1 = totalTask;
                            processHandler.sendMessage(message);
                        }

                        @Override
                        public void onDocsCopying(boolean allowShowingDocumentProcessingDialog, int copiedTask) {
                            Message message = new Message();
                            message.what = MESSAGE_PROCESS_UPDATE;
                            message.arg1 = copiedTask;
                            processHandler.sendMessage(message);
                        }

                        @Override
                        public void onDocsCopySuccess(boolean allowShowingDocumentProcessingDialog) {
                            Message message = new Message();
                            message.what = MESSAGE_PROCESS_FINISH;
                            message.obj = documentItem;
                            processHandler.sendMessage(message);
                        }

                        @Override
                        public void onDocsCopyFailed(boolean allowShowingDocumentProcessingDialog) {
                            processHandler.sendEmptyMessage(MESSAGE_PROCESS_FAILED);
                        }
                    });
                }
            };

            processingThread = new Thread(processingRunnable);
            processingThread.start();
        } else {
            Toast.makeText(this, R.string.main_cannot_move, Toast.LENGTH_SHORT).show();
            pendingRequestAction = null;
        }
    }

    public void performMerge(final String documentName, final DocumentItem documentItem, final boolean shouldKeepOld) {

        if (processingThread != null) {
            processingThread.interrupt();
        }

        // Like delete, merge hides the progress dialog and shows the loading dialog. The STARTED
        // message is sent before the thread starts, while the worker sends FINISH or FAILED with
        // the document name as obj.
        mAllowShowingDocumentProcessingDialog = false;
        processingRunnable = new Runnable() {
            @Override
            public void run() {
                boolean merged = merge(documentName,
                        documentItem == null ? null : (Folder) documentItem.getDocument(), shouldKeepOld);

                Message message = new Message();
                message.what = merged ? MESSAGE_PROCESS_FINISH : MESSAGE_PROCESS_FAILED;
                message.obj = documentName;
                processHandler.sendMessage(message);
                hideLoadingDialog();
            }
        };

        Message message = new Message();
        message.what = MESSAGE_PROCESS_STARTED;
        message.obj = getString(R.string.merging);
        processHandler.sendMessage(message);
        showLoadingDialog();

        processingThread = new Thread(processingRunnable);
        processingThread.start();
    }

    private void processPendingRequest(long folderId) {
        // Resolves the folder id returned by the chooser to an item and dispatches on the recorded
        // action. Copy and move start at once, while merge first asks for a name and whether to
        // keep the originals.
        DocumentItem<Folder> folder = mDocumentListPresenter.findFolderItem(folderId);
        switch (pendingRequestAction) {
            case COPY:
                performCopy(folder);
                break;
            case MOVE:
                performMove(folder);
                break;
            case MERGE:
                // One-element arrays let the anonymous dialog listeners write the chosen name and
                // keep-old choice, which Java would not allow with plain local variables captured
                // by an inner class.
                final String[] documentName = new String[1];
                final DocumentItem[] folder1 = new DocumentItem[1];
                folder1[0] = folder;
                final boolean[] shouldKeepOld = new boolean[1];
                shouldKeepOld[0] = false;
                String title = getString(R.string.dialog_enter_name_title_create);
                documentName[0] = getString(R.string.merged_document);
                EnterNameDialog enterNameDialog = EnterNameDialog
                        .newInstance(title, "");
                enterNameDialog.setCancelable(false);
                enterNameDialog.setDialogStateListener(this);
                enterNameDialog.setActionListener(new EnterNameDialog.RenameDialogListener() {
                    @Override
                    public void onDialogNameConfirmed(EnterNameDialog dialog, String name) {
                        documentName[0] = name;
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(
                                MainActivity.this, R.style.DialogLight));
                        alertDialogBuilder.setTitle(getString(R.string.keep_old_document));
                        alertDialogBuilder
                                .setMessage(getString(R.string.do_you_want_to_keep_the_old_document));
                        alertDialogBuilder.setCancelable(false);
                        alertDialogBuilder.setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    // Both buttons close the question and start the merge; they
                                    // differ only in the keep-old flag passed on.
                                    public void onClick(DialogInterface dialog, int id) {
                                        shouldKeepOld[0] = true;
                                        dialog.dismiss();
                                        performMerge(documentName[0], folder1[0], shouldKeepOld[0]);
                                    }
                                });
                        alertDialogBuilder.setNegativeButton(R.string.no,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        shouldKeepOld[0] = false;
                                        dialog.dismiss();
                                        performMerge(documentName[0], folder1[0], shouldKeepOld[0]);
                                    }
                                });
                        AlertDialog alertDialog = alertDialogBuilder.create();

                        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialogInterface) {
                                // The positive button's colour is set in the show listener because
                                // AlertDialog only creates its buttons once shown.
                                Button buttonPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                buttonPositive.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorAccentBlue));
                            }
                        });
                        alertDialog.show();
                    }
                });
                enterNameDialog.show(getSupportFragmentManager(), "EnterNameDialog");
                break;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // As with button clicks, the locker checks every menu action first and replays it after a
        // confirmed password.
        documentLocker.clickedOnMenuItem(menuItem);

        if (documentLocker.isLocked()) {
            return false;
        }

        switch (menuItem.getItemId()) {
            case R.id.main_more_rename:
                renameFromMenu();
                break;
            case R.id.main_more_save:
                if (mDocumentListPresenter.countSelected() > 0) {
                    // Saving reports through the listener; the selection and search are cleared
                    // right after the call, without waiting for the result.
                    mDocumentListPresenter.saveToGallery(new DocumentListPresenter.SaveToGalleryListener() {
                        @Override
                        public void onCompleted() {
                            Snackbar.make(buttonMore, getString(R.string.save_completed),
                                    Snackbar.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onError(String message) {
                            Snackbar.make(buttonMore, message, Snackbar.LENGTH_SHORT).show();
                        }
                    });

                    collapseSearchView();
                    deselectAll();
                }
                break;
            case R.id.main_more_move:
                move();
                break;
            case R.id.main_more_copy:
                copy();
                break;
            case R.id.main_more_merge:
                showMergeActions();
                break;
            case R.id.main_more_add_home:
                if (mDocumentListPresenter.countSelected() > 0) {
                    addShortCutToHomeScreen();
                }
                break;
        }

        return false;
    }

    /**
     * Runs only when exactly one item is selected; the shortcut intent reopens that document in
     * DocumentViewActivity by its id, and failures are only logged.
     */
    private void addShortCutToHomeScreen() {
        List<DocumentItem> selectedDocumentList = mDocumentListPresenter.getSelectedDocumentList();
        if (selectedDocumentList.size() == 1) {
            DocumentItem document = selectedDocumentList.get(0);
            Intent shortcutIntent = new Intent(getBaseContext(),
                    DocumentViewActivity.class);
            shortcutIntent.setAction(Intent.ACTION_MAIN);
            shortcutIntent.putExtra("EXTRA_DOCUMENT_ID", document.getId());

            try {
                Utils.addShortcutDocumentToHomeScreen(MainActivity.this, ((Document) document.getDocument()), shortcutIntent);
            } catch (Exception e) {
                Log.d("addshort", "Exception" + e);
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSortTypeConfirmed() {
        mDocumentListPresenter.sort();
        toggleSelectButtonStateOnly(false);
    }

    /**
     * Changes only the checkbox look; with the listener detached no select-all or deselect-all
     * runs.
     */
    public void toggleSelectButtonStateOnly(boolean newState) {
        checkBoxToggleSelect.setOnCheckedChangeListener(null);
        checkBoxToggleSelect.setChecked(newState);
        checkBoxToggleSelect.setOnCheckedChangeListener(this);
    }

    public int getLaunches() {
        return prefs.getInt("launches", 0);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume adds one to the stored launch count and commits it synchronously, so
        // getLaunches below sees the new value.
        collapseSearchView();
        int launches = getLaunches();
        launches = launches + 1;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putInt("launches", launches).commit();

        //show ads
        if (!getPurchased()) {
            if (getShowAds()) {
                if (interstitialAd == null) {
                    initInterstitialAds();
                } else if (interstitialAd.getAdListener() == null) {
                    requestNewInterstitial();
                }
                showInterstitial();
            }
        }

        // A chooser result is delivered before onResume, so an operation may already be running;
        // returning here skips the reload, payment prompt and role update while it is pending.
        if (pendingRequestAction != null) {
            return;
        }
        // Runs setup once when permission is granted and setup has not run; otherwise reloads the
        // list unless the user is in selection mode.
        if (isRequiredPermissionGranted() && !mDataLoaded) {
            setup();
        } else if (adapter != null && !adapter.isSelectingMode()) {
            refreshUI();
        }

        // Every 21st launch of a non-purchased user opens the payment screen: counts 21 and 42 do,
        // 22 does not.
        if (getLaunches() % 21 == 0 && !getPurchased()) {
            Intent payment = new Intent(this, TopGrossingPaymentActivity.class);
            startActivity(payment);
        }

        // The purchased flag decides the Authentication role, which in turn decides whether folder
        // creation is allowed, and which drawer item is shown.
        if (getPurchased()) {
            showSupportItem();
            Authentication.getInstance().setRole(Authentication.Role.VIP);
        } else {
            showUpgradeItem();
            Authentication.getInstance().setRole(Authentication.Role.NORMAL);
        }
    }

    private boolean getShowAds() {
        if (update_prefs.getString("showAds", "No").equals("Yes")) {
            return true;
        }
        return false;
    }

    private boolean getPurchased() {
        if (prefs.getBoolean(Constants.PURCHASED, false)) {
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_TO_START_TAGGER_ACTIVITY:
            case REQUEST_CODE_TO_START_TAG_EDITOR_ACTIVITY:
                // Returning from either tag screen reloads the tag list, refreshes the documents
                // and rebuilds the tag popup, whose height depends on the tag count.
                mDocumentListPresenter.loadTags();
                refreshUI();
                initTags();
                break;
            case SETTING_APP_RESULT_CODE:
                // Posted to the button's message queue so setupIfReady runs after the result has
                // been handled, in case storage permission was granted in settings.
                buttonNewScan.post(new Runnable() {
                    @Override
                    public void run() {
                        setupIfReady();
                    }
                });
                break;
            case DocumentViewActivity.REQUEST_CODE:
                refreshUI();
                break;
            case REQUEST_CODE_CREATE_DOCUMENT_FROM_IMPORT_GALLERY:
                if (resultCode == RESULT_OK) {
                    // Only a successful image pick builds documents; a cancelled picker does
                    // nothing.
                    mDocumentBuilder.handle(data);
                }
                break;
            case REQUEST_CODE_CHOOSE_DOCUMENT:
                // The chooser returns the chosen folder id; without data or on cancel the pending
                // action is dropped, so no stale action reaches the finish handler.
                if (data != null && resultCode == RESULT_OK) {
                    long folderId = data.getLongExtra(
                            "EXTRA_DOCUMENT_ID", -1);
                    processPendingRequest(folderId);
                } else {
                    pendingRequestAction = null;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onShareAction(final int typeAction, int typeShare) {
        try {
            // Clears the temporary share folder first. Type 3 shares documentItemChooise and other
            // types share the selection; JPG zips on the background thread and PDF goes through
            // PdfExporter, which reports through the onPdfExport callbacks.
            LocalStorageManager.get().clearTmpFolder();
            if (typeShare == 3) {
                // A single-item share does nothing if no item was recorded.
                if (documentItemChooise == null) return;
                if (typeAction == ShareDocumentDialog.ACTION_SHARE_JPG) {
                    final List<DocumentItem> selectedDocument = new ArrayList<>();
                    selectedDocument.add(documentItemChooise);
                    showLoadingDialog();
                    getBackgroundHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mDocumentListPresenter.zipAction(selectedDocument);
                            } catch (IOException e) {
                                hideLoadingDialog();
                            }
                        }
                    });
                } else if (typeAction == ShareDocumentDialog.ACTION_SHARE_PDF) {
                    final PdfExporter pdfExporter = new PdfExporter(this, this);
                    getBackgroundHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            List<Document> documents = new ArrayList<>();
                            // Folders cannot be exported, so the item becomes a PDF only when it
                            // holds a Document.
                            if (documentItemChooise.getDocument() instanceof Document) {
                                documents.add((Document) documentItemChooise.getDocument());
                                pdfExporter.processDocument(pdfExporter.convert(documents));
                            }
                        }
                    });
                }
            } else {
                if (typeAction == ShareDocumentDialog.ACTION_SHARE_JPG) {
                    showLoadingDialog();
                    getBackgroundHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mDocumentListPresenter.zipAction(mDocumentListPresenter.getSelectedDocumentList());
                            } catch (IOException e) {
                                hideLoadingDialog();
                            }
                        }
                    });

                } else if (typeAction == ShareDocumentDialog.ACTION_SHARE_PDF) {
                    final PdfExporter pdfExporter = new PdfExporter(this, this);
                    getBackgroundHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            List<Document> documents = new ArrayList<>();
                            for (DocumentItem item : mDocumentListPresenter.getSelectedDocumentList()) {
                                documents.add((Document) item.getDocument());
                            }
                            pdfExporter.processDocument(pdfExporter.convert(documents));
                        }
                    });

                }
            }
        } catch (Exception e) {
            // Any exception raised while setting up the share is shown as a toast with its text.
            Toast.makeText(this, "" + e, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onProcessingDialogCancelRequested() {
        Log.d("pdfexport", "onProcessingDialogCancelRequested");
    }

    @Override
    public void onPdfExportStarted(final int count) {

        // Exporter callbacks may arrive off the main thread, so each posts its work to the main
        // looper. The start dialog has no cancel button and shows count as its total.
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                documentProcessingDialog =
                        new DocumentCreatorProcessingDialog
                                .Builder(count)
                                .setShowCancelButton(false)
                                .build();
                documentProcessingDialog.setListener(MainActivity.this);
                documentProcessingDialog.show(getSupportFragmentManager(), "DocumentProcessingDialo");
            }
        });
        Log.d("pdfexport", "onPdfExportStarted");
    }

    @Override
    public void onPdfExportingUpdate(final int count) {
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                documentProcessingDialog.setCountFileDone(count);
            }
        });
    }

    @Override
    public void onPdfExportSuccess(final List<PdfExporter.PdfInfo> list) {
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Builds one multi-file share intent. Each PDF gets a FileProvider URI under the
                // app's ".fileprovider" authority, falling back to a content resolver lookup if
                // that returns null. The chooser opens only when at least one URI was collected.
                Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);

                ArrayList<Uri> uris = new ArrayList<>();
                for (PdfExporter.PdfInfo info : list) {
                    File pdfPath = new File(info.getPath());
                    Log.d(TAG, "onPdfExportSuccess: " + info.getPath());
                    Uri uri = FileProvider.getUriForFile(MainActivity.this, getApplicationContext().getPackageName() + ".fileprovider", pdfPath);
                    if (uri == null) {
                        uri = FileAndroidUtils.getUriFromContentResolver(MainActivity.this, pdfPath);
                    }
                    share.setDataAndType(uri, "application/pdf");
                    uris.add(uri);
                }

                if (uris.size() > 0) {
                    share.putExtra(Intent.EXTRA_STREAM, uris);
                    startActivity(Intent.createChooser(share, "Share PDF"));
                }
                documentProcessingDialog.dismiss();
            }
        });
    }

    @Override
    public void onPdfExportFailed(String message) {
        Log.d("pdfexport", "onPdfExportFailed :" + message);
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                documentProcessingDialog.dismiss();
            }
        });
    }

    @Override
    public void onNavigationItemClicked(DocumentItem item, int position) {

        // Clicking the last entry does nothing. Otherwise everything from the clicked position to
        // the end is removed and the item is reopened, which appends it again: tree [root, A, B,
        // C] with A clicked (position 1) loses three entries, then becomes [root, A]. Clicking the
        // root entry at position 0 empties the list, and the null item resets it to the root.
        if (position < exploreTree.size() - 1) {
            int size = exploreTree.size();
            if (exploreTree.size() > 1) {
                for (int i = position; i < size; i++) {
                    exploreTree.remove(exploreTree.size() - 1);
                }
            }
            loadFolder(item);
        }
    }

    /**
     * Created lazily on a single HandlerThread, so posted tasks run one at a time in order; after
     * onDestroy the next call starts a new thread.
     */
    public Handler getBackgroundHandler() {
        if (mBackgroundHandler == null) {
            HandlerThread backgroundThread = new HandlerThread("MainActivity background");
            backgroundThread.start();
            mBackgroundHandler = new Handler(backgroundThread.getLooper());
        }
        return mBackgroundHandler;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the shared ad object; onResume builds a new one if the activity comes back.
        interstitialAd = null;

        if (mBackgroundHandler != null) {

            // From API 18, quitSafely lets messages already due finish before the looper stops;
            // older versions can only quit at once. The field is cleared so no task is posted to a
            // dead looper.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mBackgroundHandler.getLooper().quitSafely();
            } else {
                mBackgroundHandler.getLooper().quit();
            }
            mBackgroundHandler = null;
        }
    }

    @Override
    public void onCameraPermissionIsGranted() {
        startActivityCamera();
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {

    }

    @Override
    public void onBillingInitialized() {

    }

    /**
     * The bulk operations that can be pending; the finish handler switches on it to choose its
     * message and whether to refresh.
     */
    enum PendingRequestAction {
        DELETE,
        MOVE,
        COPY,
        MERGE
    }

    /**
     * Turns images chosen in the gallery picker into documents. One image goes to the single-page
     * crop screen, while several are built into one document in the current folder with a progress
     * dialog.
     */
    class DocumentBuilder {

        public DocumentCreatorProcessingDialog mWaitingForCreatingDocFromGalleryDialog;

        public void handle(Intent intent) {
            // The picker returns the image paths, the auto-crop choice and an optional colour mode
            // name. A missing or empty name keeps ORIGINAL, and a name that is not a PageColorMode
            // constant makes valueOf throw IllegalArgumentException.
            final ArrayList<String> listImagePath = intent.getStringArrayListExtra("KEY_IMAGE_PATH_LIST");
            final boolean autoCrop = intent.getBooleanExtra("KEY_AUTO_CROP", false);
            String pageColorModStr = intent.getStringExtra("KEY_PAGE_COLOR_MODE");
            PreferencesConstants.PageColorMode pageColorMode = PreferencesConstants.PageColorMode.ORIGINAL;

            if (pageColorModStr != null && !pageColorModStr.isEmpty()) {
                pageColorMode = PreferencesConstants.PageColorMode.valueOf(pageColorModStr);
            }

            // With one image, the picture is prepared on the background thread, the loading dialog
            // is closed, and the crop screen opens on the main thread only when preparation
            // returned a picture.
            if (listImagePath.size() == 1) {
                navigationView.post(new Runnable() {
                    @Override
                    public void run() {
                        showLoadingDialog();
                    }
                });

                getBackgroundHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        final PictureTaken pictureTaken = PageBuilder.get().buildPictureTaken(
                                listImagePath.get(0), false, true);
                        hideLoadingDialog();

                        if (pictureTaken != null) {
                            mMainThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    onNewDocumentTaken(pictureTaken);
                                }
                            });
                        }
                    }
                });

                return;
            }

            final PreferencesConstants.PageColorMode finalPageColorMode = pageColorMode;
            getBackgroundHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The target folder is the current one, or -1 for the root. The callbacks
                    // drive a progress dialog: prepare replaces it with one sized to the page
                    // count, process updates it, and done, failed or cancelled dismiss it. Done
                    // also refreshes the list.
                    DocBuilder.get()
                            .buildDocFromImportGallery(listImagePath, autoCrop, finalPageColorMode, currentFolder == null ? -1 : currentFolder.getId(),
                                    new DocBuilder.BuildDocFromListImagePathCallback() {
                                        @Override
                                        public void onPrepared(int totalPage) {
                                            if (mWaitingForCreatingDocFromGalleryDialog != null && mWaitingForCreatingDocFromGalleryDialog.isVisible()) {
                                                mWaitingForCreatingDocFromGalleryDialog.dismiss();
                                            }
                                            mWaitingForCreatingDocFromGalleryDialog = DocumentCreatorProcessingDialog.newInstance(totalPage);
                                            mWaitingForCreatingDocFromGalleryDialog.show(getSupportFragmentManager(),
                                                    DocumentCreatorProcessingDialog.class.getSimpleName());
                                        }

                                        @Override
                                        public void onDone(Document document) {
                                            if (mWaitingForCreatingDocFromGalleryDialog != null && mWaitingForCreatingDocFromGalleryDialog.isVisible()) {
                                                mWaitingForCreatingDocFromGalleryDialog.dismiss();
                                            }
                                            refreshUI();
                                        }

                                        @Override
                                        public void onFailed() {
                                            Snackbar.make(buttonMore, getString(R.string.message_create_docs_from_importing_gallery_failed),
                                                    Snackbar.LENGTH_SHORT).show();

                                            if (mWaitingForCreatingDocFromGalleryDialog != null && mWaitingForCreatingDocFromGalleryDialog.isVisible()) {
                                                mWaitingForCreatingDocFromGalleryDialog.dismiss();
                                            }
                                        }

                                        @Override
                                        public void onProcess(int index, int totalPage) {
                                            mWaitingForCreatingDocFromGalleryDialog.setCountFileDone(index);
                                        }

                                        @Override
                                        public boolean isCancelled() {
                                            // The builder polls this to stop early; it reports
                                            // true only after the progress dialog exists and has
                                            // been cancelled by the user.
                                            return mWaitingForCreatingDocFromGalleryDialog != null && mWaitingForCreatingDocFromGalleryDialog.isCancelled();
                                        }

                                        @Override
                                        public void onCancelled() {
                                            if (mWaitingForCreatingDocFromGalleryDialog != null && mWaitingForCreatingDocFromGalleryDialog.isVisible()) {
                                                mWaitingForCreatingDocFromGalleryDialog.dismiss();
                                            }
                                        }
                                    });
                }
            });
        }

        public void onNewDocumentTaken(PictureTaken pictureTaken) {
            // Marks the new document's target folder before opening
            // SinglePageRegionAdjustmentActivity with the picture, and blocks other windows until
            // it is shown.
            setWaitingForShowingWindow(true);
            Intent intent = new Intent(MainActivity.this, SinglePageRegionAdjustmentActivity.class);
            intent.putExtra("PICTURE_TAKEN_KEY", pictureTaken);
            DocCreatorCurrentState.changeStateToInsertNewDoc(
                    currentFolder == null ? -1 : currentFolder.getId());
            startActivity(intent);
        }

    }

    @Override
    public void onDocumentProcessingDialogCancelled() {

    }

    /**
     * Puts a password check in front of actions on locked documents. The state moves from INIT to
     * LOCKED when the target is locked, to UNLOCKED while a confirmed action is replayed, and back
     * to INIT after the replay or when the dialog is dismissed. isLocked is true only in LOCKED,
     * so callers skip the action until the replay.
     */
    class DocumentLocker implements View.OnClickListener {

        /**
         * Event codes tell clickedOnCallBack which item callback to replay after the password is
         * confirmed.
         */
        static final int RENAME_DOCUMENT_EVENT = 0;
        static final int SHARE_DOCUMENT_EVENT = 1;
        static final int DELETE_DOCUMENT_EVENT = 2;
        static final int CLICK_DOCUMENT_EVENT = 3;

        final int INIT_STATE = 0;
        final int LOCKED_STATE = 1;
        final int UNLOCKED_STATE = 2;
        public TextView txtLock;
        /**
         * Starts in INIT_STATE; the confirm and dismiss callbacks always return it there.
         */
        public int currentState = INIT_STATE;
        private ImageView imgLock;

        public void bindEvents() {
            buttonLock.setOnClickListener(this);
        }

        public void initViews() {
            imgLock = (ImageView) findViewById(R.id.main_img_lock);
            txtLock = (TextView) findViewById(R.id.main_txt_lock);
        }

        public boolean isLocked() {
            return currentState == LOCKED_STATE;
        }

        /**
         * Only these buttons are guarded. A selection containing a locked document moves INIT to
         * LOCKED, and with items selected the password dialog opens. On confirm the state is
         * UNLOCKED, so the replayed onClick passes through here unchanged, isLocked is false and
         * the action runs; the state then returns to INIT.
         */
        public void clickedOnView(final View view) {
            switch (view.getId()) {
                case R.id.main_button_new:
                case R.id.main_button_tag:
                case R.id.main_button_share:
                case R.id.main_button_delete:
                case R.id.main_button_toggle_view_type:

                    if (currentState == INIT_STATE && mDocumentListPresenter.checkLockDocumentInsiteListSelected()) {
                        currentState = LOCKED_STATE;
                    }

                    if (mDocumentListPresenter.countSelected() > 0 && isLocked()) {
                        setWaitingForShowingWindow(true);
                        ConfirmPasswordDialog dialog = new ConfirmPasswordDialog();
                        dialog.setDialogStateListener(MainActivity.this);
                        dialog.setConfirmPasswordLister(new ConfirmPasswordDialog.OnDialogConfirmPassword() {
                            @Override
                            public void onDialogConfirmPassword() {
                                setWaitingForShowingWindow(false);
                                currentState = UNLOCKED_STATE;
                                MainActivity.this.onClick(view);
                                currentState = INIT_STATE;
                            }

                            @Override
                            public void onDialogDismiss() {
                                currentState = INIT_STATE;
                            }
                        });

                        dialog.show(getSupportFragmentManager(), ConfirmPasswordDialog.class.getSimpleName());
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Same flow as clickedOnView for the more-menu actions, replaying onMenuItemClick after
         * the password. Unlike clickedOnView, the dialog here does not depend on the selected
         * count.
         */
        public void clickedOnMenuItem(final MenuItem menuItem) {

            switch (menuItem.getItemId()) {
                case R.id.main_more_rename:
                case R.id.main_more_save:
                case R.id.main_more_move:
                case R.id.main_more_copy:
                case R.id.main_more_merge:
                case R.id.main_more_add_home:

                    if (currentState == INIT_STATE && mDocumentListPresenter.checkLockDocumentInsiteListSelected()) {
                        currentState = LOCKED_STATE;
                    }

                    if (isLocked()) {
                        setWaitingForShowingWindow(true);
                        ConfirmPasswordDialog dialog = new ConfirmPasswordDialog();
                        dialog.setDialogStateListener(MainActivity.this);
                        dialog.setConfirmPasswordLister(new ConfirmPasswordDialog.OnDialogConfirmPassword() {
                            @Override
                            public void onDialogConfirmPassword() {
                                setWaitingForShowingWindow(false);
                                currentState = UNLOCKED_STATE;
                                onMenuItemClick(menuItem);
                                currentState = INIT_STATE;
                            }

                            @Override
                            public void onDialogDismiss() {
                                currentState = INIT_STATE;
                            }
                        });

                        dialog.show(getSupportFragmentManager(), ConfirmPasswordDialog.class.getSimpleName());
                    }
                    break;
                default:
                    break;
            }
        }

        public void clickedOnCallBack(final DocumentItem item, final int index, final int eventType) {

            // Only documents can be locked; for a folder the state stays as it is and the caller's
            // action runs.
            if (!(item.getDocument() instanceof Document)) {
                return;
            }

            if (currentState == INIT_STATE && ((Document) item.getDocument()).isLocked()) {
                currentState = LOCKED_STATE;
            }

            if (isLocked()) {
                setWaitingForShowingWindow(true);
                ConfirmPasswordDialog dialog = new ConfirmPasswordDialog();
                dialog.setDialogStateListener(MainActivity.this);
                dialog.setConfirmPasswordLister(new ConfirmPasswordDialog.OnDialogConfirmPassword() {
                    @Override
                    public void onDialogConfirmPassword() {
                        setWaitingForShowingWindow(false);
                        currentState = UNLOCKED_STATE;

                        // Replays the original callback with UNLOCKED set, so its own locker check
                        // lets the action through this time.
                        if (eventType == RENAME_DOCUMENT_EVENT) {
                            onDocumentRenameClick(item, index);
                        } else if (eventType == SHARE_DOCUMENT_EVENT) {
                            onDocumentShareClick(item, index);
                        } else if (eventType == DELETE_DOCUMENT_EVENT) {
                            onDocumentDeleteClick(item, index);
                        } else if (eventType == CLICK_DOCUMENT_EVENT) {
                            onDocumentItemClick(item, index);
                        }

                        currentState = INIT_STATE;
                    }

                    @Override
                    public void onDialogDismiss() {
                        currentState = INIT_STATE;
                    }
                });

                dialog.show(getSupportFragmentManager(), ConfirmPasswordDialog.class.getSimpleName());
            }
        }

        public void updateLockBtn() {
            // When every selected document is already locked the button offers unlock; otherwise
            // it offers lock. onClick reads this label to decide which way to switch.
            if (mDocumentListPresenter.allSelectedDocumentsLocked()) {
                imgLock.setImageResource(R.drawable.main_ic_unlock);
                txtLock.setText(getResources().getString(R.string.unlock));
            } else {
                imgLock.setImageResource(R.drawable.main_ic_lock);
                txtLock.setText(getResources().getString(R.string.lock));
            }
        }

        @Override
        public void onClick(final View view) {
            if (view.getId() == R.id.main_button_lock) {

                // A stored password is needed to lock or unlock; with an empty one the user is
                // asked to create one first.
                String PASS = PreferencesHelper.get().getString("KEY_PASSWORD_SECURITY", "");
                if (!TextUtils.isEmpty(PASS)) {
                    setWaitingForShowingWindow(true);
                    ConfirmPasswordDialog dialog = new ConfirmPasswordDialog();
                    dialog.setDialogStateListener(MainActivity.this);
                    dialog.setConfirmPasswordLister(new ConfirmPasswordDialog.OnDialogConfirmPassword() {
                        @Override
                        public void onDialogConfirmPassword() {
                            // The current label decides the direction: "lock" locks the selection
                            // and anything else unlocks it. The list, the button and the selection
                            // are then reset.
                            if (txtLock.getText().toString().equals(getString(R.string.lock))) {
                                mDocumentListPresenter.lockOrUnLockDocument(true);
                            } else {
                                mDocumentListPresenter.lockOrUnLockDocument(false);
                            }

                            adapter.updateUI();
                            updateLockBtn();
                            deselectAll();
                        }

                        @Override
                        public void onDialogDismiss() {

                        }
                    });

                    dialog.show(getSupportFragmentManager(), ConfirmPasswordDialog.class.getSimpleName());

                } else {
                    setWaitingForShowingWindow(true);
                    requestNotHavePasswordDialog = new RequestNotHavePasswordDialog();
                    requestNotHavePasswordDialog.setDialogStateListener(MainActivity.this);
                    requestNotHavePasswordDialog.show(getSupportFragmentManager(), RequestNotHavePasswordDialog.class.getSimpleName());
                }
            }
        }
    }
}
