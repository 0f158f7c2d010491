/*
 * Loads the card catalogue and runs the pack-opening economy. init reads assets/cards.tsv once
 * into the shared static ALL array and the per-rarity BY_RARITY lists. Card turns each
 * tab-separated row into typed fields, and FxOp turns each colon-separated effect spec into a code
 * plus numeric and text arguments. Packs hold percent odds per rarity; roll and rollPack draw from
 * the BY_RARITY pools, and effectivePack rescales the odds on weekends. init must run before
 * byRarity, roll or valueRange, or the pools are empty.
 */
package com.melrizo.app;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

/**
 * Card database, packs, lands and pull odds.
 * Card data lives in the bundled assets/cards.tsv (one row per card); this class parses that file.
 */
public class Cards {

    // Rarities, best last
    public static final int COMMON = 0, UNCOMMON = 1, RARE = 2, EPIC = 3, LEGENDARY = 4;
    /**
     * Indexed by the rarity constants above; its length is also the upper bound init uses to
     * reject rows with an out-of-range rarity.
     */
    public static final String[] RARITY_NAMES = {"Common", "Uncommon", "Rare", "Epic", "Legendary"};
    /**
     * Parallel to RARITY_NAMES, one ARGB colour per rarity, all fully opaque.
     */
    public static final int[] RARITY_COLORS = {0xFFB0B0B0, 0xFF66BB6A, 0xFF42A5F5, 0xFFAB47BC, 0xFFFFA726};

    public static final String ANY_ENERGY = "Any";

    // ---------- effect codes ----------
    public static final String FX_DAMAGE = "damage";
    public static final String FX_HEAL = "heal";
    public static final String FX_STUN_TAP = "stun_tap";
    public static final String FX_UNTAP_LAND = "untap_land";
    public static final String FX_GAIN_ENERGY = "gain_energy";
    public static final String FX_DRAW = "draw";
    public static final String FX_BUFF = "buff";
    public static final String FX_DESTROY_TAPPED = "destroy_tapped";

    // Passive codes
    public static final String PASS_RAMP = "ramp";
    public static final String PASS_DRAW_PULSE = "drawp";
    public static final String PASS_DISCOUNT = "pdisc";
    public static final String PASS_REGEN = "regen";
    public static final String PASS_POWER_AURA = "aura";

    // Monster keywords (stored per card in the `keywords` column, comma-joined)
    public static final String KW_HASTE = "haste";
    public static final String KW_FLYING = "flying";
    public static final String KW_REACH = "reach";
    public static final String KW_TRAMPLE = "trample";
    public static final String KW_LIFELINK = "lifelink";
    public static final String KW_VIGILANCE = "vigilance";
    public static final String KW_DEATHTOUCH = "deathtouch";
    public static final String KW_FIRST_STRIKE = "first_strike";
    public static final String KW_DEFENDER = "defender";

    /**
     * One parsed effect step. a, b and c are numeric arguments that default to 0, and s is an
     * optional trailing text argument.
     */
    public static class FxOp {
        public final String code;
        public final int a, b, c;
        public final String s;

        FxOp(String code, int a, int b, int c, String s) {
            this.code = code; this.a = a; this.b = b; this.c = c; this.s = s;
        }

        // "dmgm:2:mon" -> code dmgm, a=2, s="mon"; "buff2:0:2:any" -> code buff2, a=0, b=2, s="any"
        static FxOp parse(String spec) {
            // The first colon-separated part is always the code, even when the spec has no colon
            // at all.
            String[] p = spec.split(":");
            // A part counts as a number only if every character is a digit, so "-1" is not a
            // number and its slot stays 0. An all-digit value too large for an int makes parseInt
            // throw; init catches this and skips the row.
            int a = p.length > 1 && isNum(p[1]) ? Integer.parseInt(p[1]) : 0;
            int b = p.length > 2 && isNum(p[2]) ? Integer.parseInt(p[2]) : 0;
            int c = p.length > 3 && isNum(p[3]) ? Integer.parseInt(p[3]) : 0;
            // s is only taken when there are at least three parts and the last one is not numeric.
            // "dmgm:2:mon" gives s="mon", but the two-part "x:fire" gives s="", and
            // "buff2:0:2:any" leaves c at 0 because "any" fills the fourth slot.
            String s = p.length > 2 && !isNum(p[p.length - 1]) ? p[p.length - 1] : "";
            return new FxOp(p[0], a, b, c, s);
        }

