// Stand-in for the BannerSlider library (ss.com.bannerslider), which no registry serves.
package ss.com.bannerslider.banners;

/** A banner whose picture is loaded from a URL. */
public class RemoteBanner extends Banner {
    private final String url;

    public RemoteBanner(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
