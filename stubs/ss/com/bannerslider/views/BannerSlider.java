// Stand-in for the BannerSlider library (ss.com.bannerslider), which no registry serves: a plain
// row that shows every banner's picture side by side (a RemoteBanner through Glide, a
// DrawableBanner from its resource) and reports a tap with the banner's position.
package ss.com.bannerslider.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;

import java.util.List;

import ss.com.bannerslider.banners.Banner;
import ss.com.bannerslider.banners.DrawableBanner;
import ss.com.bannerslider.banners.RemoteBanner;
import ss.com.bannerslider.events.OnBannerClickListener;

public class BannerSlider extends LinearLayout {
    private OnBannerClickListener onBannerClickListener;

    public BannerSlider(Context context) {
        super(context);
    }

    public BannerSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBanners(List<Banner> banners) {
        removeAllViews();
        for (int i = 0; i < banners.size(); i++) {
            final int position = i;
            Banner banner = banners.get(i);
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (banner instanceof RemoteBanner) {
                Glide.with(getContext()).load(((RemoteBanner) banner).getUrl()).into(imageView);
            } else {
                imageView.setImageResource(((DrawableBanner) banner).getDrawable());
            }
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onBannerClickListener != null) onBannerClickListener.onClick(position);
                }
            });
            addView(imageView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
    }

    public void setOnBannerClickListener(OnBannerClickListener onBannerClickListener) {
        this.onBannerClickListener = onBannerClickListener;
    }
}
