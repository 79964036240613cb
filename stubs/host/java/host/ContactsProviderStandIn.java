/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * lacks: raw contacts and their data rows (name, phone, e-mail, photo) kept in SQLite, one contact
 * per raw contact. Inserts go to raw_contacts and data (ContentResolver.applyBatch with back
 * references, as a contacts app adds a contact); queries answer contacts (_id, display_name,
 * has_phone_number), phones and e-mails (contact_id, data1...) and a contact's photo (data15).
 * Register it with Robolectric.setupContentProvider(ContactsProviderStandIn.class,
 * ContactsContract.AUTHORITY).
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

/**
 * Builds two in-memory SQLite tables in onCreate; insert writes to raw_contacts or data, and query
 * answers each contacts URI from a subquery over them that uses the raw contact's _id as the
 * contact id, unlike the real provider, which aggregates raw contacts into separate contacts.
 */
public class ContactsProviderStandIn extends ContentProvider {
    private static final int RAW_CONTACTS = 1, DATA = 2, CONTACTS = 3, PHONES = 4, EMAILS = 5, PHOTO = 6;
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URIS.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        URIS.addURI(ContactsContract.AUTHORITY, "data", DATA);
        URIS.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        URIS.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        URIS.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
        URIS.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", PHOTO);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT)");
        StringBuilder columns = new StringBuilder();
        for (int i = 1; i < 15; i++) columns.append(", data").append(i).append(" TEXT");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT" + columns + ", data15 BLOB)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = URIS.match(uri);
        if (match != RAW_CONTACTS && match != DATA) throw new IllegalArgumentException("Cannot insert into " + uri);
        long id = db.insertOrThrow(match == RAW_CONTACTS ? "raw_contacts" : "data", null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table;
        switch (URIS.match(uri)) {
            case CONTACTS:
                table = "(SELECT r._id AS _id, n.data1 AS display_name, EXISTS (SELECT 1 FROM data p WHERE p.raw_contact_id = r._id"
                        + " AND p.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number FROM raw_contacts r"
                        + " LEFT JOIN data n ON n.raw_contact_id = r._id AND n.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "')";
                break;
            case PHONES:
                table = rowsOf(Phone.CONTENT_ITEM_TYPE);
                break;
            case EMAILS:
                table = rowsOf(Email.CONTENT_ITEM_TYPE);
                break;
            case PHOTO:
                table = "(SELECT * FROM data WHERE mimetype = '" + Photo.CONTENT_ITEM_TYPE + "' AND raw_contact_id = "
                        + Long.parseLong(uri.getPathSegments().get(1)) + ")";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    private static String rowsOf(String mimetype) {
        return "(SELECT *, raw_contact_id AS contact_id FROM data WHERE mimetype = '" + mimetype + "')";
    }

    /**
     * This stub gives null for every URI, whereas the real contacts provider returns a MIME type
     * for the URIs it serves.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
