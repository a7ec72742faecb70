/*
 * Keeps a list of news sources in one SQLite table and serves it two ways: as a ContentProvider,
 * and as an adapter that a caller constructs with a Context and then open()s. The nested helper
 * creates the table and seeds it from a built-in array. On upgrade it deletes the app-supplied
 * rows and reseeds them, carrying over each row's counter, order, favorite and deleted values. The
 * direct methods all work through the shared database field, which open() sets and which each
 * provider call reassigns. A 1-based order column holds each row's display position; the move,
 * delete and insert paths shift it around the affected row. applyNewspaperChanges parses
 * "column=value" change strings and sends each one through the content resolver as an update or an
 * insert.
 */
package com.fenvonex.gazeteler;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The direct-use methods read the database field, so on an instance made with the no-arg
 * constructor they need a provider call, or open() on an instance built with a Context, to have
 * run first.
 */
@SuppressLint("ParserError")
public class NewspapersDbAdapter extends ContentProvider
{
    /**
     * NEWSPAPERS_URI appends the helper's database file name as the path. The change notifications
     * in this class, and the resolver calls in applyNewspaperChanges, use it.
     */
    public static final Uri AUTHORITY_URI = Uri.parse("content://com.fenvonex.gazeteler.NewspaperProvider");
    public static final Uri NEWSPAPERS_URI = Uri.withAppendedPath(AUTHORITY_URI, DatabaseHelper.DATABASE_NAME);

    /**
     * KEY_NEWSPAPER_KEY is the lookup column for every per-row method here; rows are addressed by
     * this text key, not by _id.
     */
    public static final String KEY_NEWSPAPER_KEY = "newspaper_key";
    public static final String KEY_NEWSPAPER_NAME = "newspaper_name";
    public static final String KEY_NEWSPAPER_URL = "newspaper_url";
    public static final String KEY_NEWSPAPER_WEB_URL = "newspaper_web_url";
    public static final String KEY_NEWSPAPER_TYPE = "newspaper_type";
    public static final String KEY_NEWSPAPER_ADDEDBY = "newspaper_addedby";
    public static final String KEY_NEWSPAPER_ORDER = "newspaper_order";
    public static final String KEY_NEWSPAPER_DELETED = "newspaper_is_deleted";
    public static final String KEY_NEWSPAPER_FAVORITE = "newspaper_is_favorite";
    public static final String KEY_COUNTER = "counter";

    private static final String DATABASE_TABLE = "newspapers";

    /**
     * Projection used by the query* methods. It leaves out the added-by and deleted columns. The
     * renumber methods take COLUMNS[0] and COLUMNS[1] as _id and key, so those two must stay
     * first.
     */
    public static final String[] COLUMNS = {BaseColumns._ID, KEY_NEWSPAPER_KEY, KEY_NEWSPAPER_NAME, KEY_NEWSPAPER_URL,
            KEY_NEWSPAPER_WEB_URL, KEY_NEWSPAPER_TYPE, KEY_COUNTER, KEY_NEWSPAPER_FAVORITE,KEY_NEWSPAPER_ORDER};

    private static final UriMatcher URI_MATCHER;

    private static final int ALL_ROWS = 1;
    private static final int SINGLE_ROW = 2;
    private static final int APP_ROWS = 3;

    static {
        // NO_MATCH is the code match() returns for any URI not registered below.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI("com.fenvonex.gazeteler.NewspaperProvider", DatabaseHelper.DATABASE_NAME, ALL_ROWS);
        URI_MATCHER.addURI("com.fenvonex.gazeteler.NewspaperProvider", DatabaseHelper.DATABASE_NAME, SINGLE_ROW);
        URI_MATCHER.addURI("com.fenvonex.gazeteler.NewspaperProvider", DatabaseHelper.DATABASE_NAME, APP_ROWS);
    }

    /**
     * Set by onCreate on the provider path or by open() on the direct path.
     */
    private DatabaseHelper dbHelper;
    /**
     * Only the one-arg constructor sets this; open() hands it to the helper.
     */
    private Context context;
    /**
     * Shared handle for all direct methods. query, insert, delete and update overwrite it with the
     * helper's database on each call.
     */
    private SQLiteDatabase database;

    /**
     * Constructor for direct use; call open() before any method that touches the database.
     */
    public NewspapersDbAdapter(Context context)
    {
        this.context = context;
    }

    /**
     * The platform uses this constructor when it creates the provider; onCreate() then builds the
     * helper.
     */
    public NewspapersDbAdapter()
    {

    }

    /**
     * Highest order value over all rows, including soft-deleted ones, because the SELECT has no
     * filter. toInt rejects a value that does not fit in an int.
     */
    private int getMaxOrder()
    {
        final String sql = "SELECT max(" + NewspapersDbAdapter.KEY_NEWSPAPER_ORDER + ")" + " FROM " + DATABASE_TABLE;

        SQLiteStatement statement = database.compileStatement(sql);
        long maxOrder = statement.simpleQueryForLong();

        return toInt(maxOrder);
    }

    /**
     * Checks the narrowing cast by comparing the result back to the long. For example, 3000000000L
     * casts to -1294967296, which differs from the input, so the method throws instead of
     * returning a wrapped number.
     */
    public static int toInt(long value) {
        int result = (int) value;
        if (result != value)
            throw new IllegalArgumentException(value + " cannot be cast to int without changing its value.");
        return result;
    }

    /**
     * Swaps the keyed row with its neighbour in the order column. Direction 1 moves toward order 1
     * and direction 2 moves toward the maximum; any other direction returns without a change.
     * Example: the key sits at 5 and direction is 1, so the row at 4 becomes 5 and then the keyed
     * row becomes 4.
     */
    public void moveNewspaper(final String newspaperKey, final int fromOrder, final int direction)
    {
        final int rowOrder;
        int maxOrder = getMaxOrder();

        String escapedNewspaperKey = escape(newspaperKey);

        if (direction == 1) {
            // Order 1 or lower is already the top, so there is nothing to swap with.
            if (fromOrder <= 1)
                return;

            rowOrder = fromOrder - 1;
        }
        else {
            if (direction != 2)
                return;

            // The row already holds the highest order, so it cannot move further down.
            if (fromOrder >= maxOrder)
                return;

            rowOrder = fromOrder + 1;
        }

        // swap the order value with the neighbouring row
        database.execSQL("UPDATE " + DATABASE_TABLE + " SET " + KEY_NEWSPAPER_ORDER
                + "=" + fromOrder + " WHERE " + KEY_NEWSPAPER_ORDER + "=" + rowOrder + " ");

        // This step matches by key, not by order. The neighbour, just set to fromOrder, shares
        // that value with the keyed row, so an order-based match here would move both rows. That
        // is also why the neighbour is updated first.
        database.execSQL("UPDATE " + DATABASE_TABLE
                + " SET " + KEY_NEWSPAPER_ORDER + "=" + rowOrder + " WHERE "
                + KEY_NEWSPAPER_KEY + "=? ", new Object[]{escapedNewspaperKey});
    }

