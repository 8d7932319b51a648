/*
 * Shows the bookmarked products of one section as a list and keeps the scroll position across
 * reloads, clicks and recreation. A CursorLoader asks the content provider for rows flagged as
 * bookmarked, newest first. onLoadFinished parses each row's JSON into a Product and fills
 * parallel collections that the adapter, created in onCreateView, reads directly. The scroll
 * position is captured on pause and on click, saved into the instance state bundle, and applied
 * once after the next load finishes. Because the adapter holds these same list and map instances,
 * they are cleared and refilled in place rather than replaced.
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
import android.widget.ListView;

import by.talvitia.ineedaflat.R;
import by.talvitia.ineedaflat.v2.entity.Product;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookmarkedListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Argument key for the section id. onCreateLoader reads it from getArguments(), so the
	 * fragment must be created with arguments carrying this string.
	 */
	public static final String ARG_SECTION_ID = "ARG_SECTION_ID";
	
	/**
	 * Shared Gson instance that turns each row's "json" column into a Product.
	 */
	private static final Gson DESERIALIZER = new GsonBuilder().create();
	
	private ProductArrayAdapter adapter;
	
	/**
	 * products and productIds are filled in the same cursor order, so index i in both refers to
	 * the same row. productIds is the list handed to the selection listener.
	 */
	private final List<Product> products = new ArrayList<Product>();
	private final List<Long> productIds = new ArrayList<Long>();
	/**
	 * Per-product flags keyed by product id, read from the isNew, isUpdated and isBookmarked
	 * columns. A flag is true when the stored int is greater than zero.
	 */
	private final Map<Long, Boolean> newInfo = new HashMap<Long, Boolean>();
	private final Map<Long, Boolean> updatedInfo = new HashMap<Long, Boolean>();
	private final Map<Long, Boolean> bookmarkedInfo = new HashMap<Long, Boolean>();
	private ProductListFragment.ProductSelectionListener productSelectionListener;
	
	/**
	 * -1 means no remembered position; restorePosition only scrolls when this is 0 or more.
	 */
	private int firstVisiblePosition = -1;
	/**
	 * Pixel offset of the first visible child's top edge, passed to setSelectionFromTop.
	 */
	private int firstVisiblePositionTopOffset = 0;
	
	private static final String STATE_FIRST_VISIBLE_POSITION = "STATE_FIRST_VISIBLE_POSITION";
	private static final String STATE_FIRST_VISIBLE_POSITION_TOP_OFFSET = "STATE_FIRST_VISIBLE_POSITION_TOP_OFFSET";

	@Override
	public void onAttach(Activity activity) {
		Log.d(this.getClass().getSimpleName(), "onAttach");
		super.onAttach(activity);
		// The host activity must implement ProductListFragment.ProductSelectionListener, otherwise
		// this cast throws ClassCastException on attach.
		productSelectionListener = (ProductListFragment.ProductSelectionListener)activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// The defaults -1 and 0 give the "nothing remembered" state when the keys are absent.
			firstVisiblePosition = savedInstanceState.getInt(STATE_FIRST_VISIBLE_POSITION, -1);
			firstVisiblePositionTopOffset = savedInstanceState.getInt(STATE_FIRST_VISIBLE_POSITION_TOP_OFFSET, 0);
			Log.d(this.getClass().getSimpleName(), 
					String.format("Restored firstVisiblePosition: %d, firstVisiblePositionTopOffset: %d", 
							firstVisiblePosition, firstVisiblePositionTopOffset));
		}
	}

	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(this.getClass().getSimpleName(), "onCreateView");
		View view = inflater.inflate(R.layout.fragment_bookmarked_products_list, container, false);
				
        // The adapter receives the fragment's own collections, so in-place updates in
        // onLoadFinished appear after notifyDataSetChanged without handing over new data.
        adapter = new ProductArrayAdapter(
        		inflater.getContext(), android.R.layout.simple_list_item_1, products, 
        		newInfo, updatedInfo, bookmarkedInfo);
        setListAdapter(adapter);
        
        return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(this.getClass().getSimpleName(), "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
        // Loader id 1 is the only one used; initLoader reuses an existing loader after a
        // configuration change instead of querying again.
        getLoaderManager().initLoader(1, null, this);
	}

	@Override
	public void onPause() {
		Log.d(this.getClass().getSimpleName(), "onPause");
		super.onPause();
		// Captured here so onSaveInstanceState, which runs afterwards, has the current position to
		// store.
		rememberPosition();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d(this.getClass().getSimpleName(), "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_FIRST_VISIBLE_POSITION, firstVisiblePosition);
		outState.putInt(STATE_FIRST_VISIBLE_POSITION_TOP_OFFSET, firstVisiblePositionTopOffset);
		Log.d(this.getClass().getSimpleName(), 
				String.format("Saved firstVisiblePosition: %d, firstVisiblePositionTopOffset: %d", 
						firstVisiblePosition, firstVisiblePositionTopOffset));
	}


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.d(this.getClass().getSimpleName(), "onCreateLoader");
		 
		// The section id is appended to the provider URI as a path segment, e.g. section "2"
		// queries CONTENT_URI/2.
		String sectionId = this.getArguments().getString(ARG_SECTION_ID);
		String selection = "isBookmarked = ?";
		// Only rows storing 1 in isBookmarked match.
		String[] selectionArgs = new String[] { String.valueOf(1) };
		return new CursorLoader(this.getActivity(), 
				Uri.withAppendedPath(ProductContentProvider.CONTENT_URI, sectionId), 
				null, selection, selectionArgs, "date DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Everything is emptied first because the cursor holds the full result, not a delta; the
		// adapter's references stay valid.
		products.clear();
		productIds.clear();
		newInfo.clear();
		updatedInfo.clear();
		bookmarkedInfo.clear();
		if (cursor.moveToFirst()) {
		    do {
		        String productAsString = cursor.getString(cursor.getColumnIndex("json"));
		        // A row whose json column fails to parse makes Gson throw, which aborts the whole
		        // load.
		        Product product = DESERIALIZER.fromJson(productAsString, Product.class);
		        products.add(product);
		        // A duplicate id would add the product twice to the lists but overwrite its flags
		        // in the maps.
		        long productId = product.getId().longValue();
		        productIds.add(productId);
		        
		        boolean isNew = cursor.getInt(cursor.getColumnIndex("isNew")) > 0;
		        newInfo.put(productId, isNew);
		        boolean isUpdated = cursor.getInt(cursor.getColumnIndex("isUpdated")) > 0;
		        updatedInfo.put(productId, isUpdated);
		        boolean isBookmarked = cursor.getInt(cursor.getColumnIndex("isBookmarked")) > 0;
		        bookmarkedInfo.put(productId, isBookmarked);
		    } while(cursor.moveToNext());
		}
		adapter.notifyDataSetChanged();
		// Position is restored only after the adapter has been notified, so the target rows exist.
		// restorePosition then forgets it, so later reloads keep the user's current scroll.
		restorePosition();
        Log.d(this.getClass().getSimpleName(), "onLoadFinished: " + products.size()+"; cursor:"+cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Only the lists are cleared here; the flag maps keep their entries until the next
		// onLoadFinished clears them.
		products.clear();
		productIds.clear();
        Log.d(this.getClass().getSimpleName(), "onLoaderReset");
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Log.d(this.getClass().getSimpleName(), "Clicked on item: [position:"+position+", id:"+id+"]");
		// Remembering before notifying the listener lets the list return to the same spot when the
		// fragment comes back.
		rememberPosition();
		// id is the adapter's item id for the clicked row, passed together with the full ordered
		// id list.
		productSelectionListener.onSelected(id, productIds);
	}
	
	protected void rememberPosition() {
		// Example: if row 5 is first visible and scrolled 20px above the top, its child's top is
		// -20, giving position 5 with offset -20.
		firstVisiblePosition = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		// An empty list has no child at index 0, so the offset falls back to 0.
		firstVisiblePositionTopOffset = (v == null) ? 0 : v.getTop();
	}
	
	/**
	 * Makes the next restorePosition scroll to the very top.
	 */
	protected void rememberPositionAsBeginningOfList() {
		firstVisiblePosition = 0;
		firstVisiblePositionTopOffset = 0;
	}
	
	/**
	 * Scrolls back to the remembered position, if any, and then forgets it.
	 */
	protected void restorePosition() {
		try {
			if (firstVisiblePosition > -1) {
				getListView().setSelectionFromTop(firstVisiblePosition, 
						firstVisiblePositionTopOffset);
			}
		} catch (RuntimeException e) {
			// A RuntimeException thrown while scrolling is only logged, so a failed restore never
			// breaks loading.
			Log.e(this.getClass().getSimpleName(), "There is no items with remembered indexes already");
		} finally {
			// Reset in finally so a remembered position is applied at most once, whether or not
			// scrolling succeeded.
			firstVisiblePosition = -1;
			firstVisiblePositionTopOffset = 0;
		}
	}
	
}
