/*
 * Data-binding adapter: the image attribute loads host_dir plus the given name into an ImageView
 * with Glide, using a default name when the name is empty.
 */
package com.quanezo.awazliq;

import android.databinding.BindingAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class    ImageViewBindingUtil{

    @BindingAdapter({"bind:image"})
    public static void loadImage(ImageView view, String url) {
        String img = url;
        if(img.equals(""))
            img = "awazliq_kitab.jpg";
        Glide.with(view.getContext()).load(MainActivity.host_dir+img).into(view);

    }
}
