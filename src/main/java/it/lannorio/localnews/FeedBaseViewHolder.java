/*
 * Holds one feed row for a RecyclerView, looking up its title, date, category and image views once
 * in the constructor so binding code reuses them; view keeps the row root.
 */
package it.lannorio.localnews;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class FeedBaseViewHolder extends RecyclerView.ViewHolder {
    public TextView title,date,category;
    public ImageView image;
    public View view;

    public FeedBaseViewHolder(View v) {
        super(v);
        title = (TextView) v.findViewById(R.id.itemTitle);
        date = (TextView) v.findViewById(R.id.itemDate);
        category = (TextView) v.findViewById(R.id.itemCategory);
        image = (ImageView) v.findViewById(R.id.itemImage);
        view = v;
    }
}
