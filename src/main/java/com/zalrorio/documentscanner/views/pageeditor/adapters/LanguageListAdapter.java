/*
 * Shows a checkable list of text-recognition languages. Each row displays the recognizer's name
 * for a LanguageModel's language value and a check box that mirrors the model's select flag.
 * Tapping either the row or the box flips that model's flag and redraws the whole list. Other
 * models are never cleared, so several languages can be selected at once, and the caller reads the
 * choices back from the same model objects it passed in.
 */
package com.zalrorio.documentscanner.views.pageeditor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import com.android.tapi.cam.textrecognizer.TextRecognizer;
import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.model.LanguageModel;

import java.util.List;

public class LanguageListAdapter extends RecyclerView.Adapter<LanguageListAdapter.ViewHolder> {

    /**
     * Holds the caller's own list. Selection changes are written straight into its LanguageModel
     * objects.
     */
    private List<LanguageModel> stringListLanguage = null;
    private Context context = null;

    public LanguageListAdapter(List<LanguageModel> stringList, Context context) {
        this.stringListLanguage = stringList;
        this.context = context;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_language_list_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        LanguageModel model = stringListLanguage.get(position);
        holder.txtLanguage.setText(TextRecognizer.Language.getName(model.getLanguage()));

        // Both branches set the box explicitly because a recycled holder still carries the
        // previous row's check state.
        if (model.isSelect()) {
            holder.selectImg.setChecked(true);
        } else {
            holder.selectImg.setChecked(false);
        }

        // Listeners are reattached on every bind so they capture this position's model, not the
        // model a recycled holder showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!model.isSelect()) {
                    model.setSelect(true);
                } else {
                    model.setSelect(false);
                }
                // Rebinds every row, even though only this model changed. That rebind also sets
                // each box to its model's flag.
                notifyDataSetChanged();
            }
        });
        // Uses the same toggle as the row. The box flips itself when tapped, and the following
        // rebind applies the model's new flag, so both end in the same state.
        holder.selectImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!model.isSelect()) {
                    model.setSelect(true);
                } else {
                    model.setSelect(false);
                }
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return stringListLanguage.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView txtLanguage = null;
        public AppCompatCheckBox selectImg = null;
        private View viewLine = null;

        public ViewHolder(View itemView) {
            super(itemView);
            txtLanguage = (TextView) itemView.findViewById(R.id.item_list_language_txt);
            selectImg = (AppCompatCheckBox) itemView.findViewById(R.id.item_list_language_select_img);
            viewLine = (View) itemView.findViewById(R.id.item_list_language_view_line);
        }
    }

}
