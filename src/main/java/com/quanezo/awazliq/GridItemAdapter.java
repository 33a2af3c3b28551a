/*
 * Supplies rows to an AdapterView in one of two modes, chosen by the constructor. In list mode
 * each position is one audio entry, shown as a title row. In home mode favourites are packed three
 * to a row, followed by categories packed two to a row. getCount stores the favourite row count
 * fn, and getItem, getItemViewType and getView read it to tell the two kinds of row apart, so
 * getCount must run before them. Each kind of row is inflated once, its slots are cached in a
 * holder set as the view's tag, and it is refilled for every position it later shows.
 */
package com.quanezo.awazliq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import ss.com.bannerslider.banners.Banner;
import ss.com.bannerslider.banners.RemoteBanner;
import ss.com.bannerslider.views.BannerSlider;

public class GridItemAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * Audio entries shown in list mode; home mode never sets it, so it stays null there.
     */
    private ArrayList<GItemField> listobject;
    /**
     * Favourites, three per row; the entry in a slot is at index row*3+slot.
     */
    private ArrayList<GItemField> objects;
    /**
     * Categories, two per row, placed after all favourite rows.
     */
    private ArrayList<GItemField> catObjects;
    /**
     * Section headings: index 0 heads the favourites and index 1 the categories, so both must
     * exist once each section has a row.
     */
    private ArrayList<GItemField> shelfobjects;
    /**
     * One banner image per entry, for the slider on the first favourite row.
     */
    private ArrayList<GItemField> sliderobject;
    /**
     * fn is the number of favourite rows and cn the number of category rows, both set by getCount;
     * fn is null until getCount has run.
     */
    private Integer fn, cn;
    private String img;
    /**
     * True for the list-mode constructor, false for the home-mode one.
     */
    private Boolean is_list;
    /**
     * Screen size in pixels, read only in the home-mode constructor; width sizes the favourite
     * slots and height sizes the slider.
     */
    private Integer width, height;


/**
 * Cached views of a favourite row: the title and image of each of its three slots, plus the slider
 * and heading that only row 0 shows.
 */
