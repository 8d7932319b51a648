/*
 * Supplies a pager with one ProductDetailsFragment per product id in a fixed array. Each fragment
 * gets its id under the argument key the fragment reads.
 */
package by.talvitia.ineedaflat.v2;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class ProductDetailsFragmentPagerAdapter extends FragmentPagerAdapter {

    private final Activity activity;
    private long[] allProductIds;

    public ProductDetailsFragmentPagerAdapter(FragmentManager fragmentManager, FragmentActivity activity, long[] allProductIds) {
        super(fragmentManager);
        this.activity = activity;
        this.allProductIds = allProductIds;
    }

    /**
     * Index runs from 0 to getCount() - 1. FragmentPagerAdapter reuses fragments it has already
     * created, so this is called only for pages it has no fragment for.
     */
    @Override
    public Fragment getItem(int index) {
        Bundle args = new Bundle();
        args.putLong("INTENT_PRODUCT_ID", allProductIds[index]);
        return Fragment.instantiate(activity, ProductDetailsFragment.class.getName(), args);
    }

    @Override
    public int getCount() {
        return allProductIds.length;
    }
}
