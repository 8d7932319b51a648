package by.talvitia.ineedaflat;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Wraps the process-wide ImageLoader singleton; constructing it calls init with this
 * configuration.
 */
public class DrawableManager {
	private ImageLoader imageLoader;

	public DrawableManager(Context context) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheOnDisk(true)
				.cacheInMemory(true)
				.showImageForEmptyUri(R.drawable.no_photo_icon)
				.showImageOnFail(R.drawable.no_photo_icon)
				.build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.defaultDisplayImageOptions(options)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCacheSize(8 * 1024 * 1024)
				.diskCacheSize(50 * 1024 * 1024)
				.diskCacheFileCount(100)
				.build();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
	}

	/**
	 * Routes the image through the resize service at the requested size. The original URL is
	 * appended unencoded, so any '&' in it is read as a separate parameter.
	 */
	public void showUsingProxy(String url, int width, int height, ImageView imageView) {
        // Null, empty and the literal text "null" all count as no image and show the placeholder.
        if (url != null && url.length() > 0 && !"null".equals(url)) {
            url = AppServerConsts.IMG_SERVICE_URL +
                    "?action=RESIZE" +
                    "&w=" + width +
                    "&h=" + height +
                    "&img=" + url;
            imageLoader.displayImage(url, imageView);
        }
        else {
            imageView.setImageResource(R.drawable.no_photo_icon);
        }
	}

	public void show(String url, ImageView imageView) {
        if (url != null && url.length() > 0 && !"null".equals(url)) {
            imageLoader.displayImage(url, imageView);
        }
        else {
            imageView.setImageResource(R.drawable.no_photo_icon);
        }
	}

}
