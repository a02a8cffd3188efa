/*
 * Supplies tag names as compact centred-size text rows for a list or spinner popup, reusing the
 * convertView it is given when there is one.
 */
package com.zalrorio.documentscanner.views.common.adapters;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.model.entities.Tag;

import java.util.List;

public class MainTagAdapter extends BaseAdapter implements ListAdapter {
    private final List<Tag> arrayList;
    private Context context;

    public MainTagAdapter(Context context, List<Tag> arrayList) {
        this.arrayList = arrayList;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflates only when no recycled row is offered; in both cases the text1 view is
            // restyled on each call.
            convertView = LayoutInflater.from(this.context).inflate( R.layout.simple_spinner_dropdown_item, parent, false);
        }
        TextView textView = convertView.findViewById(android.R.id.text1);
        Tag item = getItem(position);
        textView.setText(item.getName());
        // Size in scaled pixels, so the text follows the user's font scale.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
        // setTextAlignment is only available from API 17, so older versions keep the layout's own
        // alignment.
        if (Build.VERSION.SDK_INT >= 17) {
            textView.setTextAlignment(4);
        }
        return convertView;
    }

    @Override
    public int getCount() {
        return this.arrayList.size();
    }

    @Override
    public Tag getItem(int position) {
        return this.arrayList.get(position);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell tags apart.
        return 0;
    }

}