        /**
         * Null and empty input return false, which keeps missing arguments at their default of 0.
         */
        private static boolean isNum(String t) {
            if (t == null || t.isEmpty()) return false;
            for (int i = 0; i < t.length(); i++) if (!Character.isDigit(t.charAt(i))) return false;
            return true;
        }

        // How many things this step asks the player to pick (0 means it hits automatically).
        public int picks() {
            // For "unt" and "stun", the number of picks is the op's first numeric argument.
            switch (code) {
                case "dmgm": case "dmga": case "dmgp": case "dmgs":
                case "buff": case "destt": case "destd": case "desttd": case "dblp":
                    return 1;
                case "buff2": return 2;
                case "unt": return a;
                case "stun": return a;
                default: return 0;
            }
        }

        public boolean isDamage() {
            // Matches any code beginning with "dmg", including codes with no picks entry.
            return code.startsWith("dmg");
        }
    }

    /**
     * One row of cards.tsv. All fields are final and set once by the constructor.
     */
    public static class Card {
        public final String id;
        public final String name;
        public final int type;
        public final boolean wall;
        public final String element;
        public final int rarity;
        public final int power;       // ATK
        public final int hp;          // HP
        public final int charge;      // energy cost
        public final int costElAmt;   // how much of the cost must be the card's own element
        public final int value;       // coins (sell prices scale off this)
        public final String keywords;
        public final List<FxOp> fx;
        public final String effectText;
        public final String desc;
        public final List<FxOp> passives;
        public final String abilityName;
        public final int abilityCost, abilityCostElAmt;
        public final List<FxOp> abilityFx;
        public final int actKind;
        public final int actCd;
        public final String[] produce;
        public final String abilityRaw; // readable ability summary

        /**
         * Fields are read by position, so the row must have at least 24 columns. A non-numeric
         * value in an int column throws NumberFormatException, and init skips that row. An empty
         * ability name or empty produce column becomes null rather than an empty value.
         */
        Card(String[] f) {
            id = f[0];
            name = f[1];
            type = Integer.parseInt(f[2]);
            wall = "1".equals(f[3]);
            element = f[4];
            rarity = Integer.parseInt(f[5]);
            power = Integer.parseInt(f[6]);
            hp = Integer.parseInt(f[7]);
            charge = Integer.parseInt(f[8]);
            costElAmt = Integer.parseInt(f[9]);
            value = Integer.parseInt(f[10]);
            keywords = f[11];
            fx = parseOps(f[12]);
            effectText = f[13];
            desc = f[14];
            passives = parseOps(f[15]);
            abilityName = f[16].isEmpty() ? null : f[16];
            abilityCost = Integer.parseInt(f[17]);
            abilityCostElAmt = Integer.parseInt(f[18]);
            abilityFx = parseOps(f[19]);
            actKind = Integer.parseInt(f[20]);
            actCd = Integer.parseInt(f[21]);
            produce = f[22].isEmpty() ? null : f[22].split(",");
            abilityRaw = f[23];
        }

        /**
         * Specs are separated by semicolons, and empty segments are skipped, so "a;;b" yields two
         * ops. Null or empty data yields an empty list, never null.
         */
        private static List<FxOp> parseOps(String data) {
            List<FxOp> out = new ArrayList<>();
            if (data == null || data.isEmpty()) return out;
            for (String part : data.split(";")) if (!part.isEmpty()) out.add(FxOp.parse(part));
            return out;
        }

