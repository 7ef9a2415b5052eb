/*
 * Maps one row of the announce table to fields and back, and builds the SQL that reads, counts,
 * marks read and trims the posts of a list. Every list id goes through getWhere and getWhereArgs,
 * which must stay paired so each placeholder gets one argument, in order. Favorites are separate
 * rows copied under a list id of 0 or below. The same class drives the actions on a post: sharing,
 * mail with an optional reply template, a call-or-message choice, and flagging posts on the site
 * from a background thread.
 */
package com.sellevik.craigslist.notification.android.models;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sellevik.android.helper.GAHelper;
import com.sellevik.android.helper.SdcardUtils;
import com.sellevik.android.helper.ShareHelper;
import com.sellevik.craigslist.notification.android.R;
import com.sellevik.craigslist.notification.android.utils.HttpHelper;
import com.sellevik.craigslist.notification.android.utils.PreferencesHelper;
import com.sellevik.craigslist.notification.android.utils.SafeActionThread;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * One post of a list. notification_id tells the list: above 0 a saved search, 0 the favorites of
 * browsed posts, -n the favorites of search n, BYCATEGORY_ID / BYFILTER_ID browsed rows.
 * Methods taking a list id also accept FAVORITE_ID for all favorites and UNREAD_ID for the unread
 * posts of every search.
 */
public class Announce {

	/**
	 * Posts kept per list by deleteOld.
	 */
	public static final int MAX_POSTS = 500;

	/**
	 * Same test as Notification.updateGlobalNotReadCount.
	 */
	static final String UNREAD = "props NOT IN (4,6) AND props < 6";

	/**
	 * Column order that loadFrom reads by index; changing one without the other shifts every
	 * field.
	 */
	static final String COLUMNS = "_id, region_id, notification_id, title, url, posted_on, body, props, extras";

	/**
	 * Digits directly before .html; getAnnounceRealId keeps the last such match in a url.
	 */
	static final Pattern REAL_ID = Pattern.compile("(\\d+)\\.html");

	/**
	 * Flag codes of the site, in the order of the flag dialog.
	 */
	static final String[] FLAG_CODES = {"15", "16", "28", "9"};

	/**
	 * Parallel to FLAG_CODES and to the labels of the flag dialog; used only for tracking and
	 * logging.
	 */
	static final String[] FLAG_NAMES = {"spam", "prohibited", "miscategorized", "best"};

	/**
	 * One callback per choice of the flag dialog, called as soon as the choice is made, before the
	 * requests to the site finish.
	 */
	public interface FlagEvent {
		public void onSpam();
		public void onProhibited();
		public void onMiscategorized();
		public void onBest();
	}

	/**
	 * Row key; save stores the insert result here, so it is -1 after a failed save.
	 */
	public long id;

	public String regionId;

	public long notificationId;

	public String title;

	public String url;

	/**
	 * Stored as posted_on, which orders the lists and drives the newer and older lookups.
	 */
	public long date;

	public String body;

	/**
	 * Bit flags: 2 the body holds an image, 4 read.
	 */
	public int props;

	public String extras;

	// Filled by the live listing only, never stored.
	public String imageURL;

	public String location;

	public String price;

	public boolean isImageInside;

	/**
	 * Expects a cursor built with COLUMNS, in that order; the getAllForListing cursor has other
	 * columns at other positions.
	 */
	public static Announce loadFrom(Cursor c) {
		Announce a = new Announce();
		a.id = c.getLong(0);
		a.regionId = c.getString(1);
		a.notificationId = c.getLong(2);
		a.title = c.getString(3);
		a.url = c.getString(4);
		a.date = c.getLong(5);
		a.body = c.getString(6);
		a.props = c.getInt(7);
		a.extras = c.getString(8);
		return a;
	}