    /**
     * Moves the row at order fromPosition to order toPosition in three bulk updates. Each update
     * frees a slot, drops the row into it, and then closes the gap. The method returns false as
     * soon as one update touches no rows; updates already run stay applied. On success it notifies
     * observers when c is given.
     */
    public boolean changeNewspaperOrder(Context c, int fromPosition, int toPosition)
    {
        int maxOrder = getMaxOrder();

        // Moving up, e.g. from 5 to 2. Orders >=2 rise by one, so the moved row is at 6. Then the
        // row at 6 is set to 2. Then orders >=6 drop by one. The rows that were at 2,3,4 end at
        // 3,4,5.
        if (fromPosition > toPosition)
        {
            // Move to up
            // update orders
            String sql = "UPDATE " + DATABASE_TABLE + " SET " + KEY_NEWSPAPER_ORDER + "=(" +
                    KEY_NEWSPAPER_ORDER + "+1) WHERE " + KEY_NEWSPAPER_ORDER + ">=" + toPosition;

            int ret = database.compileStatement(sql).executeUpdateDelete();
            if (ret < 1)
                return false;

            sql = "UPDATE " + DATABASE_TABLE + " SET " + KEY_NEWSPAPER_ORDER + "=" + toPosition +
                    " WHERE " + KEY_NEWSPAPER_ORDER + "=" + (fromPosition+1) + " ";

            ret = database.compileStatement(sql).executeUpdateDelete();
            if (ret < 1)
                return false;

            sql = "UPDATE " + DATABASE_TABLE + " SET " + KEY_NEWSPAPER_ORDER + "=" + KEY_NEWSPAPER_ORDER +
                    "-1" + " WHERE " + KEY_NEWSPAPER_ORDER + ">=" + (fromPosition+1) ;

            ret = database.compileStatement(sql).executeUpdateDelete();
            if (ret < 1)
                return false;
        }
        else if (maxOrder == toPosition)
        {
            // Move to very down.
            // update orders
            String sql = "UPDATE " + DATABASE_TABLE + " SET " + KEY_NEWSPAPER_ORDER + "=" + (toPosition+1) +
                    " WHERE " + KEY_NEWSPAPER_ORDER + "=" + fromPosition  ;

            int ret = database.compileStatement(sql).executeUpdateDelete();
            if (ret < 1)
                return false;

            sql = "UPDATE " + DATABASE_TABLE + " SET " + KEY_NEWSPAPER_ORDER + "=" + KEY_NEWSPAPER_ORDER+
                    "-1" + " WHERE " + KEY_NEWSPAPER_ORDER + ">=" + fromPosition + " ";

            ret = database.compileStatement(sql).executeUpdateDelete();
            if (ret < 1)
                return false;
        }
        else
        {
            // Moving down to a middle slot, e.g. from 3 to 6. Orders above 6 rise by one, the row
            // at 3 becomes 7, then orders >=3 drop by one. The moved row ends at 6, and the rows
            // that were at 4..6 end at 3..5.
            String sql = "UPDATE " + DATABASE_TABLE + " SET " + KEY_NEWSPAPER_ORDER + "=" + KEY_NEWSPAPER_ORDER+
                    "+1" + " WHERE " + KEY_NEWSPAPER_ORDER + ">" + toPosition ;

            int ret = database.compileStatement(sql).executeUpdateDelete();
            if (ret < 1)
                return false;

            sql = "UPDATE " + DATABASE_TABLE + " SET " + KEY_NEWSPAPER_ORDER + "=" + (toPosition+1) +
                    " WHERE " + KEY_NEWSPAPER_ORDER + "=" + fromPosition + " ";

            ret = database.compileStatement(sql).executeUpdateDelete();
            if (ret < 1)
                return false;

            sql = "UPDATE " + DATABASE_TABLE + " SET " + KEY_NEWSPAPER_ORDER + "="
                    + KEY_NEWSPAPER_ORDER + "-1" + " WHERE " +
                    KEY_NEWSPAPER_ORDER + ">=" + fromPosition ;

            ret = database.compileStatement(sql).executeUpdateDelete();
            if (ret < 1)
                return false;
        }

        // Without a Context no notification is sent, and cursors registered on NEWSPAPERS_URI are
        // not told to re-query.
        if (c != null)
            c.getContentResolver().notifyChange(NEWSPAPERS_URI, null);

        return true;
    }

    /**
     * Sum of the usage counters over every row, soft-deleted ones included, narrowed with a plain
     * cast instead of toInt.
     */
    public int getTotalCounter()
    {
        final String sql = "select sum(" + KEY_COUNTER + ")" + " from " + DATABASE_TABLE;

        SQLiteStatement statement = database.compileStatement(sql);
        long count = statement.simpleQueryForLong();

        return (int) count;
    }

    /**
     * A row whose added-by value is "user" is removed outright. Any other row only gets its
     * deleted flag set, so the row and its counter and order survive for the upgrade path to carry
     * over. In both branches, rows after it move up one place.
     */
    public void deleteNewspaper(String key)
    {
        String escapedKey = escape(key);

        if (isUserAdded(escapedKey))
        {
            // This must run before the delete. closeOrderGap looks up the row's order by key,
            // which fails once the row is gone.
            closeOrderGap(escapedKey);

            // delete item from db
            database.delete(DATABASE_TABLE, KEY_NEWSPAPER_KEY + "=? ", new String[]{escapedKey});
        }
        else
        {
            // set deleted
            database.execSQL("UPDATE " + DATABASE_TABLE +
                    " SET " + KEY_NEWSPAPER_DELETED + "=1" + " WHERE "
                    + KEY_NEWSPAPER_KEY + "=? ", new Object[]{escapedKey});

            // decrease order value of rows following deleted row
            closeOrderGap(escapedKey);
        }
     }

     // Favorite only
    public Cursor queryFavoritesByName() {
        // Favorites that are not soft-deleted, sorted by name without regard to case. A NULL
        // deleted flag fails the != test in SQL, so such rows are left out as well.
        return database.query(DATABASE_TABLE, COLUMNS, KEY_NEWSPAPER_FAVORITE+"=? AND " +
                        KEY_NEWSPAPER_DELETED+"!=?",
                new String[]{"1","1"},
                null,
                null, KEY_NEWSPAPER_NAME + " COLLATE NOCASE");
    }