class ViewHolder {
    TextView shelf_title;
    BannerSlider slider;
    TextView textViews[] = new TextView[3];
    ImageView imageViews[] = new ImageView[3];
}

    /**
     * Cached views of a category row: one button per slot and the section heading.
     */
    class CatViewHolder {
        TextView shelf_title;
        Button buttons[] = new Button[2];
    }
    /**
     * Cached views of a list-mode row.
     */
    class ListViewHolder {
        TextView audio_title;
        ImageView book_image;
    }

    /**
     * Home-mode constructor; the context must be a MainActivity, because its window manager
     * supplies the screen size.
     */
    public GridItemAdapter(Context context, ArrayList<GItemField> sliders,ArrayList<GItemField> shelves,
    ArrayList<GItemField> cats,  ArrayList<GItemField> objects) {
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        this.objects = objects;
        this.catObjects = cats;
        this.shelfobjects = shelves;
        this.sliderobject = sliders;
        WindowManager wm = ((MainActivity)context).getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        this.width = dm.widthPixels;
        this.height = dm.heightPixels;
        this.is_list = false;
    }
    /**
     * List-mode constructor; the screen size and the home lists stay unset, and list mode never
     * reads them.
     */
    public GridItemAdapter(Context context, ArrayList<GItemField> audiolist, String _img) {
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        this.listobject = audiolist;
        this.img = _img;
        this.is_list = true;
    }
    @Override
    public int getCount() {
        int s;
        if(is_list){
            s = listobject.size();
        }
        else {
            // rows of three favourites followed by rows of two categories
            fn = (int) Math.ceil(objects.size() / 3.0) ;
            cn = (int) Math.ceil(catObjects.size() / 2.0) ;
            // Example: 7 favourites and 5 categories give fn = 3 and cn = 3, so 6 rows. Dividing
            // by 3.0 and 2.0 in floating point lets a partial last row still count.
            s = fn + cn;
        }
        return s;
    }

    @Override
    public Object getItem(int position) {
        Object ret = "";
        if(is_list){
            ret =  listobject.get(position);
        }
        else{
            // Positions below fn are favourite rows, the rest category rows; the first item of the
            // row is returned.
            if(position < fn){
                ret =  objects.get(position*3);
            }
            else{
                // Example: with fn = 3, position 4 is category row 1 and returns catObjects[2].
                ret = catObjects.get((position-fn)*2);
            }
        }
        return ret;
    }

    /** Favourite rows and category rows hold different layouts, so each reuses only its own. */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // List rows share type 0 with favourite rows. In home mode fn must already be set by
        // getCount, or unboxing the null Integer throws.
        return is_list || position < fn ? 0 : 1;
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        CatViewHolder catholder;
        ListViewHolder listholder;
        // Ids of the slot layouts within a row; category rows use only the first two.
        int ids[] = {R.id.item1,R.id.item2,R.id.item3};
        // Six button colours, cycled over the categories by category index modulo 6.
        int clrs[] = {R.color.color1, R.color.color2, R.color.color3, R.color.color4, R.color.color5, R.color.color6 };
        // The row's slots, looked up in the row view while binding.
        LinearLayout ll[] = new LinearLayout[3];
        if(is_list){
            if (convertView == null) {
                listholder = new ListViewHolder();
                convertView = layoutInflater.inflate(R.layout.list_item, null);
                listholder.audio_title = convertView.findViewById(R.id.title);
                listholder.book_image = convertView.findViewById(R.id.book_icon);
                // Tagging the holder lets a recycled row skip the view lookups.
                convertView.setTag(listholder);
            }
            else{
                listholder = (ListViewHolder) convertView.getTag();
            }
            listholder.audio_title.setText(listobject.get(position).getTitle());
        }
        else{
            // A new row is built and tagged here, with all its slots, so that it can show any row
            // of its kind when it is reused; the block below fills new and reused rows alike.
            if(convertView == null) {
                // The kind of row is chosen by comparing position with fn, as getItemViewType
                // does, so a recycled view always carries the holder class that the cast below
                // expects.
                if (position >= fn) {
                    catholder = new CatViewHolder();
                    convertView = layoutInflater.inflate(R.layout.categories, null);
                    for (int i = 0; i < 2; i++) {
                        ll[i] = convertView.findViewById(ids[i]);
                        catholder.buttons[i] = ll[i].findViewById(R.id.catbtn);
                        // The section heading, shown only on the first category row.
                        if(i == 0) {
                            catholder.shelf_title = convertView.findViewById(R.id.shelf_title);
                        }
                    }
                    convertView.setTag(catholder);
                } else {
                holder = new ViewHolder();
                convertView = layoutInflater.inflate(R.layout.favorites, null);
                for (int i = 0; i < 3; i++) {
                    ll[i] = convertView.findViewById(ids[i]);
                    ViewGroup.LayoutParams param = ll[i].getLayoutParams();
                    // Each favourite slot is a third of the screen width less 20 px, and its
                    // height is that width / 0.6. Example: a 1080 px wide screen gives 340 px by
                    // 566 px.
                    param.width = width/3 - 20;
                    param.height = (int) ((width/3 - 20)/0.6);

                    holder.textViews[i] = ll[i].findViewById(R.id.fldname);
                    holder.imageViews[i] = ll[i].findViewById(R.id.fldimage);
                    // The banner slider and first shelf title show only on the very first row.
                    if(i == 0) {
                        holder.slider = convertView.findViewById(R.id.banner_slider1);
                        holder.shelf_title = convertView.findViewById(R.id.shelf_title);
                    }
                    // The listener is set once, when the row is built. getView re-tags the slot on
                    // every bind, so the same listener serves each favourite the view shows later.
                    ll[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent in = new Intent(context, ListActivity.class);
                            // The slot's tag is the index of the favourite it shows, row*3+slot,
                            // read from the live list at the moment of the click.
                            in.putExtra("book_id", objects.get((Integer) view.getTag()).GetRet());
                            in.putExtra("img",objects.get((Integer) view.getTag()).getImage());
                            context.startActivity(in);
                        }
                    });
                }
                convertView.setTag(holder);
                }


            }
            {
                if (position >= fn) {
                    catholder = (CatViewHolder) convertView.getTag();
                    for (int i = 0; i < 2; i++) {
                        ll[i] = convertView.findViewById(ids[i]);
                        // Hides the missing slot of a short last row. Example: 5 categories, row
                        // fn+2, i=1 gives index 5 == size, so the second button is hidden.
                        if(catObjects.size() <= (position-fn)*2 + i) {
                            // INVISIBLE, unlike GONE, keeps the slot's space, so the remaining
                            // button keeps its column width.
                            ll[i].setVisibility(View.INVISIBLE);
                            continue;
                        }
                        // Visibility is reset on every bind, because a recycled row may have had
                        // this slot hidden.
                        catholder.buttons[i].setVisibility(View.VISIBLE);
                        catholder.buttons[i].setText(catObjects.get((position-fn)*2 + i).getTitle());
                        // Example: category 7 gets clrs[7 % 6] = clrs[1], so the colours repeat
                        // every six categories.
                        catholder.buttons[i].setBackgroundColor(ContextCompat.getColor(context, clrs[((position-fn)*2 + i)%6]));
                        ll[i].setVisibility(View.VISIBLE);
                    }
                    if(position == fn) {
                        catholder.shelf_title.setVisibility(View.VISIBLE);
                        catholder.shelf_title.setText(shelfobjects.get(1).getTitle());
                    } else {
                        catholder.shelf_title.setVisibility(View.GONE);
                    }
                } else {
                    holder = (ViewHolder) convertView.getTag();
                    for (int i = 0; i < 3; i++) {
                        ll[i] = convertView.findViewById(ids[i]);
                        // Hides the missing slots of a short last row. Example: 7 favourites, row
                        // 2 shows only slot 0 (index 6).
                        if(objects.size() <= position*3 + i) {
                            ll[i].setVisibility(View.INVISIBLE);
                            continue;
                        }
                        ll[i].setTag(position*3 + i);
                        holder.textViews[i].setText(objects.get(position*3+ i).getTitle());
                        // Both are made visible again in case a recycled view had them hidden.
                        holder.textViews[i].setVisibility(View.VISIBLE);
                        holder.imageViews[i].setVisibility(View.VISIBLE);
                        if(position == 0 && i == 0) {
                            // The banner list is rebuilt from sliderobject each time row 0 is
                            // bound, one RemoteBanner per image.
                            List<Banner> banners=new ArrayList<>();
                            for (int n=0; n < sliderobject.size(); n++){
                                banners.add(new RemoteBanner(sliderobject.get(n).getImage()));
                            }
                            holder.slider.setBanners(banners);
                            ViewGroup.LayoutParams param = holder.slider.getLayoutParams();
                            // The slider takes a quarter of the screen height. Example: a 1920 px
                            // tall screen gives 480 px.
                            param.height = (int) (height * 0.25);
                            holder.slider.setVisibility(View.VISIBLE);
                            holder.shelf_title.setVisibility(View.VISIBLE);
                            holder.shelf_title.setText(shelfobjects.get(0).getTitle());
                        } else if (i == 0) {
                            holder.slider.setVisibility(View.GONE);
                            holder.shelf_title.setVisibility(View.GONE);
                        }
                        String pic = objects.get(position*3+ i).getImage();
                        // An empty image name falls back to a default picture under
                        // MainActivity.host_dir.
                        if(pic.equals("")) pic = MainActivity.host_dir + "awazliq_kitab.jpg";
                        Glide.with(context).load(pic).into(holder.imageViews[i]);
                        ll[i].setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        return convertView;
    }
    /**
     * Converts density-independent pixels to pixels with the activity's display metrics,
     * truncating toward zero. Example: 10 dp at density 2.0 gives 20 px.
     */
    public static int getPixelsFromDPs(Activity activity, int dps){
        Resources r = activity.getResources();
        int  px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dps,r.getDisplayMetrics());
        return px;
    }
}
