// Stand-in for the BannerSlider library (ss.com.bannerslider), which no registry serves.
package ss.com.bannerslider.banners;

/** One picture of a BannerSlider. */
public abstract class Banner {
}