    /**
     * Most-used favorites first; equal counters fall back to name order.
     */
    public Cursor queryFavoritesByUsage() {
        return database.query(DATABASE_TABLE, COLUMNS, KEY_NEWSPAPER_FAVORITE+"=? AND " +
                        KEY_NEWSPAPER_DELETED+"!=?",
                new String[]{"1","1"},
                null,
                null, KEY_COUNTER + " DESC, " + KEY_NEWSPAPER_NAME);
    }

    /**
     * Favorites in their stored display order.
     */
    public Cursor queryFavoritesByOrder() {
        return database.query(DATABASE_TABLE, COLUMNS, KEY_NEWSPAPER_FAVORITE+"=? AND " +
                        KEY_NEWSPAPER_DELETED+"!=?",
                new String[]{"1","1"},
                null,
                null, KEY_NEWSPAPER_ORDER + " COLLATE NOCASE");
    }

    // All
    public Cursor queryAllByName() {
        // Every row whose deleted flag is not 1, sorted by name without regard to case.
        return database.query(DATABASE_TABLE, COLUMNS, KEY_NEWSPAPER_DELETED+"!=?",
                new String[]{"1"},
                null,
                null, KEY_NEWSPAPER_NAME + " COLLATE NOCASE");
    }

    /**
     * Every row that is not soft-deleted, highest counter first, with name as the tiebreak.
     */
    public Cursor queryAllByUsage() {
        return database.query(DATABASE_TABLE, COLUMNS, KEY_NEWSPAPER_DELETED+"!=?",
                new String[] { "1" },
                null,
                null, KEY_COUNTER + " DESC, " + KEY_NEWSPAPER_NAME);
    }

    /**
     * Every row that is not soft-deleted, in stored display order.
     */
    public Cursor queryAllByOrder() {
        return database.query(DATABASE_TABLE, COLUMNS, KEY_NEWSPAPER_DELETED+"!=?",
                new String[]{"1"},
                null,
                null, KEY_NEWSPAPER_ORDER + " COLLATE NOCASE");
    }

    // Filter by type
    public Cursor fetchAllNewspapersWithType(String type)
    {
        // Picks the query from two inputs: the type argument and the static Newspaper.sortOrder.
        // "az" sorts by name, "usage" by counter, and any other value by display order. "all" and
        // "favorites" are special types. Any other type string, such as "sport" or "tech" from the
        // seed data, filters on the type column.
        Log.d("GAZETELER_DEBUG", "fetchAllNewspapersWithType: " + type );

        if (type.equals("all"))
        {
            // tüm gazete/dergi listesi
            if (Newspaper.sortOrder.equals("az"))
                return queryAllByName();
            else if (Newspaper.sortOrder.equals("usage"))
                return queryAllByUsage();
            else
                return queryAllByOrder();
        }
        else if (type.equals("favorites"))
        {
            // favoriler
            if (Newspaper.sortOrder.equals("az"))
                return queryFavoritesByName();
            else if (Newspaper.sortOrder.equals("usage"))
                return queryFavoritesByUsage();
            else
                return queryFavoritesByOrder();
        }

        // For the per-type case, name is the tiebreak in both the usage and the order sort.
        String orderby = "";
        if (Newspaper.sortOrder.equals("az"))
            orderby = KEY_NEWSPAPER_NAME + " COLLATE NOCASE";
        else if (Newspaper.sortOrder.equals("usage"))
            orderby = KEY_COUNTER + " DESC, " + KEY_NEWSPAPER_NAME + " COLLATE NOCASE";
        else
            orderby = KEY_NEWSPAPER_ORDER + ", " + KEY_NEWSPAPER_NAME + " COLLATE NOCASE";

        // tekilleri çek.
        return database.query(DATABASE_TABLE, COLUMNS, KEY_NEWSPAPER_DELETED +"!=? AND " +
                        KEY_NEWSPAPER_TYPE+"=?",
                new String[]{"1",type},
                null,
                null, orderby);
    }

    /**
     * Increments in SQL, so the value is never read into Java and written back.
     */
    public final void incrementCounter(String newspaperKey)
    {
        String escapedKey = escape(newspaperKey);

        // increase counter value by 1
        database.execSQL("UPDATE " + DATABASE_TABLE + " SET " + KEY_COUNTER + "=" + KEY_COUNTER +
                "+1" + " WHERE " + KEY_NEWSPAPER_KEY + "=? ", new Object[]{escapedKey});
    }

    /**
     * Reads the added-by column of the first row with this key. It returns true only for "user";
     * "app" or any other value gives false. The key must exist, because the column is read right
     * after moveToFirst with no check.
     */
    public boolean isUserAdded(String key)
    {
        Cursor c = database.query(DATABASE_TABLE, new String[]{KEY_NEWSPAPER_KEY, KEY_NEWSPAPER_ADDEDBY}, KEY_NEWSPAPER_KEY + "=?",
                new String[]{key},
                null,
                null,
                null);

        c.moveToFirst();

        String addedby = c.getString(c.getColumnIndex(KEY_NEWSPAPER_ADDEDBY));
        c.close();

        if (addedby.equals("user"))
            return true;
        else
            return false;
    }

    /**
     * Counts favorite rows without looking at the deleted flag. A soft-deleted favorite still
     * makes this return true.
     */
    public boolean hasFavorites()
    {
        Cursor favorites = database.query(DATABASE_TABLE, new String[]{KEY_NEWSPAPER_KEY},
                "newspaper_is_favorite = 1",
                null,
                null,
                null,
                null);

        int total = favorites.getCount();
        favorites.close();

        if (total < 1)
            return false;

        return true;
    }

    /**
     * True when at least one row with this key has deleted = 1.
     */
    public boolean isDeleted(String key)
    {
        Cursor c = database.query(DATABASE_TABLE, new String[]{KEY_NEWSPAPER_KEY, KEY_NEWSPAPER_NAME},
                KEY_NEWSPAPER_KEY + "=? AND "+KEY_NEWSPAPER_DELETED+"=?",
                new String[]{key, "1"},
                null,
                null,
                null);

        int total = c.getCount();
        c.close();

        if (total > 0)
            return true;

        return false;
    }

    /**
     * True for any row with this key, soft-deleted ones included. applyNewspaperChanges combines
     * this with isDeleted to choose between update, insert and restore.
     */
    public boolean exists(String key)
    {
        Cursor c = database.query(DATABASE_TABLE, new String[]{KEY_NEWSPAPER_KEY, KEY_NEWSPAPER_NAME},
                KEY_NEWSPAPER_KEY + "=?",
                new String[]{key},
                null,
                null,
                null);

        int total = c.getCount();
        c.close();

        if (total > 0)
            return true;

        return false;
    }

