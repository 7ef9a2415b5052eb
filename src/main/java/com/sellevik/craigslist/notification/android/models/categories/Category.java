/*
 * Holds the fixed set of listing categories in one static, insertion-ordered map keyed by
 * abbreviation, which is filled the first time either static accessor reads it. Each group is
 * added as a head entry, whose key is the group code and whose father is null, followed by
 * children whose father field holds that code. drawListRow follows this link to look up the head
 * and label a row. The base class supplies default UI behavior that subclasses override: no edit
 * view, nothing saved, no extras and a plain caption. Instances are shared through the map, and
 * any holder can change their public fields.
 */
package com.sellevik.craigslist.notification.android.models.categories;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.sellevik.craigslist.notification.android.R;
import com.sellevik.craigslist.notification.android.models.Notification;

import java.util.LinkedHashMap;
import java.util.Map;

public class Category {
    /**
     * Display label shown in list rows. Several entries share a label such as "general", so the
     * label does not identify a category.
     */
    public String name;
    /**
     * Key under which the category is stored in the registry and found by getCategory. Group heads
     * use the group code here.
     */
    public String abbreviation;
    /**
     * Abbreviation of the group head this entry belongs to, or null for a head. drawListRow
     * resolves it through getCategory, so it must be a registered key.
     */
    public String father;

