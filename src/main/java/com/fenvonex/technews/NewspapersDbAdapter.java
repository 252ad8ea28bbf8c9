/*
 * Keeps the app's list of news sources in a SQLite table "newspapers" and offers it both as a
 * content provider and as a direct adapter. A nested open helper creates the table and seeds it
 * from a built-in list. On upgrade it migrates old schemas while keeping each source's usage,
 * position, favorite and deletion state, then renumbers positions to 1..n. Direct methods all work
 * on the shared database field, which open() sets for adapter use and which the provider's insert,
 * query, update and delete reassign on every call. Writes keep newspaper_order gapless by shifting
 * neighbouring rows, and provider writes and reorder notify NEWSPAPERS_DB_URI so cursors from
 * query refresh.
 */
package com.fenvonex.technews;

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
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

@SuppressLint("ParserError") public class NewspapersDbAdapter extends ContentProvider {
	private static final UriMatcher URI_MATCHER;
	public static final Uri CONTENT_URI;
	/**
	 * Nine column names in the same order the query methods below request, so column indexes match
	 * those cursors.
	 */
	public static final String[] PROJECTION;
	public static final Uri NEWSPAPERS_DB_URI;
	/**
	 * Set only by the one-argument constructor; open() needs it, while provider callbacks use
	 * getContext() instead.
	 */
	private Context context;
	private NewspapersDatabaseHelper dbHelper;
	/**
	 * Shared handle used by every direct method; it is null until open() or a provider callback
	 * assigns it, so direct methods must not run before one of those.
	 */
	private SQLiteDatabase database;
	
	static{
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI("com.fenvonex.technews.NewspaperProvider", "newspapersdata.db", 1);
		URI_MATCHER.addURI("com.fenvonex.technews.NewspaperProvider", "newspapersdata.db",2);
		URI_MATCHER.addURI("com.fenvonex.technews.NewspaperProvider", "newspapersdata.db",3);
		CONTENT_URI = Uri.parse("content://com.fenvonex.technews.NewspaperProvider");
		NEWSPAPERS_DB_URI = Uri.withAppendedPath(CONTENT_URI, "newspapersdata.db");
		PROJECTION = new String[] { "_id", "newspaper_key", "newspaper_name", "newspaper_url", "newspaper_web_url", "newspaper_type", "counter", "newspaper_is_favorite", "newspaper_order"};
	}
	
	/**
	 * No-argument constructor for the provider framework, which then calls onCreate(); context
	 * stays null on this path.
	 */
	public NewspapersDbAdapter() {	}

	public NewspapersDbAdapter(Context context){
		this.context = context;
	}

	/**
	 * Owns table creation and upgrades at schema version 70 and holds the seed list; its ordering
	 * helpers take the database as a parameter so they work inside onCreate/onUpgrade and from the
	 * outer class.
	 */
	private static class NewspapersDatabaseHelper extends SQLiteOpenHelper {

