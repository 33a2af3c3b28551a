// Stand-in for the BannerSlider library (ss.com.bannerslider), which no registry serves.
package ss.com.bannerslider.banners;

/** A banner whose picture is a drawable resource of the app. */
public class DrawableBanner extends Banner {
    private final int drawable;

    public DrawableBanner(int drawable) {
        this.drawable = drawable;
    }

    public int getDrawable() {
        return drawable;
    }
}
