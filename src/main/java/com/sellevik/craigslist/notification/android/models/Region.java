/*
 * Holds a fixed catalogue of listing areas as Region objects, with static helpers that filter,
 * look up, store and label them. getRegions builds the master list: each entry has a country, an
 * optional state, a region id and name, and optionally a sub-region with its neighborhoods. The
 * listing helpers walk that list and return distinct countries, states, ids, names and sub-region
 * values in first-seen order. A user's choice is kept as one string of '#'-separated
 * "regionId/subRegionId/neighborhoodIds" entries, read through PreferencesHelper.
 * getSerializedStringFromRegions writes that string and getRegionsFromSerializedString resolves it
 * back against the master list. equals compares Regions by the same per-entry string.
 */
package com.sellevik.craigslist.notification.android.models;

import android.content.Context;
import android.util.Log;

import com.sellevik.craigslist.notification.android.utils.PreferencesHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Plain data holder whose fields are public and mutable; every helper below reads and writes them
 * directly rather than through accessors. Implementing Cloneable lets the four-argument getRegion
 * copy a master entry before attaching a neighborhood selection to it. The copy is the shallow one
 * Object.clone makes, so a clone and its master entry share the same neighborHoods list object.
 */
public class Region implements Cloneable {
	/**
	 * A neighborhood pair attached to a sub-region entry: an id string and a display name.
	 * Region's own methods never read these fields back; the user's choice is kept apart, as a
	 * comma-separated id string in selectedNeighborHoodIds.
	 */
	public static class NHood {
		/**
		 * Both fields are public and are assigned by the constructor; the ids are strings, so any
		 * comparison against the selection string is a text comparison.
		 */
		public String id;
		public String name;

