/*
 * Shows a flat list of items in rows of three cells, with a banner slider and a shelf title shown
 * only above the first row. The constructor reads the screen size once from the hosting activity.
 * getView inflates and sizes a row only when no recycled view is given, and caches the row's views
 * in a ViewHolder. It then binds each cell to the item at position*3+j, loading its cover with
 * Glide. Tapping a cell opens ListActivity with that item's id and image.
 */
package com.quanezo.awazliq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import ss.com.bannerslider.banners.Banner;
import ss.com.bannerslider.banners.RemoteBanner;
import ss.com.bannerslider.views.BannerSlider;

public class MainAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater layoutInflater;
    private ArrayList<GItemField> objects;
    private ArrayList<GItemField> shelfobjects;
    private ArrayList<GItemField> sliderobject;
    /**
     * Screen size in pixels, read once in the constructor; the width sets each cell's size and the
     * height sets the slider's height.
     */
    private Integer width;
    private Integer height;
    private String img;

    public MainAdapter(Context context, ArrayList<GItemField> sliders, ArrayList<GItemField> shelves, ArrayList<GItemField>objects) {
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        this.objects=objects;
        shelfobjects = shelves;
        sliderobject = sliders;
        // The context is cast to MainActivity, so any other Context type throws a
        // ClassCastException here.
        WindowManager wm = ((MainActivity) context).getWindowManager();
        DisplayMetrics outMetrics=new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        width=outMetrics.widthPixels;
        height=outMetrics.heightPixels;
    }


    @Override
    public int getCount() {

        // each row shows three items
        int fn = (int)Math.ceil(objects.size()/3.);

        // For example, 7 items give ceil(2.33) = 3 rows, 6 items give 2 rows, and an empty list
        // gives 0 rows.
        return fn;
    }

    /**
     * For any valid row, position*3 is below objects.size(), because the row count is rounded up
     * from size/3.
     */
    @Override
    public Object getItem(int position) {
        // the first of the row's three items
        return objects.get(position * 3);

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder vholder;
        // Cell ids in column order; j indexes both this array and the holder's arrays.
        int ItemIds[] = {R.id.item1, R.id.item2, R.id.item3};
        // Filled anew on every call, because the holder keeps the cells' text and image views but
        // not the cell layouts.
        final LinearLayout ll[] = new LinearLayout[3];

        if (convertView == null) {
            vholder = new ViewHolder();
            // One row layout holds the three cells, and all of them are looked up, so the view
            // can show any row when it is reused.
            convertView = layoutInflater.inflate(R.layout.favorites, null);
            for (int j = 0; j < 3; j++) {
                ll[j] = convertView.findViewById(ItemIds[j]);

                ViewGroup.LayoutParams param = ll[j].getLayoutParams();
                // Each cell gets a third of the screen width less 20 px, e.g. 1080 px gives 340
                // px.
                param.width = width/3 - 20;

                // Height is width/0.6, a 3:5 ratio, e.g. 340 px gives 566 px.
                param.height =(int)( (width/3 - 20)/0.6);

                vholder.textViews[j] = ll[j].findViewById(R.id.fldname);
                vholder.imageViews[j] = ll[j].findViewById(R.id.fldimage);

                // The slider and shelf title belong to the row rather than a cell, so they are
                // looked up once, on the first column.
                if (j == 0) {
                    vholder.slider = convertView.findViewById(R.id.banner_slider1);
                    vholder.shelf_title=convertView.findViewById(R.id.shelf_title);

                }
                // Set only when a view is inflated; the item index is read from the tag at click
                // time, so the listener stays right after the view is rebound to another row.
                ll[j].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent in = new Intent(context, ListActivity.class);
                                // The cell's tag is the index of its item in the flat list,
                                // position*3 + j, e.g. row 2, column 1 is item 7.
                                in.putExtra("book_id", objects.get((Integer) view.getTag()).GetRet());
                                in.putExtra("img", objects.get((Integer) view.getTag()).getImage());
                                context.startActivity(in);
                            }
                        });

                }

            // The holder is the row's tag, while each cell's tag carries its item index.
            convertView.setTag(vholder);
           }else {
                vholder = (ViewHolder) convertView.getTag();
            }

        // Binds the row's cells; a short last row hides those past the end of objects, e.g. with 7
        // items row 2 only shows j = 0.
        for (int j = 0; j < 3; j++) {
            ll[j] = convertView.findViewById(ItemIds[j]);
            if (objects.size() <= position * 3 + j) {
                // INVISIBLE rather than GONE keeps the hidden cell's space, so the remaining cells
                // stay in their columns.
                ll[j].setVisibility(View.INVISIBLE);
                continue;
            }
            ll[j].setTag(position * 3 + j);
            vholder.textViews[j].setText(objects.get(position * 3 + j).getTitle());
            vholder.textViews[j].setVisibility(View.VISIBLE);
            vholder.imageViews[j].setVisibility(View.VISIBLE);
            // Only the first cell of row 0 fills the slider and shelf title. The else branch hides
            // them, because a recycled view may come from row 0.
            if (position == 0 && j == 0) {
                List<Banner> banners = new ArrayList<>();
                for(int i = 0; i < sliderobject.size(); i++){
                    banners.add(new RemoteBanner(sliderobject.get(i).getImage()));
                }
                vholder.slider.setBanners(banners);
                ViewGroup.LayoutParams param = vholder.slider.getLayoutParams();
                // A quarter of the screen height, e.g. 1920 px gives 480 px.
                param.height =(int)(height*.25);
                vholder.slider.setVisibility(View.VISIBLE);

                vholder.shelf_title.setVisibility(View.VISIBLE);
                // Needs at least one shelf entry whenever row 0 is bound.
                vholder.shelf_title.setText(shelfobjects.get(0).getTitle());
            } else if (j == 0) {
                vholder.slider.setVisibility(View.GONE);
                vholder.shelf_title.setVisibility(View.GONE);
            }

            String pic = objects.get(position * 3 + j).getImage();
            // An empty image string is replaced by the default cover under MainActivity.host_dir.
            // A null string would throw here, so getImage must not return null.
            if (pic.equals("")) {
                pic = MainActivity.host_dir + "awazliq_kitab.jpg";
            }
            Glide.with(context).load(pic).into(vholder.imageViews[j]);
            ll[j].setVisibility(View.VISIBLE);

        }
        return convertView;
    }
    /**
     * Converts dp to pixels with the activity's display density, truncated by the int cast; e.g.
     * 10 dp at density 2.0 gives 20 px.
     */
    public static int getPixelsFromDPs(Activity activity, int dps){
        Resources r = activity.getResources();
        int  px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, r.getDisplayMetrics());
        return px;}

    /**
     * Caches one row's views; the two arrays are indexed by column 0..2.
     */
    class ViewHolder {
        TextView textViews[] = new TextView[3];
        ImageView imageViews[] = new ImageView[3];
        BannerSlider slider;
        TextView shelf_title;
    }

}
