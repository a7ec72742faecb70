/*
 * Tests NewspapersDbAdapter and its content provider under Robolectric against a real SQLite
 * database. Most results are read back through the ContentResolver rather than the adapter, so
 * each write is checked by a path other than the one that made it. Helpers turn cursors into key
 * lists, read single columns by key, and check that the order column forms a gapless 1..n run.
 * Newspaper.sortOrder is static and shared, so the @After hook restores it. The upgrade tests
 * build an older database file by hand before the adapter first opens it, so the adapter meets an
 * older schema version.
 */
package com.fenvonex.gazeteler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewspapersDbAdapterTest
{
    /**
     * The Robolectric application, whose ContentResolver every helper queries.
     */
    private Context context;

    @Before
    public void setUp()
    {
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void resetSortOrder()
    {
        // "order" is the value Newspaper declares. The static field outlives a test, so a test
        // that switches to "az" or "usage" would otherwise change the listing order seen by later
        // tests.
        Newspaper.sortOrder = "order";
    }

    /**
     * Drains the cursor from its current position and closes it, so callers must not reuse it.
     * getColumnIndexOrThrow throws if the projection left out the key column.
     */
    private static List<String> keys(Cursor cursor)
    {
        List<String> keys = new ArrayList<>();
        while (cursor.moveToNext())
            keys.add(cursor.getString(cursor.getColumnIndexOrThrow(NewspapersDbAdapter.KEY_NEWSPAPER_KEY)));
        cursor.close();
        return keys;
    }

    // Reads one column of the keyed row through the provider; null when no row has the key.
    private Integer column(String key, String column)
    {
        Cursor cursor = context.getContentResolver().query(NewspapersDbAdapter.NEWSPAPERS_URI,
                new String[]{column}, NewspapersDbAdapter.KEY_NEWSPAPER_KEY + "=?", new String[]{key}, null);
        // Only the first matching row is read. The boxed Integer lets a removed row be checked
        // with assertNull, and the favorite and deleted flags read back as 0 or 1.
        Integer value = cursor.moveToFirst() ? cursor.getInt(0) : null;
        cursor.close();
        return value;
    }

    private Integer order(String key)
    {
        return column(key, NewspapersDbAdapter.KEY_NEWSPAPER_ORDER);
    }

    /**
     * get(0) throws IndexOutOfBoundsException when no row holds that order, so a gap shows up as
     * an exception, not an assertion failure.
     */
    private String keyAt(int order)
    {
        return keys(context.getContentResolver().query(NewspapersDbAdapter.NEWSPAPERS_URI, null,
                NewspapersDbAdapter.KEY_NEWSPAPER_ORDER + "=?", new String[]{String.valueOf(order)}, null)).get(0);
    }

    // Rows listed by sortBy carry orders 1..count.
    private void assertOrdersContiguous(int count, String sortBy)
    {
        Cursor cursor = context.getContentResolver().query(NewspapersDbAdapter.NEWSPAPERS_URI,
                new String[]{NewspapersDbAdapter.KEY_NEWSPAPER_ORDER}, null, null, sortBy);
        // The count check catches added or lost rows first. The loop then expects the i-th row to
        // carry i, so orders 1, 2, 4 fail at the third row, which expects 3.
        assertEquals(count, cursor.getCount());
        for (int i = 1; cursor.moveToNext(); i++)
            assertEquals(i, cursor.getInt(0));
        cursor.close();
    }

    /**
     * Sorting by the order column itself means the check passes only if the orders are exactly
     * 1..count, with no duplicates or gaps.
     */
    private void assertOrdersContiguous(int count)
    {
        assertOrdersContiguous(count, NewspapersDbAdapter.KEY_NEWSPAPER_ORDER);
    }

    @Test
    public void freshDatabaseHoldsDefaultsNumberedInNameOrder()
    {
        // Expecting 1..100 under a case-insensitive name sort shows that a fresh database holds
        // exactly 100 defaults, numbered in name order.
        assertOrdersContiguous(100, NewspapersDbAdapter.KEY_NEWSPAPER_NAME + " COLLATE NOCASE");
    }

    @Test
    public void listingFollowsTypeAndSortOrder()
    {
        NewspapersDbAdapter adapter = new NewspapersDbAdapter(context).open();
        // Action 1 moves a row up one place, so ajansspor goes from 2 to 1 and abcgazetesi from 1
        // to 2. That is why ajansspor leads under "order" but not under "az".
        adapter.moveNewspaper("ajansspor", 2, 1);
        // One read makes fanatik the only row with a nonzero counter, so "usage" ranks it first.
        adapter.incrementCounter("fanatik");
        for (String key : new String[]{"abcgazetesi", "ajansspor", "fanatik"})
            adapter.setFavorite(key, true);

        Newspaper.sortOrder = "az";
        assertEquals("abcgazetesi", keys(adapter.fetchAllNewspapersWithType("all")).get(0));
        assertEquals(Arrays.asList("abcgazetesi", "ajansspor", "fanatik"), keys(adapter.fetchAllNewspapersWithType("favorites")));
        assertEquals("ajansspor", keys(adapter.fetchAllNewspapersWithType("sport")).get(0));

        Newspaper.sortOrder = "usage";
        assertEquals("fanatik", keys(adapter.fetchAllNewspapersWithType("all")).get(0));
        // abcgazetesi and ajansspor tie at zero reads and come out in name order. By stored order,
        // ajansspor would come first after the move.
        assertEquals(Arrays.asList("fanatik", "abcgazetesi", "ajansspor"), keys(adapter.fetchAllNewspapersWithType("favorites")));
        assertEquals("fanatik", keys(adapter.fetchAllNewspapersWithType("sport")).get(0));

        Newspaper.sortOrder = "order";
        assertEquals(100, keys(adapter.fetchAllNewspapersWithType("all")).size());
        assertEquals("ajansspor", keys(adapter.fetchAllNewspapersWithType("all")).get(0));
        assertEquals(Arrays.asList("ajansspor", "abcgazetesi", "fanatik"), keys(adapter.fetchAllNewspapersWithType("favorites")));
        List<String> sport = keys(adapter.fetchAllNewspapersWithType("sport"));
        assertEquals(11, sport.size());
        assertEquals("ajansspor", sport.get(0));

        // A type no row has yields an empty listing, not every row.
        assertTrue(keys(adapter.fetchAllNewspapersWithType("weather")).isEmpty());
    }

    @Test
    public void favoritesCanBeSetAndCleared()
    {
        NewspapersDbAdapter adapter = new NewspapersDbAdapter(context).open();
        assertFalse(adapter.hasFavorites());

        adapter.setFavorite("sozcu", true);
        assertTrue(adapter.hasFavorites());
        // The favorite flag is stored as the integer 1.
        assertEquals(Integer.valueOf(1), column("sozcu", NewspapersDbAdapter.KEY_NEWSPAPER_FAVORITE));

        adapter.setFavorite("sozcu", false);
        assertFalse(adapter.hasFavorites());
    }

    @Test
    public void readCounterCountsKnownKeysOnly()
    {
        NewspapersDbAdapter adapter = new NewspapersDbAdapter(context).open();
        adapter.incrementCounter("ntv");
        adapter.incrementCounter("ntv");
        // An unknown key increments nothing and does not throw. The total of 2 is ntv's two reads
        // alone.
        adapter.incrementCounter("nosuchpaper");

        assertEquals(2, adapter.getTotalCounter());
        assertEquals(Integer.valueOf(2), column("ntv", NewspapersDbAdapter.KEY_COUNTER));
    }

    @Test
    public void moveNewspaperSwapsWithNeighbour()
    {
        NewspapersDbAdapter adapter = new NewspapersDbAdapter(context).open();
        // aksam at 3 moves up with action 1 and swaps with its neighbour: aksam goes to 2 and
        // ajansspor to 3. Action 2 then swaps them back.
        adapter.moveNewspaper("aksam", 3, 1);
        assertEquals(Integer.valueOf(2), order("aksam"));
        assertEquals(Integer.valueOf(3), order("ajansspor"));

        adapter.moveNewspaper("aksam", 2, 2);
        assertEquals(Integer.valueOf(3), order("aksam"));
        assertEquals(Integer.valueOf(2), order("ajansspor"));

        // Moving the first row up leaves it at 1, and action 7 is neither up nor down, so aksam
        // stays at 3. The contiguity check confirms that neither edge case opened a gap.
        adapter.moveNewspaper("abcgazetesi", 1, 1);
        adapter.moveNewspaper("aksam", 3, 7);
        assertEquals(Integer.valueOf(1), order("abcgazetesi"));
        assertEquals(Integer.valueOf(3), order("aksam"));
        assertOrdersContiguous(100);
    }

    @Test
    public void changeNewspaperOrderMovesRowAndNotifies()
    {
        NewspapersDbAdapter adapter = new NewspapersDbAdapter(context).open();
        // A one-element array lets the anonymous observer set a flag, since captured locals must
        // be effectively final. With a null Handler, onChange is invoked directly rather than
        // posted.
        boolean[] notified = {false};
        context.getContentResolver().registerContentObserver(NewspapersDbAdapter.NEWSPAPERS_URI, false,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        notified[0] = true;
                    }
                });

        // The key is captured before the move, because moving a row renumbers the rows it passes.
        String fifth = keyAt(5);
        // The row at 5 takes 2. Contiguity then means the former rows 2..4 each shifted down to
        // 3..5.
        assertTrue(adapter.changeNewspaperOrder(context, 5, 2));
        assertEquals(Integer.valueOf(2), order(fifth));
        assertTrue(notified[0]);
        assertOrdersContiguous(100);

        String third = keyAt(3);
        // 100, the last position, is accepted as a target.
        assertTrue(adapter.changeNewspaperOrder(context, 3, 100));
        assertEquals(Integer.valueOf(100), order(third));
        assertOrdersContiguous(100);

        third = keyAt(3);
        String fourth = keyAt(4);
        // Moving 3 down to 6 makes the former row 4 become 3, so the rows in between each move up
        // by one.
        assertTrue(adapter.changeNewspaperOrder(context, 3, 6));
        assertEquals(Integer.valueOf(6), order(third));
        assertEquals(Integer.valueOf(3), order(fourth));
        assertOrdersContiguous(100);
    }

    @Test
    public void deleteFlagsAppRowsAndRemovesUserRows()
    {
        NewspapersDbAdapter adapter = new NewspapersDbAdapter(context).open();
        adapter.deleteNewspaper("aksam");
        // An app-supplied row stays in the table and is only flagged. Rows after it still close
        // the gap, so almonitortr goes from 4 to 3.
        assertEquals(Integer.valueOf(1), column("aksam", NewspapersDbAdapter.KEY_NEWSPAPER_DELETED));
        assertEquals(Integer.valueOf(3), order("almonitortr"));
        assertFalse(keys(adapter.fetchAllNewspapersWithType("all")).contains("aksam"));

        ContentValues values = new ContentValues();
        values.put(NewspapersDbAdapter.KEY_NEWSPAPER_KEY, "kendi");
        values.put(NewspapersDbAdapter.KEY_NEWSPAPER_NAME, "Kendi");
        values.put(NewspapersDbAdapter.KEY_NEWSPAPER_URL, "https://example.org");
        values.put(NewspapersDbAdapter.KEY_NEWSPAPER_WEB_URL, "https://example.org");
        values.put(NewspapersDbAdapter.KEY_NEWSPAPER_TYPE, "news");
        values.put(NewspapersDbAdapter.KEY_NEWSPAPER_ADDEDBY, "user");
        values.put(NewspapersDbAdapter.KEY_NEWSPAPER_ORDER, 1);
        context.getContentResolver().insert(NewspapersDbAdapter.NEWSPAPERS_URI, values);
        // Inserting at order 1 through the provider pushes the existing first row from 1 to 2.
        assertEquals(Integer.valueOf(2), order("abcgazetesi"));

        adapter.deleteNewspaper("kendi");
        // A user-added row is removed outright, and the rows after it move back up.
        assertNull(order("kendi"));
        assertEquals(Integer.valueOf(1), order("abcgazetesi"));
    }

    @Test
    public void applyNewspaperChangesInsertsUpdatesAndRestores()
    {
        // The Activity is only built, never started, and serves both as the adapter's context and
        // as the argument applyNewspaperChanges takes.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        NewspapersDbAdapter adapter = new NewspapersDbAdapter(activity).open();
        adapter.deleteNewspaper("aksam");
        // Recorded before the changes so the shift can be measured afterwards.
        int sozcuOrder = order("sozcu");

        // Each change is a comma-separated list of key=value pairs keyed by newspaper_key. The
        // first describes a new paper with every required field, the second renames the existing
        // sozcu, and the third names the deleted aksam.
        ArrayList<String> changes = new ArrayList<>(Arrays.asList(
                "newspaper_key=yenibir,newspaper_name=Yeni Bir,newspaper_url=https://a.example,"
                        + "newspaper_web_url=https://a.example,newspaper_type=news",
                "newspaper_key=sozcu,newspaper_name=Sözcü Gazetesi",
                "newspaper_key=aksam,newspaper_name=Akşam"));

        // The result joins, in input order, the names of papers that were added or restored. The
        // rename of sozcu is left out.
        assertEquals("Yeni Bir, Akşam", adapter.applyNewspaperChanges(activity, changes));
        assertEquals(Integer.valueOf(1), column("yenibir", NewspapersDbAdapter.KEY_NEWSPAPER_FAVORITE));
        // The restored aksam takes 1 and the new paper 2. Both land ahead of sozcu, which
        // therefore moves down by two.
        assertEquals(Integer.valueOf(1), order("aksam"));
        assertEquals(Integer.valueOf(2), order("yenibir"));
        assertEquals(Integer.valueOf(0), column("aksam", NewspapersDbAdapter.KEY_NEWSPAPER_DELETED));
        assertEquals(Integer.valueOf(sozcuOrder + 2), order("sozcu"));
        Newspaper.sortOrder = "az";
        assertTrue(keys(adapter.fetchAllNewspapersWithType("all")).containsAll(Arrays.asList("yenibir", "aksam")));
        // Exactly one row carries the new name, and it still has the key sozcu, so a rename
        // updates the existing row rather than adding one.
        Cursor renamed = context.getContentResolver().query(NewspapersDbAdapter.NEWSPAPERS_URI, null,
                NewspapersDbAdapter.KEY_NEWSPAPER_NAME + "=?", new String[]{"Sözcü Gazetesi"}, null);
        assertEquals(Arrays.asList("sozcu"), keys(renamed));
    }

    @Test
    public void providerDeleteFlagsAppRowOnFreshProvider()
    {
        // The provider treats the selection string as the key and reports one affected row, with
        // the same flag-and-close-gap effect as the adapter. No adapter is opened first.
        assertEquals(1, context.getContentResolver().delete(NewspapersDbAdapter.NEWSPAPERS_URI, "aksam", null));
        assertEquals(Integer.valueOf(1), column("aksam", NewspapersDbAdapter.KEY_NEWSPAPER_DELETED));
        assertEquals(Integer.valueOf(3), order("almonitortr"));
    }

    private void moveThroughProvider(int action)
    {
        // The move travels in the values: "action" gives the direction, the order column gives
        // aksam's current position 3, and _ID carries the key. The selection is null.
        ContentValues values = new ContentValues();
        values.put("action", action);
        values.put(NewspapersDbAdapter.KEY_NEWSPAPER_ORDER, 3);
        values.put(BaseColumns._ID, "aksam");
        context.getContentResolver().update(NewspapersDbAdapter.NEWSPAPERS_URI, values, null, null);
    }

    @Test
    public void providerUpdateMovesRowUpOnFreshProvider()
    {
        moveThroughProvider(1);
        assertEquals(Integer.valueOf(2), order("aksam"));
    }

    @Test
    public void providerUpdateMovesRowDownOnFreshProvider()
    {
        moveThroughProvider(2);
        assertEquals(Integer.valueOf(4), order("aksam"));
    }

    private void writeOldDatabase(int version)
    {
        // Writes the file under the database name used by the adapter's provider, with the old
        // schema including the counter column.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("newspapersdata.db"), null);
        db.execSQL("create table newspapers (_id integer primary key autoincrement, newspaper_key text not null, "
                + "newspaper_name text not null, newspaper_url text not null, newspaper_web_url text not null, "
                + "newspaper_type text not null, newspaper_is_favorite integer, newspaper_is_deleted integer, "
                + "newspaper_order integer, newspaper_addedby text not null, counter INTEGER)");
        // Each row gives the key, name, addedby, favorite, deleted, order and counter, in that
        // order.
        Object[][] rows = {{"ntv", "NTV", "app", 0, 1, 1, 0}, {"sozcu", "Sözcü", "app", 1, 0, 2, 5},
                {"kendi", "Kendi", "user", 1, 0, 3, 4}};
        for (Object[] row : rows)
        {
            ContentValues values = new ContentValues();
            values.put(NewspapersDbAdapter.KEY_NEWSPAPER_KEY, (String) row[0]);
            values.put(NewspapersDbAdapter.KEY_NEWSPAPER_NAME, (String) row[1]);
            values.put(NewspapersDbAdapter.KEY_NEWSPAPER_URL, "https://example.org");
            values.put(NewspapersDbAdapter.KEY_NEWSPAPER_WEB_URL, "https://example.org");
            values.put(NewspapersDbAdapter.KEY_NEWSPAPER_TYPE, "news");
            values.put(NewspapersDbAdapter.KEY_NEWSPAPER_ADDEDBY, (String) row[2]);
            values.put(NewspapersDbAdapter.KEY_NEWSPAPER_FAVORITE, (Integer) row[3]);
            values.put(NewspapersDbAdapter.KEY_NEWSPAPER_DELETED, (Integer) row[4]);
            values.put(NewspapersDbAdapter.KEY_NEWSPAPER_ORDER, (Integer) row[5]);
            values.put(NewspapersDbAdapter.KEY_COUNTER, (Integer) row[6]);
            db.insert("newspapers", null, values);
        }
        // Stamping the version makes the adapter's first open see an older database.
        db.setVersion(version);
        db.close();
    }

    @Test
    public void upgradeRebuildsAppRowsKeepingTheirState()
    {
        writeOldDatabase(100);
        NewspapersDbAdapter adapter = new NewspapersDbAdapter(context).open();

        // The app rows keep their deleted flag, favorite flag and counter.
        assertEquals(Integer.valueOf(1), column("ntv", NewspapersDbAdapter.KEY_NEWSPAPER_DELETED));
        assertEquals(Integer.valueOf(1), column("sozcu", NewspapersDbAdapter.KEY_NEWSPAPER_FAVORITE));
        assertEquals(Integer.valueOf(5), column("sozcu", NewspapersDbAdapter.KEY_COUNTER));
        // sozcu keeps 2 and the user row keeps 3, and the first new default, abcgazetesi, follows
        // at 4.
        assertEquals(Integer.valueOf(2), order("sozcu"));
        assertEquals(Integer.valueOf(3), order("kendi"));
        assertEquals(Integer.valueOf(4), order("abcgazetesi"));
        // 9 is the sum of the old counters: 0 for ntv, 5 for sozcu and 4 for kendi.
        assertEquals(9, adapter.getTotalCounter());
        // New defaults after ntv and sozcu in NEWSPAPER_DATA start as on a fresh install.
        assertEquals(Integer.valueOf(0), column("ntvspor", NewspapersDbAdapter.KEY_NEWSPAPER_DELETED));
        assertEquals(Integer.valueOf(0), column("sporx", NewspapersDbAdapter.KEY_NEWSPAPER_FAVORITE));
        // 101 rows are the 100 app defaults plus the user row kendi. The deleted ntv still holds a
        // place in the order.
        assertOrdersContiguous(101);
    }

    @Test
    public void upgradeFromVersion19ResetsAppFavorites()
    {
        writeOldDatabase(19);
        new NewspapersDbAdapter(context).open();

        // Upgrading from 19 clears the favorite flag on the app row sozcu, while the user row
        // kendi keeps its own.
        assertEquals(Integer.valueOf(0), column("sozcu", NewspapersDbAdapter.KEY_NEWSPAPER_FAVORITE));
        assertEquals(Integer.valueOf(1), column("kendi", NewspapersDbAdapter.KEY_NEWSPAPER_FAVORITE));
    }
}
