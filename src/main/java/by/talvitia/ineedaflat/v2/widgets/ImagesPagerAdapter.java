/*
 * PagerAdapter that turns a list of image URLs into one ImageView page per URL, loaded through the
 * app-wide drawable manager. The view itself is used as the page key.
 */
package by.talvitia.ineedaflat.v2.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import by.talvitia.ineedaflat.FlatApplication;

import java.util.List;

public class ImagesPagerAdapter extends PagerAdapter {

    private List<String> urls;

    private final Context context;

    public ImagesPagerAdapter(Context context, List<String> urls) {
        this.context = context;
        this.urls = urls;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the ImageView itself as the key, so a page matches only its own
        // view.
        return view.equals(object);
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages instead of failing.
        return urls != null ? urls.size() : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        ImageView iv = new ImageView(context);
        FlatApplication.getInstance().getDrawableManager().show(urls.get(position), iv);
        // The view is added to the container before being returned, as the pager expects;
        // destroyItem removes that same view.
        container.addView(iv, 0);
        return iv;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((ImageView) object);
    }
}
