/*
 * Caches the views of one grid cell, so binding an item does not search the layout again.
 */
package com.rallefen.psdepsviewer.browser;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallefen.psdepsviewer.R;

/**
 * One row_layout cell of the .psd grid.
 */
public class View_Holder extends RecyclerView.ViewHolder {
    ImageView imageView;
    TextView title;
    TextView sizefile;
    TextView description;
    Button shBut;

    /**
     * Each lookup returns null if row_layout lacks that id, so the ids here and in the layout have
     * to stay in step.
     */
    View_Holder(View itemView) {
        super(itemView);
        imageView = itemView.findViewById(R.id.imageView);
        title = itemView.findViewById(R.id.title);
        sizefile = itemView.findViewById(R.id.sizefile);
        description = itemView.findViewById(R.id.description);
        shBut = itemView.findViewById(R.id.shBut);
    }
}
