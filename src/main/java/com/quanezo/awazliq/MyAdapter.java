/*
 * Renders one list of GItemField entries as mixed RecyclerView rows, with each entry's view type
 * choosing the layout: header, category button, banner slider, audio list row, or a default book
 * cell. onCreateViewHolder picks a holder subclass for the type. onBindViewHolder first runs that
 * subclass's bind to fill the views, then attaches click handlers by type. Book cells open
 * ListActivity for a result, category buttons report their id and label through SendReqInterface,
 * and list rows either play audio through the hosting ListActivity or queue a DownloadManager
 * download. local_mode decides whether the slider shows remote images that react to taps or two
 * built-in drawables.
 */
package com.quanezo.awazliq;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ss.com.bannerslider.banners.Banner;
import ss.com.bannerslider.banners.DrawableBanner;
import ss.com.bannerslider.banners.RemoteBanner;
import ss.com.bannerslider.events.OnBannerClickListener;
import ss.com.bannerslider.views.BannerSlider;

public class MyAdapter extends RecyclerView.Adapter<MyAdapter.BooksViewHolder> {

    private Context context;

    /**
     * Read again at bind and click time, and indexed by adapter position.
     */
    public List<GItemField> itemList;
    public List<GItemField> sliderImages;

    private SimpleExoPlayer player;
    /**
     * Shared by all holders; ListHolder.bind overwrites these on every list row it binds.
     */
    private String img;
    private String path;
    private DBHelper mydb;

    private int prevprogress;
    private int count;
    /**
     * Must be non-null before a slider row is created, because SliderHolder compares it with
     * false, which unboxes it. The second constructor leaves it null.
     */
    public Boolean local_mode;
    private SendReqInterface sendReqInterface;


    /**
     * If DBHelper throws IOException, the stack trace is printed and mydb stays null. Slider
     * clicks that open a book then have no database to query.
     */
    public MyAdapter(Boolean app_mode, List<GItemField> itemList, List<GItemField>sliderImages, SendReqInterface sendReqInterface, Context context) {
        this.itemList = itemList;
        this.local_mode = app_mode;
        this.sliderImages = sliderImages;
        this.sendReqInterface = sendReqInterface;
        this.context=context;
        try {
            mydb = new DBHelper(context);
        }catch (IOException ex){
            ex.printStackTrace();
        }
    }

    /**
     * Leaves local_mode, sliderImages and sendReqInterface unset, so it suits lists without slider
     * or category rows.
     */
    public MyAdapter(List<GItemField> itemList, Context context) {
        this.itemList = itemList;
        this.context=context;
        try {
            mydb = new DBHelper(context);
        }catch (IOException ex){
            ex.printStackTrace();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // On an empty list it returns the error type instead of indexing.
        return itemList.size() > 0 ? itemList.get(position).getViewType() : MainActivity.VIEW_TYPE_ERROR;
    }

    public int getRet(int position) {
        return itemList.get(position).GetRet();
    }

    @Override
    public BooksViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        BooksViewHolder holder = null;
        // Any type not matched here, including VIEW_TYPE_BOOK, gets the default gridviewitem
        // layout and the base holder.
        switch (viewType) {
            case MainActivity.VIEW_TYPE_HEADER:
                View headerItemView = inflater.inflate(R.layout.grid_header_item, parent, false);
                holder = new HeaderHolder(headerItemView);
                break;
            case MainActivity.VIEW_TYPE_CAT:
                View catView = inflater.inflate(R.layout.catitem, parent, false);
                holder = new CategoryHolder(catView);
                break;
            case MainActivity.VIEW_TYPE_SLIDER:
                View sliderItemView = inflater.inflate(R.layout.slider, parent, false);
                holder = new SliderHolder(sliderItemView);
                break;
            case MainActivity.VIEW_TYPE_LIST:
                View listItemView = inflater.inflate(R.layout.list_item, parent, false);
                holder = new ListHolder(listItemView);
                break;
            default:
                View itemView = inflater.inflate(R.layout.gridviewitem, parent, false);
                holder = new BooksViewHolder(itemView);
                break;

        }
        return holder;
    }


