/*
 * Lets the user browse documents and folders, then returns the id of a chosen item to the calling
 * activity. exploreTree holds the navigation path, starting with a null entry for the root.
 * loadFolder pushes onto that path and updates the path label, backFolder pops from it, and each
 * load asks DocumentChoosePresenter for the folder's items. In document mode the first selected
 * item's id is returned. In folder mode the current folder's id is returned, or -1 at the root.
 * Back climbs one level at a time and leaves the activity only from the root.
 */
package com.zalrorio.documentscanner.activities.document;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.model.entities.Folder;
import com.zalrorio.documentscanner.presenters.document.DocumentChoosePresenter;
import com.zalrorio.documentscanner.viewcallbacks.IDocumentListViewCallback;
import com.zalrorio.documentscanner.viewcallbacks.document.DocumentItem;
import com.zalrorio.documentscanner.views.common.base.BaseActivity;
import com.zalrorio.documentscanner.views.document.adapters.ChooseDocumentAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * You should call {@link ChooseDocumentActivity#start} for starting an new instance of
 * this activity. The chosen id is returned in the {@link #EXTRA_DOCUMENT_ID} extra of the result.<br>
 *
 * By default, this activity will allow user to choose a document. In order to allow user
 * choose a folder please pass <b> true </b> as chooseFolderMode argument in
 * {@link com.zalrorio.documentscanner.activities.document.ChooseDocumentActivity#start(Activity,
 * int, boolean)} method
 **/

public class ChooseDocumentActivity extends BaseActivity implements IDocumentListViewCallback,
        ChooseDocumentAdapter.ChooseItemEventListener {

    /**
     * Result key for the chosen id. In folder mode the value -1 stands for the root.
     */
    public static final String EXTRA_DOCUMENT_ID = "EXTRA_DOCUMENT_ID";
    public static final String EXTRA_CHOOSE_FOLDER_MODE = "EXTRA_CHOOSE_FOLDER_MODE";

    private static final String TAG = "ChooseDocumentActivity";
    private RecyclerView recyclerView;
    private TextView textPath;
    private DocumentChoosePresenter presenter;
    private ChooseDocumentAdapter adapter;
    private MenuItem menuItemOk;

    /**
     * Path from the root to the folder now shown. Index 0 is null for the root, each later entry
     * is an opened folder item, and the last entry is the current folder.
     */
    private List<DocumentItem> exploreTree;
    /**
     * Set by loadFolder. It decides whether back leaves the activity or goes up one level.
     */
    private boolean isInRoot;
    private boolean chooseFolderMode;
    /**
     * List position of the last folder opened. backFolder scrolls to it after going up, but only
     * if that position lies within the reloaded list.
     */
    private int lastSelectedIndex;

    /**
     * Call this method to start up an chooser
     *
     * @param activity        activity start for result
     * @param requestCode     requestCode for caller to verify the data after result
     * @param chooseFolderMode true mean folder will be chosen, otherwise document will be chosen
     *                         instead
     */
    public static void start(Activity activity, int requestCode, boolean chooseFolderMode) {
        Intent intent = new Intent(activity, ChooseDocumentActivity.class);
        intent.putExtra(EXTRA_CHOOSE_FOLDER_MODE, chooseFolderMode);

        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_choose_document;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        initToolbar();
        recyclerView = (RecyclerView) findViewById(R.id.choose_document_list);
        textPath = (TextView) findViewById(R.id.choose_document_path);
    }

    @Override
    public void onPostCreate() {
        // Without a launching intent there is no mode to read, so the activity closes.
        if (getIntent() == null) {
            finish();
            return;
        }

        initComponents();
    }

    /**
     * The presenter must exist before loadFolder runs, because loadFolder calls presenter.load.
     * The mode must be read before showData, which passes it to both the presenter and the
     * adapter.
     */
    private void initComponents() {
        exploreTree = new ArrayList<>();
        chooseFolderMode = getIntent().getBooleanExtra(EXTRA_CHOOSE_FOLDER_MODE, false);
        presenter = new DocumentChoosePresenter(this, this);

        loadFolder((DocumentItem) null);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        showData();
    }

    private void showData() {
        // The adapter is created only here. Later, onValidateData just notifies it that the data
        // changed.
        adapter = new ChooseDocumentAdapter(presenter.getListDocumentForChoose(chooseFolderMode),
                this, chooseFolderMode);
        recyclerView.setAdapter(adapter);
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null)
            setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    /**
     * A null item resets the path to the root marker alone. Any other item is pushed onto the
     * path, and its document is loaded, which requires that document to be a Folder for the cast.
     */
    private void loadFolder(DocumentItem documentItem) {
        if (documentItem == null) {
            exploreTree.clear();
            exploreTree.add(null);

            loadFolder((Folder) null);

            return;
        }
        exploreTree.add(documentItem);
        loadFolder((Folder) documentItem.getDocument());
    }

    private void loadFolder(Folder folder) {
        if (folder != null) {
            // The label joins the path entries: the root entry prints "Root folder" and each
            // folder adds "/" plus its name. For a path of root, A, B, the label reads "Root
            // folder/A/B".
            StringBuilder builder = new StringBuilder();
            for (DocumentItem doc : exploreTree) {
                if (doc != null) {
                    builder.append("/").append(doc.getName());
                } else {
                    builder.append("Root folder");
                }
            }
            textPath.setText(builder.toString());
            isInRoot = false;
        } else {
            isInRoot = true;
            textPath.setText(R.string.choose_root_folder);
        }
        presenter.load(folder);
    }

    private void backFolder() {
        try {
            // The root entry is never popped, so exploreTree always keeps at least one element.
            if (exploreTree.size() > 1) {
                exploreTree.remove(exploreTree.size() - 1);

                // Returning to the root goes through the DocumentItem overload. That resets the
                // path to the root marker alone and sets isInRoot to true.
                if (exploreTree.get(exploreTree.size() - 1) != null) {
                    loadFolder((Folder) exploreTree.get(exploreTree.size() - 1).getDocument());
                } else {
                    loadFolder((DocumentItem) null);
                }
            }

            if (lastSelectedIndex < presenter.getDocumentList().size()) {
                recyclerView.scrollToPosition(lastSelectedIndex);
            }
        } catch (Exception e) {
            //Ignore
        }
    }

    private void returnChosenDocument() {
        if (chooseFolderMode) {
            Intent intent = new Intent();

            // In folder mode the answer is the current folder, which is the last path entry. At
            // the root there is no item, so -1 is returned.
            if (exploreTree.get(exploreTree.size() - 1) == null) {
                intent.putExtra(EXTRA_DOCUMENT_ID, -1);
            } else {
                intent.putExtra(EXTRA_DOCUMENT_ID, exploreTree.get(exploreTree.size() - 1).getId());
            }

            setResult(RESULT_OK, intent);
            finish();
        } else {
            long docId = -1;
            boolean isHaveChosenDoc = false;
            // In document mode the first selected item in the presenter's list is returned. If no
            // item is selected, a toast appears and the activity stays open.
            for (DocumentItem item : presenter.getDocumentList()) {
                if (item.isSelected()) {
                    docId = item.getId(); //get document id
                    isHaveChosenDoc = true;
                    break;
                }
            }

            if (isHaveChosenDoc) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_DOCUMENT_ID, docId);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                Toast.makeText(this, getString(R.string.choose_no_document), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.choose_document, menu);

        menuItemOk = menu.findItem(R.id.choose_document_ok);
        // The OK item starts out visible only in folder mode. In document mode, onDocumentSelect
        // shows it once a selection exists.
        menuItemOk.setVisible(chooseFolderMode);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The result is returned here, and the event still falls through to the base handler.
        if (item.getItemId() == R.id.choose_document_ok) {
            returnChosenDocument();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves like back, so it climbs one folder level instead of always closing
        // the activity.
        onBackPressed();

        return super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        // At the root, back leaves the activity; anywhere else it moves up one folder level.
        if (isInRoot) {
            super.onBackPressed();
        } else {
            backFolder();
        }
    }

    @Override
    public void onValidateData() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onZipSelectedDocumentList(List<File> files) {
        //Not need
    }

    @Override
    public void onRefresh() {
        //Not need
    }

    private int getSelectedCount() {
        // The presenter counts the selected items for the current mode.
        return presenter.getSelectedCount(chooseFolderMode);
    }

    @Override
    public void onFolderClicked(DocumentItem folder, int position) {
        // The position is stored before the folder opens, so that backFolder can scroll back to
        // it.
        lastSelectedIndex = position;
        loadFolder(folder);
    }

    @Override
    public void onDocumentSelect(DocumentItem item, int position) {
        // The OK item is visible exactly when the presenter counts at least one selected item.
        menuItemOk.setVisible(getSelectedCount() > 0);
    }
}
