// Stand-in for yshrsmz/LicenseAdapter 1.x: a RecyclerView adapter listing each library's name and author.
package net.yslibrary.licenseadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class LicenseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<LicenseEntry> entries;

    public LicenseAdapter(List<LicenseEntry> entries) {
        this.entries = entries;
    }

    /**
     * Rows show only name and author here; the library's rows also show the licence text.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        return new RecyclerView.ViewHolder(view) {};
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(entries.get(position).name);
        ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(entries.get(position).author);
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }
}
