/*
 * Exposes the products table of ProductDbHelper through a content URI, with a second URI form that
 * limits a call to one section. The matcher maps "products" to the whole table and
 * "products/<number>" to rows whose sectionId equals that number; query, update and delete apply
 * that limit, while insert ignores the URI form. Each write notifies observers of the URI it was
 * called with, and query registers its cursor on that URI, so lists backed by these cursors learn
 * of later changes.
 */
package by.talvitia.ineedaflat.v2;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Product provider
 *
 */
public class ProductContentProvider extends ContentProvider {

    private static final int PRODUCT_LIST = 1;
    private static final int PRODUCT_LIST_BY_SECTION = 2;

    public static final Uri CONTENT_URI = Uri.parse("content://by.talvitia.ineedaflat.provider/products");

    /**
     * URIs that match neither pattern give NO_MATCH; query then reads the whole table, whereas
     * update, delete and getType throw.
     */
    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("by.talvitia.ineedaflat.provider", "products", PRODUCT_LIST);
        uriMatcher.addURI("by.talvitia.ineedaflat.provider", "products/#", PRODUCT_LIST_BY_SECTION);
    }

    private ProductDbHelper dbHelper;

    @Override
    public boolean onCreate() {
        Context context = getContext();
        // No database is opened yet; SQLiteOpenHelper creates or upgrades it on the first
        // getWritableDatabase call.
        dbHelper = new ProductDbHelper(context, ProductDbHelper.DATABASE_NAME, null, ProductDbHelper.DATABASE_VERSION);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(ProductDbHelper.TABLE_PRODUCTS);

        if (uriMatcher.match(uri) == PRODUCT_LIST_BY_SECTION) {
            // The path segments of products/7 are "products" and "7", so index 1 is the section
            // number; the # pattern matches only digits, so the value joined into the WHERE clause
            // is numeric.
            qb.appendWhere(ProductDbHelper.SECTION_ID + " = " + uri.getPathSegments().get(1));
        }

        if (TextUtils.isEmpty(sortOrder)) {
            // Without a caller-given order, rows come newest first by posting date.
            sortOrder = ProductDbHelper.DATE + " DESC";
        }

        Cursor cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Ties the cursor to this URI so a later notifyChange on it marks the cursor's data as
        // changed.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // SQLite cannot insert a row with no columns, so the second argument names a column that
        // is set to NULL when values is empty.
        long rowID = database.insert(ProductDbHelper.TABLE_PRODUCTS, "product", values);
        // insert returns -1 on failure, which falls through to the SQLException.
        if (rowID > 0) {
            // The returned URI appends the new row id to CONTENT_URI, so row 42 gives products/42;
            // a URI of that form is matched as a section, not as a row.
            Uri _uri = ContentUris.withAppendedId(CONTENT_URI, rowID);
            getContext().getContentResolver().notifyChange(uri, null);
            return _uri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        int affected;
        switch (uriMatcher.match(uri)) {
        case PRODUCT_LIST:
            affected = database.update(ProductDbHelper.TABLE_PRODUCTS, values, selection,
                    selectionArgs);
            break;
        case PRODUCT_LIST_BY_SECTION:
            String segment = uri.getPathSegments().get(1);
            affected = database.update(ProductDbHelper.TABLE_PRODUCTS, values,
                    ProductDbHelper.SECTION_ID
                            + " = "
                            + segment
                            + (!TextUtils.isEmpty(selection) ? " AND (" + selection
                                    + ')' : ""), selectionArgs);
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Observers are notified even when no row was changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return affected;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        int count;
        switch (uriMatcher.match(uri)) {
        case PRODUCT_LIST:
            count = database.delete(ProductDbHelper.TABLE_PRODUCTS, selection, selectionArgs);
            break;
        case PRODUCT_LIST_BY_SECTION:
            String id = uri.getPathSegments().get(1);
            count = database.delete(
                    ProductDbHelper.TABLE_PRODUCTS,
                    ProductDbHelper.SECTION_ID
                            + " = "
                            + id
                            + " "
                            + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
            break;

        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
        case PRODUCT_LIST:
            // Both URI forms name a set of rows, so both report the same directory type.
            return "vnd.android.cursor.dir/vnd.talvitia.product";
        case PRODUCT_LIST_BY_SECTION:
            return "vnd.android.cursor.dir/vnd.talvitia.product";

        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

}