		//newspapers[][]=[ key, nick, rss, web, type]
		public final String[][] NEWSPAPERS = {
				{"9to5mac", "9to5Mac", "https://9to5mac.com", "https://9to5mac.com", "tech"},
				{"anandtech", "Anandtech", "https://www.anandtech.com", "https://www.anandtech.com", "tech"},
				{"androidauthority", "Android Authority", "https://www.androidauthority.com", "https://www.androidauthority.com", "tech"},
				{"arstechnica", "Ars Technica", "https://arstechnica.com", "https://arstechnica.com", "tech"},
				{"bgr", "BGR", "https://bgr.com", "https://bgr.com", "tech"},
				{"bittech", "Bit-tech", "https://bit-tech.net", "https://bit-tech.net", "tech"},
				{"cio", "CIO", "https://www.cio.com", "https://www.cio.com", "tech"},
				{"cnet", "CNET", "https://www.cnet.com", "https://www.cnet.com", "tech"},
				{"computerworld", "Computer World", "https://www.computerworld.com", "https://www.computerworld.com", "tech"},
				{"digg", "Digg", "https://digg.com", "https://digg.com", "tech"},
				{"digitaltrends", "Digital Trends", "https://www.digitaltrends.com", "https://www.digitaltrends.com", "tech"},
				{"engadget", "Engadget", "https://www.engadget.com", "https://www.engadget.com", "tech"},
				{"eweek", "eWEEK", "https://www.eweek.com", "https://www.eweek.com", "tech"},
				{"extremetech", "ExtremeTech", "https://www.extremetech.com", "https://www.extremetech.com", "tech"},
				{"gamespot", "GameSpot", "https://www.gamespot.com", "https://www.gamespot.com", "tech"},
				{"geekwire", "GeekWire", "https://www.geekwire.com", "https://www.geekwire.com", "tech"},
				{"gizmodo", "Gizmodo", "https://gizmodo.com", "https://gizmodo.com", "tech"},
				{"googletech", "Google Tech News", "https://news.google.com/topics/CAAqJggKIiBDQkFTRWdvSUwyMHZNRGRqTVhZU0FtVnVHZ0pWVXlnQVAB?hl=en-US&gl=US&ceid=US:en", "https://news.google.com/topics/CAAqJggKIiBDQkFTRWdvSUwyMHZNRGRqTVhZU0FtVnVHZ0pWVXlnQVAB?hl=en-US&gl=US&ceid=US:en", "tech"},
				{"gsmarena", "GSMArena", "https://www.gsmarena.com", "https://www.gsmarena.com", "tech"},
				{"hackaday", "Hackaday", "https://hackaday.com", "https://hackaday.com", "tech"},
				{"informationweek", "Information Week", "https://www.informationweek.com", "https://www.informationweek.com", "tech"},
				{"infoworld", "InfoWorld", "https://www.infoworld.com", "https://www.infoworld.com", "tech"},
				{"laptopmag", "Laptop Mag", "https://www.laptopmag.com", "https://www.laptopmag.com", "tech"},
				{"lifehacker", "Lifehacker", "https://lifehacker.com", "https://lifehacker.com", "tech"},
				{"macrumors", "MacRumors", "https://www.macrumors.com", "https://www.macrumors.com", "tech"},
				{"mashable", "Mashable", "https://mashable.com", "https://mashable.com", "tech"},
				{"mobilecrunch", "MobileCrunch", "https://techcrunch.com/mobile/", "https://techcrunch.com/mobile/", "tech"},
				{"pcmag", "PC Magazine", "https://www.pcmag.com", "https://www.pcmag.com", "tech"},
				{"pcworld", "PC World", "https://www.pcworld.com", "https://www.pcworld.com", "tech"},
				{"phonearena", "Phone Arena", "https://www.phonearena.com", "https://www.phonearena.com", "tech"},
				{"phys", "Phys", "https://www.phys.org", "https://phys.org", "tech"},
				{"readwriteweb", "ReadWriteWeb", "https://readwrite.com", "https://readwrite.com", "tech"},
				{"slashdot", "Slashdot", "https://m.slashdot.org", "https://slashdot.org", "tech"},
				{"steam", "Steam", "https://store.steampowered.com", "https://store.steampowered.com", "tech"},
				{"techradar", "Tech Radar", "https://www.techradar.com", "https://www.techradar.com", "tech"},
				{"techrepublic", "Tech Republic", "https://www.techrepublic.com", "https://www.techrepublic.com", "tech"},
				{"techcrunch", "TechCrunch", "https://techcrunch.com", "https://techcrunch.com", "tech"},
				{"techhive", "TechHive", "https://www.techhive.com", "https://www.techhive.com", "tech"},
				{"techmeme", "Techmeme", "https://www.techmeme.com", "https://www.techmeme.com", "tech"},
				{"techshout", "TechShout", "https://www.techshout.com", "https://www.techshout.com", "tech"},
				{"techspot", "TechSpot", "https://www.techspot.com", "https://www.techspot.com", "tech"},
				{"ted", "TED", "https://www.ted.com", "https://www.ted.com", "tech"},
				{"thenextweb", "The Next Web", "https://thenextweb.com/", "https://thenextweb.com/", "tech"},
				{"theregister", "The Register", "https://www.theregister.co.uk", "https://www.theregister.co.uk", "tech"},
				{"theverge", "The Verge", "https://www.theverge.com", "https://www.theverge.com", "tech"},
				{"tomshardware", "Toms Hardware", "https://www.tomshardware.com", "https://www.tomshardware.com", "tech"},
				{"venturebeat", "VentureBeat", "https://venturebeat.com", "https://venturebeat.com", "tech"},
				{"wired", "Wired", "https://www.wired.com", "https://www.wired.com", "tech"},
				{"zdnet", "ZDNet", "https://www.zdnet.com", "https://www.zdnet.com", "tech"}
		};

		NewspapersDatabaseHelper(Context context) {
			super(context, "newspapersdata.db", null, 70);
		}

		/**
		 * Writes one row with every column set and returns the new row id, or -1 when SQLite
		 * rejects the insert.
		 */
		public static long insertNewspaper(SQLiteDatabase db,
				String newspaper_key, String newspaper_nick,
				String newspaper_rss_url, String newspaper_web_url,
				String newspaper_type, String addedBy, int counter,
				int order, int fav, int del) {

			newspaper_key = escapeQuotes(newspaper_key);
			ContentValues cv = new ContentValues();
			cv.put("newspaper_key", newspaper_key);
			cv.put("newspaper_name", newspaper_nick);
			cv.put("newspaper_url", newspaper_rss_url);
			cv.put("newspaper_web_url", newspaper_web_url);
			cv.put("newspaper_type", newspaper_type);
			cv.put("newspaper_addedby", addedBy);
			cv.put("counter", Integer.valueOf(counter));
			cv.put("newspaper_order", Integer.valueOf(order));
			cv.put("newspaper_is_favorite", Integer.valueOf(fav));
			cv.put("newspaper_is_deleted", Integer.valueOf(del));
			return db.insert("newspapers", null, cv);
		}

