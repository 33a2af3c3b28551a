// Stand-in for the BannerSlider library (ss.com.bannerslider), which no registry serves.
package ss.com.bannerslider.events;

public interface OnBannerClickListener {
    /** position is the index of the tapped banner in the list given to setBanners. */
    void onClick(int position);
}