        public boolean isMonster() { return type == TYPE_MONSTER; }
        public boolean isInstant() { return type == TYPE_INSTANT; }
        public boolean isSorcery() { return type == TYPE_SORCERY; }
        public boolean isArtifact() { return type == TYPE_ARTIFACT; }
        public boolean isAntique() { return type == TYPE_ANTIQUE; }
        public boolean isLand() { return type == TYPE_LAND; }
        public boolean isSpell() { return type == TYPE_INSTANT || type == TYPE_SORCERY; }
        public boolean isPermanent() { return type == TYPE_MONSTER || type == TYPE_ARTIFACT || type == TYPE_ANTIQUE || type == TYPE_LAND; }

        /** Copies allowed in one deck. */
        public int deckCopyLimit() {
            // For example, a deck may hold three copies of a monster but only one of any antique.
            return type == TYPE_ANTIQUE ? 1 : 3; // antiques are limited to one
        }

        public String typeName() {
            // Indexes TYPE_NAMES directly. This is safe for loaded cards because init drops rows
            // whose type is out of range.
            return TYPE_NAMES[type];
        }

        /** Keywords are stored as "haste,trample" style, comma-joined. */
        public boolean hasKw(String kw) {
            // Both strings are wrapped in commas so only whole entries match. In
            // "first_strike,flying", searching for "flying" matches, but "strike" does not.
            // Entries are not trimmed, so a space after a comma breaks the match.
            return !keywords.isEmpty() && ("," + keywords + ",").contains("," + kw + ",");
        }

        /** Nice display names for the keywords. */
        public String keywordsText() {
            if (keywords.isEmpty()) return "";
            StringBuilder sb = new StringBuilder();
            // Unknown keywords are shown as stored. Entries are joined with a spaced middle dot.
            for (String kw : keywords.split(",")) {
                if (sb.length() > 0) sb.append(" \u00b7 ");
                switch (kw) {
                    case KW_HASTE: sb.append("Haste"); break;
                    case KW_FLYING: sb.append("Flying"); break;
                    case KW_REACH: sb.append("Reach"); break;
                    case KW_TRAMPLE: sb.append("Trample"); break;
                    case KW_LIFELINK: sb.append("Lifelink"); break;
                    case KW_VIGILANCE: sb.append("Vigilance"); break;
                    case KW_DEATHTOUCH: sb.append("Deathtouch"); break;
                    case KW_FIRST_STRIKE: sb.append("First Strike"); break;
                    case KW_DEFENDER: sb.append("Defender"); break;
                    default: sb.append(kw);
                }
            }
            return sb.toString();
        }

        public int elementCost() { return costElAmt; }
        /**
         * The part of the cost payable with any energy. With charge 5 and costElAmt 2 this gives
         * 3.
         */
        public int genericCost() { return charge - costElAmt; }

        public String costText() {
            // With costElAmt 2, charge 5 and element Fire, the result reads "5 energy (2 Fire + 3
            // any)".
            if (costElAmt == 0) return charge + " energy (any)";
            return charge + " energy (" + costElAmt + " " + element + " + " + genericCost() + " any)";
        }

        public boolean hasAbility() { return !abilityFx.isEmpty(); }
        public int abilityElementCost() { return abilityCostElAmt; }

        public String abilityText() {
            if (!hasAbility()) return "";
            if (type == TYPE_ANTIQUE) {
                // An actKind of 1 means once per game. Otherwise an actCd of 0 or 1 reads as once
                // per turn, and 3 reads as "Every 3 turns".
                String when = actKind == 1 ? "Once per game"
                        : (actCd <= 1 ? "Once per turn" : "Every " + actCd + " turns");
                return "\u2726 " + when + ": " + abilityRaw;
            }
            // The cost breakdown is only shown when abilityCost is above 0. A missing ability name
            // falls back to "Activate".
            return "\u2726 " + (abilityName != null ? abilityName : "Activate")
                    + (abilityCost > 0 ? " (" + abilityCost + " energy: " + abilityCostElAmt
                        + " " + element + " + " + (abilityCost - abilityCostElAmt) + " any)" : "")
                    + ": " + abilityRaw;
        }

        public String rarityName() { return RARITY_NAMES[rarity]; }
        public int rarityColor() { return RARITY_COLORS[rarity]; }