		public NHood(String id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	/**
	 * Top-level grouping. getCountries, getStates, getRegionIds and getRegionNames call equals on
	 * it for every entry they scan, so each entry in a list passed to them needs a non-null
	 * country.
	 */
	public String country;

	/**
	 * Second-level grouping. It is set on the United States and Canada entries and is null on
	 * every other country's entries in getRegions; a null state is how the listing helpers
	 * recognise countries without states.
	 */
	public String state;

	/**
	 * Key used for lookups and the first segment of the stored string. The same id can sit on
	 * several entries: under different states (memphis under arkansas, mississippi and tennessee)
	 * and on a parent entry plus its sub-region entries (sfbay has seven entries in all).
	 */
	public String regionId;
	/**
	 * Display name. It is null when the id itself is the text to show, and getRegionNames and
	 * getCaption then fall back to regionId. Sub-region entries repeat their parent's name, so it
	 * names the region, not the sub-region.
	 */
	public String regionName;

	/**
	 * Null on parent entries and set on sub-region entries. getNotSubRegions, getUniqueRegions and
	 * getRegion(regions, id) use it to tell the two kinds apart; the one-id getRegion also accepts
	 * an empty string as a parent.
	 */
	public String subRegionId;
	public String subRegionName;

	/**
	 * Neighborhoods that can be chosen inside a sub-region. The constructor builds it from its
	 * varargs, so an entry created without any NHood arguments gets an empty list, not null.
	 */
	public List<NHood> neighborHoods;

	/**
	 * Comma-separated neighborhood ids chosen by the user, for example "1,2,149". Neither
	 * constructor sets it. The four-argument getRegion sets it on a clone, and
	 * getRegionIdForPreference, getCaption and getSelectedNeighborHoodIds read it.
	 */
	public String selectedNeighborHoodIds;

	/**
	 * Full constructor for sub-region entries; passing null for subId and subRegionName makes the
	 * entry a parent instead. neighborHoods is wrapped with Arrays.asList, a fixed-size view over
	 * the varargs array, so calling add or remove on the list later throws
	 * UnsupportedOperationException.
	 */
	public Region(String country, String state, String regionId, String regionName, String subId, String subRegionName, NHood... neighborHoods) {
		this.country = country;
		this.state = state;
		this.regionId = regionId;
		this.regionName = regionName;
		this.subRegionId = subId;
		this.subRegionName = subRegionName;

		// Java passes an empty array, not null, when a varargs call gives no NHood arguments. This
		// test therefore skips the wrap only when a caller passes an explicit null array, and
		// neighborHoods then stays null.
		if (neighborHoods != null) {
			this.neighborHoods = Arrays.asList(neighborHoods);
		}
	}

	/**
	 * Parent-entry constructor. It delegates with a null sub-region id and name and no
	 * neighborhoods, which leaves neighborHoods as an empty list.
	 */
	public Region(String country, String state, String regionId, String regionName) {
		this(country, state, regionId, regionName, null, null);
	}

	/**
	 * Builds new Region objects on every call, so changes a caller makes to one returned list do
	 * not reach lists from other calls. Entries are grouped by country and state. Every sub-region
	 * entry shares its regionId with a parent entry that has no sub-region, so getRegion(regions,
	 * id) can find a parent for each sub-region's id.
	 */
	public static ArrayList<Region> getRegions() {
		// 300 is only the initial capacity; the ArrayList grows past it as entries are added.
		ArrayList<Region> result = new ArrayList<Region>(300);

		// A null name means the id doubles as the display text, as with auburn here.
		result.add(new Region("united states", "alabama", "auburn", null));
		// When the display text differs from the id, the name is given; for this entry, bham is
		// shown as birmingham.
		result.add(new Region("united states", "alabama", "bham", "birmingham"));
		result.add(new Region("united states", "alabama", "columbusga", "columbus, GA"));
		result.add(new Region("united states", "alabama", "dothan", null));
		result.add(new Region("united states", "alabama", "shoals", "florence / muscle shoals"));
		result.add(new Region("united states", "alabama", "gadsden", "gadsden-anniston"));
		result.add(new Region("united states", "alabama", "huntsville", "huntsville / decatur"));
		result.add(new Region("united states", "alabama", "mobile", null));
		result.add(new Region("united states", "alabama", "montgomery", null));
		result.add(new Region("united states", "alabama", "tuscaloosa", null));

		result.add(new Region("united states", "alaska", "anchorage", "anchorage / mat-su"));
		result.add(new Region("united states", "alaska", "fairbanks", null));
		result.add(new Region("united states", "alaska", "kenai", "kenai peninsula"));
		result.add(new Region("united states", "alaska", "juneau", "southeast alaska"));

		result.add(new Region("united states", "arizona", "flagstaff", "flagstaff / sedona"));
		result.add(new Region("united states", "arizona", "mohave", "mohave county"));
		result.add(new Region("united states", "arizona", "phoenix", null));
		// Sub-region entries repeat the parent's country, state, id and name and add a sub-region
		// id and name. getSubRegionIds and getSubRegionNames return them in the order they are
		// added here.
		result.add(new Region("united states", "arizona", "phoenix", null, "cph", "central/south phx"));
		result.add(new Region("united states", "arizona", "phoenix", null, "evl", "east valley"));
		result.add(new Region("united states", "arizona", "phoenix", null, "nph", "phx north"));
		result.add(new Region("united states", "arizona", "phoenix", null, "wvl", "west valley"));
		result.add(new Region("united states", "arizona", "prescott", null));
		result.add(new Region("united states", "arizona", "showlow", "show low"));
		result.add(new Region("united states", "arizona", "sierravista", "sierra vista"));
		result.add(new Region("united states", "arizona", "tucson", null));
		result.add(new Region("united states", "arizona", "yuma", null));

		result.add(new Region("united states", "arkansas", "fayar", "fayetteville"));
		result.add(new Region("united states", "arkansas", "fortsmith", "fort smith"));
		result.add(new Region("united states", "arkansas", "jonesboro", null));
		result.add(new Region("united states", "arkansas", "littlerock", "little rock"));
		// memphis is listed here under arkansas and again under mississippi and tennessee, with
		// different names. getRegion(regions, "memphis") returns whichever comes first, which is
		// this one. equals treats all three as the same Region because they produce the same
		// preference string.
		result.add(new Region("united states", "arkansas", "memphis", "memphis, TN"));
		result.add(new Region("united states", "arkansas", "texarkana", null));

		// Parent entry for the sfbay sub-regions below. getRegion(regions, "sfbay") resolves to
		// it, because it is the first sfbay entry with no sub-region.
		result.add(new Region("united states", "california", "sfbay", "SF bay area"));
		// Sub-regions can carry NHood objects as trailing varargs. Each NHood id is an arbitrary
		// string and does not follow the order in which the neighborhoods are listed.
		result.add(new Region("united states", "california", "sfbay", "SF bay area", "sfc", "san francisco",

		new NHood("1", "SOMA / south beach"), new NHood("2", "USF / panhandle"), new NHood("149",
				"alamo square / nopa"), new NHood("110", "bayview"), new NHood("3",
				"bernal heights"), new NHood("4", "castro / upper market"), new NHood("5",
				"cole valley / ashbury hts"), new NHood("6", "downtown / civic / van ness"),
				new NHood("7", "excelsior / outer mission"), new NHood("8", "financial district"),
				new NHood("9", "glen park"), new NHood("11", "haight ashbury"), new NHood("12",
						"hayes valley"), new NHood("13", "ingleside / SFSU / CCSF"), new NHood("14",
						"inner richmond"), new NHood("15", "inner sunset / UCSF"), new NHood("16",
								"laurel hts / presidio"), new NHood("10", "lower haight"),
				new NHood("20", "lower nob hill"), new NHood("24", "lower pac hts"),
				new NHood("17", "marina / cow hollow"), new NHood("18", "mission district"),
				new NHood("19", "nob hill"), new NHood("21", "noe valley"), new NHood("22",
						"north beach / telegraph hill"), new NHood("23", "pacific heights"),
				new NHood("164", "portola district"), new NHood("25", "potrero hill"),
				new NHood("26", "richmond / seacliff"), new NHood("27", "russian hill"),
				new NHood("28", "sunset / parkside"), new NHood("156", "tenderloin"), new NHood(
						"157", "treasure island"), new NHood("29", "twin peaks / diamond hts"),
				new NHood("118", "visitacion valley"), new NHood("114", "west portal / forest hill"),
				new NHood("30", "western addition")));

		// The other bay sub-regions have the same shape. One neighborhood name can appear under
		// two sub-regions with different ids: mountain view is 35 under sby and 81 under pen.
		result.add(new Region("united states", "california", "sfbay", "SF bay area", "sby", "south bay",

		new NHood("31", "campbell"), new NHood("32", "cupertino"),
				new NHood("33", "gilroy"), new NHood("158", "hollister"), new NHood("34",
						"los gatos"), new NHood("109", "milpitas"), new NHood("119", "morgan hill"),
				new NHood("35", "mountain view"), new NHood("36", "san jose downtown"), new NHood(
						"37", "san jose east"), new NHood("38", "san jose north"), new NHood("39",
								"san jose south"), new NHood("40", "san jose west"),
				new NHood("41", "santa clara"), new NHood("43", "saratoga"), new NHood("44",
						"sunnyvale"), new NHood("45", "willow glen / cambrian")));

		result.add(new Region("united states", "california", "sfbay", "SF bay area", "eby", "east bay",

		new NHood("46", "alameda"), new NHood("47", "albany / el cerrito"), new NHood("48",
				"berkeley"), new NHood("49", "berkeley north / hills"), new NHood("142",
				"brentwood / oakley"), new NHood("51", "concord / pleasant hill / martinez"),
				new NHood("52", "danville / san ramon"), new NHood("53",
						"dublin / pleasanton / livermore"), new NHood("112", "emeryville"),
				new NHood("154", "fairfield / vacaville"), new NHood("54",
						"fremont / union city / newark"), new NHood("55", "hayward / castro valley"),
				new NHood("56", "hercules, pinole, san pablo, el sob"), new NHood("57",
						"lafayette / orinda / moraga"), new NHood("58", "oakland downtown"),
				new NHood("59", "oakland east"), new NHood("60", "oakland hills / mills"),
				new NHood("61", "oakland lake merritt / grand"), new NHood("62",
						"oakland north / temescal"), new NHood("63",
						"oakland piedmont / montclair"), new NHood("66",
						"oakland rockridge / claremont"), new NHood("64", "oakland west"),
				new NHood("113", "pittsburg / antioch"), new NHood("65", "richmond / point / annex"),
				new NHood("67", "san leandro"), new NHood("68", "vallejo / benicia"), new NHood(
						"69", "walnut creek")));

		result.add(new Region("united states", "california", "sfbay", "SF bay area", "pen", "peninsula",

		new NHood("70", "atherton"), new NHood("71", "belmont"), new NHood("73", "brisbane"),
				new NHood("74", "burlingame"), new NHood("115", "coastside/pescadero"),
				new NHood("75", "daly city"), new NHood("76", "east palo alto"), new NHood("77",
						"foster city"), new NHood("161", "half moon bay"), new NHood("78",
						"los altos"), new NHood("79", "menlo park"), new NHood("80", "millbrae"),
				new NHood("81", "mountain view"), new NHood("82", "pacifica"),
				new NHood("83", "palo alto"), new NHood("163", "portola valley"), new NHood("84",
						"redwood city"), new NHood("85", "redwood shores"), new NHood("86",
						"san bruno"), new NHood("87", "san carlos"), new NHood("88", "san mateo"),
				new NHood("89", "south san francisco"), new NHood("162", "woodside")));

		result.add(new Region("united states", "california", "sfbay", "SF bay area", "nby", "north bay",

		new NHood("91", "corte madera"), new NHood("92", "fairfax"), new NHood("93", "greenbrae"),
				new NHood("155", "healdsburg / windsor"), new NHood("94", "kentfield / ross"),
				new NHood("152", "lake county"), new NHood("95", "larkspur"), new NHood("153",
						"mendocino county"), new NHood("96", "mill valley"), new NHood("97",
						"napa county"), new NHood("98", "novato"), new NHood("99", "petaluma"),
				new NHood("117", "rohnert pk / cotati"), new NHood("143", "russian river"),
				new NHood("101", "san anselmo"), new NHood("102", "san rafael"), new NHood("103",
						"santa rosa"), new NHood("104", "sausalito"), new NHood("105", "sebastopol"),
				new NHood("106", "sonoma"), new NHood("108", "tiburon / belvedere"), new NHood(
						"107", "west marin")));

		result.add(new Region("united states", "california", "sfbay", "SF bay area", "scz", "santa cruz",

		new NHood("144", "aptos"), new NHood("148", "boulder creek"), new NHood("145", "capitola"),
				new NHood("42", "santa cruz"), new NHood("146", "scotts valley"), new NHood("151",
						"soquel"), new NHood("147", "watsonville")));

		result.add(new Region("united states", "california", "bakersfield", null));
		result.add(new Region("united states", "california", "chico", null));
		result.add(new Region("united states", "california", "fresno", "fresno / madera"));
		result.add(new Region("united states", "california", "goldcountry", "gold country"));
		result.add(new Region("united states", "california", "hanford", "hanford-corcoran"));
		result.add(new Region("united states", "california", "humboldt", "humboldt county"));
		result.add(new Region("united states", "california", "imperial", "imperial county"));
		result.add(new Region("united states", "california", "inlandempire", "inland empire"));

		// The parent keeps regionName "los angeles" and each sub-region repeats it, so
		// getRegionNames for california lists "los angeles" once.
		result.add(new Region("united states", "california", "losangeles", "los angeles"));
		result.add(new Region("united states", "california", "losangeles", "los angeles", "wst", "westside-southbay"));
		result.add(new Region("united states", "california", "losangeles", "los angeles", "sfv", "SF valley"));
		result.add(new Region("united states", "california", "losangeles", "los angeles", "lac", "central LA"));
		result.add(new Region("united states", "california", "losangeles", "los angeles", "sgv", "san gabriel valley"));
		result.add(new Region("united states", "california", "losangeles", "los angeles", "lgb", "long beach / 562"));
		result.add(new Region("united states", "california", "losangeles", "los angeles", "ant", "antelope valley"));

		result.add(new Region("united states", "california", "mendocino", "mendocino county"));
		result.add(new Region("united states", "california", "merced", null));
		result.add(new Region("united states", "california", "modesto", null));
		result.add(new Region("united states", "california", "monterey", "monterey bay"));
		result.add(new Region("united states", "california", "orangecounty", "orange county"));
		result.add(new Region("united states", "california", "palmsprings", "palm springs"));
		result.add(new Region("united states", "california", "redding", null));
		// reno is listed under california and again under nevada; id lookups stop at this first
		// one.
		result.add(new Region("united states", "california", "reno", "reno / tahoe"));
		result.add(new Region("united states", "california", "sacramento", null));

		result.add(new Region("united states", "california", "sandiego", "san diego"));
		// csd is a sub-region id here and also a region id under south dakota. The two never
		// collide, because sub-region lookups always match the region id first.
		result.add(new Region("united states", "california", "sandiego", "san diego", "csd", "city of san diego"));
		result.add(new Region("united states", "california", "sandiego", "san diego", "nsd", "north SD county"));
		result.add(new Region("united states", "california", "sandiego", "san diego", "esd", "east SD county"));
		result.add(new Region("united states", "california", "sandiego", "san diego", "ssd", "south SD county"));

		result.add(new Region("united states", "california", "slo", "san luis obispo"));
		result.add(new Region("united states", "california", "santabarbara", "santa barbara"));
		result.add(new Region("united states", "california", "santamaria", "santa maria"));
		result.add(new Region("united states", "california", "siskiyou", "siskiyou county"));
		result.add(new Region("united states", "california", "stockton", null));
		result.add(new Region("united states", "california", "susanville", null));
		result.add(new Region("united states", "california", "ventura", "ventura county"));
		result.add(new Region("united states", "california", "visalia", "visalia-tulare"));
		result.add(new Region("united states", "california", "yubasutter", "yuba-sutter"));

		result.add(new Region("united states", "colorado", "boulder", null));
		result.add(new Region("united states", "colorado", "cosprings", "colorado springs"));
		result.add(new Region("united states", "colorado", "denver", null));
		result.add(new Region("united states", "colorado", "eastco", "eastern CO"));
		result.add(new Region("united states", "colorado", "fortcollins", "fort collins / north CO"));
		result.add(new Region("united states", "colorado", "rockies", "high rockies"));
		result.add(new Region("united states", "colorado", "pueblo", null));
		result.add(new Region("united states", "colorado", "westslope", "western slope"));

		result.add(new Region("united states", "connecticut", "newlondon", "eastern CT"));
		result.add(new Region("united states", "connecticut", "hartford", null));
		result.add(new Region("united states", "connecticut", "newhaven", "new haven"));
		result.add(new Region("united states", "connecticut", "nwct", "northwest CT"));

		result.add(new Region("united states", "delaware", "delaware", null));

		result.add(new Region("united states", "dc", "washingtondc", null));

		result.add(new Region("united states", "florida", "daytona", "daytona beach"));
		result.add(new Region("united states", "florida", "keys", "florida keys"));
		result.add(new Region("united states", "florida", "fortmyers", "ft myers / SW florida"));
		result.add(new Region("united states", "florida", "fortmyers", "ft myers / SW florida", "lee", "lee county"));
		result.add(new Region("united states", "florida", "fortmyers", "ft myers / SW florida", "chl", "charlotte co"));
		result.add(new Region("united states", "florida", "fortmyers", "ft myers / SW florida", "col", "collier co"));
		result.add(new Region("united states", "florida", "gainesville", null));
		result.add(new Region("united states", "florida", "cfl", "heartland florida"));
		result.add(new Region("united states", "florida", "jacksonville", null));
		result.add(new Region("united states", "florida", "lakeland", null));
		result.add(new Region("united states", "florida", "lakecity", "north central FL"));
		result.add(new Region("united states", "florida", "ocala", null));
		result.add(new Region("united states", "florida", "okaloosa", "okaloosa / walton"));
		result.add(new Region("united states", "florida", "orlando", null));
		result.add(new Region("united states", "florida", "panamacity", "panama city"));
		result.add(new Region("united states", "florida", "pensacola", null));
		result.add(new Region("united states", "florida", "sarasota", "sarasota-bradenton"));

		// Unlike phoenix, this parent and its sub-regions carry a display name, so getCaption
		// shows "south florida - miami / dade" rather than the ids.
		result.add(new Region("united states", "florida", "miami", "south florida"));
		result.add(new Region("united states", "florida", "miami", "south florida", "mdc", "miami / dade"));
		result.add(new Region("united states", "florida", "miami", "south florida", "brw", "broward county"));
		result.add(new Region("united states", "florida", "miami", "south florida", "pbc", "palm beach co"));

		result.add(new Region("united states", "florida", "spacecoast", "space coast"));
		result.add(new Region("united states", "florida", "staugustine", "st augustine"));
		result.add(new Region("united states", "florida", "tallahassee", null));

		result.add(new Region("united states", "florida", "tampa", "tampa bay area"));
		result.add(new Region("united states", "florida", "tampa", "tampa bay area", "hdo", "hernando co"));
		result.add(new Region("united states", "florida", "tampa", "tampa bay area", "hil", "hillsborough co"));
		result.add(new Region("united states", "florida", "tampa", "tampa bay area", "psc", "pasco co"));
		result.add(new Region("united states", "florida", "tampa", "tampa bay area", "pnl", "pinellas co"));

		result.add(new Region("united states", "florida", "treasure", "treasure coast"));

		result.add(new Region("united states", "georgia", "albanyga", "albany"));
		result.add(new Region("united states", "georgia", "athensga", "athens"));
		result.add(new Region("united states", "georgia", "atlanta", null));
		// The parent has no name and this sub-region is named "atlanta", so getCaption falls back
		// to the id for the first part and gives "atlanta - atlanta".
		result.add(new Region("united states", "georgia", "atlanta", null, "atl", "atlanta"));
		result.add(new Region("united states", "georgia", "atlanta", null, "nat", "otp north"));
		result.add(new Region("united states", "georgia", "atlanta", null, "eat", "otp east"));
		result.add(new Region("united states", "georgia", "atlanta", null, "sat", "otp south"));
		result.add(new Region("united states", "georgia", "atlanta", null, "wat", "otp west"));
		result.add(new Region("united states", "georgia", "augusta", null));
		result.add(new Region("united states", "georgia", "brunswick", null));
		result.add(new Region("united states", "georgia", "columbusga", "columbus"));
		result.add(new Region("united states", "georgia", "macon", "macon / warner robins"));
		result.add(new Region("united states", "georgia", "nwga", "northwest GA"));
		result.add(new Region("united states", "georgia", "savannah", "savannah / hinesville"));
		result.add(new Region("united states", "georgia", "statesboro", null));
		result.add(new Region("united states", "georgia", "valdosta", null));

		result.add(new Region("united states", "hawaii", "honolulu", null));

		result.add(new Region("united states", "idaho", "boise", null));
		result.add(new Region("united states", "idaho", "eastidaho", "east idaho"));
		result.add(new Region("united states", "idaho", "lewiston", "lewiston / clarkston"));
		result.add(new Region("united states", "idaho", "pullman", "pullman / moscow"));
		result.add(new Region("united states", "idaho", "spokane", "spokane / coeur d'alene"));
		result.add(new Region("united states", "idaho", "twinfalls", "twin falls"));

		result.add(new Region("united states", "illinois", "bn", "bloomington-normal"));
		result.add(new Region("united states", "illinois", "chambana", "champaign urbana"));
		result.add(new Region("united states", "illinois", "chicago", null));
		result.add(new Region("united states", "illinois", "chicago", null, "chc", "city of chicago"));
		result.add(new Region("united states", "illinois", "chicago", null, "nch", "north chicagoland"));
		result.add(new Region("united states", "illinois", "chicago", null, "wcl", "west chicagoland"));
		result.add(new Region("united states", "illinois", "chicago", null, "sox", "south chicagoland"));
		result.add(new Region("united states", "illinois", "chicago", null, "nwi", "northwest indiana"));
		result.add(new Region("united states", "illinois", "chicago", null, "nwc", "northwest suburbs"));
		result.add(new Region("united states", "illinois", "decatur", null));
		result.add(new Region("united states", "illinois", "lasalle", "la salle co"));
		result.add(new Region("united states", "illinois", "mattoon", "mattoon-charleston"));
		result.add(new Region("united states", "illinois", "peoria", null));
		result.add(new Region("united states", "illinois", "quadcities", "quad cities, IA/IL"));
		result.add(new Region("united states", "illinois", "rockford", null));
		result.add(new Region("united states", "illinois", "carbondale", "southern illinois"));
		result.add(new Region("united states", "illinois", "springfieldil", "springfield"));
		result.add(new Region("united states", "illinois", "stlouis", "st louis, MO"));
		result.add(new Region("united states", "illinois", "quincy", "western IL"));

		result.add(new Region("united states", "indiana", "bloomington", null));
		result.add(new Region("united states", "indiana", "evansville", null));
		result.add(new Region("united states", "indiana", "fortwayne", "fort wayne"));
		result.add(new Region("united states", "indiana", "indianapolis", null));
		result.add(new Region("united states", "indiana", "kokomo", null));
		result.add(new Region("united states", "indiana", "tippecanoe", "lafayette / west lafayette"));
		result.add(new Region("united states", "indiana", "muncie", "muncie / anderson"));
		result.add(new Region("united states", "indiana", "richmondin", "richmond"));
		result.add(new Region("united states", "indiana", "southbend", "south bend / michiana"));
		result.add(new Region("united states", "indiana", "terrehaute", "terre haute"));

		result.add(new Region("united states", "iowa", "ames", null));
		result.add(new Region("united states", "iowa", "cedarrapids", "cedar rapids"));
		result.add(new Region("united states", "iowa", "desmoines", "des moines"));
		result.add(new Region("united states", "iowa", "dubuque", null));
		result.add(new Region("united states", "iowa", "fortdodge", "fort dodge"));
		result.add(new Region("united states", "iowa", "iowacity", "iowa city"));
		result.add(new Region("united states", "iowa", "masoncity", "mason city"));
		result.add(new Region("united states", "iowa", "omaha", "omaha / council bluffs"));
		result.add(new Region("united states", "iowa", "quadcities", "quad cities, IA/IL"));
		result.add(new Region("united states", "iowa", "siouxcity", "sioux city"));
		result.add(new Region("united states", "iowa", "ottumwa", "southeast IA"));
		result.add(new Region("united states", "iowa", "waterloo", "waterloo / cedar falls"));

		result.add(new Region("united states", "kansas", "kansascity", "kansas city, MO"));
		result.add(new Region("united states", "kansas", "lawrence", null));
		result.add(new Region("united states", "kansas", "ksu", "manhattan"));
		result.add(new Region("united states", "kansas", "nwks", "northwest KS"));
		result.add(new Region("united states", "kansas", "salina", null));
		result.add(new Region("united states", "kansas", "seks", "southeast KS"));
		result.add(new Region("united states", "kansas", "swks", "southwest KS"));
		result.add(new Region("united states", "kansas", "topeka", null));
		result.add(new Region("united states", "kansas", "wichita", null));

		result.add(new Region("united states", "kentucky", "bgky", "bowling green"));
		result.add(new Region("united states", "kentucky", "cincinnati", "cincinnati, OH"));
		result.add(new Region("united states", "kentucky", "eastky", "eastern kentucky"));
		result.add(new Region("united states", "kentucky", "huntington", "huntington-ashland"));
		result.add(new Region("united states", "kentucky", "lexington", null));
		result.add(new Region("united states", "kentucky", "louisville", null));
		result.add(new Region("united states", "kentucky", "owensboro", null));
		result.add(new Region("united states", "kentucky", "westky", "western KY"));

		result.add(new Region("united states", "louisiana", "batonrouge", "baton rouge"));
		result.add(new Region("united states", "louisiana", "cenla", "central louisiana"));
		result.add(new Region("united states", "louisiana", "houma", null));
		result.add(new Region("united states", "louisiana", "lafayette", null));
		result.add(new Region("united states", "louisiana", "lakecharles", "lake charles"));
		result.add(new Region("united states", "louisiana", "monroe", null));
		result.add(new Region("united states", "louisiana", "neworleans", "new orleans"));
		result.add(new Region("united states", "louisiana", "shreveport", null));

		result.add(new Region("united states", "maine", "maine", null));

		result.add(new Region("united states", "maryland", "annapolis", null));
		result.add(new Region("united states", "maryland", "baltimore", null));
		result.add(new Region("united states", "maryland", "chambersburg", "cumberland valley"));
		result.add(new Region("united states", "maryland", "easternshore", "eastern shore"));
		result.add(new Region("united states", "maryland", "frederick", null));
		result.add(new Region("united states", "maryland", "smd", "southern maryland"));
		result.add(new Region("united states", "maryland", "westmd", "western maryland"));

		result.add(new Region("united states", "mass", "boston", null));
		result.add(new Region("united states", "mass", "boston", null, "gbs", "boston/camb/brook"));
		result.add(new Region("united states", "mass", "boston", null, "nwb", "northwest/merrimack"));
		result.add(new Region("united states", "mass", "boston", null, "bmw", "metro west"));
		result.add(new Region("united states", "mass", "boston", null, "nos", "north shore"));
		result.add(new Region("united states", "mass", "boston", null, "sob", "south shore"));
		result.add(new Region("united states", "mass", "capecod", "cape cod / islands"));
		result.add(new Region("united states", "mass", "southcoast", "south coast"));
		result.add(new Region("united states", "mass", "westernmass", "western massachusetts"));
		result.add(new Region("united states", "mass", "worcester", "worcester / central MA"));

		result.add(new Region("united states", "michigan", "annarbor", "ann arbor"));
		result.add(new Region("united states", "michigan", "battlecreek", "battle creek"));
		result.add(new Region("united states", "michigan", "centralmich", "central michigan"));
		result.add(new Region("united states", "michigan", "detroit", "detroit metro"));
		result.add(new Region("united states", "michigan", "detroit", "detroit metro", "mcb", "macomb co"));
		result.add(new Region("united states", "michigan", "detroit", "detroit metro", "wyn", "wayne co"));
		result.add(new Region("united states", "michigan", "detroit", "detroit metro", "okl", "oakland co"));
		result.add(new Region("united states", "michigan", "flint", null));
		result.add(new Region("united states", "michigan", "grandrapids", "grand rapids"));
		result.add(new Region("united states", "michigan", "holland", null));
		result.add(new Region("united states", "michigan", "jxn", "jackson"));
		result.add(new Region("united states", "michigan", "kalamazoo", null));
		result.add(new Region("united states", "michigan", "lansing", null));
		result.add(new Region("united states", "michigan", "monroemi", "monroe"));
		result.add(new Region("united states", "michigan", "muskegon", null));
		result.add(new Region("united states", "michigan", "nmi", "northern michigan"));
		result.add(new Region("united states", "michigan", "porthuron", "port huron"));
		result.add(new Region("united states", "michigan", "saginaw", "saginaw-midland-baycity"));
		result.add(new Region("united states", "michigan", "southbend", "south bend / michiana"));
		result.add(new Region("united states", "michigan", "swmi", "southwest michigan"));
		result.add(new Region("united states", "michigan", "thumb", "the thumb"));
		result.add(new Region("united states", "michigan", "up", "upper peninsula"));

		result.add(new Region("united states", "minnesota", "bemidji", null));
		result.add(new Region("united states", "minnesota", "brainerd", null));
		result.add(new Region("united states", "minnesota", "duluth", "duluth / superior"));
		result.add(new Region("united states", "minnesota", "fargo", "fargo / moorhead"));
		result.add(new Region("united states", "minnesota", "mankato", null));
		result.add(new Region("united states", "minnesota", "minneapolis", "minneapolis / st paul"));
		result.add(new Region("united states", "minnesota", "minneapolis", "minneapolis / st paul", "hnp", "hennepin co"));
		result.add(new Region("united states", "minnesota", "minneapolis", "minneapolis / st paul", "ram", "ramsey co"));
		result.add(new Region("united states", "minnesota", "minneapolis", "minneapolis / st paul", "ank",
				"anok/chis/isa"));
		result.add(new Region("united states", "minnesota", "minneapolis", "minneapolis / st paul", "wsh", "washington/WI"));
		result.add(new Region("united states", "minnesota", "minneapolis", "minneapolis / st paul", "dak", "dakota/scott"));
		result.add(new Region("united states", "minnesota", "minneapolis", "minneapolis / st paul", "csw", "carv/sher/wri"));
		result.add(new Region("united states", "minnesota", "rmn", "rochester"));
		result.add(new Region("united states", "minnesota", "marshall", "southwest MN"));
		result.add(new Region("united states", "minnesota", "stcloud", "st cloud"));

		result.add(new Region("united states", "mississippi", "gulfport", "gulfport / biloxi"));
		result.add(new Region("united states", "mississippi", "hattiesburg", null));
		result.add(new Region("united states", "mississippi", "jackson", null));
		result.add(new Region("united states", "mississippi", "memphis", "memphis, TN"));
		result.add(new Region("united states", "mississippi", "meridian", null));
		result.add(new Region("united states", "mississippi", "northmiss", "north mississippi"));
		result.add(new Region("united states", "mississippi", "natchez", "southwest MS"));

		result.add(new Region("united states", "missouri", "columbiamo", "columbia / jeff city"));
		result.add(new Region("united states", "missouri", "joplin", null));
		result.add(new Region("united states", "missouri", "kansascity", "kansas city"));
		result.add(new Region("united states", "missouri", "kirksville", null));
		result.add(new Region("united states", "missouri", "loz", "lake of the ozarks"));
		result.add(new Region("united states", "missouri", "semo", "southeast missouri"));
		result.add(new Region("united states", "missouri", "springfield", null));
		result.add(new Region("united states", "missouri", "stjoseph", "st joseph"));
		result.add(new Region("united states", "missouri", "stlouis", "st louis"));

		result.add(new Region("united states", "montana", "billings", null));
		result.add(new Region("united states", "montana", "bozeman", null));
		result.add(new Region("united states", "montana", "butte", null));
		result.add(new Region("united states", "montana", "greatfalls", "great falls"));
		result.add(new Region("united states", "montana", "helena", null));
		result.add(new Region("united states", "montana", "kalispell", null));
		result.add(new Region("united states", "montana", "missoula", null));
		result.add(new Region("united states", "montana", "montana", "montana (old)"));

		result.add(new Region("united states", "nebraska", "grandisland", "grand island"));
		result.add(new Region("united states", "nebraska", "lincoln", null));
		result.add(new Region("united states", "nebraska", "northplatte", "north platte"));
		result.add(new Region("united states", "nebraska", "omaha", "omaha / council bluffs"));
		result.add(new Region("united states", "nebraska", "scottsbluff", "scottsbluff / panhandle"));
		result.add(new Region("united states", "nebraska", "siouxcity", "sioux city, IA"));

		result.add(new Region("united states", "nevada", "elko", null));
		result.add(new Region("united states", "nevada", "lasvegas", "las vegas"));
		result.add(new Region("united states", "nevada", "reno", "reno / tahoe"));

		result.add(new Region("united states", "n hampshire", "nh", null));

		result.add(new Region("united states", "new jersey", "cnj", "central NJ"));
		result.add(new Region("united states", "new jersey", "jerseyshore", "jersey shore"));
		result.add(new Region("united states", "new jersey", "newjersey", "north jersey"));
		result.add(new Region("united states", "new jersey", "southjersey", "south jersey"));

		result.add(new Region("united states", "new mexico", "albuquerque", null));
		result.add(new Region("united states", "new mexico", "clovis", "clovis / portales"));
		result.add(new Region("united states", "new mexico", "farmington", null));
		result.add(new Region("united states", "new mexico", "lascruces", "las cruces"));
		result.add(new Region("united states", "new mexico", "roswell", "roswell / carlsbad"));
		result.add(new Region("united states", "new mexico", "santafe", "santa fe / taos"));

		result.add(new Region("united states", "new york", "albany", null));
		result.add(new Region("united states", "new york", "binghamton", null));
		result.add(new Region("united states", "new york", "buffalo", null));
		result.add(new Region("united states", "new york", "catskills", null));
		result.add(new Region("united states", "new york", "chautauqua", null));
		result.add(new Region("united states", "new york", "elmira", "elmira-corning"));
		result.add(new Region("united states", "new york", "fingerlakes", "finger lakes"));
		result.add(new Region("united states", "new york", "glensfalls", "glens falls"));
		result.add(new Region("united states", "new york", "hudsonvalley", "hudson valley"));
		result.add(new Region("united states", "new york", "ithaca", null));
		result.add(new Region("united states", "new york", "longisland", "long island"));

		result.add(new Region("united states", "new york", "newyork", "new york city"));
		// Of the newyork sub-regions, only this one carries neighborhoods; the sub-regions added
		// after it get empty neighborhood lists.
		result.add(new Region("united states", "new york", "newyork", "new york city", "mnh", "manhattan",

		new NHood("120", "Battery Park"), new NHood("134", "Chelsea"),
				new NHood("160", "Chinatown / Lit Italy"), new NHood("121", "Downtown"),
				new NHood("159", "East Harlem"), new NHood("129", "East Village"), new NHood("122",
						"Financial District"), new NHood("133", "Flatiron"), new NHood("132",
						"Gramercy"), new NHood("127", "Greenwich Village"), new NHood("141",
						"Harlem / Morningside"), new NHood("140", "Inwood / Wash Hts"),
				new NHood("126", "Lower East Side"), new NHood("135", "Midtown"), new NHood("136",
						"Midtown East"), new NHood("137", "Midtown West"), new NHood("131",
						"Murray Hill"), new NHood("125", "Nolita / Bowery"), new NHood("124",
						"SoHo"), new NHood("123", "TriBeCa"), new NHood("130", "Union Square"),
				new NHood("139", "Upper East Side"), new NHood("138", "Upper West Side"),
				new NHood("128", "West Village")));

		result.add(new Region("united states", "new york", "newyork", "new york city", "brk", "brooklyn"));
		result.add(new Region("united states", "new york", "newyork", "new york city", "que", "queens"));
		result.add(new Region("united states", "new york", "newyork", "new york city", "brx", "bronx"));
		result.add(new Region("united states", "new york", "newyork", "new york city", "stn", "staten island"));
		result.add(new Region("united states", "new york", "newyork", "new york city", "jsy", "new jersey"));
		result.add(new Region("united states", "new york", "newyork", "new york city", "lgi", "long island"));
		result.add(new Region("united states", "new york", "newyork", "new york city", "wch", "westchester"));
		result.add(new Region("united states", "new york", "newyork", "new york city", "fct", "fairfield"));

		result.add(new Region("united states", "new york", "oneonta", null));
		result.add(new Region("united states", "new york", "plattsburgh", "plattsburgh-adirondacks"));
		result.add(new Region("united states", "new york", "potsdam", "potsdam-canton-massena"));
		result.add(new Region("united states", "new york", "rochester", null));
		result.add(new Region("united states", "new york", "syracuse", null));
		result.add(new Region("united states", "new york", "twintiers", "twin tiers NY/PA"));
		result.add(new Region("united states", "new york", "utica", "utica-rome-oneida"));
		result.add(new Region("united states", "new york", "watertown", null));

		result.add(new Region("united states", "n carolina", "asheville", null));
		result.add(new Region("united states", "n carolina", "boone", null));
		result.add(new Region("united states", "n carolina", "charlotte", null));
		result.add(new Region("united states", "n carolina", "eastnc", "eastern NC"));
		result.add(new Region("united states", "n carolina", "fayetteville", null));
		result.add(new Region("united states", "n carolina", "greensboro", null));
		result.add(new Region("united states", "n carolina", "hickory", "hickory / lenoir"));
		result.add(new Region("united states", "n carolina", "onslow", "jacksonville"));
		result.add(new Region("united states", "n carolina", "outerbanks", "outer banks"));
		result.add(new Region("united states", "n carolina", "raleigh", "raleigh / durham / CH"));
		result.add(new Region("united states", "n carolina", "wilmington", null));
		result.add(new Region("united states", "n carolina", "winstonsalem", "winston-salem"));

		result.add(new Region("united states", "north dakota", "bismarck", null));
		result.add(new Region("united states", "north dakota", "fargo", "fargo / moorhead"));
		result.add(new Region("united states", "north dakota", "grandforks", "grand forks"));
		result.add(new Region("united states", "north dakota", "nd", "north dakota"));

		result.add(new Region("united states", "ohio", "akroncanton", "akron / canton"));
		result.add(new Region("united states", "ohio", "ashtabula", null));
		result.add(new Region("united states", "ohio", "athensohio", "athens"));
		result.add(new Region("united states", "ohio", "chillicothe", null));
		result.add(new Region("united states", "ohio", "cincinnati", null));
		result.add(new Region("united states", "ohio", "cleveland", null));
		result.add(new Region("united states", "ohio", "columbus", null));
		result.add(new Region("united states", "ohio", "dayton", "dayton / springfield"));
		result.add(new Region("united states", "ohio", "huntington", "huntington-ashland"));
		result.add(new Region("united states", "ohio", "limaohio", "lima / findlay"));
		result.add(new Region("united states", "ohio", "mansfield", null));
		result.add(new Region("united states", "ohio", "wheeling", "northern panhandle"));
		result.add(new Region("united states", "ohio", "parkersburg", "parkersburg-marietta"));
		result.add(new Region("united states", "ohio", "sandusky", null));
		result.add(new Region("united states", "ohio", "toledo", null));
		result.add(new Region("united states", "ohio", "tuscarawas", "tuscarawas co"));
		result.add(new Region("united states", "ohio", "youngstown", null));
		result.add(new Region("united states", "ohio", "zanesville", "zanesville / cambridge"));

		result.add(new Region("united states", "oklahoma", "fortsmith", "fort smith, AR"));
		result.add(new Region("united states", "oklahoma", "lawton", null));
		result.add(new Region("united states", "oklahoma", "enid", "northwest OK"));
		result.add(new Region("united states", "oklahoma", "oklahomacity", "oklahoma city"));
		result.add(new Region("united states", "oklahoma", "stillwater", null));
		result.add(new Region("united states", "oklahoma", "texoma", null));
		result.add(new Region("united states", "oklahoma", "tulsa", null));

		result.add(new Region("united states", "oregon", "bend", null));
		result.add(new Region("united states", "oregon", "corvallis", "corvallis/albany"));
		result.add(new Region("united states", "oregon", "eastoregon", "east oregon"));
		result.add(new Region("united states", "oregon", "eugene", null));
		result.add(new Region("united states", "oregon", "klamath", "klamath falls"));
		result.add(new Region("united states", "oregon", "medford", "medford-ashland"));
		result.add(new Region("united states", "oregon", "oregoncoast", "oregon coast"));
		result.add(new Region("united states", "oregon", "portland", null));
		result.add(new Region("united states", "oregon", "portland", null, "mlt", "multnomah co"));
		result.add(new Region("united states", "oregon", "portland", null, "wsc", "washington co"));
		result.add(new Region("united states", "oregon", "portland", null, "clk", "clark/cowlitz"));
		result.add(new Region("united states", "oregon", "portland", null, "clc", "clackamas co"));
		result.add(new Region("united states", "oregon", "portland", null, "nco", "north coast"));
		result.add(new Region("united states", "oregon", "portland", null, "yam", "yamhill co"));
		result.add(new Region("united states", "oregon", "portland", null, "grg", "columbia gorge"));
		result.add(new Region("united states", "oregon", "roseburg", null));
		result.add(new Region("united states", "oregon", "salem", null));

		result.add(new Region("united states", "pennsylvania", "altoona", "altoona-johnstown"));
		result.add(new Region("united states", "pennsylvania", "chambersburg", "cumberland valley"));
		result.add(new Region("united states", "pennsylvania", "erie", null));
		result.add(new Region("united states", "pennsylvania", "harrisburg", null));
		result.add(new Region("united states", "pennsylvania", "lancaster", null));
		result.add(new Region("united states", "pennsylvania", "allentown", "lehigh valley"));
		result.add(new Region("united states", "pennsylvania", "meadville", null));
		result.add(new Region("united states", "pennsylvania", "philadelphia", null));
		result.add(new Region("united states", "pennsylvania", "pittsburgh", null));
		result.add(new Region("united states", "pennsylvania", "poconos", null));
		result.add(new Region("united states", "pennsylvania", "reading", null));
		result.add(new Region("united states", "pennsylvania", "scranton", "scranton / wilkes-barre"));
		result.add(new Region("united states", "pennsylvania", "pennstate", "state college"));
		result.add(new Region("united states", "pennsylvania", "twintiers", "twin tiers NY/PA"));
		result.add(new Region("united states", "pennsylvania", "williamsport", null));
		result.add(new Region("united states", "pennsylvania", "york", null));

		result.add(new Region("united states", "rhode island", "providence", null));

		result.add(new Region("united states", "s carolina", "charleston", null));
		result.add(new Region("united states", "s carolina", "columbia", null));
		result.add(new Region("united states", "s carolina", "florencesc", "florence"));
		result.add(new Region("united states", "s carolina", "greenville", "greenville / upstate"));
		result.add(new Region("united states", "s carolina", "hiltonhead", "hilton head"));
		result.add(new Region("united states", "s carolina", "myrtlebeach", "myrtle beach"));

		result.add(new Region("united states", "south dakota", "nesd", "northeast SD"));
		result.add(new Region("united states", "south dakota", "csd", "pierre / central SD"));
		result.add(new Region("united states", "south dakota", "rapidcity", "rapid city / west SD"));
		result.add(new Region("united states", "south dakota", "siouxfalls", "sioux falls / SE SD"));
		result.add(new Region("united states", "south dakota", "sd", "south dakota"));

		result.add(new Region("united states", "tennessee", "chattanooga", null));
		result.add(new Region("united states", "tennessee", "clarksville", null));
		result.add(new Region("united states", "tennessee", "cookeville", null));
		result.add(new Region("united states", "tennessee", "jacksontn", "jackson"));
		result.add(new Region("united states", "tennessee", "knoxville", null));
		result.add(new Region("united states", "tennessee", "memphis", null));
		result.add(new Region("united states", "tennessee", "nashville", null));
		result.add(new Region("united states", "tennessee", "tricities", "tri-cities"));

		result.add(new Region("united states", "texas", "abilene", null));
		result.add(new Region("united states", "texas", "amarillo", null));
		result.add(new Region("united states", "texas", "austin", null));
		result.add(new Region("united states", "texas", "beaumont", "beaumont / port arthur"));
		result.add(new Region("united states", "texas", "brownsville", null));
		result.add(new Region("united states", "texas", "collegestation", "college station"));
		result.add(new Region("united states", "texas", "corpuschristi", "corpus christi"));
		result.add(new Region("united states", "texas", "dallas", "dallas / fort worth"));
		result.add(new Region("united states", "texas", "dallas", "dallas / fort worth", "dal", "dallas"));
		result.add(new Region("united states", "texas", "dallas", "dallas / fort worth", "ftw", "fort worth"));
		result.add(new Region("united states", "texas", "dallas", "dallas / fort worth", "mdf", "mid cities"));
		result.add(new Region("united states", "texas", "dallas", "dallas / fort worth", "ndf", "north DFW"));
		result.add(new Region("united states", "texas", "dallas", "dallas / fort worth", "sdf", "south DFW"));
		result.add(new Region("united states", "texas", "nacogdoches", "deep east texas"));
		result.add(new Region("united states", "texas", "delrio", "del rio / eagle pass"));
		result.add(new Region("united states", "texas", "elpaso", "el paso"));
		result.add(new Region("united states", "texas", "galveston", null));
		result.add(new Region("united states", "texas", "houston", null));
		result.add(new Region("united states", "texas", "killeen", "killeen / temple / ft hood"));
		result.add(new Region("united states", "texas", "laredo", null));
		result.add(new Region("united states", "texas", "lubbock", null));
		result.add(new Region("united states", "texas", "mcallen", "mcallen / edinburg"));
		result.add(new Region("united states", "texas", "odessa", "odessa / midland"));
		result.add(new Region("united states", "texas", "sanangelo", "san angelo"));
		result.add(new Region("united states", "texas", "sanantonio", "san antonio"));
		result.add(new Region("united states", "texas", "sanmarcos", "san marcos"));
		result.add(new Region("united states", "texas", "bigbend", "southwest TX"));
		result.add(new Region("united states", "texas", "texarkana", null));
		result.add(new Region("united states", "texas", "texoma", null));
		result.add(new Region("united states", "texas", "easttexas", "tyler / east TX"));
		result.add(new Region("united states", "texas", "victoriatx", "victoria"));
		result.add(new Region("united states", "texas", "waco", null));
		result.add(new Region("united states", "texas", "wichitafalls", "wichita falls"));

		result.add(new Region("united states", "utah", "logan", null));
		result.add(new Region("united states", "utah", "ogden", "ogden-clearfield"));
		result.add(new Region("united states", "utah", "provo", "provo / orem"));
		result.add(new Region("united states", "utah", "saltlakecity", "salt lake city"));
		result.add(new Region("united states", "utah", "stgeorge", "st george"));

		result.add(new Region("united states", "vermont", "burlington", null));

		result.add(new Region("united states", "virginia", "charlottesville", null));
		result.add(new Region("united states", "virginia", "danville", null));
		result.add(new Region("united states", "virginia", "easternshore", "eastern shore"));
		result.add(new Region("united states", "virginia", "fredericksburg", null));
		result.add(new Region("united states", "virginia", "norfolk", "hampton roads"));
		result.add(new Region("united states", "virginia", "harrisonburg", null));
		result.add(new Region("united states", "virginia", "lynchburg", null));
		result.add(new Region("united states", "virginia", "blacksburg", "new river valley"));
		result.add(new Region("united states", "virginia", "richmond", null));
		result.add(new Region("united states", "virginia", "roanoke", null));
		result.add(new Region("united states", "virginia", "swva", "southwest VA"));
		result.add(new Region("united states", "virginia", "winchester", null));

		result.add(new Region("united states", "washington", "bellingham", null));
		result.add(new Region("united states", "washington", "kpr", "kennewick-pasco-richland"));
		result.add(new Region("united states", "washington", "lewiston", "lewiston / clarkston"));
		result.add(new Region("united states", "washington", "moseslake", "moses lake"));
		result.add(new Region("united states", "washington", "olympic", "olympic peninsula"));
		result.add(new Region("united states", "washington", "pullman", "pullman / moscow"));
		result.add(new Region("united states", "washington", "seattle", "seattle-tacoma"));
		result.add(new Region("united states", "washington", "seattle", "seattle-tacoma", "see", "seattle"));
		result.add(new Region("united states", "washington", "seattle", "seattle-tacoma", "est", "eastside"));
		result.add(new Region("united states", "washington", "seattle", "seattle-tacoma", "sno", "snohomish co"));
		result.add(new Region("united states", "washington", "seattle", "seattle-tacoma", "kit", "kitsap co"));
		result.add(new Region("united states", "washington", "seattle", "seattle-tacoma", "tac", "tacoma"));
		result.add(new Region("united states", "washington", "seattle", "seattle-tacoma", "oly", "olympia"));
		result.add(new Region("united states", "washington", "seattle", "seattle-tacoma", "skc", "south king"));
		result.add(new Region("united states", "washington", "skagit", "skagit / island / SJI"));
		result.add(new Region("united states", "washington", "spokane", "spokane / coeur d'alene"));
		result.add(new Region("united states", "washington", "wenatchee", null));
		result.add(new Region("united states", "washington", "yakima", null));

		result.add(new Region("united states", "west virginia", "charlestonwv", "charleston"));
		result.add(new Region("united states", "west virginia", "martinsburg", "eastern panhandle"));
		result.add(new Region("united states", "west virginia", "huntington", "huntington-ashland"));
		result.add(new Region("united states", "west virginia", "morgantown", null));
		result.add(new Region("united states", "west virginia", "wheeling", "northern panhandle"));
		result.add(new Region("united states", "west virginia", "parkersburg", "parkersburg-marietta"));
		result.add(new Region("united states", "west virginia", "swv", "southern WV"));
		result.add(new Region("united states", "west virginia", "wv", "west virginia (old)"));

		result.add(new Region("united states", "wisconsin", "appleton", "appleton-oshkosh-FDL"));
		result.add(new Region("united states", "wisconsin", "duluth", "duluth / superior"));
		result.add(new Region("united states", "wisconsin", "eauclaire", "eau claire"));
		result.add(new Region("united states", "wisconsin", "greenbay", "green bay"));
		result.add(new Region("united states", "wisconsin", "janesville", null));
		result.add(new Region("united states", "wisconsin", "racine", "kenosha-racine"));
		result.add(new Region("united states", "wisconsin", "lacrosse", "la crosse"));
		result.add(new Region("united states", "wisconsin", "madison", null));
		result.add(new Region("united states", "wisconsin", "milwaukee", null));
		result.add(new Region("united states", "wisconsin", "northernwi", "northern WI"));
		result.add(new Region("united states", "wisconsin", "sheboygan", null));
		result.add(new Region("united states", "wisconsin", "wausau", null));

		result.add(new Region("united states", "wyoming", "wyoming", null));

		// The puertorico id appears here under the united states territories and again below as
		// its own country with a null state; getRegion(regions, "puertorico") finds this one
		// first.
		result.add(new Region("united states", "territories", "micronesia", "guam-micronesia"));
		result.add(new Region("united states", "territories", "puertorico", "puerto rico"));
		result.add(new Region("united states", "territories", "virgin", "U.S. virgin islands"));

		// CANADA
		result.add(new Region("canada", "alberta", "calgary", null));
		result.add(new Region("canada", "alberta", "edmonton", null));
		result.add(new Region("canada", "alberta", "ftmcmurray", "ft mcmurray"));
		result.add(new Region("canada", "alberta", "lethbridge", null));
		result.add(new Region("canada", "alberta", "hat", "medicine hat"));
		result.add(new Region("canada", "alberta", "peace", "peace river country"));
		result.add(new Region("canada", "alberta", "reddeer", "red deer"));

		result.add(new Region("canada", "brit columbia", "cariboo", null));
		result.add(new Region("canada", "brit columbia", "comoxvalley", "comox valley"));
		result.add(new Region("canada", "brit columbia", "abbotsford", "fraser valley"));
		result.add(new Region("canada", "brit columbia", "kamloops", null));
		result.add(new Region("canada", "brit columbia", "kelowna", "kelowna / okanagan"));
		result.add(new Region("canada", "brit columbia", "cranbrook", "kootenays"));
		result.add(new Region("canada", "brit columbia", "nanaimo", null));
		result.add(new Region("canada", "brit columbia", "peace", "peace river country"));
		result.add(new Region("canada", "brit columbia", "princegeorge", "prince george"));
		result.add(new Region("canada", "brit columbia", "skeena", "skeena-bulkley"));
		result.add(new Region("canada", "brit columbia", "sunshine", "sunshine coast"));
		result.add(new Region("canada", "brit columbia", "vancouver", null));
		result.add(new Region("canada", "brit columbia", "victoria", null));
		result.add(new Region("canada", "brit columbia", "whistler", null));

		result.add(new Region("canada", "manitoba", "winnipeg", null));

		result.add(new Region("canada", "n brunswick", "newbrunswick", null));

		result.add(new Region("canada", "newf & lab", "newfoundland", null));

		result.add(new Region("canada", "nova scotia", "halifax", null));

		result.add(new Region("canada", "ontario", "barrie", null));
		result.add(new Region("canada", "ontario", "belleville", null));
		result.add(new Region("canada", "ontario", "brantford", "brantford-woodstock"));
		result.add(new Region("canada", "ontario", "chatham", "chatham-kent"));
		result.add(new Region("canada", "ontario", "cornwall", null));
		result.add(new Region("canada", "ontario", "guelph", null));
		result.add(new Region("canada", "ontario", "hamilton", "hamilton-burlington"));
		result.add(new Region("canada", "ontario", "kingston", null));
		result.add(new Region("canada", "ontario", "kitchener", "kitchener-waterloo-cambridge"));
		result.add(new Region("canada", "ontario", "londonon", "london"));
		result.add(new Region("canada", "ontario", "niagara", "niagara region"));
		result.add(new Region("canada", "ontario", "ottawa", "ottawa-hull-gatineau"));
		result.add(new Region("canada", "ontario", "owensound", "owen sound"));
		result.add(new Region("canada", "ontario", "peterborough", null));
		result.add(new Region("canada", "ontario", "sarnia", null));
		result.add(new Region("canada", "ontario", "soo", "sault ste marie"));
		result.add(new Region("canada", "ontario", "sudbury", null));
		result.add(new Region("canada", "ontario", "thunderbay", "thunder bay"));
		result.add(new Region("canada", "ontario", "toronto", null));
		result.add(new Region("canada", "ontario", "windsor", null));

		result.add(new Region("canada", "pei", "pei", null));

		result.add(new Region("canada", "quebec", "montreal", null));
		result.add(new Region("canada", "quebec", "ottawa", "ottawa-hull-gatineau"));
		result.add(new Region("canada", "quebec", "quebec", "quebec city"));
		result.add(new Region("canada", "quebec", "saguenay", null));
		result.add(new Region("canada", "quebec", "sherbrooke", null));
		result.add(new Region("canada", "quebec", "troisrivieres", "trois-rivieres"));

		result.add(new Region("canada", "saskatchwn", "regina", null));
		result.add(new Region("canada", "saskatchwn", "saskatoon", null));

		// and the rest!

		result.add(new Region("puerto rico", null, "puertorico", null));
		// Entries outside the United States and Canada, like this one and the puerto rico entry
		// above it, have a null state. getStates returns an empty array for these countries, and
		// getRegionIds and getRegionNames are asked for them with a null state.
		result.add(new Region("bangladesh", null, "bangladesh", null));
		result.add(new Region("china", null, "beijing", null));
		result.add(new Region("china", null, "chengdu", null));
		result.add(new Region("china", null, "chongqing", null));
		result.add(new Region("china", null, "dalian", null));
		result.add(new Region("china", null, "guangzhou", null));
		result.add(new Region("china", null, "hangzhou", null));
		result.add(new Region("china", null, "hongkong", "hong kong"));
		result.add(new Region("china", null, "nanjing", null));
		result.add(new Region("china", null, "shanghai", null));
		result.add(new Region("china", null, "shenyang", null));
		result.add(new Region("china", null, "shenzhen", null));
		result.add(new Region("china", null, "wuhan", null));
		result.add(new Region("china", null, "xian", "xi'an"));

		result.add(new Region("india", null, "ahmedabad", null));
		result.add(new Region("india", null, "bangalore", null));
		result.add(new Region("india", null, "bhubaneswar", null));
		result.add(new Region("india", null, "chandigarh", null));
		result.add(new Region("india", null, "chennai", "chennai (madras)"));
		result.add(new Region("india", null, "delhi", null));
		result.add(new Region("india", null, "goa", null));
		result.add(new Region("india", null, "hyderabad", null));
		result.add(new Region("india", null, "indore", null));
		result.add(new Region("india", null, "jaipur", null));
		result.add(new Region("india", null, "kerala", null));
		result.add(new Region("india", null, "kolkata", "kolkata (calcutta)"));
		result.add(new Region("india", null, "lucknow", null));
		result.add(new Region("india", null, "mumbai", null));
		result.add(new Region("india", null, "pune", null));
		result.add(new Region("india", null, "surat", "surat surat"));

		result.add(new Region("indonesia", null, "jakarta", null));

		result.add(new Region("iran", null, "tehran", null));

		result.add(new Region("iraq", null, "baghdad", null));

		result.add(new Region("israel", null, "haifa", null));
		result.add(new Region("israel", null, "jerusalem", null));
		result.add(new Region("israel", null, "telaviv", "tel aviv"));

		result.add(new Region("japan", null, "fukuoka", null));
		result.add(new Region("japan", null, "hiroshima", null));
		result.add(new Region("japan", null, "nagoya", null));
		result.add(new Region("japan", null, "okinawa", null));
		result.add(new Region("japan", null, "osaka", "osaka-kobe-kyoto"));
		result.add(new Region("japan", null, "sapporo", null));
		result.add(new Region("japan", null, "sendai", null));
		result.add(new Region("japan", null, "tokyo", null));

		result.add(new Region("korea", null, "seoul", null));

		result.add(new Region("kuwait", null, "kuwait", null));

		result.add(new Region("lebanon", null, "beirut", null));

		result.add(new Region("malaysia", null, "malaysia", null));

		result.add(new Region("pakistan", null, "pakistan", null));

		result.add(new Region("philippines", null, "bacolod", null));
		result.add(new Region("philippines", null, "naga", "bicol region"));
		result.add(new Region("philippines", null, "cdo", "cagayan de oro"));
		result.add(new Region("philippines", null, "cebu", null));
		result.add(new Region("philippines", null, "davaocity", "davao city"));
		result.add(new Region("philippines", null, "iloilo", null));
		result.add(new Region("philippines", null, "manila", null));
		result.add(new Region("philippines", null, "pampanga", null));
		result.add(new Region("philippines", null, "zamboanga", null));

		result.add(new Region("singapore", null, "singapore", null));

		result.add(new Region("taiwan", null, "taipei", null));

		result.add(new Region("thailand", null, "bangkok", null));

		result.add(new Region("turkey", null, "istanbul", null));

		result.add(new Region("UAE", null, "dubai", null));

		result.add(new Region("vietnam", null, "vietnam", null));

		result.add(new Region("west bank", null, "ramallah", null));

		// oceania!

		result.add(new Region("australia", null, "adelaide", null));
		result.add(new Region("australia", null, "brisbane", null));
		result.add(new Region("australia", null, "cairns", null));
		result.add(new Region("australia", null, "canberra", null));
		result.add(new Region("australia", null, "darwin", null));
		result.add(new Region("australia", null, "goldcoast", "gold coast"));
		result.add(new Region("australia", null, "melbourne", null));
		result.add(new Region("australia", null, "ntl", "newcastle, NSW"));
		result.add(new Region("australia", null, "perth", null));
		result.add(new Region("australia", null, "sydney", null));
		result.add(new Region("australia", null, "hobart", "tasmania"));
		result.add(new Region("australia", null, "wollongong", null));

		result.add(new Region("new zealand", null, "auckland", null));
		result.add(new Region("new zealand", null, "christchurch", null));
		result.add(new Region("new zealand", null, "dunedin", null));
		result.add(new Region("new zealand", null, "wellington", null));

		// south america

		result.add(new Region("argentina", null, "buenosaires", null));

		result.add(new Region("bolivia", null, "lapaz", null));

		result.add(new Region("brazil", null, "belohorizonte", "belo horizonte"));
		result.add(new Region("brazil", null, "brasilia", null));
		result.add(new Region("brazil", null, "curitiba", null));
		result.add(new Region("brazil", null, "fortaleza", null));
		result.add(new Region("brazil", null, "portoalegre", "porto alegre"));
		result.add(new Region("brazil", null, "recife", null));
		result.add(new Region("brazil", null, "rio", "rio de janeiro"));
		result.add(new Region("brazil", null, "salvador", "salvador, bahia"));
		result.add(new Region("brazil", null, "saopaulo", "sao paulo"));

		result.add(new Region("chile", null, "santiago", null));

		result.add(new Region("colombia", null, "colombia", null));

		result.add(new Region("costa rica", null, "costarica", null));

		result.add(new Region("dominican", null, "santodomingo", null));

		result.add(new Region("ecuador", null, "quito", null));

		result.add(new Region("el salvador", null, "elsalvador", null));

		result.add(new Region("guatemala", null, "guatemala", null));

		result.add(new Region("mexico", null, "acapulco", null));
		result.add(new Region("mexico", null, "bajasur", "baja california sur"));
		result.add(new Region("mexico", null, "chihuahua", null));
		result.add(new Region("mexico", null, "juarez", "ciudad juarez"));
		result.add(new Region("mexico", null, "guadalajara", null));
		result.add(new Region("mexico", null, "guanajuato", null));
		result.add(new Region("mexico", null, "hermosillo", null));
		result.add(new Region("mexico", null, "mazatlan", null));
		result.add(new Region("mexico", null, "mexicocity", "mexico city"));
		result.add(new Region("mexico", null, "monterrey", null));
		result.add(new Region("mexico", null, "oaxaca", null));
		result.add(new Region("mexico", null, "puebla", null));
		result.add(new Region("mexico", null, "pv", "puerto vallarta"));
		result.add(new Region("mexico", null, "tijuana", null));
		result.add(new Region("mexico", null, "veracruz", null));
		result.add(new Region("mexico", null, "yucatan", null));

		result.add(new Region("panama", null, "panama", null));

		result.add(new Region("peru", null, "lima", null));

		result.add(new Region("uruguay", null, "montevideo", null));

		result.add(new Region("venezuela", null, "caracas", null));

		// africa

		result.add(new Region("egypt", null, "cairo", null));

		result.add(new Region("ethiopia", null, "addisababa", null));

		result.add(new Region("ghana", null, "accra", null));

		result.add(new Region("kenya", null, "kenya", null));

		result.add(new Region("morocco", null, "casablanca", null));

		result.add(new Region("south africa", null, "capetown", "cape town"));
		result.add(new Region("south africa", null, "durban", null));
		result.add(new Region("south africa", null, "johannesburg", null));
		result.add(new Region("south africa", null, "pretoria", null));

		result.add(new Region("tunisia", null, "tunis", null));

		// europe

		result.add(new Region("austria", null, "vienna", null));

		result.add(new Region("belgium", null, "brussels", null));

		result.add(new Region("bulgaria", null, "bulgaria", null));

		result.add(new Region("croatia", null, "zagreb", null));

		result.add(new Region("czech repub", null, "prague", null));

		result.add(new Region("denmark", null, "copenhagen", null));

		result.add(new Region("finland", null, "helsinki", null));

		result.add(new Region("france", null, "bordeaux", null));
		result.add(new Region("france", null, "rennes", "brittany"));
		result.add(new Region("france", null, "grenoble", null));
		result.add(new Region("france", null, "lille", null));
		result.add(new Region("france", null, "loire", "loire valley"));
		result.add(new Region("france", null, "lyon", null));
		result.add(new Region("france", null, "marseilles", "marseille"));
		result.add(new Region("france", null, "montpellier", null));
		result.add(new Region("france", null, "cotedazur", "nice / cote d'azur"));
		result.add(new Region("france", null, "rouen", "normandy"));
		result.add(new Region("france", null, "paris", null));
		result.add(new Region("france", null, "strasbourg", null));
		result.add(new Region("france", null, "toulouse", null));

		result.add(new Region("germany", null, "berlin", null));
		result.add(new Region("germany", null, "bremen", null));
		result.add(new Region("germany", null, "cologne", null));
		result.add(new Region("germany", null, "dresden", null));
		result.add(new Region("germany", null, "dusseldorf", null));
		result.add(new Region("germany", null, "essen", "essen / ruhr"));
		result.add(new Region("germany", null, "frankfurt", null));
		result.add(new Region("germany", null, "hamburg", null));
		result.add(new Region("germany", null, "hannover", null));
		result.add(new Region("germany", null, "heidelberg", null));
		result.add(new Region("germany", null, "kaiserslautern", null));
		result.add(new Region("germany", null, "leipzig", null));
		result.add(new Region("germany", null, "munich", null));
		result.add(new Region("germany", null, "nuremberg", null));
		result.add(new Region("germany", null, "stuttgart", null));

		result.add(new Region("great britain", null, "aberdeen", null));
		result.add(new Region("great britain", null, "bath", null));
		result.add(new Region("great britain", null, "belfast", null));
		result.add(new Region("great britain", null, "birmingham", "birmingham / west mids"));
		result.add(new Region("great britain", null, "brighton", null));
		result.add(new Region("great britain", null, "bristol", null));
		result.add(new Region("great britain", null, "cambridge", "cambridge, UK"));
		result.add(new Region("great britain", null, "cardiff", "cardiff / wales"));
		result.add(new Region("great britain", null, "coventry", null));
		result.add(new Region("great britain", null, "derby", null));
		result.add(new Region("great britain", null, "devon", "devon & cornwall"));
		result.add(new Region("great britain", null, "dundee", null));
		result.add(new Region("great britain", null, "norwich", "east anglia"));
		result.add(new Region("great britain", null, "eastmids", "east midlands"));
		result.add(new Region("great britain", null, "edinburgh", null));
		result.add(new Region("great britain", null, "essex", null));
		result.add(new Region("great britain", null, "glasgow", null));
		result.add(new Region("great britain", null, "hampshire", null));
		result.add(new Region("great britain", null, "kent", null));
		result.add(new Region("great britain", null, "leeds", null));
		result.add(new Region("great britain", null, "liverpool", null));
		result.add(new Region("great britain", null, "london", null));
		result.add(new Region("great britain", null, "manchester", null));
		result.add(new Region("great britain", null, "newcastle", "newcastle / NE england"));
		result.add(new Region("great britain", null, "nottingham", null));
		result.add(new Region("great britain", null, "oxford", null));
		result.add(new Region("great britain", null, "sheffield", null));

		result.add(new Region("greece", null, "athens", null));

		result.add(new Region("hungary", null, "budapest", null));

		result.add(new Region("iceland", null, "reykjavik", null));

		result.add(new Region("ireland", null, "dublin", null));

		result.add(new Region("italy", null, "bologna", null));
		result.add(new Region("italy", null, "florence", "florence / tuscany"));
		result.add(new Region("italy", null, "genoa", null));
		result.add(new Region("italy", null, "milan", null));
		result.add(new Region("italy", null, "naples", "napoli / campania"));
		result.add(new Region("italy", null, "perugia", null));
		result.add(new Region("italy", null, "rome", null));
		result.add(new Region("italy", null, "sardinia", null));
		result.add(new Region("italy", null, "sicily", "sicilia"));
		result.add(new Region("italy", null, "torino", null));
		result.add(new Region("italy", null, "venice", "venice / veneto"));

		result.add(new Region("luxembourg", null, "luxembourg", null));

		result.add(new Region("netherlands", null, "amsterdam", null));

		result.add(new Region("norway", null, "oslo", null));

		result.add(new Region("poland", null, "warsaw", null));

		result.add(new Region("portugal", null, "faro", "faro / algarve"));
		result.add(new Region("portugal", null, "lisbon", null));
		result.add(new Region("portugal", null, "porto", null));

		result.add(new Region("romania", null, "bucharest", null));

		result.add(new Region("russia", null, "moscow", null));
		result.add(new Region("russia", null, "stpetersburg", "st petersburg"));

		result.add(new Region("spain", null, "alicante", null));
		result.add(new Region("spain", null, "baleares", null));
		result.add(new Region("spain", null, "barcelona", null));
		result.add(new Region("spain", null, "bilbao", null));
		result.add(new Region("spain", null, "cadiz", null));
		result.add(new Region("spain", null, "canarias", null));
		result.add(new Region("spain", null, "granada", null));
		result.add(new Region("spain", null, "madrid", null));
		result.add(new Region("spain", null, "malaga", null));
		result.add(new Region("spain", null, "sevilla", null));
		result.add(new Region("spain", null, "valencia", null));

		result.add(new Region("sweden", null, "stockholm", null));

		result.add(new Region("switzerland", null, "basel", null));
		result.add(new Region("switzerland", null, "bern", null));
		result.add(new Region("switzerland", null, "geneva", null));
		result.add(new Region("switzerland", null, "lausanne", null));
		result.add(new Region("switzerland", null, "zurich", null));

		result.add(new Region("ukraine", null, "ukraine", null));

		result.add(new Region("nicaragua", null, "managua", null));

		// Sub-regions for washingtondc, honolulu, vancouver and toronto are added at the end, far
		// from their parent entries earlier in the list. The lookups scan the whole list, so
		// position does not affect what they find, but the sub-region helpers return these in the
		// order they are added here.
		result.add(new Region("united states", "dc", "washingtondc", null, "doc", "district of columbia"));
		result.add(new Region("united states", "dc", "washingtondc", null, "nva", "northen virginia"));
		result.add(new Region("united states", "dc", "washingtondc", null, "mld", "maryland"));

		result.add(new Region("united states", "hawaii", "honolulu", null, "oah", "oahu"));
		result.add(new Region("united states", "hawaii", "honolulu", null, "big", "big island"));
		result.add(new Region("united states", "hawaii", "honolulu", null, "mau", "maui"));
		result.add(new Region("united states", "hawaii", "honolulu", null, "kau", "kauai"));
		result.add(new Region("united states", "hawaii", "honolulu", null, "mol", "molokai"));

		// The sub-region van has the same text as its region id; it is still a sub-region entry,
		// because only subRegionId decides that.
		result.add(new Region("canada", "brit columbia", "vancouver", null, "van", "vancouver"));
		result.add(new Region("canada", "brit columbia", "vancouver", null, "nvn", "north shore"));
		result.add(new Region("canada", "brit columbia", "vancouver", null, "bnc", "burnaby/newwest"));
		result.add(new Region("canada", "brit columbia", "vancouver", null, "rds", "delta/surrey/langley"));
		result.add(new Region("canada", "brit columbia", "vancouver", null, "pml", "tricities/pitt/maple"));
		result.add(new Region("canada", "brit columbia", "vancouver", null, "rch", "richmond"));

		result.add(new Region("canada", "ontario", "toronto", null, "tor", "city of toronto"));
		result.add(new Region("canada", "ontario", "toronto", null, "drh", "durham region"));
		result.add(new Region("canada", "ontario", "toronto", null, "yrk", "york region"));
		result.add(new Region("canada", "ontario", "toronto", null, "bra", "brampton"));
		result.add(new Region("canada", "ontario", "toronto", null, "oak", "oakville"));
		result.add(new Region("canada", "ontario", "toronto", null, "mss", "mississauga"));

		return result;
	}

	/**
	 * Distinct countries in first-seen order; for the master list this starts with "united
	 * states", then "canada". Later entries of a country already seen add nothing.
	 */
	public static String[] getCountries(ArrayList<Region> regions) {
		// A LinkedHashSet both drops repeats and keeps insertion order, so the same list always
		// yields the same array order.
		LinkedHashSet<String> result = new LinkedHashSet<String>();

		for (int i = 0; i < regions.size(); i++) {
			Region r = regions.get(i);
			result.add(r.country);
		}

		return result.toArray(new String[0]);
	}

	/**
	 * Distinct non-null states of one country, in first-seen order. For a country whose entries
	 * all have a null state, such as china, the result is an empty array.
	 */
	public static String[] getStates(ArrayList<Region> regions, String country) {
		LinkedHashSet<String> result = new LinkedHashSet<String>();

		for (int i = 0; i < regions.size(); i++) {
			Region r = regions.get(i);

			if (r.country.equals(country)) {
				// Stateless entries are skipped, so the returned array never holds null.
				if (r.state != null) {
					result.add(r.state);
				}
			}
		}

		return result.toArray(new String[0]);
	}

	/**
	 * Distinct region ids within one country and state, in list order; a null state selects the
	 * entries that have no state. Because parent and sub-region entries share an id, the set
	 * collapses them: california yields sfbay once even though seven sfbay entries exist.
	 */
	public static String[] getRegionIds(ArrayList<Region> regions, String country, String state) {
		LinkedHashSet<String> result = new LinkedHashSet<String>();

		for (int i = 0; i < regions.size(); i++) {
			Region r = regions.get(i);

			if (r.country.equals(country)) {
				// This branch matches stateless entries when the caller asks with a null state.
				if (state == null && r.state == null) {
					result.add(r.regionId);
				} else if (state.equals(r.state)) {
					result.add(r.regionId);
				}
			}
		}

		return result.toArray(new String[0]);
	}

	/**
	 * Same selection as getRegionIds, but it returns display names, falling back to the id when
	 * the name is null. Repeats are dropped by displayed text, so this array lines up index for
	 * index with getRegionIds only while ids and names pair one to one within the selection. For
	 * alabama both start auburn/auburn, then bham/birmingham.
	 */
	public static String[] getRegionNames(ArrayList<Region> regions, String country, String state) {
		LinkedHashSet<String> result = new LinkedHashSet<String>();

		for (int i = 0; i < regions.size(); i++) {
			Region r = regions.get(i);

			if (r.country.equals(country)) {

				boolean isAdd = false;
				if (state == null && r.state == null) {
					isAdd = true;
				} else if (state.equals(r.state)) {
					isAdd = true;
				}

				if (isAdd) {

					// A null name falls back to the id, so every selected entry contributes a
					// non-null string.
					if (r.regionName == null) {
						result.add(r.regionId);
					} else {
						result.add(r.regionName);
					}
				}
			}
		}

		return result.toArray(new String[0]);
	}

	/**
	 * Display names over the whole list, with the same fallback to the id. Dropping repeats by
	 * text merges entries across states: the memphis entries under arkansas and mississippi both
	 * show "memphis, TN" and add one string, while the tennessee entry shows "memphis".
	 */
	public static String[] getRegionNames(ArrayList<Region> regions) {
		LinkedHashSet<String> result = new LinkedHashSet<String>();

		for (int i = 0; i < regions.size(); i++) {
			Region r = regions.get(i);
			if (r.regionName == null) {
				result.add(r.regionId);
			} else {
				result.add(r.regionName);
			}
		}

		return result.toArray(new String[0]);
	}

	/**
	 * Keeps only parent entries, those whose subRegionId is null, in their original order. An
	 * empty-string sub-region id counts as a sub-region here, unlike in getRegion(regions,
	 * regionId).
	 */
	public static ArrayList<Region> getNotSubRegions(ArrayList<Region> regions) {
		ArrayList<Region> result = new ArrayList<Region>();

		int len = regions.size();
		for (int i = 0; i < len; i++) {
			Region r = regions.get(i);
			if (r.subRegionId == null) {
				result.add(r);
			}
		}
		return result;
	}

	/**
	 * Parses the comma-separated selection into a set, so order is lost and repeats collapse:
	 * "1,2,2" gives {1, 2}. A null or empty selection gives an empty set.
	 */
	public HashSet<String> getSelectedNeighborHoodIds() {
		HashSet<String> result = new HashSet<String>();

		// Without the empty check, "".split(",") would return one empty element, and the set would
		// then hold an empty string.
		if (selectedNeighborHoodIds != null && !"".equals(selectedNeighborHoodIds)) {
			String[] spl = this.selectedNeighborHoodIds.split(",");
			for (String string : spl) {
				result.add(string);
			}
		}

		return result;
	}

	// Drops sub-regions whose parent region is also in the list.
	public static ArrayList<Region> getUniqueRegions(ArrayList<Region> regions) {
		// Parent entries in the input are collected once up front, then each input entry is
		// checked against them.
		ArrayList<Region> notSubRegions = getNotSubRegions(regions);
		ArrayList<Region> result = new ArrayList<Region>();

		// The output keeps input order. A sub-region is dropped when a parent entry with the same
		// regionId is also present, so [sfbay, sfbay/sfc, bham] becomes [sfbay, bham]. Parents,
		// and sub-regions whose parent is absent, are kept. Identical entries are not merged.
		for (Region region : regions) {
			boolean isUnique = true;
			for (Region notSub : notSubRegions) {
				// Parents themselves are never compared, so a parent listed twice stays twice. The
				// inner loop does not stop at the first match; only the flag matters.
				if (region.subRegionId != null) {
					if (region.regionId.equals(notSub.regionId)) {
						isUnique = false;
					}
				}
			}

			if (isUnique) {
				result.add(region);
			}
		}

		return result;
	}

	/**
	 * Appends toAdd to main, then replaces main's contents with the filtered list, so the caller's
	 * list object changes in place. Adding a parent removes its sub-regions already in main: main
	 * [sfbay/sfc] merged with [sfbay] leaves [sfbay].
	 */
	public static void mergeRegions(ArrayList<Region> main, ArrayList<Region> toAdd) {
		main.addAll(toAdd);

		// The filter runs on the combined list, so a parent from either list removes matching
		// sub-regions from both.
		ArrayList<Region> result = getUniqueRegions(main);

		// result is a separate list holding the same Region references, so clearing main does not
		// empty it.
		main.clear();

		main.addAll(result);
	}

	/**
	 * Returns the first parent entry with this id, treating a null or empty subRegionId as a
	 * parent, or null when there is none. The result is the list's own object, not a copy, so a
	 * caller's changes to it show up in that list.
	 */
	public static Region getRegion(ArrayList<Region> regions, String regionId) {
		Region result = null;

		for (int i = 0, len = regions.size(); i < len; i++) {
			Region r = regions.get(i);
			if (r.regionId.equals(regionId)) {

				// Sub-region entries share the parent's id. Skipping them makes "sfbay" resolve to
				// the parent entry even when a sub-region entry with that id comes first.
				if (r.subRegionId == null || "".equals(r.subRegionId)) {

					result = r;
					break;

				}
			}
		}

		return result;
	}

	/**
	 * Resolves a sub-region. When a non-empty neighborhood selection is given, it returns a clone
	 * that carries the selection, so the master entry stays without one; otherwise the master
	 * entry itself is returned. For example, (regions, "sfbay", "sfc", "1,2") returns a copy whose
	 * preference string is "sfbay/sfc/1,2".
	 */
	public static Region getRegion(ArrayList<Region> regions, String regionId, String subRegionId, String neighborHoods) {
		Region result = getRegion(regions, regionId, subRegionId);

		// The clone is made only when an entry was found and the selection is non-empty, so an
		// empty selection string behaves like none.
		if (result != null && neighborHoods != null && !"".equals(neighborHoods)) {
			try {
				// Object.clone makes a shallow field copy. The String fields cannot be modified,
				// and the neighborHoods list is shared with the master entry.
				result = (Region) result.clone();
				if (result != null) {
					result.selectedNeighborHoodIds = neighborHoods;
				}
			} catch (CloneNotSupportedException e) {
				Log.e("craigsnotifica", "Error getting region " + neighborHoods, e);
			}
		}

		return result;
	}

	/**
	 * Finds the first entry with both this region id and this sub-region id. A null subRegionId
	 * argument never matches: parent entries fail the non-null test and equals(null) is false, so
	 * the result is null. Like the one-id lookup, it returns the list's own object.
	 */
	public static Region getRegion(ArrayList<Region> regions, String regionId, String subRegionId) {
		Region result = null;

		for (int i = 0; i < regions.size(); i++) {
			Region r = regions.get(i);

			if (r.regionId.equals(regionId)) {
				if (r.subRegionId != null && r.subRegionId.equals(subRegionId)) {
					result = r;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Sub-region display names for one region id, in list order, searched across all states;
	 * "losangeles" gives westside-southbay, SF valley, central LA and so on. An id without
	 * sub-regions yields an empty array.
	 */
	public static String[] getSubRegionNames(ArrayList<Region> regions, String regionId) {
		LinkedHashSet<String> result = new LinkedHashSet<String>();

		for (int i = 0; i < regions.size(); i++) {
			Region r = regions.get(i);

			// Parent entries are skipped, so their null subRegionName is never added.
			if (r.subRegionId != null) {
				if (r.regionId.equals(regionId)) {
					result.add(r.subRegionName);
				}
			}
		}

		return result.toArray(new String[0]);
	}

	/**
	 * Id counterpart of getSubRegionNames, with the same filter and order; for losangeles it
	 * yields wst, sfv, lac, sgv, lgb, ant. The two arrays line up by index while names and ids
	 * within the region are each distinct.
	 */
	public static String[] getSubRegionIds(ArrayList<Region> regions, String regionId) {
		LinkedHashSet<String> result = new LinkedHashSet<String>();

		for (int i = 0; i < regions.size(); i++) {
			Region r = regions.get(i);

			if (r.subRegionId != null) {
				if (r.regionId.equals(regionId)) {
					result.add(r.subRegionId);
				}
			}
		}

		return result.toArray(new String[0]);
	}

	/**
	 * Returns the stored selection string from the preferences helper, unparsed;
	 * getRegionsFromSerializedString turns it into Region objects.
	 */
	public static String getSerializedRegionsFromPreference(PreferencesHelper prefs) {
		return prefs.getRegionId();
	}

	/**
	 * Convenience overload that builds a new PreferencesHelper from the context on each call.
	 */
	public static String getSerializedRegionsFromPreference(Context ctx) {
		return getSerializedRegionsFromPreference(new PreferencesHelper(ctx));
	}

	public static ArrayList<Region> getRegionsFromPreference(ArrayList<Region> regions, Context ctx) {
		return getRegionsFromPreference(regions, new PreferencesHelper(ctx));
	}

	/**
	 * Reads the stored string and resolves it against the given master list. Ids that no longer
	 * resolve are dropped from the result rather than raising an error.
	 */
	public static ArrayList<Region> getRegionsFromPreference(ArrayList<Region> regions, PreferencesHelper prefs) {
		String pr = getSerializedRegionsFromPreference(prefs);
		return getRegionsFromSerializedString(regions, pr);
	}

	// Format: entries separated by '#', each "regionId[/subRegionId[/neighborhoodIds]]".
	public static ArrayList<Region> getRegionsFromSerializedString(ArrayList<Region> regions, String serialized) {
		// Splits on '#', splits each entry on '/', and picks the lookup by how many segments there
		// are. "sfbay/sfc/1,2#bham" gives the sfc sub-region clone with selection "1,2", then the
		// bham parent. A null or empty input returns an empty list.
		ArrayList<Region> result = new ArrayList<Region>();

		if (serialized != null && !"".equals(serialized)) {
			// String.split drops trailing empty strings, so a trailing '#' adds no entry.
			String[] spl = serialized.split("#");

			for (String s : spl) {
				// The neighborhood segment holds commas but no '/', so splitting on '/' keeps the
				// comma list in one piece as the third segment.
				String[] spt2 = s.split("/");
				Region r = null;
				// Three or more segments: region, sub-region and neighborhood ids; any further
				// segments are ignored.
				if (spt2.length > 2) {
					r = Region.getRegion(regions, spt2[0], spt2[1], spt2[2]);
				} else if (spt2.length > 1) {
					r = Region.getRegion(regions, spt2[0], spt2[1]);
				} else {
					// One segment: a parent entry found by id alone.
					r = Region.getRegion(regions, spt2[0]);
					if (r != null) {
						// These writes go to the entry in the master list, not to a copy. They
						// turn an empty-string sub-region id, which the one-id getRegion accepts
						// as a parent, into null.
						r.subRegionId = null;
						r.subRegionName = null;
					} else {
						// Only the one-segment case logs a miss; unresolved two- and three-segment
						// entries are skipped without a log by the null check below.
						Log.e("craigsnotifica", "ERROR: Empty Region: " + spt2[0] + " ON " + serialized);
					}
				}

				if (r != null) {
					result.add(r);
				}
			}
		}

		return result;
	}

	/**
	 * Parses the string as a list and returns its first resolved region, or null when nothing
	 * resolves. An input with several '#' entries is still parsed in full before the rest are
	 * discarded.
	 */
	public static Region getRegionFromSerializedString(ArrayList<Region> regions, String serializedId) {
		Region result = null;

		ArrayList<Region> r = Region.getRegionsFromSerializedString(regions, serializedId);
		if (r.size() > 0) {
			result = r.get(0);
		}

		return result;
	}

	/**
	 * Inverse of getRegionsFromSerializedString: joins each region's preference id with '#'.
	 * [sfbay/sfc with selection "1,2", bham] becomes "sfbay/sfc/1,2#bham", and an empty list gives
	 * an empty string.
	 */
	public static String getSerializedStringFromRegions(ArrayList<Region> regions) {
		StringBuilder result = new StringBuilder();

		for (int i = 0; i < regions.size(); i++) {
			Region actual = regions.get(i);

			// The separator is written only after something has been appended, so the result has
			// no leading or trailing '#'.
			if (result.length() > 0) {
				result.append("#");
			}

			// Each region adds its regionId, an optional /subRegionId and an optional
			// /neighborhood ids, which are the segments the parser reads back.
			result.append(actual.getRegionIdForPreference());
		}

		return result.toString();
	}

	/**
	 * Builds "regionId", then "/subRegionId" if it is set, then "/neighborhoodIds" if they are
	 * set: sfbay with sfc and "1,2" gives "sfbay/sfc/1,2", and bham gives "bham". The same string
	 * serves as the identity for equals and the text for toString.
	 */
	public String getRegionIdForPreference() {
		String regionId = this.regionId;

		if (this.subRegionId != null && !"".equals(this.subRegionId)) {
			regionId = regionId + "/" + this.subRegionId;
		}

		if (this.selectedNeighborHoodIds != null && !"".equals(this.selectedNeighborHoodIds)) {
			regionId = regionId + "/" + this.selectedNeighborHoodIds;
		}

		return regionId;
	}

	/**
	 * Uses the preference string, so a Region prints the same way it is stored.
	 */
	public String toString() {
		return getRegionIdForPreference();
	}

	/**
	 * Human-readable label: the name or id, then " - " and the sub-region name or id, then a
	 * neighborhood count. sfbay/sfc with selection "1,2,149" gives "SF bay area - san francisco +
	 * 3 nhoods", and auburn alone gives "auburn".
	 */
	public String getCaption() {
		StringBuilder r = new StringBuilder();

		// Empty strings are treated like null here, so a blank name still falls back to the id.
		if (regionName != null && !"".equals(regionName)) {
			r.append(regionName);
		} else {
			r.append(regionId);
		}

		// The sub-region part prefers its name, falls back to its id, and is left out for parent
		// entries.
		if (subRegionName != null && !"".equals(subRegionName)) {
			r.append(" - ").append(subRegionName);
		} else if (subRegionId != null && !"".equals(subRegionId)) {
			r.append(" - ").append(subRegionId);
		}

		// The count is the number of comma-separated parts, so a repeated id is counted again,
		// unlike in getSelectedNeighborHoodIds, which collapses repeats.
		if (selectedNeighborHoodIds != null && !"".equals(selectedNeighborHoodIds)) {
			String[] spl = selectedNeighborHoodIds.split(",");
			int len = spl.length;
			r.append(" + ").append(len).append(" nhoods");
		}

		return r.toString();
	}

	/**
	 * One caption per region, in the same order, so index i of the array labels regions.get(i).
	 * Nothing is deduplicated here, unlike in the set-based helpers.
	 */
	public static String[] getCaptions(ArrayList<Region> regions) {

		ArrayList<String> captions = new ArrayList<String>();
		for (Region r : regions) {
			captions.add(r.getCaption());
		}

		return captions.toArray(new String[0]);
	}

	/**
	 * Returns true when both lists have the same size and every region in first has an equals
	 * match in second. It checks membership, not counts, so [a, a] against [a, b] is reported as
	 * the same. Two empty lists give true; lists of different sizes give false.
	 */
	public static boolean containsTheSameElements(ArrayList<Region> first, ArrayList<Region> second) {
		boolean same = false;

		if (first.size() == second.size()) {
			for (int j = 0; j < first.size(); j++) {
				Region actual = first.get(j);
				boolean found = false;
				for (int k = 0; k < second.size(); k++) {
					Region actual2 = second.get(k);
					// This is Region.equals, so regions match by preference string rather than by
					// object identity.
					if (actual2.equals(actual)) {
						found = true;
						break;
					}
				}
				if (!found) {
					// same is still false here, so this returns false at the first region of first
					// that has no match.
					return same;
				}
			}

			return true;
		}
		return same;
	}

	/**
	 * Two Regions are equal when their preference strings match. Objects from different getRegions
	 * calls, or a clone with the same selection, therefore compare equal, and so do entries that
	 * share an id across states, like the memphis entries.
	 */
	public boolean equals(Object o) {
		if (Region.class.isInstance(o)) {
			Region r = (Region) o;

			if (r.getRegionIdForPreference().equals(this.getRegionIdForPreference())) {
				return true;
			}
		}

		// Falls back to object identity for non-Region arguments and for Regions with a different
		// string. A null argument fails isInstance, reaches this line and gets false.
		return super.equals(o);
	}

	/**
	 * Looks up a parent region by id in regions and appends it to addHere unless an equal Region
	 * is already there. The error log covers both an unknown id and an id already present, since
	 * both cases take the else branch.
	 */
	public static void add(ArrayList<Region> regions, ArrayList<Region> addHere, String rs) {
		Region r = Region.getRegion(regions, rs);
		// contains uses the equals above, so a region counts as present when its preference string
		// matches, even if it is a different object.
		if (r != null && !addHere.contains(r)) {
			addHere.add(r);
		} else {
			Log.e("craigsnotifica", "INVALID REGION TO ADD: " + rs);
		}
	}

}