    /**
     * Nested holder: the JVM runs its static initializer once, on first use of categories, so the
     * table is built lazily without explicit locking.
     */
    private static class LazyHolder {
        /**
         * LinkedHashMap keeps the order of the addCategory calls, so iterating it yields each head
         * followed by its children in the order below. getAllCategories hands out this same
         * instance, so edits made by callers are seen by every later lookup.
         */
        final public static LinkedHashMap<String, Category> categories = new LinkedHashMap<String, Category>();
        static {
            // The first entry of each block is the group head. Its one-argument constructor sets
            // the group code, here "sss", as the abbreviation.
            addCategory(new ForSale("for sale"));
            addCategory(new ForSale("antiques", "atq"));
            addCategory(new ForSale("appliances", "ppa"));
            addCategory(new ForSale("appliances - by dealer", "ppd"));
            addCategory(new ForSale("appliances - by owner", "app"));
            addCategory(new ForSale("arts & craft", "art"));
            addCategory(new ForSale("auto parts", "pta"));
            addCategory(new ForSale("auto parts - by dealer", "ptd"));
            addCategory(new ForSale("auto parts - by owner", "pts"));
            addCategory(new ForSale("baby & kid stuff", "bab"));
            addCategory(new ForSale("barter", "bar"));
            addCategory(new ForSale("bicycles", "bik"));
            addCategory(new ForSale("boats", "boo"));
            addCategory(new ForSale("boats - by dealer", "bod"));
            addCategory(new ForSale("boats - by owner", "boa"));
            addCategory(new ForSale("books", "bks"));
            addCategory(new ForSale("business", "bfs"));
            addCategory(new ForSale("car & trucks - by dealer", "ctd"));
            addCategory(new ForSale("car & trucks - by owner", "cto"));
            addCategory(new ForSale("car+trucks", "cta"));
            addCategory(new ForSale("cds / dvds / vhs", "emd"));
            addCategory(new ForSale("cell phones", "moa"));
            addCategory(new ForSale("cell phones - by dealer", "mod"));
            addCategory(new ForSale("cell phones - by owner", "mob"));
            addCategory(new ForSale("clothing", "clo"));
            addCategory(new ForSale("collectibles", "clt"));
            addCategory(new ForSale("computers", "sya"));
            addCategory(new ForSale("computers - by dealer", "syd"));
            addCategory(new ForSale("computers - by owner", "sys"));
            addCategory(new ForSale("electronics", "ela"));
            addCategory(new ForSale("electronics - by dealer", "eld"));
            addCategory(new ForSale("electronics - by owner", "ele"));
            addCategory(new ForSale("farm & garden", "grd"));
            addCategory(new ForSale("free stuff", "zip"));
            addCategory(new ForSale("furniture", "fua"));
            addCategory(new ForSale("furniture - by dealer", "fud"));
            addCategory(new ForSale("furniture - by owner", "fuo"));
            addCategory(new ForSale("garage sales", "gms"));
            addCategory(new ForSale("general", "for"));
            addCategory(new ForSale("health & beauty", "hab"));
            addCategory(new ForSale("household", "hsh"));
            addCategory(new ForSale("items wanted", "wan"));
            addCategory(new ForSale("jewelry - by jwl", "jwl"));
            addCategory(new ForSale("materials", "mat"));
            addCategory(new ForSale("motorcycles/scooters", "mca"));
            addCategory(new ForSale("motorcycles/scooters by dealer", "mcd"));
            addCategory(new ForSale("motorcycles/scooters by owner", "mcy"));
            addCategory(new ForSale("musical instruments", "msg"));
            addCategory(new ForSale("photo/video", "pho"));
            addCategory(new ForSale("recreational vehicles - by dealer", "rvd"));
            addCategory(new ForSale("recreational vehicles - by owner", "rvs"));
            addCategory(new ForSale("sporting goods", "spo"));
            addCategory(new ForSale("tickets", "tia"));
            addCategory(new ForSale("tickets - by dealer", "tid"));
            addCategory(new ForSale("tickets - by owner", "tix"));
            addCategory(new ForSale("tools", "tls"));
            addCategory(new ForSale("toys & games", "tag"));
            addCategory(new ForSale("video gaming", "vgm"));

            // Housing group head, keyed "hhh".
            addCategory(new Housing("housing"));
            addCategory(new Housing("apts wanted", "hou"));
            addCategory(new Housing("apts/housing for rent", "apa"));
            addCategory(new Housing("housing swap", "swp"));
            addCategory(new Housing("housing wanted", "hsw"));
            // This office entry is built from its own type, HousingOffice, but is still keyed by
            // its abbreviation like the rows around it.
            addCategory(new HousingOffice("office & commercial", "off"));
            addCategory(new Housing("parking & storage", "prk"));
            addCategory(new Housing("real estate - by broker", "reb"));
            addCategory(new Housing("real estate - by owner", "reo"));
            addCategory(new Housing("real estate for sale", "rea"));
            addCategory(new Housing("real estate wanted", "rew"));
            addCategory(new Housing("rooms & shares", "roo"));
            addCategory(new Housing("rooms wanted", "sha"));
            addCategory(new Housing("sublet/temp wanted", "sbw"));
            addCategory(new Housing("sublets & temporary", "sub"));
            addCategory(new Housing("vaction rentals", "vac"));
            addCategory(new Housing("all apartments", "aap"));
            addCategory(new Housing("all no fee apts", "nfa"));
            addCategory(new Housing("apts broker fee", "fee"));
            addCategory(new Housing("apts broker no fee", "nfb"));
            addCategory(new Housing("apts by owner", "abo"));
            addCategory(new Housing("apts registration fee", "aiv"));

            addCategory(new Jobs("jobs"));
            addCategory(new Jobs("admin / office", "ofc"));
            addCategory(new Jobs("business / mgmt", "bus"));
            addCategory(new Jobs("customer service", "csr"));
            addCategory(new Jobs("education", "edu"));
            addCategory(new Jobs("engineering", "egr"));
            addCategory(new Jobs("etcetera", "etc"));
            addCategory(new Jobs("finance", "acc"));
            addCategory(new Jobs("food/bev/hosp", "fbh"));
            addCategory(new Jobs("general labor", "lab"));
            addCategory(new Jobs("government", "gov"));
            addCategory(new Jobs("health care", "hea"));
            addCategory(new Jobs("human resource", "hum"));
            addCategory(new Jobs("internet engineering", "eng"));
            addCategory(new Jobs("legal", "lgl"));
            addCategory(new Jobs("manufacturing", "mnu"));
            addCategory(new Jobs("marketing / pr / ad", "mar"));
            addCategory(new Jobs("media", "med"));
            addCategory(new Jobs("nonprofit", "npo"));
            addCategory(new Jobs("real estate", "rej"));
            addCategory(new Jobs("retail/food/hospitality", "rfh"));
            addCategory(new Jobs("retail / wholesale", "ret"));
            addCategory(new Jobs("sales", "sls"));
            addCategory(new Jobs("salon/spa/fitness", "spa"));
            addCategory(new Jobs("science", "sci"));
            addCategory(new Jobs("security", "sec"));
            addCategory(new Jobs("skilled trade", "trd"));
            addCategory(new Jobs("software", "sof"));
            addCategory(new Jobs("system/networking", "sad"));
            addCategory(new Jobs("tech support", "tch"));
            addCategory(new Jobs("transport", "trp"));
            addCategory(new Jobs("tv video radio", "tfr"));
            addCategory(new Jobs("web design", "web"));
            addCategory(new Jobs("writing", "wri"));

            addCategory(new Gigs("gigs"));
            addCategory(new Gigs("adult gigs", "adg"));
            addCategory(new Gigs("computer gigs", "cpg"));
            addCategory(new Gigs("creative gigs", "crg"));
            addCategory(new Gigs("crew gigs", "cwg"));
            addCategory(new Gigs("domestic gigs", "dmg"));
            addCategory(new Gigs("event gigs", "evg"));
            addCategory(new Gigs("labor gigs", "lbg"));
            addCategory(new Gigs("talent gigs", "tlg"));
            addCategory(new Gigs("writing gigs", "wrg"));

            addCategory(new Personals("personals"));
            addCategory(new Personals("strictly platonic", "stp"));
            addCategory(new Personals("women seeking women", "w4w"));
            addCategory(new Personals("women seeking men", "w4m"));
            addCategory(new Personals("men seeking women", "m4w"));
            addCategory(new Personals("men seeking men", "m4m"));
            addCategory(new Personals("misc romance", "msr"));
            addCategory(new Personals("casual encounters", "cas"));
            addCategory(new Personals("missed connections", "mis"));
            addCategory(new Personals("rants & raves", "rnr"));

            addCategory(new Event("event"));
            addCategory(new Event("classes", "cls"));
            addCategory(new Event("events", "eve"));

            addCategory(new Community("community"));
            addCategory(new Community("activity partners", "act"));
            addCategory(new Community("artists", "ats"));
            addCategory(new Community("childcare", "kid"));
            addCategory(new Community("general", "com"));
            addCategory(new Community("groups", "grp"));
            addCategory(new Community("local news and views", "vnn"));
            addCategory(new Community("lost & found", "laf"));
            addCategory(new Community("musicians", "muc"));
            addCategory(new Community("pets", "pet"));
            addCategory(new Community("politics", "pol"));
            addCategory(new Community("rideshare", "rid"));
            addCategory(new Community("volunteers", "vol"));

            addCategory(new Services("services offered"));
            addCategory(new Services("automotive", "aos"));
            addCategory(new Services("beauty", "bts"));
            addCategory(new Services("computer", "cps"));
            addCategory(new Services("creative", "crs"));
            addCategory(new Services("cycle", "cys"));
            addCategory(new Services("event", "evs"));
            addCategory(new Services("farm+garden", "fgs"));
            addCategory(new Services("financial", "fns"));
            addCategory(new Services("household", "hss"));
            addCategory(new Services("labor & moving", "lbs"));
            addCategory(new Services("legal", "lgs"));
            addCategory(new Services("lessons & tutoring", "lss"));
            addCategory(new Services("marine", "mas"));
            addCategory(new Services("pet", "pas"));
            addCategory(new Services("real estate", "rts"));
            addCategory(new Services("skilled trade", "sks"));
            addCategory(new Services("small biz ads", "biz"));
            addCategory(new Services("therapeutic", "thp"));
            addCategory(new Services("travel/vacation", "trv"));
            addCategory(new Services("write/ed/translation", "wet"));

            addCategory(new Resume("resume", "res"));
        }

