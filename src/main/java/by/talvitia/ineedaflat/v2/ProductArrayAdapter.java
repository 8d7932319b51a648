/*
 * Renders a list of products as rows, using one of two layouts: a placeholder row that sums up
 * hidden products when an item has a null id, and a full product row otherwise. getView picks the
 * layout for each item. Each populate method reinflates when the recycled view came from the other
 * layout, judged by the id of its root view. Row state (new, updated, bookmarked) comes from three
 * maps keyed by the id that getItemId returns. The placeholder text comes from two counters that
 * callers set through the setters.
 */
package by.talvitia.ineedaflat.v2;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import by.talvitia.ineedaflat.FlatApplication;
import by.talvitia.ineedaflat.R;
import by.talvitia.ineedaflat.utils.DateUtils;
import by.talvitia.ineedaflat.v2.entity.Agent;
import by.talvitia.ineedaflat.v2.entity.Product;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

public class ProductArrayAdapter extends ArrayAdapter<Product> {

    /**
     * Read only when a placeholder row is bound, so a change shows the next time getView runs for
     * that row; the setters only store the value and do not refresh the list.
     */
    private int hiddenTimeout = 0;
    private int hiddenCount = 0;

    /**
     * Keyed by product id as returned by getItemId; every product with an id needs an entry in all
     * three maps, since each Boolean is unboxed when its row is bound.
     */
    private final Map<Long, Boolean> newInfo;
    private final Map<Long, Boolean> updatedInfo;
    private final Map<Long, Boolean> bookmarkedInfo;

    public ProductArrayAdapter(Context context, int resource, List<Product> products, Map<Long, Boolean> newInfo, Map<Long, Boolean> updatedInfo, Map<Long, Boolean> bookmarkedInfo) {
        super(context, resource, products);
        this.newInfo = newInfo;
        this.updatedInfo = updatedInfo;
        this.bookmarkedInfo = bookmarkedInfo;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // A null id marks the hidden-products placeholder; all other items get the full product
        // row.
        if (getItem(position).getId() == null) {
            return populateHiddenProductView(position, v);
        } else {
            return populateProductView(position, v);
        }
    }