        // Pack economy
        public int dupeCoins() { return Math.max(1, value / 4); }
        /**
         * Value 10 sells for 6 and buys for 15. Value 1 sells for 1 and buys for 2, because
         * Math.round rounds 1.5 up.
         */
        public int sellPrice() { return Math.max(1, Math.round(value * 0.6f)); }
        public int buyPrice() { return Math.round(value * 1.5f); }

        /** First matching op by code, or null. */
        public FxOp firstFx(String code) {
            for (FxOp f : fx) if (f.code.equals(code)) return f;
            return null;
        }

        /** Does casting this card open a target prompt before it's confirmed? */
        public boolean fxNeedsTarget() {
            // Ops "revh" and "revf" also open the target prompt, even though picks() returns 0 for
            // them.
            for (FxOp f : fx) if (f.picks() > 0 || f.code.equals("revh") || f.code.equals("revf")) return true;
            return false;
        }
    }

    // type indexes: monster/instant/sorcery/artifact/antique/land
    public static final String[] TYPE_NAMES = {"Monster", "Instant", "Sorcery", "Artifact", "Antique", "Land"};
    /**
     * These values index TYPE_NAMES, so the two must stay in the same order.
     */
    public static final int TYPE_MONSTER = 0, TYPE_INSTANT = 1, TYPE_SORCERY = 2, TYPE_ARTIFACT = 3, TYPE_ANTIQUE = 4, TYPE_LAND = 5;

    /**
     * Empty until init replaces it with the parsed cards.
     */
    public static Card[] ALL = new Card[0];
    /**
     * One list per rarity, built by init. byRarity hands these same lists to callers.
     */
    private static final List<List<Card>> BY_RARITY = new ArrayList<>();

    /** A land per element. The display name is only clothing; the element is what matters. */
    public static class Land {
        public final String element, name, desc;
        Land(String element, String name, String desc) { this.element = element; this.name = name; this.desc = desc; }
        /** Lower-case element name used as the art key. */
        public String artKey() { return element.toLowerCase(); }
    }

    public static final String[] ELEMENTS = {"Fire", "Water", "Earth", "Nature", "Electric", "Air", "Metal", "Shadow", "Light", "Cosmic"};
    /**
     * One land per entry of ELEMENTS, in the same order.
     */
    public static final Land[] LANDS = {
        new Land("Fire", "Ember Field", "Ash underfoot, warmth under that."),
        new Land("Water", "Tide Flats", "The sea lends this land twice a day."),
        new Land("Earth", "Crag Basin", "Old stone. Slow to move, slower to forgive."),
        new Land("Nature", "Mossgrove", "Soft ground. Nothing here is in a hurry."),
        new Land("Electric", "Volt Barrens", "The ground hums before every storm."),
        new Land("Air", "Zephyr Steppe", "Grass bent permanently westward."),
        new Land("Metal", "Forge Yard", "The ground itself rings like an anvil."),
        new Land("Shadow", "Gloom Hollow", "Even the shadows pool here."),
        new Land("Light", "Dawn Meadow", "First light touches this field before anywhere else."),
        new Land("Cosmic", "Starfall Plain", "The craters are still warm on clear nights."),
    };

    /** Element word -> theme color. */
    public static int elementColor(String el) {
        // The switch dereferences el, so null throws NullPointerException. An unknown element gets
        // the same grey as Common.
        switch (el) {
            case "Fire": return 0xFFEF5350;
            case "Water": return 0xFF42A5F5;
            case "Earth": return 0xFFA1887F;
            case "Nature": return 0xFF66BB6A;
            case "Electric": return 0xFFFFEE58;
            case "Air": return 0xFFB2DFDB;
            case "Metal": return 0xFFB0BEC5;
            case "Shadow": return 0xFF9575CD;
            case "Light": return 0xFFFFF59D;
            case "Cosmic": return 0xFF7E57C2;
            default: return 0xFFB0B0B0;
        }
    }

    /** The land for an element value, or null if none matches. */
    public static Land landByElement(String element) {
        // The comparison is case-sensitive, so "fire" returns null.
        for (Land l : LANDS) if (l.element.equals(element)) return l;
        return null;
    }

