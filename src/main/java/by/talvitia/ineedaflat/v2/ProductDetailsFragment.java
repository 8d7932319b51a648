/*
 * Shows one stored product and lets the user bookmark it, blacklist it, translate it or file a
 * claim against it. The product id always comes from the fragment arguments under
 * "INTENT_PRODUCT_ID". Creating the fragment clears the row's new and updated flags. A cursor
 * loader then fetches the row, and onLoadFinished deserializes its JSON, overlays any translated
 * fields, fills the child widgets and syncs the menu items with the loaded flags. Menu actions and
 * a triple click write flags back through the content resolver; blacklist and translation menu
 * state changes only when a later load or menu creation applies the stored flags.
 */
package by.talvitia.ineedaflat.v2;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import by.talvitia.ineedaflat.R;
import by.talvitia.ineedaflat.Registration;
import by.talvitia.ineedaflat.v2.entity.Product;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Map;

public class ProductDetailsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Must be implemented by the host activity: onActivityCreated casts the activity to this type
     * without checking, and the translation menu action calls it.
     */
    public interface PremiumModeResolver {
        boolean isPremiumModeActive();
    }

    /**
     * Optional callback for the host; it is reported to only when a triple click adds the product
     * to the blacklist, not when it removes it.
     */
    public interface ProductDetailsActionListener {
        void onProductArchivedWithTripleClick(long productId);
    }

    /**
     * One Gson instance is shared by all fragments and used for both the product JSON and the
     * translated-fields map.
     */
    private static final Gson DESERIALIZER = new GsonBuilder().create();

    private PremiumModeResolver premiumModeResolver;

    /**
     * Set by displayProduct from the latest loaded row and read by the claim dialog, so it stays
     * null until a row has been shown.
     */
    private Product product;

    /**
     * Copies of the last loaded row's flags; they let onCreateOptionsMenu set item visibility when
     * the menu is built after the data arrives, and they pick which way a triple click toggles.
     */
    private boolean isTranslated;
    private boolean isBookmarked;
    private boolean isBlacklisted;

    /**
     * These stay null until onCreateOptionsMenu runs, which is why every adjust method checks them
     * before use.
     */
    private MenuItem showTranslationMenuItem;
    private MenuItem addBookmarkMenuItem;
    private MenuItem removeBookmarkMenuItem;
    private MenuItem showOriginalMenuItem;
    private MenuItem addToBlacklistMenuItem;
    private MenuItem removeFromBlacklistMenuItem;

    private ProductDetailsActionListener productDetailsActionListener;

    @Override
    public void onAttach(Activity activity) {
        Log.d(getClass().getSimpleName(), "onAttach");
        super.onAttach(activity);
        // Without this interface the triple-click archive still happens, but nothing outside the
        // fragment is told.
        if (activity instanceof ProductDetailsActionListener) {
            this.productDetailsActionListener = (ProductDetailsActionListener)activity;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Without this call onCreateOptionsMenu is never invoked and the menu item fields stay
        // null.
        setHasOptionsMenu(true);
        // reset IS_NEW and IS_UPDATED flags
        resetNewAndUpdatedFlags();
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // initLoader reuses an existing loader with id 2 if one survives, so the query is not
        // repeated on every activity recreation.
        getLoaderManager().initLoader(2, null, this);
        premiumModeResolver = (PremiumModeResolver)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_product_details, viewGroup, false);
        setupTripleClickListener(view);
        return view;
    }

    private void setupTripleClickListener(View view) {
        // Bundle.getLong returns 0 when the key is missing, so a fragment built without arguments
        // queries and updates the row with productId 0.
        final Long productId = getArguments().getLong("INTENT_PRODUCT_ID");
        view.findViewById(R.id.productDetailsWidgetsContainer).setOnClickListener( new View.OnClickListener() {
            long lastClickTime;
            long secondLastClickTime;
            // A triple click is detected when the current click comes less than 500 ms after the
            // click two before it: clicks at 0, 200 and 400 ms fire at 400 because 400 - 0 < 500.
            // A fourth click at 600 fires again, since 600 - 200 < 500.
            final long TRIPLE_CLICK_TIME_DELTA_MILLIS = 500;
            @Override
            public void onClick(View v) {
                long clickTime = System.currentTimeMillis();
                if (clickTime - secondLastClickTime < TRIPLE_CLICK_TIME_DELTA_MILLIS) {
                    onTripleClick();
                }
                // Shifting the two timestamps after the check keeps a sliding window of the last
                // three clicks.
                secondLastClickTime = lastClickTime;
                lastClickTime = clickTime;
            }

            private void onTripleClick() {
                // The direction depends on the flag from the last load, so two triple clicks
                // before the reload both take the same branch.
                if (isBlacklisted == false) {
                    addProductToBlacklist();
                    if (productDetailsActionListener != null) {
                        productDetailsActionListener.onProductArchivedWithTripleClick(productId);
                    }
                } else {
                    removeProductFromBlacklist();
                }
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // The numeric id is passed as a decimal string to fill the "?" placeholder in the
        // selection.
        final String[] productIdArgument = {Long.valueOf(getArguments().getLong("INTENT_PRODUCT_ID")).toString()};

        return new CursorLoader(
                getActivity(),
                ProductContentProvider.CONTENT_URI,
                null,
                "productId = ?",
                productIdArgument,
                null
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // An empty cursor leaves the screen untouched; when several rows match, only the first is
        // used.
        if (cursor.moveToFirst()) {
            final String productJson = cursor.getString(cursor.getColumnIndex("json"));
            final Product product = DESERIALIZER.fromJson(productJson, Product.class);

            isTranslated = cursor.getInt(cursor.getColumnIndex("isTranslated")) != 0;
            adjustTranslationActionbarIcons(isTranslated);
            if (isTranslated) {
                final String translatedProductJson = cursor.getString(cursor.getColumnIndex("translatedJson"));
                // Gson parses this JSON into a map of field names to translated text; only the
                // entries are used, to override product attributes.
                final Map<String, String> translatedFields = DESERIALIZER.fromJson(translatedProductJson, Map.class);
                for (Map.Entry<String, String> field : translatedFields.entrySet()) {
                    // Null or empty translations are skipped, so those attributes keep their
                    // original text.
                    if (field.getValue() != null && field.getValue().length() > 0) {
                        product.setAttribute(field.getKey(), field.getValue());
                    }
                }
            }
            // The product is displayed before the bookmark and blacklist flags are read, so those
            // menu items update only after the widgets are filled.
            displayProduct(product);

            isBookmarked = cursor.getInt(cursor.getColumnIndex("isBookmarked")) != 0;
            adjustBookmarkActionbarIcons(isBookmarked);

            isBlacklisted = cursor.getInt(cursor.getColumnIndex("isBlacklisted")) != 0;
            adjustBlacklistActionbarIcons(isBlacklisted);
        }
        Log.d(this.getClass().getSimpleName(), "onLoadFinished: " + cursor.getCount());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // do nothing
    }

    private void displayProduct(Product product) {
        this.product = product;

        // Only direct children of the container that implement ProductDetailWidget are filled; any
        // other views are skipped.
        ViewGroup wrapper = (ViewGroup) getView().findViewById(R.id.productDetailsWidgetsContainer);
        int widgetCount = wrapper.getChildCount();
        for (int i = 0; i < widgetCount; i++) {
            final View widget = wrapper.getChildAt(i);
            if (widget instanceof ProductDetailWidget) {
                ((ProductDetailWidget)widget).fillWith(product);
            }
        }
        // The container is shown only here, so it stays in its layout-defined visibility until a
        // row has loaded.
        wrapper.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // The menu may be built before or after the first load; each adjust call below applies
        // whichever flags are current at that moment.
        menuInflater.inflate(R.menu.fragment_productdetails_menu, menu);
        showTranslationMenuItem = menu.findItem(R.id.showTranslation);
        showOriginalMenuItem = menu.findItem(R.id.showOriginal);
        adjustTranslationActionbarIcons(isTranslated);
        addBookmarkMenuItem = menu.findItem(R.id.addBookmarkMenu);
        removeBookmarkMenuItem = menu.findItem(R.id.removeBookmarkMenu);
        adjustBookmarkActionbarIcons(isBookmarked);
        addToBlacklistMenuItem = menu.findItem(R.id.addToBlacklist);
        removeFromBlacklistMenuItem = menu.findItem(R.id.removeFromBlacklist);
        adjustBlacklistActionbarIcons(isBlacklisted);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.addBookmarkMenu:
                addBookmarkForThisProduct();
                return true;
            case R.id.addToBlacklist:
                addProductToBlacklist();
                return true;
            case R.id.agencyClaimMenu:
                showAgencyClaimDialog();
                return true;
            case R.id.removeBookmarkMenu:
                removeBookmarkForThisProduct();
                return true;
            case R.id.removeFromBlacklist:
                removeProductFromBlacklist();
                return true;
            case R.id.showOriginal:
                showOriginal();
                return true;
            case R.id.showTranslation:
                // Translation is premium-only; without premium the user is offered a purchase
                // dialog instead.
                if (isPremiumModeActive() != false) {
                    showTranslation();
                } else {
                    showBuyPremiumDialog(R.string.dialog_buypremium_reason_translations);
                }
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * The menu items are switched right away rather than on reload, but the isBookmarked field
     * itself is not changed here.
     */
    protected void addBookmarkForThisProduct() {
        final Long productId = getArguments().getLong("INTENT_PRODUCT_ID");
        final ContentValues values = new ContentValues();
        values.put("isBookmarked", true);
        getActivity().getContentResolver().update(ProductContentProvider.CONTENT_URI,
                values,
                "productId = ?",
                new String[]{productId.toString()});
        adjustBookmarkActionbarIcons(true);
        Toast.makeText(getActivity(), R.string.bookmark_added, Toast.LENGTH_SHORT).show();
    }

    protected void removeBookmarkForThisProduct() {
        final Long productId = getArguments().getLong("INTENT_PRODUCT_ID");
        final ContentValues values = new ContentValues();
        values.put("isBookmarked", false);
        getActivity().getContentResolver().update(ProductContentProvider.CONTENT_URI,
                values,
                "productId = ?",
                new String[]{productId.toString()});
        adjustBookmarkActionbarIcons(false);
        Toast.makeText(getActivity(), R.string.bookmark_removed, Toast.LENGTH_SHORT).show();
    }

    /**
     * The icon is reset to the translate icon every time, which undoes the sync icon set by
     * showTranslation once a new load arrives.
     */
    private void adjustTranslationActionbarIcons(boolean isTranslated) {
        if (showTranslationMenuItem != null) {
            showTranslationMenuItem.setVisible(!isTranslated);
            showTranslationMenuItem.setIcon(R.drawable.ic_g_translate_light);
        }
        if (showOriginalMenuItem != null) {
            showOriginalMenuItem.setVisible(isTranslated);
        }
    }

    protected void adjustBookmarkActionbarIcons(boolean isBookmarked) {
        if (addBookmarkMenuItem != null) {
            addBookmarkMenuItem.setVisible(!isBookmarked);
        }
        if (removeBookmarkMenuItem != null) {
            removeBookmarkMenuItem.setVisible(isBookmarked);
        }
    }

    /**
     * Unlike the bookmark methods, this changes no menu items; the blacklist items follow only the
     * flags applied by later loads.
     */
    private void addProductToBlacklist() {
        final Long productId = getArguments().getLong("INTENT_PRODUCT_ID");
        final ContentValues values = new ContentValues();
        values.put("isBlacklisted", true);
        getActivity().getContentResolver().update(ProductContentProvider.CONTENT_URI,
                values,
                "productId = ?",
                new String[]{productId.toString()});
        Toast.makeText(getActivity(), R.string.blacklist_added, Toast.LENGTH_SHORT).show();
    }

    private void removeProductFromBlacklist() {
        final Long productId = getArguments().getLong("INTENT_PRODUCT_ID");
        final ContentValues values = new ContentValues();
        values.put("isBlacklisted", false);
        getActivity().getContentResolver().update(ProductContentProvider.CONTENT_URI,
                values,
                "productId = ?",
                new String[]{productId.toString()});
        Toast.makeText(getActivity(), R.string.blacklist_removed, Toast.LENGTH_SHORT).show();
    }

    /**
     * Both flags are cleared in one update on the row selected by productId.
     */
    private void resetNewAndUpdatedFlags() {
        final Long productId = getArguments().getLong("INTENT_PRODUCT_ID");
        final ContentValues values = new ContentValues();
        values.put("isNew", false);
        values.put("isUpdated", false);
        getActivity().getContentResolver().update(
                ProductContentProvider.CONTENT_URI,
                values,
                "productId = ?",
                new String[]{productId.toString()}
        );
    }

    private void adjustBlacklistActionbarIcons(boolean isBlacklisted) {
        if (addToBlacklistMenuItem != null) {
            addToBlacklistMenuItem.setVisible(!isBlacklisted);
        }
        if (removeFromBlacklistMenuItem != null) {
            removeFromBlacklistMenuItem.setVisible(isBlacklisted);
        }
    }

    /**
     * The claim dialog is given the product URL and phones; both come from the field set by the
     * last displayed load, so before a product is shown nothing opens.
     */
    private void showAgencyClaimDialog() {
        if (product == null) {
            return;
        }
        final ClaimDialog claimDialog = new ClaimDialog();
        final Bundle bundle = new Bundle();
        bundle.putString("KEY_ARG_PRODUCT_URL", product.getUrl());
        bundle.putStringArray("KEY_ARG_PRODUCT_PHONES", product.getPhonesAsArray());
        claimDialog.setArguments(bundle);
        claimDialog.show(getFragmentManager(), "claim");
    }

    private void showTranslation() {
        // The sync icon marks a translation as in progress until a reload calls
        // adjustTranslationActionbarIcons and restores the translate icon.
        showTranslationMenuItem.setIcon(R.drawable.ic_sync);
        final Long productId = getArguments().getLong("INTENT_PRODUCT_ID");
        // The translation itself runs in TranslationService, which receives only the product id
        // through the "productId" extra.
        final Intent translationServiceIntent = new Intent(getActivity(), TranslationService.class);
        translationServiceIntent.putExtra("productId", productId);
        getActivity().startService(translationServiceIntent);
    }

    private void showOriginal() {
        final Long productId = getArguments().getLong("INTENT_PRODUCT_ID");
        final ContentValues values = new ContentValues();
        // Only the flag is cleared; the stored translated JSON stays in the row but is ignored
        // while isTranslated is false.
        values.put("isTranslated", false);
        getActivity().getContentResolver().update(ProductContentProvider.CONTENT_URI,
                values,
                "productId = ?",
                new String[]{productId.toString()});
        Toast.makeText(getActivity(), R.string.translate_reverted, Toast.LENGTH_SHORT).show();
    }

    private boolean isPremiumModeActive() {
        return premiumModeResolver.isPremiumModeActive();
    }

    private void showBuyPremiumDialog(int reasonTextResId) {
        // Unregistered users get an error toast instead of the purchase dialog.
        if (Registration.getInstance().isRegistred()) {
            BuyNotificationsDialog dialog = new BuyNotificationsDialog();
            Bundle bundle = new Bundle();
            bundle.putInt("REASON_TEXT_ARG", reasonTextResId);
            dialog.setArguments(bundle);
            dialog.show(getFragmentManager(), "BuyNotificationsDialog");
        } else {
            Toast.makeText(getActivity(), R.string.gcmRegistration_error_buy, Toast.LENGTH_LONG).show();
        }
    }
}