    @Override
    public void onBindViewHolder(BooksViewHolder holder, final int position) {
        // bind dispatches to the holder subclass. Listeners are set again on every bind because a
        // reused holder may show a different position.
        holder.bind(position);
        int viewType = holder.getItemViewType();

        switch (viewType) {
            case MainActivity.VIEW_TYPE_HEADER:
                break;
            case MainActivity.VIEW_TYPE_BOOK:
                if (holder.imageView != null) {
                    View.OnClickListener bookListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent in = new Intent(view.getContext(), ListActivity.class);
                            // The item is read at click time from the captured position; 100 is
                            // the request code passed to startActivityForResult.
                            in.putExtra("book_id", itemList.get(position).GetRet());
                            in.putExtra("img", itemList.get(position).getImage());
                            in.putExtra("book_title", itemList.get(position).getTitle());
                            ((Activity) context).startActivityForResult(in, 100);
                        }
                    };
                    holder.imageView.setOnClickListener(bookListener);
                    holder.textView.setOnClickListener(bookListener);
                }
                break;
            case MainActivity.VIEW_TYPE_CAT:
                ((CategoryHolder) holder).catButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The category id comes from the button's tag, set in CategoryHolder.bind,
                        // and the label from its text.
                        sendReqInterface.sendReq((Integer)((CategoryHolder) holder).catButton.getTag(),((CategoryHolder) holder).catButton.getText().toString() );
                    }
                });
                break;

            case MainActivity.VIEW_TYPE_SLIDER:
                break;

            case MainActivity.VIEW_TYPE_LIST:
                // icon and title play the audio, the download button saves it
                View.OnClickListener ocl = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String mUrl = itemList.get(position).getPath();
                        String fileName = MainActivity.getFileName(mUrl);
                        int book_id = itemList.get(position).getBook_id();
                        // For example, book 12 gives /awazliq_kitab/12, the same folder
                        // ListHolder.bind checks to decide whether to show the download button.
                        String fileDir =  File.separator+"awazliq_kitab"+File.separator+String.valueOf(book_id);
                        // Tapping the icon or title hands the position to
                        // ListActivity.audio_selected, so the context must be a ListActivity. Any
                        // other view, in practice the download button, falls through to the
                        // download.
                        if ((v == ((ListHolder) holder).bookIcon) || (v == ((ListHolder) holder).bookTitle)) {
                            ((ListActivity)context).audio_selected(position);
                            return;
                        }

                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mUrl));
                        // The download may use Wi-Fi or mobile data but not roaming. It is saved
                        // as fileName under the external storage root plus fileDir.
                        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                                | DownloadManager.Request.NETWORK_MOBILE)
                                .setAllowedOverRoaming(false).setTitle(fileName)
                                .setDescription(itemList.get(position).getTitle())
                                .setDestinationUri(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + fileDir, fileName)));

                        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                        downloadManager.enqueue(request);
                    }
                };

                if (((ListHolder) holder).itemView!=null) {
                    ((ListHolder) holder).bookIcon.setOnClickListener(ocl);
                    ((ListHolder) holder).bookTitle.setOnClickListener(ocl);
                    ((ListHolder) holder).buttonDownload.setOnClickListener(ocl);
                }
                break;
        }
    }


    @Override
    public int getItemCount() {

        // Each entry is one row, whatever its view type.
        return itemList.size();
    }

    /**
     * Base holder, also used for book cells; it finds the name and image views, and subclasses
     * override bind for their own layouts.
     */
    class BooksViewHolder extends RecyclerView.ViewHolder {
        private ViewDataBinding binding;

        TextView textView;
        ImageView imageView;

        /**
         * Inflates through data binding, with viewType used as the layout resource id. The holder
         * built this way leaves textView and imageView unset.
         */
        BooksViewHolder create(LayoutInflater inflater, ViewGroup parent, int viewType) {
            ViewDataBinding binding = DataBindingUtil.inflate(inflater, viewType, parent, false);
            return new BooksViewHolder(binding);
        }

        public BooksViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.fldname);
            imageView = itemView.findViewById(R.id.fldimage);
        }


        public BooksViewHolder(ViewDataBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        void bind(int position) {
            GItemField item=itemList.get(position);
            textView.setText(item.getTitle());
            String img = item.getImage();
            // Tests the item's image field directly; when it is empty, the default cover under
            // MainActivity.host_dir replaces getImage's value.
            if (item.image.equals("")) {
                img = MainActivity.host_dir +"awazliq_kitab.jpg";
            }
                Glide.with(imageView.getContext())
                        .load(img)
                        .into(imageView);
        }
    }

    /**
     * Banners are built once, in the constructor, from sliderImages as they are then. bind is
     * empty, so rebinding does not rebuild them.
     */
    class SliderHolder extends BooksViewHolder {
        BannerSlider slider;

        public SliderHolder(View itemView) {
            super(itemView);
            slider = itemView.findViewById(R.id.banner_slider1);
            List<Banner> banners = new ArrayList<>();

            // In remote mode each slider entry's image becomes a RemoteBanner and taps are
            // handled. In local mode two drawables are shown with no tap handling.
            if ((local_mode == false)) {

                for (int i = 0; i < sliderImages.size(); i++) {
                    banners.add(new RemoteBanner(sliderImages.get(i).getImage()));
                }
            }else{
                banners.add(new DrawableBanner(R.drawable.kitablar1));
                banners.add(new DrawableBanner(R.drawable.kitablar2));
            }

            slider.setBanners(banners);
            if(local_mode==false)
                slider.setOnBannerClickListener(new OnBannerClickListener() {
                    @Override
                    public void onClick(int position) {

                        // a banner either opens a web link or a book by its id
                        if (sliderImages.get(position).getIsURL()==1){
                            Uri uri = Uri.parse(sliderImages.get(position).getURL());
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            itemView.getContext().startActivity(intent);
                        }else {
                            Intent in = new Intent(itemView.getContext(), ListActivity.class);
                            String s = sliderImages.get(position).getURL();
                            int book_id = Integer.valueOf(s);
                            GItemField gf = mydb.getBook(book_id);
                            in.putExtra("book_id", book_id);
                            in.putExtra("book_title", gf.getTitle());
                            in.putExtra("img", gf.getImage());
                            ((MainActivity)itemView.getContext()).startActivityForResult(in, 100);
                        }
                    }
                });
        }

        /**
         * Empty on purpose, so the base bind does not run for the slider row.
         */
        void bind(int position) {
        }
    }

    class HeaderHolder extends BooksViewHolder {
        TextView headerText;
        ProgressBar loadingProgress;


        public HeaderHolder(View itemView) {
            super(itemView);

            headerText = itemView.findViewById(R.id.text_header);
        }

        void bind(int position) {
            GItemField item=itemList.get(position);
            // Shows only the entry's title.
            headerText.setText(item.getTitle());
        }
    }

    class CategoryHolder extends BooksViewHolder {

        Button catButton;
        /**
         * Six colours cycled by position%6, e.g. position 8 gets color3.
         */
        int[] colors={R.color.color1, R.color.color2, R.color.color3, R.color.color4,R.color.color5, R.color.color6};

        public CategoryHolder(View itemView) {
            super(itemView);

            catButton = itemView.findViewById(R.id.catbtn);
        }

        void bind(int position) {
            GItemField item=itemList.get(position);
            catButton.setText(item.getTitle());
            catButton.setBackgroundColor(ContextCompat.getColor(catButton.getContext(), colors[position%6]));
            // The tag holds the id that the click handler sends through sendReq.
            catButton.setTag(item.GetRet());

        }
    }


    class ListHolder extends BooksViewHolder {

        TextView bookTitle;
        TextView listenedTime;
        ImageView bookIcon;
        Button buttonDownload;
        ProgressBar progbarDuration;

        public ListHolder(View itemView) {
            super(itemView);
            bookTitle = itemView.findViewById(R.id.title);
            bookIcon = itemView.findViewById(R.id.book_icon);
            buttonDownload = itemView.findViewById(R.id.btnDownload);
            listenedTime=itemView.findViewById(R.id.ltime);
        }

        void bind(int position) {

            GItemField item=itemList.get(position);
            bookTitle.setText(item.getTitle());
            img = item.getImage();
            path = item.getPath();
            String ltime=item.getLTime();
            listenedTime.setText(ltime);

            // If the file already exists at the download destination, the download button is
            // hidden.
            String fileDir = Environment.getExternalStorageDirectory()+"/awazliq_kitab/"+item.getBook_id() ;
            String fileName = MainActivity.getFileName(path);

            final File audio_file = new File(fileDir + "/"+fileName);
            Boolean play_local = audio_file.exists();

            if (play_local) {
                buttonDownload.setVisibility(View.GONE);
            } else
                buttonDownload.setVisibility(View.VISIBLE);

            // Looked up on every bind, since the constructor does not store it.
            progbarDuration = itemView.findViewById(R.id.progress_duration);
            progbarDuration.setMax(100);
            long pos = item.getLast_pos();
            long dur = item.getDuration();
            // Progress is only computed when both values are positive, which avoids dividing by
            // zero; otherwise a reused row shows none.
            if((pos>0) && (dur>0)) {
                // Computed in long before the int cast, e.g. pos 30000 and dur 120000 give 25.
                int prog = (int)(100*pos/dur);
                progbarDuration.setProgress(prog);
            } else
                progbarDuration.setProgress(0);

            // Same fallback as the base bind: an empty image field loads the default cover.
            if (item.image.equals(""))
                img = MainActivity.host_dir +"awazliq_kitab.jpg";

            Glide.with(bookIcon.getContext())
                    .load(img)
                    .into(bookIcon);
        }
    }

}
