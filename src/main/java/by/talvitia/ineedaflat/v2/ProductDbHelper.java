/*
 * Defines the schema of the single products table and creates or migrates it through the
 * SQLiteOpenHelper callbacks. The column name constants are shared with the content provider and
 * other callers, and DATABASE_VERSION decides when onUpgrade runs. Each row stores a product id,
 * dates, section, status flags and the product as JSON text, plus a translated JSON copy.
 */
package by.talvitia.ineedaflat.v2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Database helper for products.db
 */
public class ProductDbHelper extends SQLiteOpenHelper {

    public static final String TABLE_PRODUCTS = "products";
    public static final String DATABASE_NAME = "products.db";

    public static final String PRODUCT_ID = "productId";
    public static final String DATE = "date";
    public static final String UPDATE_DATE = "updateDate";
    public static final String LOADED_DATE = "loadedDate";

    public static final String SECTION_ID = "sectionId";

    public static final String IS_NEW = "isNew";
    public static final String IS_UPDATED = "isUpdated";
    public static final String IS_BOOKMARKED = "isBookmarked";
    public static final String IS_BLACKLISTED = "isBlacklisted";

    public static final String JSON = "json";

    public static final String IS_TRANSLATED = "isTranslated";
    public static final String TRANSLATED_JSON = "translatedJson";

    /**
     * _id is the autoincrement row key that Android cursor adapters expect; productId is a
     * separate column with no uniqueness constraint, so the schema allows one product in several
     * rows.
     */
    private final static String DATABASE_CREATE = "create table "
            + TABLE_PRODUCTS + " (_id integer primary key autoincrement, "
            + PRODUCT_ID + " integer, "
            + DATE + " DATETIME, "
            + UPDATE_DATE + " DATETIME, "
            + LOADED_DATE + " DATETIME, "
            + SECTION_ID + " integer, "
            + IS_NEW + " integer, "
            + IS_UPDATED + " integer, "
            + IS_BOOKMARKED + " integer, "
            + IS_BLACKLISTED + " integer, "
            + JSON + " TEXT, "
            + IS_TRANSLATED + " INTEGER, "
            + TRANSLATED_JSON + " TEXT"
            + "); ";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases.
     */
    public static final int DATABASE_VERSION = 16;

    public ProductDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(getClass().getSimpleName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");

        // Only an upgrade that crosses into version 16 keeps the data, by adding the two
        // translation columns; 15 to 16 or 12 to 16 runs the two ALTERs, while any later step such
        // as 16 to 17 drops the table and recreates it empty.
        if (oldVersion < 16 && newVersion >= 16) {
            db.execSQL("ALTER TABLE " + TABLE_PRODUCTS
                    + " ADD " + IS_TRANSLATED + " INTEGER;");
            db.execSQL("ALTER TABLE " + TABLE_PRODUCTS
                    + " ADD " + TRANSLATED_JSON + " TEXT;");

        } else {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_PRODUCTS + ";");
            onCreate(db);
        }
    }

}
