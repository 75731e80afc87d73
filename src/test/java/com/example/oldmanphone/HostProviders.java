/*
 * Serves the contacts, call-log and SMS providers from in-memory SQLite so app code can query and
 * write them under Robolectric. Every call first turns its Uri into a Target (table or view, plus
 * any fixed restriction and its arguments), then where and args join that restriction with the
 * caller's selection, the Target's arguments first because its clause comes first. The views
 * derive display name, photo id and sort key from data rows by mimetype, so contacts need only
 * raw_contacts and data rows. Each authority gets its own instance and so its own database; the
 * add helpers write through the ContentResolver, so change notifications fire as they do for the
 * app's own writes.
 */
package com.example.oldmanphone;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test host stand-in for what Android owns and Robolectric lacks: the contacts, call-log and SMS
 * providers. Rows are kept in an in-memory SQLite database; queries, inserts, updates and deletes
 * pass the app's projection, selection and sort order straight to SQLite, over tables and views
 * that carry the platform's column names. install() registers one for each authority.
 */
public class HostProviders extends ContentProvider {
    static final String NAME = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
    static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
    static final String PHOTO = ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE;

    /**
     * Statements run in order, and every view reads only tables or views created before it. data_v
     * fills both display_name and sort_key from the NAME row's data1; phones adds fixed columns,
     * and contacts gives one row per NAME row with contact_id as _id.
     */
    private static final String[] SCHEMA = {
        "create table raw_contacts(_id integer primary key autoincrement, contact_id integer, deleted integer default 0,"
            + " account_name text, account_type text, starred integer default 0)",
        "create table data(_id integer primary key autoincrement, raw_contact_id integer, mimetype text,"
            + " is_primary integer default 0, is_super_primary integer default 0, data1 text, data2 text, data3 text,"
            + " data4 text, data5 text, data6 text, data7 text, data8 text, data9 text, data10 text, data11 text,"
            + " data12 text, data13 text, data14 text, data15 blob)",
        "create view data_v as select d.*, r.contact_id as contact_id, r.starred as starred,"
            + " (select n.data1 from data n where n.raw_contact_id = d.raw_contact_id and n.mimetype = '" + NAME + "') as display_name,"
            + " (select p._id from data p where p.raw_contact_id = d.raw_contact_id and p.mimetype = '" + PHOTO + "') as photo_id,"
            + " (select n.data1 from data n where n.raw_contact_id = d.raw_contact_id and n.mimetype = '" + NAME + "') as sort_key"
            + " from data d join raw_contacts r on r._id = d.raw_contact_id",
        "create view phones as select *, 1 as has_phone_number, 0 as times_contacted,"
            + " 0 as last_time_contacted from data_v where mimetype = '" + PHONE + "'",
        "create view contacts as select contact_id as _id, display_name, photo_id, starred, 1 as has_phone_number"
            + " from data_v where mimetype = '" + NAME + "'",
        "create table groups(_id integer primary key autoincrement, title text, account_name text, account_type text,"
            + " deleted integer default 0, group_visible integer default 1, notes text, system_id text)",
        "create table calls(_id integer primary key autoincrement, number text, date integer, duration integer default 0,"
            + " type integer, new integer default 1, name text, numbertype integer, numberlabel text,"
            + " is_read integer default 0, countryiso text, geocoded_location text)",
        "create table sms(_id integer primary key autoincrement, thread_id integer, address text, person integer,"
            + " date integer, date_sent integer default 0, read integer default 0, seen integer default 0,"
            + " status integer default -1, type integer default 1, body text, service_center text, protocol integer,"
            + " subject text, reply_path_present integer, locked integer default 0, error_code integer default 0)",
    };

    /**
     * Created in onCreate; each instance has a separate in-memory database that lives only as long
     * as the instance.
     */
    private SQLiteDatabase db;

    /** Registers the stand-in for the contacts, call-log and SMS authorities of this test. */
    public static void install() {
        // Three separate instances, so rows inserted for one authority are never visible through
        // another.
        Robolectric.buildContentProvider(HostProviders.class).create(ContactsContract.AUTHORITY);
        Robolectric.buildContentProvider(HostProviders.class).create(CallLog.AUTHORITY);
        Robolectric.buildContentProvider(HostProviders.class).create("sms");
    }