    /**
     * Owns the schema and the built-in seed list. It also holds order-shifting helpers that take
     * the database as a parameter, because the provider calls them before the outer adapter's
     * field is set.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        private static final String DATABASE_NAME = "newspapersdata.db";
        /**
         * Raising this number makes existing installs run onUpgrade, which reseeds app rows from
         * NEWSPAPER_DATA. Changes to the array reach existing databases only through that path.
         */
        private static final int DATABASE_VERSION = 145;
        /**
         * The key column is not declared unique, so uniqueness depends on callers checking
         * exists() first. The added-by column holds "app" for seeded rows and "user" for user
         * rows.
         */
        private static final String DATABASE_CREATE = "create table newspapers (_id integer primary key autoincrement, "
                + "newspaper_key text not null, newspaper_name text not null, "
                + "newspaper_url text not null, newspaper_web_url text not null, newspaper_type text not null, "
                + "newspaper_is_favorite integer, newspaper_is_deleted integer, newspaper_order integer, "
                + "newspaper_addedby text not null, counter INTEGER"
                + ");";

        /**
         * Inserts every row of NEWSPAPER_DATA as an "app" row. If the counters map holds the key,
         * the other three maps must hold it too, or unboxing their null throws. One exception ends
         * the loop, so rows after it are not inserted.
         */
        public void bulkInsert(SQLiteDatabase db, Map counters, Map orders, Map isdeleted, Map isfavorite)
        {

            int order = 0;
            int favorite = 0;
            int deleted = 0;
            int counter = 0;


            try {
                for (int i=0; i<NEWSPAPER_DATA.length; i++)
                {
                    String[] newspaper = NEWSPAPER_DATA[i];

                    String key = newspaper[0];
                    String name = newspaper[1];
                    String url = newspaper[2];
                    String weburl = newspaper[3];
                    String type = newspaper[4];

                    // Preserve existing user preferences
                    if (counters != null  && counters.get(key) != null) {
                        counter =    (int) counters.get(key);
                        order =      (int) orders.get(key);
                        favorite =   (int) isfavorite.get(key);
                        deleted =     (int)isdeleted.get(key);
                    }
                    else
                    {
                        counter = 0;
                        favorite = 0;
                        deleted = 0;
                        // Sources not seen before get order 9999 so they land after every
                        // carried-over row. Example: existing orders 1..40 plus two new rows at
                        // 9999; renumberByOrder then makes the new rows 41 and 42, with name as
                        // the tiebreak.
                        order = 9999;
                    }

                    Log.d("NewspapersDbAdapter", "bulkInsert: "+key+"|"+name+"|"+url+"|"+weburl+"|"+type+"|app|"+counter+"|"+favorite+"|"+deleted);

                    // On this exact release string, the row with this key is skipped. After an
                    // upgrade it is also gone, because onUpgrade deletes all app rows before
                    // reseeding.
                    if (Build.VERSION.RELEASE.equals("4.2.1") && key.equals("sondakika")) {
                        continue;
                    }

                    insertNewspaper(db, key, name, url, weburl, type, "app", counter, order, favorite, deleted);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        /**
         * Static and handed its database, so onCreate and onUpgrade can insert rows before any
         * adapter instance exists. Returns the new row id from SQLiteDatabase.insert, which is -1
         * on failure.
         */
        public static long insertNewspaper(SQLiteDatabase database,
                                           String key, String name, String url, String weburl,
                                           String type, String addedby, int counter, int order,
                                           int isfavorite, int isdeleted)
        {
            String escapedNewspaperKey = escape(key);
            ContentValues values = new ContentValues();

            values.put(KEY_NEWSPAPER_KEY, escapedNewspaperKey);
            values.put(KEY_NEWSPAPER_NAME, name);
            values.put(KEY_NEWSPAPER_URL, url);
            values.put(KEY_NEWSPAPER_WEB_URL, weburl);
            values.put(KEY_NEWSPAPER_TYPE, type);
            values.put(KEY_NEWSPAPER_ADDEDBY, addedby);
            values.put(KEY_COUNTER, counter);
            values.put(KEY_NEWSPAPER_ORDER, order);
            values.put(KEY_NEWSPAPER_FAVORITE, isfavorite);
            values.put(KEY_NEWSPAPER_DELETED, isdeleted);

            return database.insert(DATABASE_TABLE, null, values);
        }

        /**
         * Order value of the row with the given key; shiftOrderDown uses it to find where to start
         * shifting.
         */
        private int getOrder(SQLiteDatabase database, String key)
        {
            final String sql = "SELECT " + KEY_NEWSPAPER_ORDER + " FROM " + DATABASE_TABLE +
                    " WHERE " + KEY_NEWSPAPER_KEY + " = ?";

            SQLiteStatement statement = database.compileStatement(sql);
            statement.bindString(1, key);
            long order = statement.simpleQueryForLong();

            return toInt(order);
        }

        public static String escape(String value)
        {
            return value.replace("\'", "\'");
        }

        /**
         * Each entry holds key, name, URL, web URL and type. The type strings are the values that
         * fetchAllNewspapersWithType filters on.
         */
        public final String NEWSPAPER_DATA[][] = {
                // KEY, NAME, URL, WEB_URL, TYPE
                {"abcgazetesi","ABC Gazetesi","https://www.abcgazetesi.com", "https://www.abcgazetesi.com", "news"},
                {"ajansspor", "Ajansspor", "https://ajansspor.com", "https://ajansspor.com", "sport"},
                {"aksam", "Akşam", "https://www.aksam.com.tr","https://www.aksam.com.tr", "news"},
                {"almonitortr", "Al-Monitor","https://www.al-monitor.com/pulse/tr/home/turkey-pulse.html","https://www.al-monitor.com/pulse/tr/home/turkey-pulse.html","news"},
                {"amerikaninsesi","Amerikanin Sesi", "https://www.voaturkce.com", "https://www.voaturkce.com", "news"},
                {"anadoluajansi", "Anadolu Ajansı", "https://www.aa.com.tr","https://www.aa.com.tr", "news"},
                {"artigercek", "Artı Gerçek", "https://www.artigercek.com", "https://www.artigercek.com", "news"},
                {"aydinlik", "Aydınlık", "https://www.aydinlik.com.tr", "https://www.aydinlik.com.tr", "news"},
                {"bbcturkce","BBC Türkçe", "https://www.bbc.com/turkce/cep/", "https://www.bbc.com/turkce", "news"},
                {"ligtv","beIN Sports","https://beinsports.com.tr", "https://beinsports.com.tr", "sport"},
                {"bianet", "Bianet", "https://bianet.org", "https://bianet.org", "news"},
                {"birgun", "BirGün", "https://www.birgun.net", "https://www.birgun.net", "news"},
                {"birikim", "Birikim", "http://www.birikimdergisi.com", "http://www.birikimdergisi.com", "news"},
                {"bloomberg", "Bloomberg", "https://www.bloomberght.com","https://www.bloomberght.com", "news"},
                {"chip", "Chip", "https://www.chip.com.tr","https://www.chip.com.tr", "tech"},
                {"cnnturk","CNNTürk","https://www.cnnturk.com", "https://www.cnnturk.com", "news"},
                {"cgtnturk", "CGTN Türk","https://cgtnturk.com", "https://cgtnturk.com", "news"},
                {"cumhuriyet","Cumhuriyet", "http://www.cumhuriyet.com.tr","http://www.cumhuriyet.com.tr", "news"},
                {"demokrathaber", "Demokrat Haber","https://www.demokrathaber.org","https://www.demokrathaber.org", "news"},
                {"dirilispostasi", "Diriliş Postası","https://www.dirilispostasi.com","https://www.dirilispostasi.com", "news"},
                {"donanimhaber", "Donanım Haber","https://m.donanimhaber.com","https://www.donanimhaber.com", "tech"},
                {"dovizcom", "Döviz","https://m.doviz.com","https://www.doviz.com", "news"},
                {"dunya", "Dünya","https://m.dunya.com","https://www.dunya.com", "news"},
                {"diken", "Diken", "http://www.diken.com.tr","http://www.diken.com.tr", "news"},
                {"dwtr", "DW Türkçe","https://www.dw.com/tr/","https://www.dw.com/tr/", "news"},
                {"ekonomim", "Ekonomim", "https://www.ekonomim.com","https://www.ekonomim.com", "news"},
                {"ensonhaber", "En Son Haber","https://m.ensonhaber.com","https://ensonhaber.com/", "news"},
                {"euronews", "Euronews","https://tr.euronews.com","https://tr.euronews.com", "news"},
                {"eurosport","Eurosport","https://www.eurosport.com.tr","https://www.eurosport.com.tr","sport"},
                {"evrensel", "Evrensel","https://www.evrensel.net","https://www.evrensel.net","news"},
                {"f5haber", "F5 Haber", "https://m.f5haber.com","https://www.f5haber.com", "news"},
                {"fanatik","Fanatik", "https://www.fanatik.com.tr","https://www.fanatik.com.tr", "sport"},
                {"finansgundem","Finans Gündem","https://www.finansgundem.com","https://www.finansgundem.com", "news"},
                {"fotomac","Fotomaç","https://m.fotomac.com.tr","https://www.fotomac.com.tr", "sport"},
                {"fotospor","Fotospor", "http://www.fotospor.com","http://www.fotospor.com","sport"},
                {"futbolarena", "Futbol Arena", "https://futbolarena.com", "https://futbolarena.com","sport"},
                {"gazeteduvar", "Gazete Duvar","https://www.gazeteduvar.com.tr","https://www.gazeteduvar.com.tr", "news"},
                {"gazeteoksijen", "Gazete Oksijen","https://gazeteoksijen.com","https://gazeteoksijen.com", "news"},
                {"gercekgundem", "Gerçek Gündem","https://www.gercekgundem.com","https://www.gercekgundem.com", "news"},
                {"goal", "Goal TR","https://www.goal.com/tr/","https://www.goal.com/tr/", "sport"},
                {"googletr", "Google Haberler","https://news.google.com.tr","https://news.google.com.tr", "news"},
                {"gunes", "Güneş","http://www.gunes.com","http://www.gunes.com", "news"},
                {"haberaktuel", "Haber Aktüel","https://www.haberaktuel.com","https://www.haberaktuel.com", "news"},
                {"haber7", "Haber7", "https://m.haber7.com","https://www.haber7.com", "news"},
                {"haberler", "Haberler.com","https://www.haberler.com","https://www.haberler.com", "news"},
                {"haberturk","Habertürk","https://m.haberturk.com","https://www.haberturk.com", "news"},
                {"halktv","HalkTV", "https://halktv.com.tr","https://halktv.com.tr", "news"},
                {"hurriyet","Hürriyet", "https://www.hurriyet.com.tr","https://www.hurriyet.com.tr", "news"},
                {"independentturkish","Independent Türkçe","https://www.indyturk.com","https://www.indyturk.com", "news"},
                {"internethaber", "Internet Haber","https://www.internethaber.com","https://www.internethaber.com", "news"},
                {"karar","Karar","https://www.karar.com","https://www.karar.com", "news"},
                {"korkusuzmedya", "Korkusuz Medya","https://www.korkusuzmedya.com","https://www.korkusuzmedya.com", "news"},
                {"logtr","Log","https://www.log.com.tr","https://www.log.com.tr", "tech"},
                {"medyaradar", "MedyaRadar","https://www.medyaradar.com","https://www.medyaradar.com", "news"},
                {"medyafaresi", "Medyafaresi","http://www.medyafaresi.com","http://www.medyafaresi.com","news"},
                {"medyascope", "Medyascope.tv","https://medyascope.tv","https://medyascope.tv","news"},
                {"memurlarnet", "Memurlar.Net","https://www.memurlar.net","https://www.memurlar.net","news"},
                {"meteoroloji", "Meteoroloji","https://www.mgm.gov.tr","https://www.mgm.gov.tr","news"},
                {"milligazete","Milli Gazete", "https://www.milligazete.com.tr","https://www.milligazete.com.tr","news"},
                {"milliyet", "Milliyet","https://m.milliyet.com.tr","https://www.milliyet.com.tr","news"},
                {"mynet","Mynet","https://m.mynet.com","https://www.mynet.com","news"},
                {"ntv", "NTV","https://www.ntv.com.tr","https://www.ntv.com.tr","news"},
                {"ntvspor", "NTVSpor","https://www.ntvspor.net","https://www.ntvspor.net","sport"},
                {"odatv","OdaTV","https://odatv4.com","https://odatv4.com","news"},
                {"onedio","Onedio","https://onedio.com","https://onedio.com","news"},
                {"ortadogu","Ortadoğu","https://www.ortadogugazetesi.com","https://www.ortadogugazetesi.com","news"},
                {"paraanaliz","ParaAnaliz","https://www.paraanaliz.com","https://www.paraanaliz.com","news"},
                {"posta", "Posta","https://www.posta.com.tr","https://www.posta.com.tr","news"},
                {"sabah","Sabah", "https://m.sabah.com.tr","https://www.sabah.com.tr","news"},
                {"serbestiyet","Serbestiyet","https://serbestiyet.com","https://serbestiyet.com","news"},
                {"shiftdelete","ShiftDelete","https://shiftdelete.net","https://shiftdelete.net","tech"},
                {"skorsozcu","Skor", "https://skor.sozcu.com.tr","https://skor.sozcu.com.tr", "sport"},
                {"sol", "Sol", "http://haber.sol.org.tr","http://haber.sol.org.tr", "news"},
                {"sondakika", "Son Dakika", "https://www.sondakika.com","https://www.sondakika.com","news"},
                {"sozcu", "Sözcü","https://www.sozcu.com.tr","https://www.sozcu.com.tr","news"},
                {"sporx", "Sporx", "https://m.sporx.com","https://www.sporx.com","sport"},
                {"sputniknewstr", "Sputnik", "https://tr.sputniknews.com","https://tr.sputniknews.com","news"},
                {"star", "Star","https://m.star.com.tr","https://www.star.com.tr/","news"},
                {"sokgazetesi", "Şok", "https://www.sokgazetesi.com.tr","https://www.sokgazetesi.com.tr","news"},
                {"t24","T24", "https://t24.com.tr","https://t24.com.tr","news"},
                {"takvim", "Takvim","https://m.takvim.com.tr","https://www.takvim.com.tr","news"},
                {"technopat", "Technopat","https://www.technopat.net","https://www.technopat.net","tech"},
                {"teknokulis","Tekno Kulis","https://www.sabah.com.tr/teknokulis","https://www.sabah.com.tr/teknokulis","tech"},
                {"teknolojioku","Teknoloji Oku","https://www.teknolojioku.com","https://www.teknolojioku.com","tech"},
                {"teknoseyir", "TeknoSeyir","https://teknoseyir.com","https://teknoseyir.com","tech"},
                {"teyitorg", "Teyit.org","https://teyit.org","https://teyit.org","news"},
                {"toplumsal","Toplumsal","https://www.toplumsal.com.tr","https://www.toplumsal.com.tr","news"},
                {"trt", "TRT Haber", "https://www.trthaber.com","https://www.trthaber.com","news"},
                {"turkgun","Türkgün","https://turkgun.com","https://turkgun.com","news"},
                {"turkiyegazetesi","Türkiye Gazetesi","https://m.turkiyegazetesi.com.tr","https://www.turkiyegazetesi.com.tr","news"},
                {"webrazzi","Webrazzi","https://webrazzi.com","https://webrazzi.com","tech"},
                {"webtekno", "Webtekno","https://www.webtekno.com","https://www.webtekno.com","tech"},
                {"vatan","Vatan","http://m.gazetevatan.com/","http://www.gazetevatan.com","news"},
                {"yeniakit", "Yeni Akit","https://m.yeniakit.com.tr","https://www.yeniakit.com.tr","news"},
                {"yeniasir","Yeni Asır","https://www.yeniasir.com.tr","https://www.yeniasir.com.tr","news"},
                {"yeniasya", "Yeni Asya","https://www.yeniasya.com.tr","https://www.yeniasya.com.tr","news"},
                {"yenicag","Yeniçağ","https://www.yenicaggazetesi.com.tr","https://www.yenicaggazetesi.com.tr","news"},
                {"yenimesaj","Yeni Mesaj","https://www.yenimesaj.com.tr","https://www.yenimesaj.com.tr","news"},
                {"yenisafak", "Yeni Şafak", "https://www.yenisafak.com","https://www.yenisafak.com", "news"},
                {"yurtgazetesi","Yurt","https://www.yurtgazetesi.com.tr","https://www.yurtgazetesi.com.tr","news"}
        };

        DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Seeding with null maps gives every row the defaults: counter 0, not a favorite, not
         * deleted, order 9999. renumberByName then assigns orders 1..n in alphabetical order.
         */
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            Log.d("NewspapersDbAdapter", "onCreate: " + DATABASE_CREATE + ", version:" + db.getVersion());
            db.execSQL(DATABASE_CREATE);

            bulkInsert(db, null, null, null, null);
            renumberByName(db);
        }

        /**
         * Walks every row, soft-deleted ones included, in name order without regard to case. Each
         * row gets a running number starting at 1, written by key.
         */
        public void renumberByName(SQLiteDatabase db)
        {
            Cursor cursor = db.query(DATABASE_TABLE, new String[]{COLUMNS[0], COLUMNS[1], KEY_NEWSPAPER_ORDER},
                    null, null, null, null,
                    KEY_NEWSPAPER_NAME + " COLLATE NOCASE");

            if (cursor.moveToFirst()) {
                int i = 1;
                do {
                    String key = cursor.getString(1);
                    // update order value in display
                    db.execSQL("UPDATE " + DATABASE_TABLE
                            + " SET " + KEY_NEWSPAPER_ORDER + "=" + i + " WHERE "
                            + KEY_NEWSPAPER_KEY + "=? ", new Object[]{key});

                    i++;
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        /**
         * Compacts the order column to 1..n while keeping the current relative order, with name as
         * the tiebreak. Example: orders 1, 2, 5, 9999 become 1, 2, 3, 4.
         */
        public void renumberByOrder(SQLiteDatabase db)
        {
            Cursor cursor = db.query(DATABASE_TABLE, new String[]{COLUMNS[0], COLUMNS[1], KEY_NEWSPAPER_ORDER},
                    null, null, null, null,
                    KEY_NEWSPAPER_ORDER + ", " + KEY_NEWSPAPER_NAME + " COLLATE NOCASE");

            if (cursor.moveToFirst()) {
                int i = 1;
                do {
                    String key = cursor.getString(1);
                    // update order value in display
                    db.execSQL("UPDATE " + DATABASE_TABLE
                            + " SET " + KEY_NEWSPAPER_ORDER + "=" + i + " WHERE "
                            + KEY_NEWSPAPER_KEY + "=? ", new Object[]{key});

                    i++;
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        /**
         * Raises the order of every row above the given position. With 0, every row with a
         * positive order moves down one, which frees slot 1 for a row about to be written there.
         */
        public void shiftOrderUp(SQLiteDatabase db, int position)
        {
            db.execSQL("UPDATE " + DATABASE_TABLE + " SET " + KEY_NEWSPAPER_ORDER +
                    "=" + KEY_NEWSPAPER_ORDER + "+1" + " WHERE " + KEY_NEWSPAPER_ORDER + ">" + position);
        }

        /**
         * Lowers the order of every row after the keyed row. The keyed row keeps its own value.
         * getOrder runs while the SQL string is built, so the row must still exist when this is
         * called.
         */
        public void shiftOrderDown(SQLiteDatabase db, String key)
        {
            db.execSQL("UPDATE " + DATABASE_TABLE + " SET " + KEY_NEWSPAPER_ORDER +
                    "=" + KEY_NEWSPAPER_ORDER + "-1" +
                    " WHERE " + KEY_NEWSPAPER_ORDER + ">" + getOrder(db, key));
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
        }

        /**
         * The oldVersion checks are cumulative. A version-7 database runs all three schema blocks
         * in turn, then every upgrade rebuilds the app rows. User rows are never deleted here, but
         * renumberByOrder renumbers them along with the rest.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Log.d("NewspapersDbAdapter", "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");

            // add fav, deleted, weburl columns
            if (oldVersion <= 7)
            {
                db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD " + KEY_NEWSPAPER_FAVORITE + " integer");
                db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD " + KEY_NEWSPAPER_WEB_URL + " text");
                db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD " + KEY_NEWSPAPER_DELETED + " integer");
                db.execSQL("UPDATE " + DATABASE_TABLE + " SET " + KEY_NEWSPAPER_WEB_URL + " = " +
                        KEY_NEWSPAPER_URL);
                // Existing user rows become favorites and not deleted. App rows keep NULL in the
                // new columns until they are captured and reinserted below.
                db.execSQL("UPDATE " + DATABASE_TABLE + " SET " + KEY_NEWSPAPER_FAVORITE + "=1, " +
                        KEY_NEWSPAPER_DELETED+"=0" + " WHERE " + KEY_NEWSPAPER_ADDEDBY + "='user'");
            }

            // add order column
            if (oldVersion <= 8)
                db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD " + KEY_NEWSPAPER_ORDER + " integer");

            // Replaces single quotes with backticks in the stored keys and names.
            if (oldVersion <= 9)
            {
                db.execSQL("UPDATE " + DATABASE_TABLE + " SET " + KEY_NEWSPAPER_KEY +
                        " = REPLACE(" + KEY_NEWSPAPER_KEY + ",\"\'\",\'`\')");
                db.execSQL("UPDATE " + DATABASE_TABLE + " SET " + KEY_NEWSPAPER_NAME +
                        " = REPLACE(" + KEY_NEWSPAPER_NAME + ",\"\'\",\'`\')");
            }

            // Each map is keyed by newspaper key; bulkInsert looks values up in all four maps with
            // the same key.
            Map counters = new HashMap ();
            Map orders = new HashMap ();
            Map isdeleted = new HashMap ();
            Map isfavorite = new HashMap ();

            // preserve user state of default newspapers
            Cursor query = db.query(DATABASE_TABLE,
                    new String[]{BaseColumns._ID, KEY_NEWSPAPER_KEY, KEY_NEWSPAPER_NAME, KEY_NEWSPAPER_URL,
                            KEY_NEWSPAPER_TYPE, KEY_NEWSPAPER_FAVORITE, KEY_NEWSPAPER_ADDEDBY, KEY_COUNTER,
                            KEY_NEWSPAPER_DELETED, KEY_NEWSPAPER_ORDER},
                    KEY_NEWSPAPER_ADDEDBY + "='app'",
                    null, null, null, null);

            if (query.moveToFirst())
            {
                do
                {
                    // These indexes follow the projection above: 1 key, 5 favorite, 7 counter, 8
                    // deleted, 9 order.
                    String key = query.getString(1);
                    int counter = query.getInt(7);
                    int order = query.getInt(9);
                    int deleted = query.getInt(8);
                    int favorite = query.getInt(5);

                    // reset favorites when upgrading from database version 19 or older
                    if (oldVersion <= 19)
                        favorite = 0;

                    counters.put(key, counter);
                    orders.put(key, order);
                    isdeleted.put(key, deleted);
                    isfavorite.put(key, favorite);
                }
                while (query.moveToNext());
            }

            query.close();

            // Delete old default data
            db.execSQL("DELETE FROM " + DATABASE_TABLE + " WHERE " + KEY_NEWSPAPER_ADDEDBY + "='app'");

            // Populate database with default data
            bulkInsert(db, counters, orders, isdeleted, isfavorite);
            // Compacts orders across all rows, so reseeded rows sit where their saved order put
            // them and new ones come last.
            renumberByOrder(db);
        }
    }

    /**
     * Only builds the helper. Each provider call opens the database itself, so opening stays off
     * this startup callback.
     */
    @Override
    public boolean onCreate()
    {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Queries the table with the caller's projection, selection and sort, whatever the URI. The
     * notification URI makes the cursor see notifyChange calls on that URI.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        this.database = dbHelper.getReadableDatabase();
        Cursor cursor = this.database.query(DATABASE_TABLE, projection, selection, selectionArgs,
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    /**
     * Moves every existing row down one place first, so the new row can take order 1.
     * applyNewspaperChanges puts order 1 in the values for that. On success it returns the URI it
     * was given, not a row URI.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        this.database = dbHelper.getWritableDatabase();

        dbHelper.shiftOrderUp(this.database, 0);

        if (this.database.insert(DATABASE_TABLE, null, values) > 0)
        {
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Here the selection argument is the newspaper key itself, not a WHERE clause. Rows after it
     * move up before the row is removed or flagged, because shiftOrderDown has to read the row's
     * order. The method always reports 1.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        this.database = db;
        String escapedKey = escape(selection);
        String whereclause = KEY_NEWSPAPER_KEY + "=?";
        String[] whereArgs = new String[]{escapedKey};
        dbHelper.shiftOrderDown(db, escapedKey);

        if (isUserAdded(escapedKey)) {
            db.delete(DATABASE_TABLE, whereclause, whereArgs);
        } else {
            db.execSQL("UPDATE " + DATABASE_TABLE +
                    " SET " + KEY_NEWSPAPER_DELETED + "=1" + " WHERE " + whereclause, whereArgs);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return 1;
    }

    /**
     * The integer under "action" picks the operation. 1 and 2 move the row up or down, and the key
     * is read from the _id slot of the values. 3 writes the values as given. 4 first moves every
     * row down one place and then writes the values. Any other action changes nothing but still
     * notifies and returns 1.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        // The stored action must be an Integer, because the Object is cast and unboxed to int.
        int update_type = (int) values.get("action");
        this.database = dbHelper.getWritableDatabase();

        switch (update_type)
        {
            case 1:
                // Move up
                int order = (int) values.get(KEY_NEWSPAPER_ORDER);
                String key = (String) values.get(BaseColumns._ID);

                moveNewspaper(key, order, 1);
                break;

            case 2:
                // Move down
                order = (int) values.get(KEY_NEWSPAPER_ORDER);
                key = (String) values.get(BaseColumns._ID);

                moveNewspaper(key, order, 2);
                break;

            case 3:
                // Update
                this.database = dbHelper.getReadableDatabase();
                // Removed so "action" is not written as a column by the update below.
                values.remove("action");

                this.database.update(DATABASE_TABLE, values, selection, selectionArgs);
                break;

            case 4:
                // Update and shift the other rows down
                this.database = dbHelper.getReadableDatabase();
                values.remove("action");
                // Frees slot 1 before the update, which puts the row back at order 1 when the
                // values carry that order.
                dbHelper.shiftOrderUp(database, 0);

                this.database.update(DATABASE_TABLE, values, selection, selectionArgs);
                break;
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return 1;
    }

    /**
     * Direct-use entry point. It needs the Context from the one-arg constructor and sets the
     * shared database field that the other direct methods use.
     */
    public NewspapersDbAdapter open()
    {
        dbHelper = new DatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public String escape(String value)
    {
        return value.replace("\'", "\'");
    }

    /**
     * Stores 1 or 0 in the favorite column of the keyed row.
     */
    public final void setFavorite(String newspaperKey, boolean isFavorite)
    {
        String escapedKey = escape(newspaperKey);

        String fav = "";
        if (isFavorite) {
            fav = "1";
        } else {
            fav = "0";
        }

        database.execSQL("UPDATE " + DATABASE_TABLE + " SET " + KEY_NEWSPAPER_FAVORITE+"="+
                fav+" WHERE " + KEY_NEWSPAPER_KEY + "=? ", new Object[]{escapedKey});
    }

    /**
     * Lowers the order of the rows after the keyed row. Example: max order 10 and the key at 4, so
     * rows 5..10 become 4..9 while the keyed row keeps 4. When the key already holds the maximum,
     * no row follows it and nothing changes.
     */
    public void closeOrderGap(String key)
    {
        int maxOrder = getMaxOrder();

        String sql = "SELECT " + KEY_NEWSPAPER_ORDER + " FROM " + DATABASE_TABLE +
                " WHERE " + KEY_NEWSPAPER_KEY + "=?";

        SQLiteStatement statement = database.compileStatement(sql);
        statement.bindString(1, key);
        long order = statement.simpleQueryForLong();

        if ( ! (order < maxOrder))
            return;

        sql = "UPDATE " + DATABASE_TABLE + " SET " + KEY_NEWSPAPER_ORDER + "=" + KEY_NEWSPAPER_ORDER +
                "-1" + " WHERE " + KEY_NEWSPAPER_ORDER + ">" + order + " ";

        database.execSQL(sql);
    }

    /**
     * Each list item is a string of comma-separated "column=value" pairs. Each pair is split at
     * its first '=', so values may contain '=' but not commas, and every pair must contain '='.
     * Returns the names of the added entries joined by ", ".
     */
    public final String applyNewspaperChanges(Activity parentActivity, ArrayList newspaperChangesArray)
    {
        String whereclause = "";
        String[] whereArgs = null;
        String addedNames = "";

        for (int j = 0; j < newspaperChangesArray.size(); j++)
        {
            String newspaperChangesData = (String) newspaperChangesArray.get(j);

            ContentValues values = new ContentValues();
            StringTokenizer newspaperChangesData_tokens = new StringTokenizer(newspaperChangesData, ",");
            String insert_str_cols_sql = "";
            String update_str_sql  = "UPDATE "+DATABASE_TABLE+" SET ";
            String insert_str_values_sql = "";

            boolean exists = false;
            boolean is_deleted = false;

            while (newspaperChangesData_tokens.hasMoreTokens())
            {
                String newspaperData = newspaperChangesData_tokens.nextToken();
                String[] newspaperData_tokens = newspaperData.split("=", 2);

                String col_name = newspaperData_tokens[0];
                String col_value = newspaperData_tokens[1];

                values.put(col_name, col_value);

                // exists and is_deleted change only once the key pair is read. Pairs before it are
                // treated as belonging to a new row, so the key should come first. That keeps an
                // update from listing its name among the added ones.
                if (col_name.equals(KEY_NEWSPAPER_KEY))
                {
                    exists = exists(col_value);
                    is_deleted = isDeleted(col_value);
                    // The where clause lives outside the loop, so an item with no key pair reuses
                    // the previous item's key.
                    whereclause = col_name + "=?";
                    whereArgs = new String[]{col_value};
                }

                if ( ! is_deleted & exists) {
                    update_str_sql +=  col_name + "='" + col_value + "',";
                } else {
                    insert_str_cols_sql += col_name + ",";
                    insert_str_values_sql += "'" + col_value + "',";

                    if (col_name.equals(KEY_NEWSPAPER_NAME))
                        addedNames += col_value+", ";
                }
            }

            // A live existing row is updated in place through action 3, with its deleted flag
            // forced to 0.
            if ( ! is_deleted & exists)
            {
                values.put(KEY_NEWSPAPER_DELETED, 0);
                values.put("action", 3);
                parentActivity.getContentResolver().update(NewspapersDbAdapter.NEWSPAPERS_URI, values,
                        whereclause, whereArgs);
            }
            else if ( ! (exists & is_deleted))
            {
                // New entry
                insert_str_cols_sql += KEY_NEWSPAPER_ADDEDBY+","+
                        KEY_NEWSPAPER_FAVORITE+","+
                        KEY_NEWSPAPER_DELETED;

                insert_str_values_sql += "'app',1,0";

                values.put(KEY_NEWSPAPER_ADDEDBY, "app");
                values.put(KEY_COUNTER, 0);
                values.put(KEY_NEWSPAPER_FAVORITE, 1);
                values.put(KEY_NEWSPAPER_DELETED, 0);
                values.put(KEY_NEWSPAPER_ORDER, 1);

                parentActivity.getContentResolver().insert(NEWSPAPERS_URI, values);
            }
            else
            {
                // A soft-deleted row is restored through action 4: deleted cleared and placed at
                // order 1 after every other row moves down one place.
                values.put(KEY_NEWSPAPER_DELETED, 0);
                values.put("action", 4);
                values.put(KEY_NEWSPAPER_ORDER, 1);

                parentActivity.getContentResolver().update(NewspapersDbAdapter.NEWSPAPERS_URI, values, whereclause, whereArgs);
            }
        }

        // Removes the trailing separator. Example: "A, B, " trims to "A, B," and the substring
        // drops the comma, giving "A, B". An empty result skips the substring.
        addedNames = addedNames.trim();
        if(addedNames.length()>0)
            addedNames = addedNames.substring(0, addedNames.length()-1);

        return addedNames;
    }
}