        /**
         * Keys by abbreviation only. Adding a second category with an existing abbreviation
         * replaces the first value but keeps its original position in iteration order.
         */
        public static void addCategory(Category c) {
            categories.put(c.abbreviation, c);
        }

    }

    /**
     * Returns the live registry, not a copy. The first call triggers LazyHolder's static
     * initializer.
     */
    public static LinkedHashMap<String, Category> getAllCategories() {
        return LazyHolder.categories;
    }

    public static Category getCategory(String category) {
        Category c = LazyHolder.categories.get(category);
        // Returns null for an unknown abbreviation, with one alias: "atc" resolves to the antiques
        // entry "atq", but only when no "atc" key exists. Example: getCategory("atc") misses,
        // matches the alias and returns antiques, while getCategory("xyz") returns null.
        return (c == null && "atc".equals(category)) ? LazyHolder.categories.get("atq") : c;
    }

    /**
     * Stores the three values as given, with no checks. A null or empty father marks a group head
     * to drawListRow.
     */
    public Category(String name, String abbreviation, String father) {
        this.name = name;
        this.abbreviation = abbreviation;
        this.father = father;
    }

    public Category(String name, String abbreviation) {
        // Leaves father null; Community and Event use this form for their group heads.
        this(name, abbreviation, null);
    }

    /**
     * Base categories have no filter editor and return null. ForSale, Gigs and Housing inflate
     * their own layouts instead.
     */
    public View drawEdit(LayoutInflater inflater, Notification n) {
        return null;
    }

    public void drawListRow(View view, Map<String, String> extras) {
        // Expects the row view to contain R.id.cat_default_txt, and forces it visible on every
        // call. The extras map is not read here; subclasses use it after calling this method.
        TextView txt = (TextView) view.findViewById(R.id.cat_default_txt);
        txt.setVisibility(View.VISIBLE);
        StringBuffer t = new StringBuffer(10);
        // A non-empty father produces "head -> name"; for example, antiques with father "sss"
        // shows "for sale -> antiques". getCategory must find the father, or father.name throws a
        // NullPointerException.
        if (this.father != null && !"".equals(this.father)) {
            Category father = Category.getCategory(this.father);
            t.append(father.name).append(" -> ").append(this.name);
        } else {
            t.append(this.name);
        }
        txt.setText(t.toString());
    }

    /**
     * override to save view's data in to notification
     */
    public void save(View view, Notification n) {
    }

    /**
     * override if this category has any extras
     */
    public boolean hasExtras() {
        return false;
    }

    /**
     * this is a caption that comes before category's extras
     */
    public String getExtrasCaption(Notification n) {
        // ForSale falls back to this text when no positive price is stored; Gigs and Housing
        // inherit it unchanged.
        return "filters";
    }

}
