/*
 * Supplies sticker image rows to an AdapterView: the constructor keeps the caller's sticker list
 * and a layout inflater, getCount sizes the view from that list, and getView inflates or reuses a
 * row and lets Glide load the sticker's PictureUrl into it. Rows are recycled through a ViewHolder
 * stored as the view's tag, so findViewById runs only when a row is first inflated and later calls
 * just read the tag back.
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
import com.pelleren.samsung.af.bean.Sticker;

import java.util.ArrayList;

public class KeyboardStickerAdapter extends BaseAdapter {
    private ArrayList<Sticker> data;
    /**
     * Static, so each new adapter replaces the one inflater that every instance shares.
     */
    private static LayoutInflater inflater = null;
    private Context gAppContext;


    public KeyboardStickerAdapter(Context appContext, ArrayList<Sticker> stickers) {
        gAppContext = appContext;
        data = stickers;
        inflater = (LayoutInflater) gAppContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    /**
     * Appends to the very list object the caller passed in and does not call notifyDataSetChanged,
     * so a caller that wants the new row drawn must call it afterwards.
     */
    public void add(Sticker data) {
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
        final Sticker row = data.get(position);
        View vi = convertView;
        ViewHolder holder;

        if (convertView == null) {
            vi = inflater.inflate(R.layout.keyboard_sticker_row, null);
            holder = new ViewHolder();
            holder.progressBarLoading = (ProgressBar) vi.findViewById(R.id.progressBarLoading);
            holder.imgSticker = (ImageView) vi.findViewById(R.id.imgSticker);
            vi.setTag(holder);
        }
        else {
            holder = (ViewHolder) vi.getTag();
        }

        holder.progressBarLoading.setVisibility(View.GONE);

        Glide.with(gAppContext).load(row.PictureUrl).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.imgSticker);

        return vi;
    }



    public static class ViewHolder {
        public ProgressBar progressBarLoading;
        public ImageView imgSticker;
    }

}