	/**
	 * _id is left out so an insert gets a new key; the live-listing fields are not stored.
	 */
	public ContentValues getContentValuesToPersist() {
		ContentValues cv = new ContentValues();
		cv.put("region_id", regionId);
		cv.put("notification_id", notificationId);
		cv.put("title", title);
		cv.put("url", url);
		cv.put("posted_on", date);
		cv.put("body", body);
		cv.put("props", props);
		cv.put("extras", extras);
		return cv;
	}

	/**
	 * False when the list already holds this url.
	 */
	public boolean save(SQLiteDatabase db) {
		this.id = db.insert("announce", "title", getContentValuesToPersist());
		return this.id != -1;
	}

	/**
	 * Same insert as save, but the row keeps the current id as _id instead of getting a new one.
	 */
	public boolean saveWithID(SQLiteDatabase db) {
		ContentValues cv = getContentValuesToPersist();
		cv.put("_id", id);
		return db.insert("announce", "title", cv) != -1;
	}

	public boolean isRead() {
		return (props & 4) == 4;
	}

	/**
	 * The guard keeps the add from carrying into other bits: adding 4 to props 4 would give 8,
	 * clearing the read bit.
	 */
	public void setRead() {
		if (!isRead()) {
			props += 4;
		}
	}

	/**
	 * Marks this post read in every list that holds it.
	 */
	public void setAllAsRead(SQLiteDatabase db) {
		// Updates this object first, then every stored row with the same url, favorites included.
		setRead();
		setAllAsRead(db, url);
	}

	public static void setAllAsRead(SQLiteDatabase db, String url) {
		// OR with 4 sets the read bit without touching the others and changes nothing on rows
		// already read.
		db.execSQL("UPDATE announce SET props = props | 4 WHERE url = ?", new Object[] {url});
	}

	static boolean isBrowseId(long nid) {
		return nid == Notification.BYCATEGORY_ID || nid == Notification.BYFILTER_ID;
	}

	/**
	 * The list a favorite copy of this post goes to; a favorite is its own copy.
	 */
	long getFavoriteId() {
		// Browsed rows share one favorites list; search 7 maps to -7, while 0 and -7 stay as they
		// are.
		if (isBrowseId(notificationId)) {
			return Notification.FAVORITE_ID;
		}
		return notificationId > 0 ? -notificationId : notificationId;
	}

	/**
	 * True when a row with this url exists in the list that getFavoriteId picks.
	 */
	public boolean isFavorite(SQLiteDatabase db) {
		Cursor c = db.rawQuery("SELECT count(1) FROM announce WHERE url = ? AND notification_id = ?",
				new String[] {url, String.valueOf(getFavoriteId())});
		try {
			return c.moveToFirst() && c.getInt(0) > 0;
		} finally {
			c.close();
		}
	}

	public void setFavoriteAsync(final SQLiteDatabase db, final boolean isFavorite) {
		// The row values and favorite id are taken on the calling thread; the database call runs
		// later on its own thread, so the change may not be visible right after return.
		final ContentValues cv = getContentValuesToPersist();
		cv.put("notification_id", getFavoriteId());
		final String favoriteId = String.valueOf(getFavoriteId());
		new SafeActionThread(new Runnable() {
			public void run() {
				if (isFavorite) {
					db.insert("announce", "title", cv);
				} else {
					db.delete("announce", "url = ? AND notification_id = ?", new String[] {url, favoriteId});
				}
			}
		}).start();
	}

	/**
	 * The number of a post url such as http://sfbay.craigslist.org/sfc/bik/1234567890.html; other
	 * urls are their own id.
	 */
	public static String getAnnounceRealId(String url) {
		if (url == null) {
			return null;
		}
		Matcher m = REAL_ID.matcher(url);
		String result = url;
		while (m.find()) {
			result = m.group(1);
		}
		return result;
	}

