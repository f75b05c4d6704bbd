/*
 * Adapts Items to grid rows that show the name, a human-readable size, the date and a Glide
 * thumbnail, and filters the rows by name. The adapter keeps three list references: list receives
 * add and insert, allItems is the filter's source, and mFilteredList is what is shown and counted.
 * They start as one instance, so items added while no filter is applied appear directly. Clicks
 * read the holder's current position, map it through getItemId to an index in allItems, and pass
 * that index to the listener.
 */
package com.rallefen.psdepsviewer.browser;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import com.rallefen.psdepsviewer.R;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Recycler_View_Adapter extends RecyclerView.Adapter<View_Holder> implements Filterable {
    List<Items> list = Collections.emptyList();
    RequestManager glide;
    Context context;
    List<Items> allItems;
    List<Items> mFilteredList;
    DelListener delListener;

    public interface Listener {
        public void onClick(int position);
    }

    public interface ShListener {
        public void onClick(int position);
    }

    public interface DelListener {
        void onClick(int position);
    }

    /**
     * list, allItems and mFilteredList all start as the same instance.
     */
    public Recycler_View_Adapter(List<Items> list, RequestManager glide, Context context) {
        this.list = list;
        this.context = context;
        this.allItems = list;
        this.mFilteredList = list;
        this.glide = glide;
    }

    @Override
    public View_Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every view type inflates the same row layout.
        View v;
        LayoutInflater li = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            default:
                v = li.inflate(R.layout.row_layout, parent, false);
                break;
        }

        return new View_Holder(v);
    }

    @Override
    public void onBindViewHolder(final View_Holder holder, final int position) {
        // Positions here refer to mFilteredList, the possibly filtered list on screen.
        Items item = mFilteredList.get(position);
        switch (getItemViewType(position)) {
            default:
                // load the thumbnail with a short delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RequestOptions options = new RequestOptions();
                        options.placeholder(R.mipmap.ic_launcher);
                        options.error(R.mipmap.ic_launcher);
                        // Runs 500 ms after binding. If the holder is rebound within that time,
                        // both loads run and the later one wins, because Glide cancels the earlier
                        // request on the same view. Until a thumbnail path is set, the launcher
                        // icon is shown.
                        glide.setDefaultRequestOptions(options)
                                .asBitmap()
                                .load(item.getThumb())
                                .into(holder.imageView);

                    }
                }, 500);

        }

        holder.title.setText(item.getName());
        holder.sizefile.setText(getHumanReadableSize(item.getSize()));
        holder.description.setText(getDateString(item.getDate()));

        holder.imageView.setOnClickListener(view -> {
            if (listener != null) {
                // The position is read at click time rather than captured at bind time, so the
                // right item is used after rows move.
                listener.onClick((int) getItemId(holder.getAdapterPosition()));
            }
        });

        holder.shBut.setOnClickListener(view -> {
            if (shListener != null) {
                shListener.onClick((int) getItemId(holder.getAdapterPosition()));
            }

        });

    }

    /**
     * Returns the index in allItems of the row at pos. With a filter showing only b out of
     * allItems [a, b], pos 0 gives 1. The lookup uses indexOf, so it depends on Items equality and
     * returns the first equal item.
     */
    @Override
    public long getItemId(int pos) {
        if (allItems != null) {
            return allItems.indexOf(mFilteredList.get(pos));
        } else {
            return pos;
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filterResults = new FilterResults();
                String charString = charSequence.toString();
                // An empty query reuses allItems itself, so rows added later still show up. A
                // non-empty query builds a new list that does not grow with later adds until the
                // filter runs again. Matching ignores case, so "Cat" finds "big_cat.psd".
                if (charString.isEmpty()) {
                    mFilteredList = allItems;
                } else {
                    List<Items> filteredList = new ArrayList<>();
                    for (Items item : allItems) {
                        if (item.getName().toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(item);
                        }
                    }
                    mFilteredList = filteredList;
                }
                filterResults.values = mFilteredList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Replaces the shown list with the filter's result and redraws all rows.
                mFilteredList = (List<Items>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Thresholds are 1024, 1024^2 and 1024^3 bytes. Each branch divides as double, so 1536 bytes
     * gives 1.5 KiB and 1,572,864 bytes gives 1.5 MiB.
     */
    public String getHumanReadableSize(long fileSize) {

        String humReadSize;

        if (fileSize < 1024) {
            humReadSize = String.format(context.getString(R.string.app_size_b), (double) fileSize);
        } else if (fileSize < Math.pow(1024, 2)) {
            humReadSize = String.format(context.getString(R.string.app_size_kib), (double) fileSize / 1024);
        } else if (fileSize < Math.pow(1024, 3)) {
            humReadSize = String.format(context.getString(R.string.app_size_mib), (double) fileSize / Math.pow(1024, 2));
        } else {
            humReadSize = String.format(context.getString(R.string.app_size_gib), (double) fileSize / Math.pow(1024, 3));
        }
        return humReadSize;
    }

    Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    ShListener shListener;

    void setShListener(ShListener shListener) {
        this.shListener = shListener;
    }

    @Override
    public int getItemCount() {
        return mFilteredList.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Appends to list, the same instance as the fragment's datas, and redraws.
     */
    public void add(Items item) {
        list.add(item);
        notifyDataSetChanged();
    }

    public void insert(int pos, Items item) {
        list.add(pos, item);
        notifyItemInserted(pos);
    }

    /**
     * Formats epoch milliseconds in the device's default time zone, creating a new formatter on
     * each call.
     */
    public String getDateString(long date) {
        SimpleDateFormat ds = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        return ds.format(date);
    }
}
