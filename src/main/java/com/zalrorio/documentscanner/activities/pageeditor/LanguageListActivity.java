/*
 * Shows every language the text recognizer supports and lets the user tick which ones to use,
 * storing the choice as a semicolon-separated list of enum names. getData reads that preference,
 * falls back to VI and EN when it has never been saved, builds one LanguageModel per supported
 * language, sorts the ticked ones to the top and hands the list to the adapter. save reads the
 * same model objects back, so ticks must be made on them.
 */
package com.zalrorio.documentscanner.activities.pageeditor;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.tapi.cam.textrecognizer.TextRecognizer;
import com.android.tapi.cam.textrecognizer.TextRecognizer.Language;
import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.model.LanguageModel;
import com.zalrorio.documentscanner.utils.PreferencesHelper;
import com.zalrorio.documentscanner.views.common.base.LoadingActivity;
import com.zalrorio.documentscanner.views.pageeditor.adapters.LanguageListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LanguageListActivity extends LoadingActivity implements View.OnClickListener {

    /**
     * The same list instance the adapter displays, so save sees any select flags changed through
     * the adapter.
     */
    private List<LanguageModel> languagesModelList = new ArrayList<>();
    private RecyclerView mRvListLanguage;
    private LanguageListAdapter languageListAdapter;

    @Override
    public int getLayoutId() {
        return R.layout.activity_language_list_layout;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        funFindViewById();
        getData();
    }

    @Override
    public void onPostCreate() {

    }


    private void sortSelectToTopList() {
        // Collections.sort is stable, so within the selected group and the unselected group the
        // recognizer's order is kept. Only the selected flag decides the order.
        Collections.sort(languagesModelList, new Comparator<LanguageModel>() {
            @Override
            public int compare(LanguageModel o1, LanguageModel o2) {
                // selected languages first
                if (o1.isSelect() && o2.isSelect()) return 0;

                if (!o1.isSelect() && !o2.isSelect()) return 0;

                if (o1.isSelect() && !o2.isSelect()) return -1;

                if (!o1.isSelect() && o2.isSelect()) return 1;

                return 0;
            }
        });
    }

    private void save() {
        StringBuilder listSelectdString = new StringBuilder();
        int totalSelect = 0;
        // For example, EN then VI selected gives "EN;VI;". The trailing separator is harmless
        // because getData skips empty pieces.
        for (LanguageModel lM : languagesModelList) {
            if (lM.isSelect()) {
                totalSelect++;
                listSelectdString.append(lM.getLanguage().name()).append(";");
            }
        }
        // With nothing ticked, the stored preference is left unchanged and the screen stays open.
        if (totalSelect == 0) {
            Toast.makeText(this, getString(R.string.activity_language_list_please_selec_at_least_one_language)
                    , Toast.LENGTH_SHORT).show();
            return;
        }
        PreferencesHelper.get().putString("KEY_LANGUAGES", listSelectdString.toString());
        finish();
    }

    private void getData() {
        showLoadingDialog();
        languagesModelList.clear();
        PreferencesHelper preferencesHelper = PreferencesHelper.get();
        List<Language> listSelectdString = new ArrayList<>();

        String str = preferencesHelper.getString("KEY_LANGUAGES", null);
        // A missing preference, meaning it was never saved, preselects VI and EN.
        if (str == null) {
            listSelectdString.add(TextRecognizer.Language.VI);
            listSelectdString.add(TextRecognizer.Language.EN);
        } else {
            // Pieces are trimmed, empty pieces are skipped, and a name that valueOf does not
            // recognise is dropped without an error.
            String[] strArray = str.split(";");
            for (String aStrArray : strArray) {
                aStrArray = aStrArray.trim();
                if (aStrArray.isEmpty()) {
                    continue;
                }
                try {
                    listSelectdString.add(Language.valueOf(aStrArray));
                } catch (Exception ignor) {

                }
            }
        }

        // Only supported languages get a row, so a stored name the recognizer no longer lists is
        // not shown and will not be written back by save.
        for (Language LanguageSuport : TextRecognizer.getSupportedLanguages()) {
            LanguageModel languageModel = new LanguageModel();
            languageModel.setLanguage(LanguageSuport);
            if (listSelectdString.contains(LanguageSuport)) {
                languageModel.setSelect(true);

            } else {
                languageModel.setSelect(false);
            }
            languagesModelList.add(languageModel);
        }

        // Sorting must happen before the adapter is built, so that the first display already has
        // the selected languages at the top.
        sortSelectToTopList();
        setupRecyclerView();
        hideLoadingDialog();

    }

    private void setupRecyclerView() {
        // The adapter receives the activity as its second argument, and the activity is also the
        // click listener for the back and save buttons.
        languageListAdapter = new LanguageListAdapter(languagesModelList, this);
        mRvListLanguage.setHasFixedSize(true);
        mRvListLanguage.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        mRvListLanguage.setAdapter(languageListAdapter);
    }

    private void funFindViewById() {
        mRvListLanguage = findViewById(R.id.activity_language_list_rv);
        findViewById(R.id.activity_language_back_btn).setOnClickListener(this);
        findViewById(R.id.activity_language_save_btn).setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.activity_language_back_btn:
                finish();
                break;
            case R.id.activity_language_save_btn:
                save();
                break;
        }
    }
}
