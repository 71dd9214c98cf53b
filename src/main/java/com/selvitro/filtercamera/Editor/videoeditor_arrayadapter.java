/*
 * Shows a list of videoeditor_item entries in a RecyclerView, inflating each row from the layout
 * id given to the constructor and setting the row's text to the item's name. A tap on that text
 * view is passed to the registered OnClickListener together with the item and the position it was
 * bound at. A tap elsewhere on the row only reaches the ViewHolder, which just logs it. Without a
 * listener, taps are logged and nothing else happens.
 */
package com.selvitro.filtercamera.Editor;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selvitro.filtercamera.R;

import java.util.ArrayList;

public class videoeditor_arrayadapter extends RecyclerView.Adapter<videoeditor_arrayadapter.ViewHolder>
{
    private String TAG = "filtercameraTAG";


    private ArrayList<videoeditor_item> itemList;
    private int listItemLayout;

    // allows clicks events to be caught
    private OnClickListener onClickListener = null;
    public videoeditor_arrayadapter(int layoutId, ArrayList<videoeditor_item> itemList) {
        listItemLayout = layoutId;
        // The list is kept as passed, not copied, so the caller's later changes to it are what
        // this adapter shows.
        this.itemList = itemList;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are ever bound.
        return itemList == null ? 0 : itemList.size();
    }

    // Set the onClickListener
    public void setOnClickListener(OnClickListener onClickListener)
    {
        this.onClickListener = onClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(listItemLayout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int listPosition) {
        final videoeditor_item item = itemList.get(listPosition);

        holder.txt.setText(item.getName());

        // The position captured here is the one at bind time.
        holder.txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG,"onBindViewHolder::" + item.getName());

                if (onClickListener != null)
                {
                    onClickListener.onItemClick(v, item, listPosition);
                }
            }
        });

    }

    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private String TAG = "filtercameraTAG";
        public TextView txt;
        public ImageView image;

        public ViewHolder(View itemView) {
            super(itemView);
            // Row taps outside the text view come here, while taps on the text are taken by the
            // listener set in onBindViewHolder.
            itemView.setOnClickListener(this);
            txt = itemView.findViewById(R.id.row_item);
            image = itemView.findViewById(R.id.row_item_image);
        }

        @Override
        public void onClick(View v) {
            Log.d(TAG, "onClick " + getLayoutPosition() + " " + txt.getText());
        }
    }

    // Listener for handling clicks
    public interface OnClickListener
    {
        void onItemClick(View view, videoeditor_item item, int listPosition);
    }
}