    /** Land energy is written as "land:<Element>"; landElementOf returns the element name, or null for other energy. */
    public static String landToken(String element) { return "land:" + element; }
    /**
     * "land:Fire" yields "Fire" from landElementOf. Null or any other energy string yields null.
     */
    public static boolean isLandToken(String energy) { return energy != null && energy.startsWith("land:"); }
    public static String landElementOf(String energy) {
        return isLandToken(energy) ? energy.substring("land:".length()) : null;
    }

    /**
     * Each odds array sums to 100, for example 70+22+6+1.5+0.5. roll relies on this so every draw
     * lands in a bucket.
     */
    public static final Pack[] PACKS = {
        new Pack("Starter Pack", "A friendly first rip", 10, 3,
                new double[]{70, 22, 6, 1.5, 0.5}, 0xFFE8873A),
        new Pack("Booster Pack", "Better odds, more cards", 25, 4,
                new double[]{55, 30, 11, 3, 1.0}, 0xFF7FB2E5),
        new Pack("Elite Pack", "High risk, high shine", 60, 5,
                new double[]{40, 32, 19, 6.5, 2.5}, 0xFFB388FF),
        new Pack("Golden Pack", "Every card Rare or better", 50, 3,
                new double[]{0, 0, 70, 22, 8}, 0xFFFFD54F),
    };

    /**
     * Kept out of PACKS so it cannot be bought. It is only reachable through streakPack.
     */
    private static final Pack STREAK_PACK = new Pack("Streak Reward Pack", "Day 7 - every card Epic or better",
            0, 3, new double[]{0, 0, 0, 82, 18}, 0xFFFFD54F);

    public static class Pack {
        public final String name, tagline;
        public final int price;       // in coins
        public final int cardCount;
        public final double[] odds;   // percent per rarity, lowest first
        public final int tint;

        Pack(String name, String tagline, int price, int cardCount, double[] odds, int tint) {
            this.name = name; this.tagline = tagline; this.price = price;
            this.cardCount = cardCount; this.odds = odds; this.tint = tint;
        }

        /** Coin value range of the cards this pack can roll, with 0% rarities left out. */
        public String valueRange() {
            // Rarities with 0% odds are skipped, so Golden Pack only spans Rare to Legendary
            // values. If no allowed rarity has cards, the text shows Integer.MAX_VALUE as the
            // minimum and 0 as the maximum.
            int min = Integer.MAX_VALUE, max = 0;
            for (int i = 0; i < odds.length; i++) {
                if (odds[i] <= 0) continue;
                for (Card c : byRarity(i)) { min = Math.min(min, c.value); max = Math.max(max, c.value); }
            }
            return min + " - " + max + " coins per card";
        }
    }

    // ---------- asset loading ----------

    private static boolean loaded = false;