    /** Adds a contact with one number, as a contacts app would; returns its contact id. */
    public static long addContact(String name, String number) {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // An empty row is allowed because insert passes "_id" as the null-column hack; insert then
        // copies the new _id into contact_id, so the returned raw id is also the contact id.
        long raw = ContentUris.parseId(cr.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues values = new ContentValues();
        values.put("raw_contact_id", raw);
        values.put("mimetype", NAME);
        values.put("data1", name);
        cr.insert(ContactsContract.Data.CONTENT_URI, values);
        // The same values are reused: raw_contact_id stays, mimetype and data1 are replaced, and
        // data2 marks the number as mobile.
        values.put("mimetype", PHONE);
        values.put("data1", number);
        values.put("data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        cr.insert(ContactsContract.Data.CONTENT_URI, values);
        return raw;
    }

    /** Adds a call-log row: type is CallLog.Calls.INCOMING_TYPE, MISSED_TYPE or OUTGOING_TYPE. */
    public static void addCall(String number, int type, long date) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("type", type);
        values.put("date", date);
        RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    /** Adds a message received from address to the inbox. */
    public static void addSms(String address, String body, long date, boolean read) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        values.put("read", read ? 1 : 0);
        // The inbox path makes insert store type 1 and choose a thread for the address.
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database.
        db = SQLiteDatabase.create(null);
        for (String sql : SCHEMA) db.execSQL(sql);
        return true;
    }

    /** The table or view an address reads or writes, with the rows it is limited to. */
    private static final class Target {
        /**
         * table is what SQLite reads or writes; where is an extra clause with ? placeholders
         * filled from args in order; smsType is 1 for inbox, 2 for sent, or null.
         */
        String table;
        String where;
        List<String> args = new ArrayList<String>();
        Integer smsType;
    }

    /**
     * Examples: sms/inbox/7 gives sms with "type = 1 and _id = ?" and args [7]; contacts/5/photo
     * gives data_v limited to contact 5's photo row and returns early; data/phones reads the
     * phones view but writes go to data; any other contacts path uses its first segment, such as
     * raw_contacts or groups, as the table. Every call-log path uses calls.
     */
    private Target target(Uri uri, boolean write) {
        Target t = new Target();
        List<String> seg = uri.getPathSegments();
        String first = seg.isEmpty() ? "" : seg.get(0);
        String last = seg.isEmpty() ? "" : seg.get(seg.size() - 1);
        if ("sms".equals(uri.getAuthority())) {
            t.table = "sms";
            if (first.equals("inbox")) t.smsType = 1;
            else if (first.equals("sent")) t.smsType = 2;
            if (t.smsType != null) t.where = "type = " + t.smsType;
        } else if (CallLog.AUTHORITY.equals(uri.getAuthority())) {
            t.table = "calls";
        } else if (first.equals("contacts") && last.equals("photo")) {
            t.table = "data_v";
            t.where = "contact_id = ? and mimetype = '" + PHOTO + "'";
            t.args.add(seg.get(1));
            return t;
        } else if (first.equals("data")) {
            t.table = write ? "data" : (seg.size() > 1 && seg.get(1).equals("phones") ? "phones" : "data_v");
        } else {
            t.table = first;
        }
        // isDigitsOnly returns true for an empty string, so the isEmpty check keeps a bare path
        // from adding "_id = ?" with an empty argument.
        if (TextUtils.isDigitsOnly(last) && !last.isEmpty()) {
            t.where = (t.where == null ? "" : t.where + " and ") + "_id = ?";
            t.args.add(last);
        }
        return t;
    }

    private static String where(Target t, String selection) {
        // Parentheses keep an OR in the caller's selection from escaping the restriction: "type =
        // 1" with "read = 0 or read = 1" becomes "(type = 1) and (read = 0 or read = 1)".
        if (t.where == null) return selection;
        return TextUtils.isEmpty(selection) ? t.where : "(" + t.where + ") and (" + selection + ")";
    }

    private static String[] args(Target t, String[] selectionArgs) {
        // The Target's arguments go first because its clause comes first in the joined where; a
        // null selectionArgs adds nothing.
        List<String> all = new ArrayList<String>(t.args);
        if (selectionArgs != null) all.addAll(Arrays.asList(selectionArgs));
        return all.toArray(new String[0]);
    }

    /** As the platform does, a name written as family/given parts gets its display name (data1) from them. */
    private static ContentValues named(ContentValues v) {
        // Only NAME rows that lack data1 but have data2 are changed. data1 becomes data3 + data2
        // with no space, so data3 "张" and data2 "三" give "张三"; a missing data3 counts as "".
        if (!NAME.equals(v.getAsString("mimetype")) || v.containsKey("data1") || !v.containsKey("data2")) return v;
        // A copy, so the caller's values are left unchanged.
        v = new ContentValues(v);
        v.put("data1", (v.getAsString("data3") == null ? "" : v.getAsString("data3")) + v.getAsString("data2"));
        return v;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Target t = target(uri, false);
        Cursor c = db.query(t.table, projection, where(t, selection), args(t, selectionArgs), null, null, sortOrder);
        // Registering the Uri lets observers of this cursor hear the notifyChange calls made by
        // writes.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri, true);
        // Copied so that the type and thread_id added below never change the caller's values.
        ContentValues row = values == null ? new ContentValues() : new ContentValues(named(values));
        if (t.smsType != null && !row.containsKey("type")) row.put("type", t.smsType);
        if (t.table.equals("sms") && !row.containsKey("thread_id")) {
            // Reuses the thread of an earlier message from the same address; otherwise takes the
            // highest thread_id plus one, which is 1 for an empty table.
            Cursor c = db.rawQuery("select coalesce((select thread_id from sms where address = ? limit 1),"
                + " (select coalesce(max(thread_id), 0) + 1 from sms))", new String[]{row.getAsString("address")});
            c.moveToFirst();
            row.put("thread_id", c.getLong(0));
            c.close();
        }
        long id = db.insert(t.table, "_id", row);
        // A raw contact written without contact_id becomes its own contact, which the views'
        // contact_id columns rely on.
        if (t.table.equals("raw_contacts") && !row.containsKey("contact_id")) {
            db.execSQL("update raw_contacts set contact_id = _id where _id = ?", new Object[]{id});
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri, true);
        int n = db.update(t.table, named(values), where(t, selection), args(t, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri, true);
        int n = db.delete(t.table, where(t, selection), args(t, selectionArgs));
        // Data rows whose raw contact is gone are removed too, so the views stop listing them.
        if (t.table.equals("raw_contacts")) db.execSQL("delete from data where raw_contact_id not in (select _id from raw_contacts)");
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
