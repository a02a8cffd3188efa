/*
 * Lists saved signatures as image tiles, where a null entry in the list stands for an
 * add-signature tile. A tap on a tile clears the selected flag of the other signatures and then
 * reports to SignatureItemClickListener, either as an add request or as a pick with its adapter
 * position. The delete icon reports a delete request instead. Signature bitmaps are read from
 * LocalStorageManager by path each time a row binds.
 */
package com.zalrorio.documentscanner.views.pageeditor.adapters;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.model.core.LocalStorageManager;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.SignatureItem;

import java.util.List;

public class SignatureItemAdapter extends RecyclerView.Adapter<SignatureItemAdapter.SignatureItemViewHolder> {

    /**
     * May contain null entries. Each null renders as the add tile and is skipped by clearSelected.
     */
    private final List<SignatureItem> listSignature;

    /**
     * Public and may be null. Every click handler checks it before calling.
     */
    public SignatureItemClickListener listener;

    public SignatureItemAdapter(List<SignatureItem> list, SignatureItemClickListener listener) {
        this.listSignature = list;
        this.listener = listener;
    }


    @Override
    public SignatureItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return new SignatureItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_signature_page, parent, false
        ));

    }

    @Override
    public void onBindViewHolder(final SignatureItemViewHolder holder, int position) {
        // Stored on the holder so the click handlers read the item bound most recently, even after
        // recycling rebinds the holder.
        holder.item = listSignature.get(position);

        if (holder.item == null) {
            holder.image.setImageResource(R.drawable.signature_ic_add);
            // The add tile gets a plain white background in place of the layout's default one.
            holder.image.setBackground(new ColorDrawable(ContextCompat.getColor(holder.view.getContext(), android.R.color.white)));
            // Hides the delete icon, since the add tile has nothing to delete.
            holder.selected.setVisibility(View.INVISIBLE);

        } else {
            // Restores the background captured in the holder constructor. This undoes the white
            // fill if this holder last showed the add tile.
            holder.image.setBackground(holder.defaultBackground);
            // Reads the bitmap from storage by path on every bind. Nothing is cached in this
            // adapter.
            holder.image.setImageBitmap(LocalStorageManager.get().readImage(holder.item.getPath()));
            holder.image.setSelected(holder.item.isSelected());
            holder.selected.setVisibility(View.VISIBLE);
        }


        holder.selected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // getAdapterPosition is read when the tap happens, so it reflects the current
                    // layout rather than the position at bind time.
                    listener.onSignatureDeleteClicked(holder.item, holder.getAdapterPosition());
                }
            }
        });

        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) return;

                if (holder.item == null) {
                    // Passing 0 clears the flag of every non-null item except the one at index 0.
                    clearSelected(0);
                    listener.onAddSignatureClicked(holder.view);
                } else {
                    // Leaves only the tapped item's flag untouched. The flag is not set to true
                    // here, and the adapter issues no notify call itself.
                    clearSelected(holder.getAdapterPosition());
                    listener.onSignatureClicked(holder.item, holder.getAdapterPosition());
                }
            }
        });
    }

    /**
     * Sets selected to false on every non-null item except the one at position. For example, with
     * [null, A, B, C] and position 2, A and C are cleared, B keeps its flag and the null entry is
     * skipped. A position outside the list clears them all.
     */
    public void clearSelected(int position) {
        for (int i = 0; i < listSignature.size(); i++) {
            if (i != position) {
                if (listSignature.get(i) != null)
                    listSignature.get(i).setSelected(false);
            }
        }
    }

    @Override
    public int getItemCount() {
        return listSignature.size();
    }

    public static class SignatureItemViewHolder extends RecyclerView.ViewHolder {
        public SignatureItem item;
        public ImageView image;
        public ImageView selected;
        public Drawable defaultBackground;

        public View view;

        public SignatureItemViewHolder(View itemView) {
            super(itemView);
            view = itemView;

            image = itemView.findViewById(R.id.item_signature_page_image);
            selected = view.findViewById(R.id.item_signature_page_delete);
            // Captured once from the inflated layout, so onBindViewHolder can restore it after the
            // holder has shown the add tile's white background.
            defaultBackground = image.getBackground();
        }
    }


    /**
     * Receives tile taps. Each position passed to it is the adapter position at the moment of the
     * tap.
     */
    public interface SignatureItemClickListener {
        void onSignatureClicked(SignatureItem item, int position);

        void onAddSignatureClicked(View view);

        void onSignatureDeleteClicked(SignatureItem item, int position);
    }
}