		/**
		 * Reads one row's position; simpleQueryForLong throws SQLiteDoneException when no row has
		 * the key, and toInt throws if the value is outside int range.
		 */
		private int getOrder(SQLiteDatabase db, String key) {
			SQLiteStatement stmt = db.compileStatement("SELECT newspaper_order FROM newspapers WHERE newspaper_key = ?");
			stmt.bindString(1, key);
			int order = toInt(stmt.simpleQueryForLong());
			return order;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d("NewspapersDbAdapter", "onCreate: create table newspapers (_id integer primary key autoincrement, newspaper_key text not null, newspaper_name text not null, newspaper_url text not null, newspaper_web_url text not null, newspaper_type text not null, newspaper_is_favorite integer, newspaper_is_deleted integer, newspaper_order integer, newspaper_addedby text not null, counter INTEGER);, version:" + db.getVersion());
			db.execSQL("create table newspapers (_id integer primary key autoincrement, newspaper_key text not null, newspaper_name text not null, newspaper_url text not null, newspaper_web_url text not null, newspaper_type text not null, newspaper_is_favorite integer, newspaper_is_deleted integer, newspaper_order integer, newspaper_addedby text not null, counter INTEGER);");
			// Null maps mean every seeded row takes the defaults: counter 0, order 9999, not
			// favorite, not deleted.
			bulkInsert(db, null, null, null, null);
			// Replaces the shared 9999 placeholder with positions 1..n by case-insensitive name.
			assignOrderByName(db);
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d("NewspapersDbAdapter", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			// The version checks are not exclusive, so a database at version 7 or below runs every
			// block below in turn, adding columns before later steps read them.
			if (oldVersion <= 7) {
				db.execSQL("ALTER TABLE newspapers ADD newspaper_is_favorite integer");
				db.execSQL("ALTER TABLE newspapers ADD newspaper_web_url text");
				db.execSQL("ALTER TABLE newspapers ADD newspaper_is_deleted integer");
				db.execSQL("UPDATE newspapers SET newspaper_web_url = newspaper_url");
				// Rows added by the user become visible favorites once these columns exist; their
				// web URL was copied from the feed URL just above.
				db.execSQL("UPDATE newspapers SET newspaper_is_favorite=1, newspaper_is_deleted=0 WHERE newspaper_addedby='user'");
			}

			if(oldVersion <= 8) {
				db.execSQL("ALTER TABLE newspapers ADD newspaper_order integer");
			}
			//escape special characters like apostrophe in newspaper_key and newspaper_nick
			if(oldVersion <=9){
				// Replaces apostrophes with backticks in all existing keys and names.
				db.execSQL("UPDATE newspapers SET newspaper_key = REPLACE(newspaper_key,\"'\",'`')");
				db.execSQL("UPDATE newspapers SET newspaper_name = REPLACE(newspaper_name,\"'\",'`')");
			}


			// These four maps snapshot each built-in ('app') source's state by key, so those rows
			// can be dropped and re-seeded from the current NEWSPAPERS list without losing usage,
			// position, favorite or deleted flags; user-added rows are left in place.
			Map<String, Integer> counters = new HashMap<>();
			Map<String, Integer> orders = new HashMap<>();
			Map<String, Integer> isDeleteds = new HashMap<>();
			Map<String, Integer> isFavorites = new HashMap<>();

			Cursor ci = db.query("newspapers",  new String[] { "_id", "newspaper_key", "newspaper_name", "newspaper_url", "newspaper_type", "newspaper_is_favorite", "newspaper_addedby", "counter", "newspaper_is_deleted", "newspaper_order"} , "newspaper_addedby='app'", null, null, null, null);


			if (ci.moveToFirst()) {
				do {
					String key = ci.getString(1);
					int counter = ci.getInt(7);
					int order = ci.getInt(9);
					int isDeleted = ci.getInt(8);
					int isFavorite = ci.getInt(5);
					// Databases from version 19 or earlier lose every built-in favorite here.
					if(oldVersion <= 19) isFavorite = 0;//Set all as unfav.

					counters.put(key, counter);
					orders.put(key, order);
					isDeleteds.put(key, isDeleted);
					isFavorites.put(key, isFavorite);

				} while (ci.moveToNext());
			}
			ci.close();
			// After this, sources no longer in NEWSPAPERS are gone for good, and sources new to
			// the list come back with defaults.
			db.execSQL("DELETE FROM newspapers WHERE newspaper_addedby='app'");

			bulkInsert(db, counters, orders, isDeleteds, isFavorites);
			// Example: kept positions 1, 2, 5 plus a new source at 9999 become 1, 2, 3, 4; user
			// rows take part in the renumbering.
			assignOrderByPosition(db);
		}

		public static String escapeQuotes(String text) {
			return text.replace("'", "'");
		}

		/**
		 * When counters is non-null the other three maps must hold the same keys, because a
		 * present counter makes the code unbox orders, isFavorites and isDeleteds for that key. A
		 * missing entry throws NullPointerException, and since the catch wraps the whole loop,
		 * every remaining insert is skipped.
		 */
		public void bulkInsert(SQLiteDatabase db, Map<String, Integer> counters, Map<String, Integer> orders, Map<String, Integer> isDeleteds, Map<String, Integer> isFavorites) {

			try {
				for (int i = 0; i < NEWSPAPERS.length; i++) {
					String[] settingsline = NEWSPAPERS[i];
					String key = settingsline[0];
					String nick = settingsline[1];
					String url = settingsline[2];
					String web_url= settingsline[3];
					String addedby = "app";
					String type = settingsline[4];
					int counter =0;
					// 9999 puts rows without saved state after every real position until an
					// assignOrder method renumbers them.
					int order = 9999;
					int isDeleted = 0;
					int isFavorite = 0;
					if (counters != null)
						if (counters.get(key) != null) {
							counter = counters.get(key);
							order = orders.get(key);
							isFavorite = isFavorites.get(key);
							isDeleted = isDeleteds.get(key);
						}

					// The check below skips a row only when its key is "sondakika" and
					// Build.VERSION.RELEASE is exactly "4.2.1"; every other row is inserted.
					Log.d("NewspapersDbAdapter", "bulkInsert: " + key + "|" + nick + "|" + url + "|" + web_url + "|" + type + "|" + addedby + "|" + counter + "|" + isFavorite + "|" + isDeleted);

					//If android version is 4.2.1 and key is 'sondakika', it wont be inserted.
					if((Build.VERSION.RELEASE.equals("4.2.1") && key.equals("sondakika"))){

					}
					else insertNewspaper(db, key, nick, url, web_url,  type, addedby, counter, order, isFavorite, isDeleted);


				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Numbers every row, user or built-in, deleted or not, 1..n by case-insensitive name,
		 * ignoring any old position.
		 */
		public void assignOrderByName(SQLiteDatabase db) {
			Cursor ci = db.query("newspapers", new String[] { "_id", "newspaper_key", "newspaper_order" }, null, null, null, null, "newspaper_name COLLATE NOCASE");
			if (ci.moveToFirst()) {
				int ii = 1;
				do {
					String key = ci.getString(1);
					db.execSQL("UPDATE newspapers SET newspaper_order=" + ii + " WHERE newspaper_key=? ", new Object[] { key });
					ii++;
				} while (ci.moveToNext());
			}
			ci.close();
		}

		/**
		 * Like assignOrderByName, but it sorts by the current position and uses the name only to
		 * break ties. This keeps the user's arrangement while closing gaps and places 9999 rows
		 * last, alphabetically.
		 */
		public void assignOrderByPosition(SQLiteDatabase db) {
			Cursor ci = db.query("newspapers", new String[] { "_id", "newspaper_key", "newspaper_order" }, null, null, null, null, "newspaper_order, newspaper_name COLLATE NOCASE");
			if (ci.moveToFirst()) {
				int ii = 1;
				do {
					String key = ci.getString(1);
					db.execSQL("UPDATE newspapers SET newspaper_order=" + ii + " WHERE newspaper_key=? ", new Object[] { key });
					ii++;
				} while (ci.moveToNext());
			}
			ci.close();
		}

		/**
		 * Raises every position above startAt by one; with 0, as insert and undelete use it,
		 * position 1 becomes free for the incoming row.
		 */
		public void shiftOrderUp(SQLiteDatabase db, int startAt) {
			db.execSQL("UPDATE newspapers SET newspaper_order=newspaper_order+1 WHERE newspaper_order>" + startAt);
		}

		/**
		 * Closes the gap a row leaves: it reads the row's position first, so it must run before
		 * that row is deleted, then lowers every position above it.
		 */
		public void shiftOrderDown(SQLiteDatabase db, String key) {
			int on = getOrder(db, key);
			db.execSQL("UPDATE newspapers SET newspaper_order=newspaper_order-1 WHERE newspaper_order>" + on);
		}
	}

	/**
	 * Narrows a long to int, throwing instead of wrapping; for example 2147483648 casts to
	 * -2147483648, which differs, so it throws.
	 */
	public static int toInt(long value){
		int i = (int) value;
		if (i != value) {
			throw new IllegalArgumentException(value + " cannot be cast to int without changing its value.");
		}
		return i;
	}

	/**
	 * Highest position in the table, counting rows flagged deleted, since no filter applies.
	 */
	private int getMaxOrder() {
		SQLiteStatement stmt = this.database.compileStatement("SELECT max(newspaper_order) FROM newspapers");
		return toInt(stmt.simpleQueryForLong());
	}

	/**
	 * Swaps key with a neighbour: action 1 with the row at order-1, action 2 with the row at
	 * order+1, where order must be key's current position. Moving up from 1 or down from the
	 * maximum does nothing.
	 */
	public void moveNewspaper(String key, int order, int action) {
		int no;
		int mo = getMaxOrder();
		key = escapeQuotes(key);
		if ((action == 1) && (order > 1)) {
			no = order - 1;
			// The neighbour moves first; renumbering key's row first would leave two rows at the
			// target position, and the neighbour update would then catch both. Example, moving up
			// from 3: the row at 2 becomes 3, then key becomes 2.
			this.database.execSQL("UPDATE newspapers SET newspaper_order=" + order + " WHERE newspaper_order=" + no + " ");
			this.database.execSQL("UPDATE newspapers SET newspaper_order=" + no + " WHERE newspaper_key=? ", new Object[] { key });
		} else if ((action == 2) && (order < mo)) {
			no = order + 1;
			this.database.execSQL("UPDATE newspapers SET newspaper_order=" + order + " WHERE newspaper_order=" + no + " ");
			this.database.execSQL("UPDATE newspapers SET newspaper_order=" + no + " WHERE newspaper_key=? ", new Object[] { key });
		}
	}

	/**
	 * Moves the row at position fp to position tp, parking it in a free slot past the shifted
	 * range and then closing the gaps. It returns false as soon as a step changes no row and
	 * notifies observers only on success.
	 */
	public boolean reorder(Context context, int fp, int tp) {
		int mo = getMaxOrder();
		if (fp > tp) {
			// Trace with A1 B2 C3 D4 E5, fp 4, tp 2: everything from 2 up shifts to A1 B3 C4 D5
			// E6, so the moving row now sits at fp+1.
			if (database.compileStatement("UPDATE newspapers SET newspaper_order=(newspaper_order+1) WHERE newspaper_order>=" + tp).executeUpdateDelete() < 1) return false;
			// D at 5 goes to 2: A1 D2 B3 C4 E6.
			if (database.compileStatement("UPDATE newspapers SET newspaper_order=" + tp + " WHERE newspaper_order=" + (fp + 1) + " ").executeUpdateDelete() < 1) return false;
			// Rows above the old slot come back down: E6 becomes 5, giving A1 D2 B3 C4 E5. When fp
			// was the maximum no row is above it, so zero changes is accepted only then.
			if (database.compileStatement("UPDATE newspapers SET newspaper_order=newspaper_order-1 WHERE newspaper_order>=" + (fp + 1)).executeUpdateDelete() < 1 && fp < mo) return false;
		}
		else if (mo == tp) {
			if (database.compileStatement("UPDATE newspapers SET newspaper_order=" + (tp + 1) + " WHERE newspaper_order=" + fp).executeUpdateDelete() < 1) return false;
			if (database.compileStatement("UPDATE newspapers SET newspaper_order=newspaper_order-1 WHERE newspaper_order>=" + fp + " ").executeUpdateDelete() < 1) return false;
		} else {
			// Moving down below the maximum: fp 2, tp 4 on A1..E5 frees 5 by moving E to 6, parks
			// B at 5, then drops everything from 2 up, giving A1 C2 D3 B4 E5. The first step
			// always finds a row because tp is below the maximum here.
			if (database.compileStatement("UPDATE newspapers SET newspaper_order=newspaper_order+1 WHERE newspaper_order>"  + tp).executeUpdateDelete() < 1) return false;
			if (database.compileStatement("UPDATE newspapers SET newspaper_order=" + (tp + 1) + " WHERE newspaper_order=" + fp + " ").executeUpdateDelete() < 1) return false;
			if (database.compileStatement("UPDATE newspapers SET newspaper_order=newspaper_order-1 WHERE newspaper_order>="  + fp).executeUpdateDelete() < 1) return false;
		}
		if (context != null) context.getContentResolver().notifyChange(NEWSPAPERS_DB_URI, null);
		return true;

	}

	/**
	 * Sum of every row's usage counter, deleted rows included.
	 */
	public int getTotalCounter() {
		SQLiteStatement cd = this.database.compileStatement("select sum(counter) from newspapers");
		return (int)cd.simpleQueryForLong();
	}

	/**
	 * User-added rows are deleted outright, while built-in rows are only flagged, and onUpgrade
	 * carries that flag across re-seeding. closeGap reads the row's position, so it runs before
	 * the hard delete; in the flagged case the row still exists afterwards.
	 */
	public void removeNewspaper(String key) {
		key = escapeQuotes(key);
		if (isUserAdded(key)) {
			closeGap(key);
			this.database.delete("newspapers", "newspaper_key=? ", new String[] { key });
		} else {
			this.database.execSQL("UPDATE newspapers SET newspaper_is_deleted=1 WHERE newspaper_key=? ", new Object[] { key });
			closeGap(key);
		}
	}

	/**
	 * Visible favorites, case-insensitive by name.
	 */
	public Cursor queryFavoritesByName() {
		return this.database.query("newspapers", new String[]{"_id", "newspaper_key", "newspaper_name", "newspaper_url", "newspaper_web_url", "newspaper_type", "counter", "newspaper_is_favorite", "newspaper_order" },
				"newspaper_is_favorite=? AND newspaper_is_deleted!=?", new String[] { "1", "1" }, null, null,
				"newspaper_name COLLATE NOCASE");
	}

	/**
	 * Visible favorites, most opened first (the counter raised by incrementCounter), ties broken
	 * by name.
	 */
	public Cursor queryFavoritesByUsage() {
		return this.database.query("newspapers",
				new String[] {
						"_id", "newspaper_key", "newspaper_name", "newspaper_url", "newspaper_web_url", "newspaper_type", "counter", "newspaper_is_favorite", "newspaper_order"
				}, "newspaper_is_favorite=? AND newspaper_is_deleted!=?", new String[] { "1", "1" }, null, null, "counter DESC, newspaper_name");
	}

	/**
	 * Visible favorites in the user's arranged positions.
	 */
	public Cursor queryFavoritesByOrder() {
		return database.query("newspapers",
				new String[]{"_id", "newspaper_key", "newspaper_name", "newspaper_url", "newspaper_web_url", "newspaper_type", "counter", "newspaper_is_favorite", "newspaper_order" },
				"newspaper_is_favorite=? AND newspaper_is_deleted!=?", new String[]{"1", "1"}, null, null,
				"newspaper_order COLLATE NOCASE");
	}

	/**
	 * The three queryAll methods mirror the favorite ones without the favorite condition.
	 */
	public Cursor queryAllByName() {
		return this.database
				.query("newspapers",
						new String[] {"_id", "newspaper_key", "newspaper_name", "newspaper_url", "newspaper_web_url", "newspaper_type", "counter", "newspaper_is_favorite", "newspaper_order"},
						"newspaper_is_deleted!=?", new String[] { "1" }, null, null, "newspaper_name COLLATE NOCASE");
	}

	public Cursor queryAllByUsage() {
		return this.database
				.query("newspapers",
						new String[] {"_id", "newspaper_key", "newspaper_name", "newspaper_url", "newspaper_web_url", "newspaper_type", "counter", "newspaper_is_favorite", "newspaper_order"},
						"newspaper_is_deleted!=?", new String[] { "1" }, null, null, "counter DESC, newspaper_name");
	}

	public Cursor queryAllByOrder() {
		return database.query("newspapers",
				new String[] { "_id", "newspaper_key", "newspaper_name", "newspaper_url", "newspaper_web_url", "newspaper_type", "counter", "newspaper_is_favorite", "newspaper_order" },
				"newspaper_is_deleted!=?", new String[]{"1"}, null, null, "newspaper_order COLLATE NOCASE");
	}

	/**
	 * Picks the cursor from filter and the static Newspaper.sortMode. "all" and "favorites" use
	 * the fixed queries, and any other filter is matched against newspaper_type. Sort mode "az"
	 * sorts by name, "usage" by counter, and anything else by position; filter must be non-null,
	 * since equals is called on it.
	 */
	public Cursor fetchAllNewspapersWithType(String filter) {
		Cursor cur;
		Log.d("GAZETELER_DEBUG", "fetchAllNewspapersWithType: " + filter);
		if (filter.equals("all")) {
			if (Newspaper.sortMode.equals("az")) {
				cur = queryAllByName();
			} else if (Newspaper.sortMode.equals("usage")) {
				cur = queryAllByUsage();
			} else {
				cur = queryAllByOrder();
			}
		} else if (filter.equals("favorites")) {
			if (Newspaper.sortMode.equals("az")) {
				cur = queryFavoritesByName();
			} else if (Newspaper.sortMode.equals("usage")) {
				cur = queryFavoritesByUsage();
			} else {
				cur = queryFavoritesByOrder();
			}
		} else {
			String sortBy;
			if (Newspaper.sortMode.equals("az")) {
				sortBy = "newspaper_name COLLATE NOCASE";
			} else if (Newspaper.sortMode.equals("usage")) {
				sortBy = "counter DESC, newspaper_name COLLATE NOCASE";
			} else {
				// Position first, with the name breaking ties such as several rows still at 9999.
				sortBy = "newspaper_order, newspaper_name COLLATE NOCASE";
			}
			cur = this.database.query("newspapers",
					new String[] {"_id", "newspaper_key", "newspaper_name", "newspaper_url", "newspaper_web_url", "newspaper_type", "counter", "newspaper_is_favorite", "newspaper_order"},
					"newspaper_is_deleted!=? AND newspaper_type=?", new String[] { "1", filter }, null, null, sortBy);
		}
		return cur;
	}

	@Override
	public int delete(Uri uri, String key, String[] whereArgs) {
		SQLiteDatabase db = this.database = this.dbHelper.getWritableDatabase();
		key = escapeQuotes(key);
		String w = "newspaper_key=?";
		this.dbHelper.shiftOrderDown(db, key);
		if (isUserAdded(key)) {
			db.delete("newspapers", w, new String[] { key });
		} else {
			db.execSQL("UPDATE newspapers SET newspaper_is_deleted=1 WHERE " + w, new Object[] { key });
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return 1;
	}

	/**
	 * Raises key's usage count, which the usage sorts order by, descending.
	 */
	public final void incrementCounter(String key) {
		key = escapeQuotes(key);
		this.database.execSQL("UPDATE newspapers SET counter=counter+1 WHERE newspaper_key=? ", new Object[] { key });
	}

	/**
	 * Requires an existing row with the key, because the cursor is read straight after
	 * moveToFirst.
	 */
	public boolean isUserAdded(String key) {
		Cursor cs = this.database.query("newspapers", new String[] { "newspaper_key", "newspaper_addedby"}, "newspaper_key=?", new String[] { key }, null, null, null);
		cs.moveToFirst();
		String addedBy = cs.getString(cs.getColumnIndex("newspaper_addedby"));
		cs.close();
		return addedBy.equals("user");
	}

	/**
	 * Counts the favorite flag on any row, including rows flagged deleted.
	 */
	public boolean hasFavorites() {
		Cursor cs = this.database.query("newspapers",
				new String[] {"newspaper_key"}, "newspaper_is_favorite = 1",
				null, null, null, null);
		int count = cs.getCount();
		cs.close();
		return count >= 1;
	}

	/**
	 * True only when a row with the key exists and is flagged deleted.
	 */
	public boolean isDeleted(String key) {
		Cursor cs = this.database.query("newspapers", new String[] { "newspaper_key", "newspaper_name"}, "newspaper_key=? AND newspaper_is_deleted=?", new String[] { key, "1" }, null, null, null);
		int count = cs.getCount();
		cs.close();
		return count > 0;
	}

	public boolean exists(String key) {
		Cursor cs = this.database.query("newspapers", new String[] { "newspaper_key", "newspaper_name"}, "newspaper_key=?", new String[] { key}, null, null, null);
		int count = cs.getCount();
		cs.close();
		return count > 0;
	}

	/**
	 * Adapter entry point; call it after the one-argument constructor and before any direct
	 * method, because they all use database. Returns this so calls can be chained.
	 */
	public NewspapersDbAdapter open() {
		this.dbHelper = new NewspapersDatabaseHelper(this.context);
		this.database = this.dbHelper.getWritableDatabase();
		return this;
	}

	public String escapeQuotes(String text) {
		return text.replace("'", "'");
	}

	/**
	 * Stores 1 for true and 0 for false.
	 */
	public final void setFavorite(String key, boolean isfav) {
		key = escapeQuotes(key);
		int dby = 0;
		if (isfav)dby = 1;

		this.database.execSQL("UPDATE newspapers SET newspaper_is_favorite=" + dby + " WHERE newspaper_key=? ", new Object[] { key });
	}

	/**
	 * Lowers every position above key's own unless key is already at the maximum, where nothing
	 * lies above. key must exist, or simpleQueryForLong throws.
	 */
	public void closeGap(String key) {
		int lo = getMaxOrder();
		String s = "SELECT newspaper_order FROM newspapers WHERE newspaper_key=?";
		SQLiteStatement stmt = this.database.compileStatement(s);
		stmt.bindString(1, key);
		long ro = stmt.simpleQueryForLong();
		if (ro < lo) this.database.execSQL("UPDATE newspapers SET newspaper_order=newspaper_order-1 WHERE newspaper_order>" + ro + " ");
	}

	/**
	 * Applies a list of source descriptions, each a string like
	 * "newspaper_key=x,newspaper_name=y". Tokens split on every comma and then at the first '=',
	 * so values cannot contain commas and each token needs an '='. Writes go through the content
	 * resolver so the provider's insert and update handle positions and notifications.
	 */
	public final String bulkUpdate(Activity ac, ArrayList nps) {
		String saytmp = "";
		String w = "";
		String wv = "";
		for (int i = 0; i < nps.size(); i++) {
			ContentValues cv = new ContentValues();
			String np = (String) nps.get(i);
			StringTokenizer st = new StringTokenizer(np, ",");
			boolean taninmis = false;
			boolean silinmis = false;
			String npset="UPDATE newspapers SET ";
			String nps1 = "";
			String nps2 = "";
			while (st.hasMoreTokens()) {
				String[] tmp = st.nextToken().split("=", 2);
				String key = tmp[0];
				String value = tmp[1];
				cv.put(key, value);
				// The newspaper_key token decides the case for the rest of the line, and columns
				// listed before it are treated as for an unknown row. w and wv keep the last key
				// seen and become the update's selection.
				if (key.equals("newspaper_key")) {
					taninmis = exists(value);
					silinmis = isDeleted(value);
					w = key + "=?";
					wv = value;
				}
				if ((taninmis) && (!silinmis)) {
					npset += key + "='" + value + "'" + ",";
				} else {
					nps1 += key + ",";
					nps2 += "'" + value + "'" + ",";
					// Names of new or deleted rows are collected for the return value.
					if (key.equals("newspaper_name")) saytmp += value + ", ";
				}
			}
			// taninmis=true, silinmis=false -> update
			// taninmis=true, silinmis=true -> undelete
			// taninmis=false, silinmis=false -> insert
			if ((taninmis) && (!silinmis)) {
				// Known visible row: action 3 makes update write the values as given.
				cv.put("newspaper_is_deleted", Integer.valueOf(0));
				cv.put("action", Integer.valueOf(3));
			} else if ((taninmis) && (silinmis)) {
				// Known but deleted row: action 4 makes update raise every position and put this
				// row back at 1, visible again.
				cv.put("newspaper_is_deleted", Integer.valueOf(0));
				cv.put("newspaper_order", Integer.valueOf(1));
				cv.put("action", Integer.valueOf(4));
			} else {
				// New row: it becomes a built-in favorite at position 1 with counter 0, and the
				// provider insert shifts existing positions first; continue skips the update
				// below.
				nps1 = nps1 + "newspaper_addedby,newspaper_is_favorite,newspaper_is_deleted";
				nps2 = nps2 + "'app',1,0";
				cv.put("newspaper_addedby", "app");
				cv.put("counter", Integer.valueOf(0));
				cv.put("newspaper_is_favorite", Integer.valueOf(1));
				cv.put("newspaper_is_deleted", Integer.valueOf(0));
				cv.put("newspaper_order", Integer.valueOf(1));
				ac.getContentResolver().insert(NEWSPAPERS_DB_URI, cv);
				continue;
			}
			ac.getContentResolver().update(NEWSPAPERS_DB_URI, cv, w, new String[] { wv });
		}
		// Example: "A, B, " trims to "A, B," and then loses the final comma, returning "A, B"; the
		// result is empty when no name was collected.
		saytmp = saytmp.trim();
		if (saytmp.length() > 0) {
			saytmp = saytmp.substring(0, saytmp.length() - 1);
		}
		return saytmp;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Raises all positions by one before inserting, so a row inserted with order 1 lands on
		// top without a duplicate. It throws SQLException when insert returns a non-positive id
		// such as -1.
		this.database = this.dbHelper.getWritableDatabase();
		this.dbHelper.shiftOrderUp(this.database, 0);
		long rowId = this.database.insert("newspapers", null, values);
		if (rowId > 0L) {
			getContext().getContentResolver().notifyChange(uri, null);
			return uri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public boolean onCreate() {
		// Only builds the helper; the database itself is opened by the first query, insert, update
		// or delete.
		this.dbHelper = new NewspapersDatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		this.database = this.dbHelper.getReadableDatabase();
		Cursor cursor = this.database.query("newspapers", projection, selection,
				selectionArgs, null, null, sortOrder);

		// Registers uri so the notifyChange calls in insert, update, delete and reorder refresh
		// this cursor.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	// action: 1 = move up, 2 = move down, 3 = update, 4 = undelete
	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		// values must hold an Integer under "action", or the unboxing throws. For moves, "_id"
		// holds the newspaper key and "newspaper_order" its current position. Any action value
		// notifies observers and returns 1.
		this.database = this.dbHelper.getWritableDatabase();
		int action = ((Integer) values.get("action"));
		int no;
		if (action == 1) {
			no = ((Integer) values.get("newspaper_order"));
			moveNewspaper((String) values.get("_id"), no, 1);
		}
		else if (action == 2) {
			no = ((Integer) values.get("newspaper_order"));
			moveNewspaper((String) values.get("_id"), no, 2);
		}
		else if (action == 3) {
			this.database = this.dbHelper.getReadableDatabase();
			// Removing the marker keeps it from being written, since the table has no such column.
			values.remove("action");
			this.database.update("newspapers", values, where, whereArgs);
		}
		else if (action == 4) {
			this.database = this.dbHelper.getReadableDatabase();
			values.remove("action");
			this.dbHelper.shiftOrderUp(this.database, 0);
			this.database.update("newspapers", values, where, whereArgs);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return 1;
	}
}