	static String getWhere(long nid) {
		// Unread spans every saved search, ids above 0, and has no placeholder, so getWhereArgs
		// adds no list id for it.
		if (nid == Notification.UNREAD_ID) {
			return "notification_id > 0 AND " + UNREAD;
		} else if (nid == Notification.FAVORITE_ID) {
			// All favorites are rows at or below 0 except the browsed rows; the two placeholders
			// take BYCATEGORY_ID and BYFILTER_ID.
			return "notification_id <= 0 AND notification_id NOT IN (?, ?)";
		}
		return "notification_id = ?";
	}

	/**
	 * Arguments follow the placeholders of getWhere, then the extra values for placeholders the
	 * caller appends: list 5 with date d gives [5, d], UNREAD_ID with d gives [d].
	 */
	static String[] getWhereArgs(long nid, String... more) {
		ArrayList<String> args = new ArrayList<String>();
		if (nid == Notification.FAVORITE_ID) {
			args.add(String.valueOf(Notification.BYCATEGORY_ID));
			args.add(String.valueOf(Notification.BYFILTER_ID));
		} else if (nid != Notification.UNREAD_ID) {
			args.add(String.valueOf(nid));
		}
		Collections.addAll(args, more);
		return args.toArray(new String[args.size()]);
	}

	/**
	 * Null both when no row matches and when the query throws, which is only logged; the cursor is
	 * closed either way.
	 */
	static Announce getOne(SQLiteDatabase db, String sql, String[] args) {
		Announce result = null;
		Cursor c = null;
		try {
			c = db.rawQuery(sql, args);
			if (c.moveToFirst()) {
				result = loadFrom(c);
			}
		} catch (Throwable t) {
			Log.e("craigsnotifica", "Error loading announce", t);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return result;
	}

	public static Announce getById(long id, SQLiteDatabase db) {
		return getOne(db, "SELECT " + COLUMNS + " FROM announce WHERE _id = ?", new String[] {String.valueOf(id)});
	}

	/**
	 * Nearest post after date in the list, for stepping to the next newer one: ascending order
	 * with limit 1 picks the closest.
	 */
	public static Announce getNewerByDate(long nid, long date, SQLiteDatabase db) {
		return getOne(db, "SELECT " + COLUMNS + " FROM announce WHERE " + getWhere(nid)
				+ " AND posted_on > ? ORDER BY posted_on ASC LIMIT 1", getWhereArgs(nid, String.valueOf(date)));
	}

	/**
	 * Mirror of getNewerByDate: descending order with limit 1 picks the nearest post before date.
	 */
	public static Announce getOlderByDate(long nid, long date, SQLiteDatabase db) {
		return getOne(db, "SELECT " + COLUMNS + " FROM announce WHERE " + getWhere(nid)
				+ " AND posted_on < ? ORDER BY posted_on DESC LIMIT 1", getWhereArgs(nid, String.valueOf(date)));
	}

	/**
	 * Columns by position: _id, title, url, posted_on, props, region_id; newest first.
	 */
	public static Cursor getAllForListing(SQLiteDatabase db, long nid) {
		return db.rawQuery("SELECT _id, title, url, posted_on, props, region_id FROM announce WHERE " + getWhere(nid)
				+ " ORDER BY posted_on DESC", getWhereArgs(nid));
	}

	public static Cursor getAllIdsFromNotificationId(SQLiteDatabase db, long nid) {
		return db.rawQuery("SELECT _id, url FROM announce WHERE " + getWhere(nid) + " ORDER BY posted_on DESC",
				getWhereArgs(nid));
	}

	/**
	 * Zero both when nothing is unread and when the count fails, which is only logged.
	 */
	public static int getNotReadCount(long nid, SQLiteDatabase db) {
		int result = 0;
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT count(1) FROM announce WHERE " + getWhere(nid) + " AND " + UNREAD, getWhereArgs(nid));
			if (c.moveToFirst()) {
				result = c.getInt(0);
			}
		} catch (Throwable t) {
			Log.e("craigsnotifica", "Error counting unread of " + nid, t);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return result;
	}

	public static void markAllAsRead(long nid, SQLiteDatabase db) {
		db.execSQL("UPDATE announce SET props = props | 4 WHERE " + getWhere(nid), getWhereArgs(nid));
	}

	/**
	 * Covers every row of every list, favorites included; the where clause only skips rows already
	 * read.
	 */
	public static void markAllAsRead(SQLiteDatabase db) {
		db.execSQL("UPDATE announce SET props = props | 4 WHERE (props & 4) = 0");
	}

	public static void deleteById(String id, SQLiteDatabase db) {
		db.delete("announce", "_id = ?", new String[] {id});
	}

	public static void deleteByNotificationId(long nid, SQLiteDatabase db) {
		// With FAVORITE_ID this clears every favorite; with UNREAD_ID it deletes the unread posts
		// of all searches.
		db.delete("announce", getWhere(nid), getWhereArgs(nid));
	}

	/**
	 * Deletes the posts of the list that come from none of the regions; a whole region keeps the
	 * posts of its sub-areas.
	 */
	public static void deleteByNotificationIdRegions(long nid, ArrayList<Region> regions, SQLiteDatabase db) {
		// Starts at 0 so the OR chain is valid SQL; with no regions, NOT (0) holds for every row
		// and the whole list is deleted.
		StringBuilder keep = new StringBuilder("0");
		ArrayList<String> args = new ArrayList<String>();
		for (Region r : regions) {
			String rid = r.regionId;
			// A sub-area follows its region after a slash: region sfbay with sub-area sfc keeps
			// sfbay/sfc and anything under sfbay/sfc/.
			if (r.subRegionId != null && !"".equals(r.subRegionId)) {
				rid += "/" + r.subRegionId;
			}
			keep.append(" OR region_id = ? OR region_id LIKE ?");
			args.add(rid);
			args.add(rid + "/%");
		}
		// The list's own arguments come first, then the region pairs, matching the order of
		// placeholders in the where clause.
		db.delete("announce", getWhere(nid) + " AND NOT (" + keep + ")",
				getWhereArgs(nid, args.toArray(new String[args.size()])));
	}

	/**
	 * Keeps the MAX_POSTS newest posts of the list.
	 */
	public static void deleteOld(long nid, SQLiteDatabase db) {
		String where = getWhere(nid);
		ArrayList<String> args = new ArrayList<String>();
		Collections.addAll(args, getWhereArgs(nid));
		// The where clause appears twice, outside and in the subquery, so its arguments are added
		// twice before the limit: list 5 gives [5, 5, 500].
		Collections.addAll(args, getWhereArgs(nid, String.valueOf(MAX_POSTS)));
		db.delete("announce", where + " AND _id NOT IN (SELECT _id FROM announce WHERE " + where
				+ " ORDER BY posted_on DESC LIMIT ?)", args.toArray(new String[args.size()]));
	}

	public static void deleteByIds(Collection<Long> ids, SQLiteDatabase db) {
		// One transaction: an exception skips setTransactionSuccessful, so endTransaction rolls
		// back every delete done so far.
		db.beginTransaction();
		try {
			for (Long id : ids) {
				db.delete("announce", "_id = ?", new String[] {String.valueOf(id)});
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Deletes the urls from every saved search, and from the favorites too when asked.
	 */
	public static void deleteByUrls(Collection<String> urls, boolean isFavoritesToo, SQLiteDatabase db) {
		// Without favorites, only rows of saved searches, ids above 0, are touched; browsed rows
		// and favorites stay.
		String where = isFavoritesToo ? "url = ?" : "url = ? AND notification_id > 0";
		db.beginTransaction();
		try {
			for (String url : urls) {
				db.delete("announce", where, new String[] {url});
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public static void setAllAsReadByUrl(Collection<String> urls, boolean isFavoritesToo, SQLiteDatabase db) {
		// Same choice of rows and single transaction as deleteByUrls, setting the read bit instead
		// of deleting.
		String where = isFavoritesToo ? "url = ?" : "url = ? AND notification_id > 0";
		db.beginTransaction();
		try {
			for (String url : urls) {
				db.execSQL("UPDATE announce SET props = props | 4 WHERE " + where, new Object[] {url});
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public static String getShareString(SQLiteDatabase db, HashSet<Long> ids) {
		StringBuilder sb = new StringBuilder();
		sb.append("Hello,\n\nCheck these links:\n\n");
		// Counts only posts still found, so a missing id leaves no gap in the numbering; the order
		// is the set's iteration order.
		int idx = 1;
		for (Long id : ids) {
			Announce a = getById(id, db);
			if (a != null) {
				sb.append("#").append(idx).append(" - ").append(StringEscapeUtils.unescapeHtml(a.title))
						.append(" - ").append(a.url).append("\n\n");
				idx++;
			}
		}
		sb.append("\n\n").append("Sent from my android.");
		return sb.toString();
	}

	ShareHelper getShareHelper(Context ctx) {
		// The non-greedy match removes each tag on its own, so <b>Bike</b> gives Bike; a tag
		// broken over lines stays, since . does not match a newline.
		String description = body == null ? "" : body.replaceAll("\\<.*?\\>", "");
		return new ShareHelper(ctx, StringEscapeUtils.unescapeHtml(title), url, description,
				new ShareHelper.ShareOptions() {
					public String getSignature() {
						return "Sent from my android.";
					}

					public String[] getTags() {
						return new String[] {"craigslist"};
					}

					public String[] getBitlyCredentials() {
						return new String[] {"craigsnotifica", "BITLY_API_KEY"};
					}

					public String getPreviewImageUrl() {
						// the key of the thumbnail cache: the image of a browsed row, else the post
						return imageURL != null ? imageURL : url;
					}

					public File getPreviewTempFile() {
						return SdcardUtils.getUploadTmpFile();
					}
				});
	}

	public void shareGeneric(Activity activity, GAHelper ga) {
		getShareHelper(activity).share(ga);
	}

	void startEmail(Context ctx, String email, String text) {
		// SENDTO with a mailto uri addresses the mail; the body is added only when a template text
		// was picked.
		Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
		i.putExtra(Intent.EXTRA_SUBJECT, StringEscapeUtils.unescapeHtml(title));
		if (text != null) {
			i.putExtra(Intent.EXTRA_TEXT, text);
		}
		ctx.startActivity(Intent.createChooser(i, "Email:"));
	}

	/**
	 * Offers the saved reply templates, then opens a mail to the address. Also called off the UI
	 * thread, so the work is posted to the main looper.
	 */
	public void startEmailIntent(final LayoutInflater inflater, final String email) {
		final Context ctx = inflater.getContext();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				ArrayList<Template> templates = Template.unserializeTemplateList(new PreferencesHelper(ctx)
						.getSerializedTemplates());
				// With no saved templates the mail opens at once, without a dialog.
				if (templates.size() == 0) {
					startEmail(ctx, email, null);
					return;
				}
				// texts keeps the template order, so a clicked list position indexes the chosen
				// text directly.
				final String[] texts = new String[templates.size()];
				for (int i = 0; i < texts.length; i++) {
					texts[i] = templates.get(i).text;
				}
				View v = inflater.inflate(R.layout.template_selector, null);
				ListView lv = (ListView) v.findViewById(R.id.template_selector_list);
				lv.setAdapter(new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1, texts) {
					public View getView(int position, View convertView, ViewGroup parent) {
						// the selector is white whatever the theme
						TextView tv = (TextView) super.getView(position, convertView, parent);
						tv.setTextColor(Color.BLACK);
						return tv;
					}
				});
				// The dialog is built before the item listener is set, so the listener can dismiss
				// it.
				final AlertDialog di = new AlertDialog.Builder(ctx).setTitle("Reply with a template").setView(v)
						.setNegativeButton("No template", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								startEmail(ctx, email, null);
							}
						}).create();
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						di.dismiss();
						startEmail(ctx, email, texts[position]);
					}
				});
				di.show();
			}
		});
	}

	/**
	 * With isChoosing, a dialog first offers to call the number or to run the message action.
	 */
	void startPhoneAction(LayoutInflater inflater, final String tel, boolean isChoosing, final Runnable messageAction) {
		// Without a choice the message action runs directly and no dialog is inflated.
		if (!isChoosing) {
			messageAction.run();
			return;
		}
		final Context ctx = inflater.getContext();
		View v = inflater.inflate(R.layout.announce_click_phone, null);
		final AlertDialog di = new AlertDialog.Builder(ctx).setTitle(tel).setView(v).create();
		v.findViewById(R.id.announce_click_phone).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				di.dismiss();
				ctx.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel)));
			}
		});
		v.findViewById(R.id.announce_click_phone_sms).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				di.dismiss();
				messageAction.run();
			}
		});
		di.show();
	}

	public void startSmsIntent(final LayoutInflater inflater, final String tel, boolean isChoosing) {
		startPhoneAction(inflater, tel, isChoosing, new Runnable() {
			public void run() {
				ShareHelper sh = getShareHelper(inflater.getContext());
				sh.phone = tel;
				sh.shareSMS();
			}
		});
	}

	public void startOtherIntent(final LayoutInflater inflater, final String tel, boolean isChoosing) {
		startPhoneAction(inflater, tel, isChoosing, new Runnable() {
			public void run() {
				getShareHelper(inflater.getContext()).startMmsIntent(inflater.getContext());
			}
		});
	}

	/**
	 * The flag page of a post: its host with the post number, as
	 * http://sfbay.craigslist.org/flag/?flagCode=15&postingID=1234567890.
	 */
	static String getFlagUrl(String url, String code) {
		String host = url.substring(0, url.indexOf("/", url.indexOf("//") + 2));
		return host + "/flag/?flagCode=" + code + "&postingID=" + getAnnounceRealId(url);
	}

	/**
	 * Asks what the posts are flagged as, sends the flags to the site in the background and tells
	 * the caller, which removes the posts it lists.
	 */
	public static void flag(SQLiteDatabase db, Activity activity, LayoutInflater inflater, HashSet<String> urls,
			final GAHelper ga, final Notification notification, final FlagEvent event) {
		// Copied so the background requests work on a fixed list even if the caller's set changes
		// afterwards.
		final ArrayList<String> toFlag = new ArrayList<String>(urls);
		new AlertDialog.Builder(activity).setTitle("Flag as").setNegativeButton("Cancel", null)
				.setItems(new String[] {"Spam / overpost", "Prohibited", "Miscategorized", "Best of craigslist"},
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, final int which) {
								// which is the row picked in the dialog; it indexes the labels,
								// FLAG_NAMES and FLAG_CODES alike, so all three must keep one
								// order.
								ga.trackEvent("flag", FLAG_NAMES[which],
										notification != null ? notification.category : "", toFlag.size());
								new SafeActionThread(new Runnable() {
									public void run() {
										for (String url : toFlag) {
											// One request per post, in list order; the returned
											// status is only logged.
											HttpHelper.HttpDownload d = HttpHelper.getFromUrl(
													getFlagUrl(url, FLAG_CODES[which]), 0);
											Log.i("craigsnotifica", "Flagged " + FLAG_NAMES[which] + " [" + d.status + "] " + url);
										}
									}
								}).start();
								// Runs at once on the dialog's thread, without waiting for the
								// requests; any row past 2 counts as best.
								switch (which) {
								case 0:
									event.onSpam();
									break;
								case 1:
									event.onProhibited();
									break;
								case 2:
									event.onMiscategorized();
									break;
								default:
									event.onBest();
									break;
								}
							}
						}).create().show();
	}
}
