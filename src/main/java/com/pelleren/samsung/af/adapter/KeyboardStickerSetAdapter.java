/*
 * Supplies sticker-set thumbnails to an AdapterView in the same way the sticker adapter does.
 * getCount and getView both read the list handed to the constructor, and getView either inflates
 * keyboard_stickerset_row and caches its two child views in a ViewHolder tag, or reuses a recycled
 * row's holder. It then hands the set's PictureUrl to Glide, so row creation and image loading
 * stay separate steps.
 */
package com.pelleren.samsung.af.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pelleren.samsung.af.R;
import com.pelleren.samsung.af.bean.StickerSet;

import java.util.ArrayList;

public class KeyboardStickerSetAdapter extends BaseAdapter {
    private ArrayList<StickerSet> data;
    /**
     * Static and overwritten by every constructor call, so all instances end up using the inflater
     * from the latest context.
     */
    private static LayoutInflater inflater = null;
    private Context gAppContext;


    public KeyboardStickerSetAdapter(Context appContext, ArrayList<StickerSet> stickerSets) {
        gAppContext = appContext;
        data = stickerSets;
        inflater = (LayoutInflater) gAppContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    public void add(StickerSet data) {
        this.data.add(data);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final StickerSet row = data.get(position);
        View vi = convertView;
        ViewHolder holder;

        if (convertView == null) {
            vi = inflater.inflate(R.layout.keyboard_stickerset_row, null);
            holder = new ViewHolder();
            holder.progressBarLoading = (ProgressBar) vi.findViewById(R.id.progressBarLoading);
            holder.imgStickerSet = (ImageView) vi.findViewById(R.id.imgStickerSet);
            vi.setTag(holder);
        }
        else {
            holder = (ViewHolder) vi.getTag();
        }

        // The spinner is hidden before the load starts, so no loading indicator shows while Glide
        // fetches. DiskCacheStrategy.ALL keeps fetched images on disk, so rows that come back into
        // view load without downloading again.
        holder.progressBarLoading.setVisibility(View.GONE);

        Glide.with(gAppContext).load(row.PictureUrl).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.imgStickerSet);

        return vi;
    }



    public static class ViewHolder {
        public ProgressBar progressBarLoading;
        public ImageView imgStickerSet;
    }

}
