/*
 * Shows the products of one section as a swipe-to-refresh list backed by a CursorLoader, and
 * forwards user actions to the host activity through ProductSelectionListener. Each load rebuilds
 * the shared products list and the new, updated and bookmarked maps that the adapter was given in
 * onCreateView, then notifies the adapter. Pull-to-refresh asks the activity for newer data, and
 * reaching the end of the list asks it for older data. The spinner stops only when
 * setRefreshComplete is called. Scroll position is remembered on pause or click, saved across
 * recreation, and applied once after the next load.
 */
package by.talvitia.ineedaflat.v2;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import by.talvitia.ineedaflat.R;
import by.talvitia.ineedaflat.v2.entity.Product;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener {

    public static final String ARG_SECTION_ID = "ARG_SECTION_ID";
    private static final String STATE_FIRST_VISIBLE_POSITION = "STATE_FIRST_VISIBLE_POSITION";
    private static final String STATE_FIRST_VISIBLE_POSITION_TOP_OFFSET = "STATE_FIRST_VISIBLE_POSITION_TOP_OFFSET";
    private static final String STATE_LAST_SELECTED_ITEM_ID = "STATE_LAST_SELECTED_ITEM_ID";
    private static final Gson DESERIALIZER = new GsonBuilder().create();
    /**
     * Ten minutes in milliseconds (10 * 60 * 1000 = 600000); a row flagged isNew counts as new
     * only while its loadedDate is younger than this.
     */
    private static long JUST_LOADED_TIMEOUT = 10 * 60 * 1000;
    /**
     * Rows the adapter renders; after a load with a hidden count it starts with an empty
     * placeholder Product that has no entry in productIds.
     */
    private final List<Product> products = new ArrayList<>();
    /**
     * Product ids in cursor order, handed whole to onSelected so the activity gets every id
     * fetched by the current load.
     */
    private final List<Long> productIds = new ArrayList<>();

    /**
     * Per-id flags filled on each load and read by the adapter, which holds these same map
     * instances.
     */
    private final Map<Long, Boolean> newInfo = new HashMap<>();
    private final Map<Long, Boolean> updatedInfo = new HashMap<>();
    private final Map<Long, Boolean> bookmarkedInfo = new HashMap<>();

    /**
     * -1 means no position is pending; restorePosition acts only on values above -1.
     */
    private int firstVisiblePosition = -1;
    private int firstVisiblePositionTopOffset = 0;
    private long lastSelectedItemId = 0;
    /**
     * True when the activity layout has a details placeholder, so list and details are shown side
     * by side.
     */
    boolean twoSide = false;
    private ProductArrayAdapter adapter;
    private ProductSelectionListener productSelectionListener;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public void onAttach(Activity activity) {
        Log.d(getClass().getSimpleName(), "onAttach");
        super.onAttach(activity);
        // The host activity must implement ProductSelectionListener, otherwise this cast throws
        // ClassCastException.
        this.productSelectionListener = (ProductSelectionListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults match the fields' initial values, so a missing key leaves nothing pending.
        if (savedInstanceState != null) {
            firstVisiblePosition = savedInstanceState.getInt(STATE_FIRST_VISIBLE_POSITION, -1);
            firstVisiblePositionTopOffset = savedInstanceState.getInt(STATE_FIRST_VISIBLE_POSITION_TOP_OFFSET, 0);
            lastSelectedItemId = savedInstanceState.getLong(STATE_LAST_SELECTED_ITEM_ID, 0L);
            Log.d(getClass().getSimpleName(), String.format("Restored firstVisiblePosition: %d, firstVisiblePositionTopOffset: %d", firstVisiblePosition, firstVisiblePositionTopOffset));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(getClass().getSimpleName(), "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_product_list, container, false);

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
        mSwipeRefreshLayout.setColorScheme(R.color.refresh_blue, R.color.refresh_green,
                R.color.refresh_yellow, R.color.refresh_red);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        // The adapter receives the shared list and maps by reference, so onLoadFinished only
        // mutates them and calls notifyDataSetChanged.
        adapter = new ProductArrayAdapter(
                inflater.getContext(),
                android.R.layout.simple_list_item_1,
                products,
                newInfo,
                updatedInfo,
                bookmarkedInfo
        );

        setListAdapter(adapter);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            // Latest values from onScroll, read when scrolling stops; previousLoadAttemptTotal
            // starts at 0, so an empty list (0 + 0 == 0 but 0 == 0) never triggers a load.
            int firstVisibleItem, visibleItemCount, totalItemCount, previousLoadAttemptTotal;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The end-of-list check runs once the fling stops rather than on every scroll
                // frame.
                if (scrollState == SCROLL_STATE_IDLE) {
                    // With 20 items, first visible 12 and 8 visible, 12 + 8 == 20 so the end is
                    // reached; the request fires only if 20 differs from the total of the last
                    // attempt, so it is not repeated until the item count changes.
                    boolean listScrolledToEnd = firstVisibleItem + visibleItemCount == totalItemCount;
                    boolean countIsLarger = totalItemCount != previousLoadAttemptTotal;
                    if (listScrolledToEnd && countIsLarger) {
                        previousLoadAttemptTotal = totalItemCount;
                        mSwipeRefreshLayout.setRefreshing(true);
                        productSelectionListener.onGettingOldRequested();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                this.firstVisibleItem = firstVisibleItem;
                this.visibleItemCount = visibleItemCount;
                this.totalItemCount = totalItemCount;
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(getClass().getSimpleName(), "onActivityCreated");
        twoSide = getActivity().findViewById(R.id.productDetailsPlaceHolder) != null;
        if (twoSide) {
            // Highlight the selected item
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }

        super.onActivityCreated(savedInstanceState);
        // Loader id 1 is started after super.onActivityCreated, so the list view and adapter exist
        // when results arrive.
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    public void onPause() {
        Log.d(getClass().getSimpleName(), "onPause");
        super.onPause();
        // Capture the scroll position so the next onLoadFinished can put the list back where it
        // was.
        rememberPosition();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(getClass().getSimpleName(), "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_FIRST_VISIBLE_POSITION, firstVisiblePosition);
        outState.putInt(STATE_FIRST_VISIBLE_POSITION_TOP_OFFSET, firstVisiblePositionTopOffset);
        outState.putLong(STATE_LAST_SELECTED_ITEM_ID, lastSelectedItemId);
        Log.d(getClass().getSimpleName(), String.format("Saved firstVisiblePosition: %d, firstVisiblePositionTopOffset: %d", firstVisiblePosition, firstVisiblePositionTopOffset));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Log.d(getClass().getSimpleName(), "onCreateLoader");
        Bundle args = getArguments();
        // The section id is appended to the provider URI, so the fragment arguments must carry
        // ARG_SECTION_ID.
        String sectionId = args.getString(ARG_SECTION_ID);
        // Only rows whose isBlacklisted column equals 0 are loaded, newest date first.
        String selection = "isBlacklisted = ?";
        String[] selectionArgs = {String.valueOf(0)};
        return new CursorLoader(getActivity(), Uri.withAppendedPath(ProductContentProvider.CONTENT_URI, sectionId), null, selection, selectionArgs, "date DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Bundle args = getArguments();
        String sectionId = args.getString(ARG_SECTION_ID);
        // Hidden-products settings for this section are pushed to the adapter before the rows are
        // rebuilt.
        int timeout = SectionSpecificPrefsStorage.getInt("HIDDEN_PRODUCTS_TIMEOUT", sectionId);
        int count = SectionSpecificPrefsStorage.getInt("HIDDEN_PRODUCTS_COUNT", sectionId);

        adapter.setHiddenTimeout(timeout);
        adapter.setHiddenCount(count);

        // Everything is rebuilt on each load, so rows no longer in the cursor disappear from the
        // list.
        products.clear();
        productIds.clear();
        newInfo.clear();
        updatedInfo.clear();
        bookmarkedInfo.clear();

        // When some products are hidden, an empty Product occupies row 0, so each product's list
        // position is one ahead of its index in productIds.
        if (count > 0) {
            products.add(new Product());
        }

        if (cursor.moveToFirst()) {
            do {
                String json = cursor.getString(cursor.getColumnIndex("json"));
                Product product = DESERIALIZER.fromJson(json, Product.class);
                products.add(product);

                long id = product.getId().longValue();
                productIds.add(id);

                // A row flagged isNew and loaded 5 minutes ago gives 300000 < 600000 and stays
                // new; loaded 15 minutes ago it gives 900000 and is shown as not new.
                boolean isNew = cursor.getInt(cursor.getColumnIndex("isNew")) > 0;
                if (isNew) {
                    long loadedDate = cursor.getLong(cursor.getColumnIndex("loadedDate"));
                    isNew = System.currentTimeMillis() - loadedDate < JUST_LOADED_TIMEOUT;
                }
                newInfo.put(id, isNew);

                boolean isUpdated = cursor.getInt(cursor.getColumnIndex("isUpdated")) > 0;
                updatedInfo.put(id, isUpdated);

                boolean isBookmarked = cursor.getInt(cursor.getColumnIndex("isBookmarked")) > 0;
                bookmarkedInfo.put(id, isBookmarked);

            } while (cursor.moveToNext());
        }

        adapter.notifyDataSetChanged();
        // Applied after notifyDataSetChanged so the remembered index refers to the new rows.
        restorePosition();
        Log.d(getClass().getSimpleName(), "onLoadFinished: " + products.size() + "; cursor:" + cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        products.clear();
        productIds.clear();
        Log.d(getClass().getSimpleName(), "onLoaderReset");
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        Log.d(getClass().getSimpleName(), "Clicked on item: [position:" + position + ", id:" + id + "]");
        rememberPosition();
        // Notify the parent activity of selected item
        if (!twoSide || id != lastSelectedItemId || (id == -1)) {
            productSelectionListener.onSelected(id, productIds);
        }
        lastSelectedItemId = id;
    }


    public void setRefreshComplete() {
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Shows the spinner and asks the activity for fresh data like a pull gesture, but keeps the
     * remembered position instead of resetting it to the top.
     */
    public void setRefreshing() {
        mSwipeRefreshLayout.setRefreshing(true);
        this.productSelectionListener.onUpdateRequested();
    }

    protected void rememberPosition() {
        firstVisiblePosition = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        // getTop of the first child keeps a partly scrolled-off row at the same pixel offset; with
        // no children the offset is 0.
        firstVisiblePositionTopOffset = (v == null) ? 0 : v.getTop();
    }

    /**
     * Used by pull-to-refresh so the next load shows the top of the list.
     */
    protected void rememberPositionAsBeginningOfList() {
        firstVisiblePosition = 0;
        firstVisiblePositionTopOffset = 0;
    }

    protected void restorePosition() {
        try {
            // setSelectionFromTop may throw when the remembered index no longer exists; that
            // failure is only logged.
            if (firstVisiblePosition > -1) {
                getListView().setSelectionFromTop(firstVisiblePosition, firstVisiblePositionTopOffset);
            }
        } catch (RuntimeException e) {
            Log.e(getClass().getSimpleName(), "There is no items with remembered indexes already");
        } finally {
            // Reset in finally so a remembered position is applied at most once, whether or not it
            // succeeded.
            firstVisiblePosition = -1;
            firstVisiblePositionTopOffset = 0;
        }
    }

    @Override
    public void onRefresh() {
        rememberPositionAsBeginningOfList();
        this.productSelectionListener.onUpdateRequested();
    }


    /**
     * Callbacks the host activity implements; both the list fragment and the map fragment cast
     * their activity to this type.
     */
    public interface ProductSelectionListener {
        /**
         * Called whenever user selects another item in products list.
         *
         * @param selectedId identifier of product that was just selected
         * @param ids        list of all product ids that was fetched by request
         */
        void onSelected(Long selectedId, List<Long> ids);

        /**
         * Called whenever user requests fresh data
         */
        void onUpdateRequested();

        /**
         * Called whenever user requests old data
         */
        public void onGettingOldRequested();
    }
}