    public static void init(AssetManager assets) {
        // The flag is set before reading, so a failed or partial load is never retried and later
        // calls keep whatever was loaded.
        if (loaded) return;
        loaded = true;
        List<Card> list = new ArrayList<>();
        try {
            InputStream in = assets.open("cards.tsv");
            BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) {
                if (line.isEmpty()) continue;
                // The -1 limit keeps trailing empty columns, so a row ending in blank fields still
                // has 24 entries. Extra columns are ignored.
                String[] fields = line.split("\t", -1);
                if (fields.length < 24) continue;
                try {
                    Card c = new Card(fields);
                    // Out-of-range rows are rejected here, so the rarity and type lookups used
                    // elsewhere cannot go out of bounds.
                    if (c.rarity < 0 || c.rarity >= RARITY_NAMES.length || c.type < 0 || c.type >= TYPE_NAMES.length) continue;
                    list.add(c);
                } catch (RuntimeException ignored) {
                    // skip a malformed row rather than crash on launch
                }
            }
            br.close();
        } catch (IOException ignored) {
            // no card file leaves the card list empty
        }
        ALL = list.toArray(new Card[0]);
        // BY_RARITY gets one list per rarity even when no cards loaded, so byRarity can return an
        // empty list for every valid index.
        BY_RARITY.clear();
        for (int i = 0; i < RARITY_NAMES.length; i++) BY_RARITY.add(new ArrayList<Card>());
        for (Card c : ALL) BY_RARITY.get(c.rarity).add(c);
    }

    /** Find a card by its id. */
    public static Card byId(String id) {
        if (id == null) return null;
        for (Card c : ALL) if (c.id.equals(id)) return c;
        return null;
    }

    public static List<Card> byRarity(int rarity) {
        // A valid rarity returns the shared pool itself, so changing that list changes what packs
        // roll. Any other rarity gets a fresh scan of ALL, which is empty unless some card carries
        // that rarity.
        if (rarity >= 0 && rarity < BY_RARITY.size()) return BY_RARITY.get(rarity);
        List<Card> out = new ArrayList<>();
        for (Card c : ALL) if (c.rarity == rarity) out.add(c);
        return out;
    }

    /** The daily free pack. */
    public static Pack dailyPack() { return PACKS[0]; } // Starter odds: 70/22/6/1.5/0.5

    /** Day-7 streak reward pack: every card Epic or better. */
    public static Pack streakPack() { return STREAK_PACK; }

    private static final Random RNG = new Random();

    /** One card rolled by the pack's odds. */
    public static Card roll(Pack pack) {
        // Draws p in [0, 100) and walks the cumulative odds. For Starter with p=93.2, the running
        // total passes 70, then 92, then 98, so bucket 2 (Rare) is chosen. If the odds sum to less
        // than p, bucket stays 0.
        double p = RNG.nextDouble() * 100.0;
        double acc = 0;
        int bucket = 0;
        for (int i = 0; i < pack.odds.length; i++) {
            acc += pack.odds[i];
            if (p < acc) { bucket = i; break; }
        }
        List<Card> pool = byRarity(bucket);
        // An empty pool makes nextInt(0) throw IllegalArgumentException, so each rarity with
        // non-zero odds needs loaded cards.
        return pool.get(RNG.nextInt(pool.size()));
    }

    public static List<Card> rollPack(Pack pack) {
        List<Card> out = new ArrayList<>();
        // Each card is rolled independently, so one pack can contain duplicates.
        for (int i = 0; i < pack.cardCount; i++) out.add(roll(pack));
        return out;
    }

    /** Saturday/Sunday: epic and legendary odds doubled on every pack. */
    public static boolean isWeekendEvent() {
        // Uses the device's default time zone and locale calendar.
        int d = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        return d == Calendar.SATURDAY || d == Calendar.SUNDAY;
    }

    /** The pack with the weekend event odds applied while the event runs. */
    public static Pack effectivePack(Pack p) {
        if (!isWeekendEvent()) return p;
        // For Elite, epic becomes 13 and legendary 5. The remaining 82 is split across 40, 32 and
        // 19, whose sum is 91, so k is about 0.901, giving roughly 36.0, 28.8 and 17.1.
        double epic = p.odds[EPIC] * 2, leg = p.odds[LEGENDARY] * 2;
        // For the streak odds, doubling gives 164 and 36, a total of 200. Scaling by 0.5 brings
        // them back to 82 and 18.
        if (epic + leg > 100) { // keep odds valid: scale the top tiers down proportionally
            double s = 100.0 / (epic + leg);
            epic *= s; leg *= s;
        }
        // the remaining odds are spread so common:uncommon:rare keep their ratio
        double restTarget = 100.0 - epic - leg;
        double restSum = p.odds[COMMON] + p.odds[UNCOMMON] + p.odds[RARE];
        // With no lower tiers, such as the streak pack, k is 0 and those odds stay 0.
        double k = restSum > 0 ? restTarget / restSum : 0;
        // Returns a new Pack on every weekend call. The original's odds array is left unchanged.
        return new Pack(p.name, p.tagline, p.price, p.cardCount,
                new double[]{p.odds[COMMON] * k, p.odds[UNCOMMON] * k, p.odds[RARE] * k, epic, leg}, p.tint);
    }

}