    private View populateHiddenProductView(int position, View v) {
        // A recycled view whose root id is the product row's cannot be reused here, so a fresh
        // placeholder layout replaces it.
        if (v == null || v.getId() == R.id.itemFlat) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.item_hidden, null);
        }

        // Positions are zero-based, so position 1, the second row on screen, takes the even
        // background and position 0 the odd one.
        if (position % 2 == 1) {
            v.setBackgroundResource(R.drawable.bg_flatitem_even);
        } else {
            v.setBackgroundResource(R.drawable.bg_flatitem_odd);
        }

        TextView hiddenText = (TextView) v.findViewById(R.id.item_hidden_text);

        Resources res = getContext().getResources();
        // hiddenCount both selects the plural form and fills the first format argument, and
        // hiddenTimeout fills the second; with count 3 and timeout 24 the form for 3 is chosen and
        // formatted with 3 and 24.
        hiddenText.setText(res.getQuantityString(R.plurals.item_hidden_text, hiddenCount, hiddenCount, hiddenTimeout));

        return v;
    }

    private View populateProductView(int position, View v) {
        // Mirror of the check in populateHiddenProductView: a recycled placeholder row is dropped
        // and a product row is inflated in its place.
        if (v == null || v.getId() == R.id.itemHiddenProduct) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.item_flat, null);
        }

        Product p = getItem(position);

        // getItemId turns the BigInteger id into a long, so lookups autobox to the Long keys the
        // maps are built with.
        boolean newItem = newInfo.get(getItemId(position));
        boolean updatedItem = updatedInfo.get(getItemId(position));
        boolean bookmarkedItem = bookmarkedInfo.get(getItemId(position));

        if (position % 2 == 1) {
            // New takes precedence over updated, so an item flagged as both gets the new
            // background; only product rows use the checkable backgrounds.
            if (newItem) {
                v.setBackgroundResource(R.drawable.bg_flatitem_new_even_checkable);
            } else if (updatedItem) {
                v.setBackgroundResource(R.drawable.bg_flatitem_updated_even_checkable);
            } else {
                v.setBackgroundResource(R.drawable.bg_flatitem_even_checkable);
            }
        } else {
            if (newItem) {
                v.setBackgroundResource(R.drawable.bg_flatitem_new_odd_checkable);
            } else if (updatedItem) {
                v.setBackgroundResource(R.drawable.bg_flatitem_updated_odd_checkable);
            } else {
                v.setBackgroundResource(R.drawable.bg_flatitem_odd_checkable);
            }
        }

        String city = (String)p.getAttributes().get("city");
        String address = (String)p.getAttributes().get("address");
        // The address wins when present; a null or empty address falls back to the city, so
        // address "" and city "X" show "X".
        String location = (address == null || address.isEmpty()) ? city : address;
        ((TextView) v.findViewById(R.id.flatLocation)).setText(location);

        ((TextView) v.findViewById(R.id.flatTitle)).setText((String)p.getAttributes().get("title"));

        ImageView bookmarkedImg = (ImageView) v.findViewById(R.id.bookmarkedIcon);
        if (bookmarkedItem) {
            bookmarkedImg.setVisibility(View.VISIBLE);
        } else {
            bookmarkedImg.setVisibility(View.GONE);
        }

        TextView area = (TextView) v.findViewById(R.id.flatArea);
        Integer areaRes = p.getArea();
        // A zero or negative area hides the field, the same as a missing one.
        if (areaRes != null && areaRes > 0) {
            area.setVisibility(View.VISIBLE);
            area.setText(getContext().getResources().getString(R.string.details_area, areaRes));
        } else {
            area.setVisibility(View.GONE);
        }

        TextView rooms = (TextView) v.findViewById(R.id.flatRooms);
        Integer roomsRes = p.getRooms();
        if (roomsRes != null) {
            rooms.setVisibility(View.VISIBLE);
            // Zero rooms is shown with the single-room string instead of the numeric format; only
            // null hides the field.
            if (Integer.valueOf(0).equals(roomsRes)) {
                rooms.setText(getContext().getResources().getString(R.string.details_rooms_singleRoom));
            } else {
                rooms.setText(getContext().getResources().getString(R.string.details_rooms, roomsRes));
            }
        } else {
            rooms.setVisibility(View.GONE);
        }

        Double priceRes = p.getPrice();
        TextView price = (TextView) v.findViewById(R.id.flatPrice);
        if (priceRes != null) {
            price.setVisibility(View.VISIBLE);
            price.setText(getContext().getResources().getString(R.string.details_price, priceRes));
        } else {
            price.setVisibility(View.GONE);
        }

        ((TextView) v.findViewById(R.id.flatDate)).setText(DateUtils.goodLookingFormatDate(p.getPosted(), getContext().getResources()));

        // previews
        ImageView previews = (ImageView) v.findViewById(R.id.flatImg);
        String previewImg = (String)p.getAttributes().get("previewImg");
        FlatApplication.getInstance().getDrawableManager().showUsingProxy(previewImg, 96, 72, previews);

        ((TextView) v.findViewById(R.id.flatSource)).setText((String)p.getAttributes().get("source"));

        TextView agencyNameTV = ((TextView) v.findViewById(R.id.flatAgencyName));
        Agent agent = p.getAgent();
        // A linked agent's primary name takes priority over the agencyName attribute; the field is
        // hidden only when the chosen source gives null.
        String agencyName = agent != null ? agent.getPrimaryName() : (String)p.getAttributes().get("agencyName");

        if (agencyName == null) {
            agencyNameTV.setVisibility(View.GONE);

        } else {
            agencyNameTV.setVisibility(View.VISIBLE);
            agencyNameTV.setText(agencyName);
        }

        return v;
    }

    @Override
    public long getItemId(int position) {
        // try to read id from item
        BigInteger id = getItem(position).getId();

        // Placeholder rows have no id and report -1, which is also the value their map lookups
        // would use.
        if (id != null) {
            return id.longValue();
        }

        return -1;
    }

    public void setHiddenTimeout(int hiddenTimeout) {
        this.hiddenTimeout = hiddenTimeout;
    }

    public void setHiddenCount(int hiddenCount) {
        this.hiddenCount = hiddenCount;
    }

    /**
     * Iterates over all items and finds the product with id productId.
     * @param productId id of the product to look for
     * @return position of the item in the adapter, or 0 if not found
     */
    public int getAdapterItemPosition(long productId) {
        for(int i=0; i < getCount(); i++) {
            BigInteger pId = getItem(i).getId();

            // Null ids are skipped so placeholder rows never match; longValue keeps only the low
            // 64 bits of the BigInteger before comparing.
            if (pId != null && pId.longValue() == productId) {
                return i;
            }
        }

        return 0;
    }
}
