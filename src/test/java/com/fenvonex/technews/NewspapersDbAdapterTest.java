/*
 * Runs NewspapersDbAdapter and its content provider through the ContentResolver under Robolectric,
 * then reads stored cells back through the same resolver to check the result. Most tests rely on
 * the first open seeding 49 built-in newspapers numbered 1 to 49 by name, so expected orders such
 * as zdnet at 49 come from that seed. Upgrade tests instead write an older database file and set
 * its version before the adapter opens it. Expected numbers assume each test starts from a fresh
 * database, and tests that change the static Newspaper.sortMode restore it.
 */
package com.fenvonex.technews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewspapersDbAdapterTest {
	private static final Uri URI = NewspapersDbAdapter.NEWSPAPERS_DB_URI;
	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = app.getContentResolver();

	private NewspapersDbAdapter open() {
		return new NewspapersDbAdapter(app).open();
	}

	/**
	 * Reads one cell of the row with the given key through the provider.
	 */
	private String valueOf(String key, String column) {
		Cursor c = resolver.query(URI, new String[] { column }, "newspaper_key=?", new String[] { key }, null);
		// Returns null when no row has the key, which lets tests check that a row is gone; integer
		// columns come back as decimal text, so checks compare with strings like "1".
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	/**
	 * Joins newspaper_key values in cursor order with single spaces, so any projection containing
	 * that column works; consumes and closes the cursor.
	 */
	private static String keys(Cursor c) {
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) sb.append(c.getString(c.getColumnIndexOrThrow("newspaper_key"))).append(' ');
		c.close();
		return sb.toString().trim();
	}

	/**
	 * Fills every column a user insert needs; the insert test expects the new row at place 1 and
	 * the others shifted down by one.
	 */
	private ContentValues row(String key) {
		ContentValues cv = new ContentValues();
		cv.put("newspaper_key", key);
		cv.put("newspaper_name", key + " News");
		cv.put("newspaper_url", "https://" + key + ".test");
		cv.put("newspaper_web_url", "https://" + key + ".test");
		cv.put("newspaper_type", "tech");
		cv.put("newspaper_addedby", "user");
		cv.put("newspaper_order", 1);
		return cv;
	}

	/**
	 * Must run before anything opens the database, so that the next open sees the older version
	 * and runs the upgrade.
	 */
	private void layOldDatabase(int version, String createSql, String... inserts) {
		SQLiteDatabase db = app.openOrCreateDatabase("newspapersdata.db", 0, null);
		db.execSQL(createSql);
		for (String sql : inserts) db.execSQL(sql);
		db.setVersion(version);
		db.close();
	}

	// Job 1
	@Test
	public void firstStartCreatesBuiltInNewspapersNumberedInNameOrder() {
		Cursor c = resolver.query(URI, NewspapersDbAdapter.PROJECTION, null, null, "newspaper_order");
		// Index 2 of PROJECTION is the name and index 8 is the order.
		assertEquals(49, c.getCount());
		String previous = "";
		int order = 0;
		while (c.moveToNext()) {
			String name = c.getString(2);
			assertEquals(++order, c.getInt(8));
			// Strictly less, so two built-in names equal apart from case would fail.
			assertTrue(previous + " before " + name, previous.compareToIgnoreCase(name) < 0);
			previous = name;
		}
		c.close();
		assertEquals("1", valueOf("9to5mac", "newspaper_order"));
		assertEquals("49", valueOf("zdnet", "newspaper_order"));
	}

	// Job 2, from version 7: columns of 7, 8 and 9 added, user rows made favourite, quotes replaced
	@Test
	public void upgradeFromVersion7AddsColumnsAndReplacesQuotes() {
		// The version 7 schema has no web URL, order, favourite or deleted columns, and the second
		// row stores an apostrophe in its key and name.
		layOldDatabase(7, "create table newspapers (_id integer primary key autoincrement, newspaper_key text not null, newspaper_name text not null, newspaper_url text not null, newspaper_type text not null, newspaper_addedby text not null, counter INTEGER)",
				"INSERT INTO newspapers (newspaper_key, newspaper_name, newspaper_url, newspaper_type, newspaper_addedby, counter) VALUES ('wired', 'Wired', 'https://www.wired.com', 'tech', 'app', 5)",
				"INSERT INTO newspapers (newspaper_key, newspaper_name, newspaper_url, newspaper_type, newspaper_addedby, counter) VALUES ('joe''s', 'Joe''s News', 'https://joe.test', 'tech', 'user', 2)");
		open();
		assertEquals("5", valueOf("wired", "counter"));
		// The upgrade turns the quote into a backtick in the key as well, so the row is looked up
		// as joe`s.
		assertEquals("Joe`s News", valueOf("joe`s", "newspaper_name"));
		assertEquals("https://joe.test", valueOf("joe`s", "newspaper_web_url"));
		assertEquals("1", valueOf("joe`s", "newspaper_is_favorite"));
		assertEquals("0", valueOf("joe`s", "newspaper_is_deleted"));
		// The user row is placed first, then the kept app row, then the seeded built-ins.
		assertEquals("1", valueOf("joe`s", "newspaper_order"));
		assertEquals("2", valueOf("wired", "newspaper_order"));
		assertEquals("3", valueOf("9to5mac", "newspaper_order"));
	}

	private void layVersion(int version) {
		String insert = "INSERT INTO newspapers (newspaper_key, newspaper_name, newspaper_url, newspaper_web_url, newspaper_type, newspaper_addedby, counter, newspaper_order, newspaper_is_favorite, newspaper_is_deleted) VALUES ";
		// mine is user-added, cnet is built-in and deleted, wired is built-in with counter 4 and
		// favourite, and gone is an app row that is not built in.
		layOldDatabase(version, "create table newspapers (_id integer primary key autoincrement, newspaper_key text not null, newspaper_name text not null, newspaper_url text not null, newspaper_web_url text not null, newspaper_type text not null, newspaper_is_favorite integer, newspaper_is_deleted integer, newspaper_order integer, newspaper_addedby text not null, counter INTEGER)",
				insert + "('mine', 'Mine', 'u', 'u', 'tech', 'user', 0, 7, 1, 0)",
				insert + "('cnet', 'CNET', 'u', 'u', 'tech', 'app', 0, 8, 0, 1)",
				insert + "('wired', 'Wired', 'u', 'u', 'tech', 'app', 4, 9, 1, 0)",
				insert + "('gone', 'Gone', 'u', 'u', 'tech', 'app', 0, 10, 0, 0)");
		open();
	}

	// Job 2, from version 69: built-in rows keep their flags, others of the app go, user rows stay
	@Test
	public void upgradeFromVersion69KeepsFlagsAndRenumbersOrders() {
		layVersion(69);
		assertEquals("4", valueOf("wired", "counter"));
		assertEquals("1", valueOf("wired", "newspaper_is_favorite"));
		assertEquals("1", valueOf("cnet", "newspaper_is_deleted"));
		assertEquals("https://www.wired.com", valueOf("wired", "newspaper_url"));
		// No row remains for gone, so valueOf returns null.
		assertNull(valueOf("gone", "counter"));
		// The old orders 7, 8 and 9 keep their relative order and become 1 to 3; the remaining
		// built-ins follow from 4.
		assertEquals("mine cnet wired 9to5mac", keys(resolver.query(URI, new String[] { "newspaper_key" }, "newspaper_order<=4", null, "newspaper_order")));
		// 49 built-ins plus the user row mine gives 50.
		assertEquals("50", valueOf("zdnet", "newspaper_order"));
	}

	@Test
	public void upgradeFromVersion19ResetsFavorites() {
		layVersion(19);
		// From version 19 app rows lose their favourite flag while user rows keep it.
		assertEquals("0", valueOf("wired", "newspaper_is_favorite"));
		assertEquals("1", valueOf("mine", "newspaper_is_favorite"));
	}

	// Job 3
	@Test
	public void queryReturnsSelectedRowsWithNotificationUri() {
		Cursor c = resolver.query(URI, new String[] { "newspaper_key", "newspaper_name" }, "newspaper_key LIKE ?", new String[] { "tech%" }, "newspaper_name DESC");
		assertEquals(URI, c.getNotificationUri());
		// Seven keys start with tech, listed by name descending.
		assertEquals("techmeme techspot techshout techhive techcrunch techrepublic techradar", keys(c));
	}

	// Job 4, and the insert that fails
	@Test
	public void insertMakesRoomAtTheTopOrThrows() {
		// Returns the table URI rather than a URI for the new row.
		assertEquals(URI, resolver.insert(URI, row("mine")));
		assertEquals("1", valueOf("mine", "newspaper_order"));
		assertEquals("2", valueOf("9to5mac", "newspaper_order"));
		assertEquals("50", valueOf("zdnet", "newspaper_order"));
		ContentValues incomplete = new ContentValues();
		incomplete.put("newspaper_key", "broken");
		try {
			resolver.insert(URI, incomplete);
			fail("an insert without the required columns must throw");
		} catch (SQLException expected) {
		}
		// The failed insert leaves no partial row behind.
		assertNull(valueOf("broken", "counter"));
	}

	// Job 5: move up as the provider's first call, move down, update fields, undelete
	@Test
	public void updateByAction() {
		ContentValues move = new ContentValues();
		move.put("action", 1);
		move.put("_id", "wired");
		// With action 1, _id holds the key and newspaper_order is the row's current place; wired
		// sits at 48 and swaps with venturebeat at 47.
		move.put("newspaper_order", 48);
		assertEquals(1, resolver.update(URI, move, null, null));
		assertEquals("47", valueOf("wired", "newspaper_order"));
		assertEquals("48", valueOf("venturebeat", "newspaper_order"));

		move.put("action", 2);
		// Action 2 moves wired from 47 back down to 48.
		move.put("newspaper_order", 47);
		resolver.update(URI, move, null, null);
		assertEquals("48", valueOf("wired", "newspaper_order"));

		ContentValues fields = new ContentValues();
		fields.put("action", 3);
		fields.put("newspaper_name", "Wired Magazine");
		resolver.update(URI, fields, "newspaper_key=?", new String[] { "wired" });
		assertEquals("Wired Magazine", valueOf("wired", "newspaper_name"));

		// The key is passed as the selection string itself.
		resolver.delete(URI, "cnet", null);
		ContentValues undelete = new ContentValues();
		undelete.put("action", 4);
		undelete.put("newspaper_is_deleted", 0);
		// Undeleting at place 1 pushes 9to5mac from 1 to 2.
		undelete.put("newspaper_order", 1);
		resolver.update(URI, undelete, "newspaper_key=?", new String[] { "cnet" });
		assertEquals("0", valueOf("cnet", "newspaper_is_deleted"));
		assertEquals("1", valueOf("cnet", "newspaper_order"));
		assertEquals("2", valueOf("9to5mac", "newspaper_order"));
	}

	// Job 6: a built-in row as the provider's first call, then a user-added one
	@Test
	public void deleteMarksBuiltInAndRemovesUserAdded() {
		assertEquals(1, resolver.delete(URI, "wired", null));
		assertEquals("1", valueOf("wired", "newspaper_is_deleted"));
		// The deleted row leaves the numbering, so zdnet moves from 49 to 48.
		assertEquals("48", valueOf("zdnet", "newspaper_order"));

		resolver.insert(URI, row("mine"));
		resolver.delete(URI, "mine", null);
		assertNull(valueOf("mine", "counter"));
		// Deleting mine at place 1 lets 9to5mac move back up to 1.
		assertEquals("1", valueOf("9to5mac", "newspaper_order"));
	}

	// Job 7: each filter in each sort mode; deleted rows never show
	@Test
	public void fetchAllNewspapersWithTypeFiltersAndSorts() {
		NewspapersDbAdapter adapter = open();
		for (String key : new String[] { "bgr", "wired", "zdnet", "cnet" }) adapter.setFavorite(key, true);
		adapter.incrementCounter("wired");
		// Puts zdnet first in order mode; wired is the only row with a nonzero counter, so it
		// leads in usage mode.
		adapter.reorder(null, 49, 1);
		adapter.removeNewspaper("cnet");
		String[] modes = { "az", "usage", "order" };
		// Each row holds a filter and the expected first key for az, usage and order in turn.
		String[][] expected = { { "all", "9to5mac", "wired", "zdnet" }, { "favorites", "bgr", "wired", "zdnet" }, { "tech", "9to5mac", "wired", "zdnet" } };
		try {
			for (String[] filter : expected) {
				for (int m = 0; m < modes.length; m++) {
					Newspaper.sortMode = modes[m];
					Cursor c = adapter.fetchAllNewspapersWithType(filter[0]);
					// cnet is removed, leaving 48 rows in total and 3 favourites.
					assertEquals(filter[0].equals("favorites") ? 3 : 48, c.getCount());
					String keys = keys(c);
					assertEquals(filter[0] + "/" + modes[m], filter[m + 1], keys.substring(0, keys.indexOf(' ')));
					assertFalse(keys.contains("cnet"));
				}
			}
		} finally {
			// sortMode is static, so a failing assertion would otherwise leave "order" for later
			// tests.
			Newspaper.sortMode = "az";
		}
	}

	// Job 8
	@Test
	public void incrementCounterAndTotal() {
		NewspapersDbAdapter adapter = open();
		adapter.incrementCounter("wired");
		adapter.incrementCounter("wired");
		adapter.incrementCounter("bgr");
		assertEquals("2", valueOf("wired", "counter"));
		// wired's two increments plus bgr's one sum to 3.
		assertEquals(3, adapter.getTotalCounter());
	}

	// Job 9
	@Test
	public void setFavoriteAndHasFavorites() {
		NewspapersDbAdapter adapter = open();
		// No seeded newspaper starts as a favourite.
		assertFalse(adapter.hasFavorites());
		adapter.setFavorite("wired", true);
		assertTrue(adapter.hasFavorites());
		adapter.setFavorite("wired", false);
		assertFalse(adapter.hasFavorites());
	}

	// Job 10, and job 14's look-ups
	@Test
	public void removeNewspaperAndLookUps() {
		resolver.insert(URI, row("mine"));
		NewspapersDbAdapter adapter = open();
		assertTrue(adapter.isUserAdded("mine"));
		assertFalse(adapter.isUserAdded("cnet"));
		assertFalse(adapter.isDeleted("cnet"));
		adapter.removeNewspaper("cnet");
		assertTrue(adapter.isDeleted("cnet"));
		assertTrue(adapter.exists("cnet"));
		// mine pushed zdnet to 50; removing built-in cnet keeps the row but shifts zdnet up to 49.
		assertEquals("49", valueOf("zdnet", "newspaper_order"));
		adapter.removeNewspaper("mine");
		assertFalse(adapter.exists("mine"));
		assertEquals("1", valueOf("9to5mac", "newspaper_order"));
		assertEquals("48", valueOf("zdnet", "newspaper_order"));
	}

	// Job 11: the last newspaper dragged to the top, observers told
	@Test
	public void reorderFromLastToTopNotifies() {
		NewspapersDbAdapter adapter = open();
		final boolean[] told = { false };
		// The observer is registered on the table URI, so a notification on that URI sets the
		// flag.
		resolver.registerContentObserver(URI, false, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				told[0] = true;
			}
		});
		// Passing a context is what lets reorder notify; the other tests pass null.
		assertTrue(adapter.reorder(app, 49, 1));
		assertTrue(told[0]);
		assertEquals("1", valueOf("zdnet", "newspaper_order"));
		assertEquals("2", valueOf("9to5mac", "newspaper_order"));
		// wired moves down one place from 48 to 49.
		assertEquals("49", valueOf("wired", "newspaper_order"));
	}

	// Job 11: down to the last place, down into the middle, and nothing at fp
	@Test
	public void reorderBranches() {
		NewspapersDbAdapter adapter = open();
		// Moving 9to5mac down to the last place moves every later row up by one, so anandtech
		// becomes 1.
		assertTrue(adapter.reorder(null, 1, 49));
		assertEquals("49", valueOf("9to5mac", "newspaper_order"));
		assertEquals("1", valueOf("anandtech", "newspaper_order"));
		assertTrue(adapter.reorder(null, 1, 3));
		// anandtech moves from 1 to 3, and the two rows below it move up.
		assertEquals("androidauthority arstechnica anandtech bgr", keys(resolver.query(URI, new String[] { "newspaper_key" }, "newspaper_order<=4", null, "newspaper_order")));
		// No row has place 60, so reorder returns false.
		assertFalse(adapter.reorder(null, 60, 1));
	}

	// Job 12: one step, and none past the first or last place
	@Test
	public void moveNewspaperStopsAtTheEnds() {
		NewspapersDbAdapter adapter = open();
		// Direction 1 moves up one place, swapping zdnet and wired.
		adapter.moveNewspaper("zdnet", 49, 1);
		assertEquals("48", valueOf("zdnet", "newspaper_order"));
		assertEquals("49", valueOf("wired", "newspaper_order"));
		// Direction 2 at the last place and direction 1 at the first place both leave the order
		// unchanged.
		adapter.moveNewspaper("wired", 49, 2);
		adapter.moveNewspaper("9to5mac", 1, 1);
		assertEquals("49", valueOf("wired", "newspaper_order"));
		assertEquals("1", valueOf("9to5mac", "newspaper_order"));
	}

	// Job 13: a known newspaper updated, a deleted one restored, a new one inserted at the top
	@Test
	public void bulkUpdateUpdatesRestoresAndInserts() {
		// bulkUpdate takes an Activity, so a started one is built here.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		NewspapersDbAdapter adapter = open();
		adapter.removeNewspaper("cnet");
		// Each entry is comma-separated column=value pairs keyed by newspaper_key; known keys get
		// updated, deleted ones restored, and unknown ones inserted.
		String added = adapter.bulkUpdate(activity, new ArrayList<>(Arrays.asList(
				"newspaper_key=wired,newspaper_name=Wired US",
				"newspaper_key=cnet,newspaper_name=CNET",
				"newspaper_key=newsite,newspaper_name=New Site,newspaper_url=https://new.test,newspaper_web_url=https://new.test,newspaper_type=tech")));
		// Only restored and inserted newspapers are named, in input order and joined with a comma
		// and space; the updated wired is left out.
		assertEquals("CNET, New Site", added);
		assertEquals("Wired US", valueOf("wired", "newspaper_name"));
		assertEquals("0", valueOf("cnet", "newspaper_is_deleted"));
		// cnet is restored at place 1, then newsite is inserted at 1 and pushes it to 2.
		assertEquals("2", valueOf("cnet", "newspaper_order"));
		assertEquals("1", valueOf("newsite", "newspaper_order"));
		// The inserted newspaper is made a favourite.
		assertEquals("1", valueOf("newsite", "newspaper_is_favorite"));
	}
}
