package android.databinding;

/**
 * The data-binding compiler writes this interface for each app; it lists no getters here because
 * the app's only binding adapter (ImageViewBindingUtil.loadImage) is static.
 */
public interface DataBindingComponent {
}
