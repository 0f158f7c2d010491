package com.melrizo.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persistent player progress: coins, collection quantities, stats.
 * Also holds the battle deck (csv), battle record and daily reward timestamps.
 */
public class GameState {
    private static final String PREFS = "melrizo_state";
    private static final String K_COINS = "coins";
    private static final String K_OWNED = "owned_json";
    private static final String K_PACKS_OPENED = "packs_opened";
    private static final String K_TOTAL_PULLS = "total_pulls";
    private static final String K_BEST_ID = "best_pull_id";
    private static final String K_BEST_VALUE = "best_pull_value";
    private static final String K_LAST_DAILY = "last_daily_claim";
    private static final String K_LAST_RESCUE = "last_rescue_claim";
    private static final String K_DECK = "battle_deck";        // CSV of card ids
    private static final String K_BATTLE_TIER = "battle_tier"; // NPC ladder tier reached
    private static final String K_BATTLE_WINS = "battle_wins";
    private static final String K_BATTLE_LOSSES = "battle_losses";
    private static final String K_LAST_BATTLE_WIN = "last_battle_win_day";
    private static final String K_SHOP_DAY = "shop_day";
    private static final String K_SHOP_STOCK = "shop_stock";
    private static final String K_SHOP_BOUGHT = "shop_bought"; // csv of 0/1 per stock slot
    private static final String K_SHOP_SOLD_COUNT = "shop_sold_count";
    private static final String K_SHOP_BOUGHT_COUNT = "shop_bought_count";

    public static final int START_COINS = 100;
    public static final long DAILY_INTERVAL_MS = 24L * 60L * 60L * 1000L;
    public static final long RESCUE_INTERVAL_MS = 24L * 60L * 60L * 1000L; // once per day
    public static final int RESCUE_COINS = 15;
    /** Copies per card beyond which a pull pays duplicate coins. */
    public static final int PLAYSET_MAX = 4;

    // daily shop
    public static final int SHOP_SLOTS = 6;

    // player identity + online battle record
    private static final String K_PLAYER_ID = "player_id";
    private static final String K_PLAYER_NAME = "player_name";
    private static final String K_ONLINE_WINS = "online_wins";
    private static final String K_ONLINE_LOSSES = "online_losses";
    private static final String K_ONLINE_LADDER = "online_ladder";
    private static final String K_APPLIED_CREDITS = "applied_credit_ids";

    // daily quests
    private static final String K_QUEST_DAY = "quest_day";
    private static final String K_QUEST_IDS = "quest_ids";
    private static final String K_QUEST_PROG = "quest_prog";
    private static final String K_QUEST_CLAIMED = "quest_claimed";
    private static final String K_QUEST_BONUS = "quest_bonus_claimed";

    // boss defeats, daily streak, collection jackpots, card sleeves, settings
    private static final String K_BOSS_CLEARED = "boss_cleared";
    private static final String K_STREAK_LAST = "streak_last_day";
    private static final String K_STREAK_DAY = "streak_day";
    private static final String K_STREAK_EPIC = "streak_epic_ready";
    private static final String K_COLL_CLAIMED = "collection_jackpots_claimed";
    private static final String K_SLEEVES_OWNED = "sleeves_owned";
    private static final String K_SLEEVE_EQUIPPED = "sleeve_equipped";
    private static final String K_MUSIC_ON = "music_on";
    private static final String K_SFX_ON = "sfx_on";

    // essence/melt-craft, win streak, achievements, free packs
    private static final String K_ESSENCE = "essence";
    private static final String K_WIN_STREAK = "win_streak";
    private static final String K_ACH_PACKS = "ach_packs_mask";
    private static final String K_ACH_WINS = "ach_wins_mask";
    private static final String K_FREE_BOOSTERS = "free_booster_packs";
    private static final String K_FREE_GOLDENS = "free_golden_packs";

    private static final String K_INTRO_PACK = "intro_pack_done";
    private static final String K_INTRO_BATTLE = "intro_battle_done";
    private static final String K_BATTLE_FAST = "battle_fast";
    private static final String K_SET2_TARGET = "set2_target_ms";
    private static final String K_SET1_MIGRATED = "set1_migrated_v14";
    private static final String K_STARTED = "started";

    // daily quests
    public static final String Q_WIN = "win";
    public static final String Q_PACKS = "packs";
    public static final String Q_MONSTERS = "monsters";
    public static final String Q_FLAWLESS = "flawless";
    public static final String Q_RAREPULL = "rarepull";
    public static final String Q_SPELLS = "spells";
    public static final String Q_BATTLES = "battles";
    public static final String Q_SELL = "sell";
    public static final int QUESTS_PER_DAY = 3;
    public static final int ALL_QUESTS_BONUS = 50;

    /** Quest templates; target/reward fixed per entry, per-day random pick. */
    public static class QuestDef {
        public final String key; // event key
        public final String title;
        public final int target;
        public final int reward;
        QuestDef(String key, String title, int target, int reward) {
            this.key = key; this.title = title; this.target = target; this.reward = reward;
        }
    }

    public static final QuestDef[] QUEST_POOL = new QuestDef[] {
            new QuestDef(Q_WIN, "Win a battle", 1, 15),
            new QuestDef(Q_WIN, "Win 2 battles", 2, 30),
            new QuestDef(Q_PACKS, "Rip 3 packs", 3, 20),
            new QuestDef(Q_MONSTERS, "Play 10 monsters in battle", 10, 25),
            new QuestDef(Q_FLAWLESS, "Win a battle without losing a monster", 1, 40),
            new QuestDef(Q_RAREPULL, "Pull a Rare or better card", 1, 25),
            new QuestDef(Q_SPELLS, "Play 5 spells in battle", 5, 20),
            new QuestDef(Q_BATTLES, "Finish 3 battles", 3, 15),
            new QuestDef(Q_SELL, "Sell 2 cards to the shop", 2, 15)
    };

    private final SharedPreferences prefs;

    public int coins;
    public final Map<String, Integer> owned = new HashMap<>();
    public int packsOpened;
    public int totalPulls;
    public String bestPullId;
    public int bestPullValue;
    public long lastDailyClaim;
    public long lastRescueClaim;
    public String deckCsv = "";
    public int battleTier = 1;     // highest NPC ladder tier reached
    public int battleWins;
    public int battleLosses;
    public long lastBattleWinDay;

    public long shopDay;
    public String shopStockCsv = "";
    public boolean[] shopBought = new boolean[SHOP_SLOTS];
    public int shopSoldCount;
    public int shopBoughtCount;

    public String playerId;                       // stable random id, generated once
    public String playerName = "";
    public final java.util.Set<String> appliedCreditIds = new java.util.LinkedHashSet<>();
    public int onlineWins;
    public int onlineLosses;
    public int onlineLadder;

    // quests
    public long questDay;                         // day-start of current quest set
    public final int[] questIds = new int[QUESTS_PER_DAY];
    public final int[] questProg = new int[QUESTS_PER_DAY];
    public final boolean[] questClaimed = new boolean[QUESTS_PER_DAY];
    public boolean questBonusClaimed;

    // bosses (bit i = boss i cleared)
    public int bossClearedMask;
    // daily streak chest
    public long lastStreakDay;
    public int streakDay;
    public boolean streakEpicReady;
    // collection jackpots (bit i = element claimed)
    public int collectionClaimedMask;
    // card sleeves
    public String sleevesOwnedCsv = "classic";
    public String equippedSleeve = "classic";
    // settings
    public boolean musicOn = true;
    public boolean sfxOn = true;

    // Essence: spare copies melt here -> craft any card
    public int essence;
    public static final int[] ESSENCE_YIELD = {1, 3, 8, 20, 50};
    public static final int[] ESSENCE_COST = {10, 25, 60, 150, 400};
    /** Consecutive AI wins; 3/5/10 streak chests. Resets on loss. */
    public int winStreak;
    public static final int STREAK_CHEST_COINS = 15;
    // achievements: bits per tier index (T0..T3 = 1,5,15,40)
    public int achPacksMask;
    public int achWinsMask;
    public static final int[] ACH_TIERS = {1, 5, 15, 40};
    public static final int[] ACH_REWARDS = {10, 20, 40, 80};
    public static final int ACH_TRACK_PACKS = 0;
    public static final int ACH_TRACK_WINS = 1;

    // free packs from streak chests (used from the Packs screen)
    public int freeBoosterPacks;
    public int freeGoldenPacks;
    public static final int[] STREAK_COINS = {10, 15, 20, 25, 30, 40};
    public static final int STREAK_CYCLE = 7;

    public boolean introPackDone;
    public boolean introBattleDone;
    public boolean battleFast;
    public long set2TargetMs;

    // One-time migration of old card ids to Set 1; unmapped old cards become coins.
    private static final Map<String, String> OLD_TO_SET1 = new HashMap<>();
    private static final Map<String, Integer> OLD_UNMAPPED_VALUES = new HashMap<>();

    public boolean set1Migrated;

    static {
        // Old ids map in order to the first 18 Set 1 ids.
        String[] oldV110 = {"pebblit","sploosh","embit","leafin","zipp","misto","magmole","coralie","thornhog","galvane","shadrix","pyrodon","tidalith","stormane","obsidrake","aurorix","chronarch","starion"};
        // Old id at index i becomes "s1-" plus i+1 padded to three digits. For example, index 0
        // gives s1-001 and index 17 gives s1-018.
        for (int i = 0; i < oldV110.length; i++) OLD_TO_SET1.put(oldV110[i], String.format("s1-%03d", i + 1));
        // Old cards with no Set 1 equivalent: coin value per copy.
        OLD_UNMAPPED_VALUES.put("ember_snap", 12); OLD_UNMAPPED_VALUES.put("tide_mend", 12);
        OLD_UNMAPPED_VALUES.put("gust_reclaim", 12); OLD_UNMAPPED_VALUES.put("thorn_lash", 30);
        OLD_UNMAPPED_VALUES.put("meteor_fall", 30); OLD_UNMAPPED_VALUES.put("deep_roots", 12);
        OLD_UNMAPPED_VALUES.put("shatter", 30); OLD_UNMAPPED_VALUES.put("sunburst_renewal", 12);
        OLD_UNMAPPED_VALUES.put("wellspring_idol", 30); OLD_UNMAPPED_VALUES.put("emberforge_charm", 75);
        OLD_UNMAPPED_VALUES.put("the_first_bell", 200);
    }

    public GameState(Context ctx) {
        prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        coins = prefs.getInt(K_COINS, START_COINS);
        packsOpened = prefs.getInt(K_PACKS_OPENED, 0);
        totalPulls = prefs.getInt(K_TOTAL_PULLS, 0);
        bestPullId = prefs.getString(K_BEST_ID, null);
        bestPullValue = prefs.getInt(K_BEST_VALUE, 0);
        lastDailyClaim = prefs.getLong(K_LAST_DAILY, 0L);
        lastRescueClaim = prefs.getLong(K_LAST_RESCUE, 0L);
        battleTier = prefs.getInt(K_BATTLE_TIER, 1);
        battleWins = prefs.getInt(K_BATTLE_WINS, 0);
        battleLosses = prefs.getInt(K_BATTLE_LOSSES, 0);
        deckCsv = prefs.getString(K_DECK, "");
        lastBattleWinDay = prefs.getLong(K_LAST_BATTLE_WIN, 0L);

        shopDay = prefs.getLong(K_SHOP_DAY, 0L);
        shopStockCsv = prefs.getString(K_SHOP_STOCK, "");
        shopSoldCount = prefs.getInt(K_SHOP_SOLD_COUNT, 0);
        shopBoughtCount = prefs.getInt(K_SHOP_BOUGHT_COUNT, 0);
        String[] boughtFlags = prefs.getString(K_SHOP_BOUGHT, "").split(",");
        // An empty string splits into a single empty piece, so every slot reads as not bought.
        // Pieces beyond SHOP_SLOTS are ignored.
        for (int i = 0; i < SHOP_SLOTS && i < boughtFlags.length; i++) shopBought[i] = "1".equals(boughtFlags[i]);

        // A corrupt entry stops the loop at that point. Entries read before it stay in owned, the
        // rest are lost, and the next save overwrites the stored JSON.
        String json = prefs.getString(K_OWNED, "{}");
        try {
            JSONObject o = new JSONObject(json);
            java.util.Iterator<String> keys = o.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                owned.put(k, o.getInt(k));
            }
        } catch (JSONException ignored) { /* corrupt save: keep what was read */ }

        playerId = prefs.getString(K_PLAYER_ID, null);
        // A fresh id is only persisted when save() next runs.
        if (playerId == null || playerId.isEmpty()) {
            playerId = java.util.UUID.randomUUID().toString();
        }
        playerName = prefs.getString(K_PLAYER_NAME, "");
        String ac = prefs.getString(K_APPLIED_CREDITS, "");
        if (ac != null && !ac.isEmpty()) {
            for (String id : ac.split(",")) if (!id.isEmpty()) appliedCreditIds.add(id);
        }
        onlineWins = prefs.getInt(K_ONLINE_WINS, 0);
        onlineLosses = prefs.getInt(K_ONLINE_LOSSES, 0);
        onlineLadder = prefs.getInt(K_ONLINE_LADDER, 0);

        questDay = prefs.getLong(K_QUEST_DAY, 0L);
        String qids = prefs.getString(K_QUEST_IDS, "");
        String qprog = prefs.getString(K_QUEST_PROG, "");
        String qclaim = prefs.getString(K_QUEST_CLAIMED, "");
        // Missing or malformed pieces fall back through parseIntSafe. An empty quest-id string
        // gives -1 in every slot, and that makes ensureQuests() reroll.
        String[] qi = qids.split(","), qp = qprog.split(","), qc = qclaim.split(",");
        for (int i = 0; i < QUESTS_PER_DAY; i++) {
            questIds[i] = parseIntSafe(qi, i, -1);
            questProg[i] = parseIntSafe(qp, i, 0);
            questClaimed[i] = qc.length > i && "1".equals(qc[i]);
        }
        questBonusClaimed = prefs.getBoolean(K_QUEST_BONUS, false);

        bossClearedMask = prefs.getInt(K_BOSS_CLEARED, 0);
        lastStreakDay = prefs.getLong(K_STREAK_LAST, 0L);
        streakDay = prefs.getInt(K_STREAK_DAY, 0);
        streakEpicReady = prefs.getBoolean(K_STREAK_EPIC, false);
        collectionClaimedMask = prefs.getInt(K_COLL_CLAIMED, 0);
        sleevesOwnedCsv = prefs.getString(K_SLEEVES_OWNED, "classic");
        if (sleevesOwnedCsv == null || sleevesOwnedCsv.isEmpty()) sleevesOwnedCsv = "classic";
        equippedSleeve = prefs.getString(K_SLEEVE_EQUIPPED, "classic");
        // The owned sleeves are read first, so this check sees the saved ownership. An unknown
        // equipped id falls back to the sleeve every player owns.
        if (!ownsSleeve(equippedSleeve)) equippedSleeve = "classic";
        musicOn = prefs.getBoolean(K_MUSIC_ON, true);
        sfxOn = prefs.getBoolean(K_SFX_ON, true);
        essence = prefs.getInt(K_ESSENCE, 0);
        winStreak = prefs.getInt(K_WIN_STREAK, 0);
        achPacksMask = prefs.getInt(K_ACH_PACKS, 0);
        achWinsMask = prefs.getInt(K_ACH_WINS, 0);
        freeBoosterPacks = prefs.getInt(K_FREE_BOOSTERS, 0);
        freeGoldenPacks = prefs.getInt(K_FREE_GOLDENS, 0);
        introPackDone = prefs.getBoolean(K_INTRO_PACK, false);
        introBattleDone = prefs.getBoolean(K_INTRO_BATTLE, false);
        // A save that has already opened packs skips the pack intro even if its flag was never
        // stored.
        if (packsOpened > 0) introPackDone = true; // old save: skip the coachmarks
        battleFast = prefs.getBoolean(K_BATTLE_FAST, false);
        set2TargetMs = prefs.getLong(K_SET2_TARGET, 0L);
        set1Migrated = prefs.getBoolean(K_SET1_MIGRATED, false);
        // The migration runs once and is saved right away with the flag set, so a later launch
        // never remaps ids a second time. deckCsv and owned must already be loaded at this point.
        if (!set1Migrated) { migrateToSet1(); set1Migrated = true; save(); }
        boolean dirty = false;
        // Battle-coach for old players with battle history.
        if ((battleWins > 0 || battleLosses > 0) && !introBattleDone) { introBattleDone = true; dirty = true; }
        // Set 2 target: if not set, now + 30 days.
        if (set2TargetMs <= 0L) {
            // 30 days is 2,592,000,000 ms from the first launch that finds no target.
            set2TargetMs = System.currentTimeMillis() + 30L * 24L * 60L * 60L * 1000L;
            dirty = true;
        }
        if (dirty) save();
    }

    /** One-time migration: old ids -> Set 1 equivalents, unmapped old cards -> coin compensation,
     *  deck and best pull cleaned, shop rerolled. */
    private void migrateToSet1() {
        Map<String, Integer> newOwned = new HashMap<>();
        int compensation = 0;
        for (Map.Entry<String, Integer> e : owned.entrySet()) {
            String id = e.getKey();
            int qty = e.getValue();
            // An id that already resolves to a card is kept as is, checked before the old-id
            // table. Merging sums quantities when an old id and its Set 1 id were both owned.
            if (Cards.byId(id) != null) { newOwned.merge(id, qty, Integer::sum); continue; }
            if (OLD_TO_SET1.containsKey(id)) { newOwned.merge(OLD_TO_SET1.get(id), qty, Integer::sum); continue; }
            // Compensation is the per-copy value times the quantity. For example, 2 copies at 30
            // give 60 coins. Ids found in neither table are dropped without payment.
            if (OLD_UNMAPPED_VALUES.containsKey(id)) compensation += OLD_UNMAPPED_VALUES.get(id) * qty;
            // any other id is dropped
        }
        owned.clear(); owned.putAll(newOwned);
        coins += compensation;
        // Deck: land tokens kept, old ids -> Set 1, unknown ids dropped.
        java.util.List<String> cleanDeck = new java.util.ArrayList<>();
        for (String id : deckList()) {
            // Land tokens are kept without any lookup.
            if (Cards.isLandToken(id)) { cleanDeck.add(id); continue; }
            if (OLD_TO_SET1.containsKey(id)) cleanDeck.add(OLD_TO_SET1.get(id));
            else if (Cards.byId(id) != null) cleanDeck.add(id);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cleanDeck.size(); i++) { if (i > 0) sb.append(','); sb.append(cleanDeck.get(i)); }
        deckCsv = sb.toString();
        // Best pull: old ids mapped or invalidated.
        if (bestPullId != null) {
            if (OLD_TO_SET1.containsKey(bestPullId)) bestPullId = OLD_TO_SET1.get(bestPullId);
            else if (Cards.byId(bestPullId) == null) { bestPullId = null; bestPullValue = 0; }
        }
        // Shop reroll on next ensureShopStock (stores are not migrated).
        shopDay = 0L; shopStockCsv = ""; shopBought = new boolean[SHOP_SLOTS];
    }

    public void save() {
        JSONObject o = new JSONObject();
        try {
            for (Map.Entry<String, Integer> e : owned.entrySet()) o.put(e.getKey(), e.getValue());
        } catch (JSONException ignored) { }
        // apply() commits in memory at once and writes to disk in the background. A null
        // bestPullId removes its key, which reads back as null.
        prefs.edit()
                .putInt(K_COINS, coins)
                .putString(K_OWNED, o.toString())
                .putInt(K_PACKS_OPENED, packsOpened)
                .putInt(K_TOTAL_PULLS, totalPulls)
                .putString(K_BEST_ID, bestPullId)
                .putInt(K_BEST_VALUE, bestPullValue)
                .putLong(K_LAST_DAILY, lastDailyClaim)
                .putLong(K_LAST_RESCUE, lastRescueClaim)
                .putString(K_DECK, deckCsv)
                .putLong(K_LAST_BATTLE_WIN, lastBattleWinDay)
                .putInt(K_BATTLE_TIER, battleTier)
                .putInt(K_BATTLE_WINS, battleWins)
                .putInt(K_BATTLE_LOSSES, battleLosses)
                .putLong(K_SHOP_DAY, shopDay)
                .putString(K_SHOP_STOCK, shopStockCsv)
                .putString(K_SHOP_BOUGHT, shopBoughtCsv())
                .putInt(K_SHOP_SOLD_COUNT, shopSoldCount)
                .putInt(K_SHOP_BOUGHT_COUNT, shopBoughtCount)
                .putBoolean(K_SET1_MIGRATED, set1Migrated)
                .putString(K_PLAYER_ID, playerId)
                .putString(K_APPLIED_CREDITS, appliedCreditsCsv())
                .putString(K_PLAYER_NAME, playerName)
                .putInt(K_ONLINE_WINS, onlineWins)
                .putInt(K_ONLINE_LOSSES, onlineLosses)
                .putInt(K_ONLINE_LADDER, onlineLadder)
                .putLong(K_QUEST_DAY, questDay)
                .putString(K_QUEST_IDS, csvOf(questIds))
                .putString(K_QUEST_PROG, csvOf(questProg))
                .putString(K_QUEST_CLAIMED, claimedCsv())
                .putBoolean(K_QUEST_BONUS, questBonusClaimed)
                .putInt(K_BOSS_CLEARED, bossClearedMask)
                .putLong(K_STREAK_LAST, lastStreakDay)
                .putInt(K_STREAK_DAY, streakDay)
                .putBoolean(K_STREAK_EPIC, streakEpicReady)
                .putInt(K_COLL_CLAIMED, collectionClaimedMask)
                .putString(K_SLEEVES_OWNED, sleevesOwnedCsv)
                .putString(K_SLEEVE_EQUIPPED, equippedSleeve)
                .putBoolean(K_MUSIC_ON, musicOn)
                .putBoolean(K_SFX_ON, sfxOn)
                .putInt(K_ESSENCE, essence)
                .putInt(K_WIN_STREAK, winStreak)
                .putInt(K_ACH_PACKS, achPacksMask)
                .putInt(K_ACH_WINS, achWinsMask)
                .putInt(K_FREE_BOOSTERS, freeBoosterPacks)
                .putInt(K_FREE_GOLDENS, freeGoldenPacks)
                .putBoolean(K_INTRO_PACK, introPackDone)
                .putBoolean(K_INTRO_BATTLE, introBattleDone)
                .putBoolean(K_BATTLE_FAST, battleFast)
                .putLong(K_SET2_TARGET, set2TargetMs)
                .putBoolean(K_STARTED, true)
                .apply();
    }

    private String shopBoughtCsv() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < SHOP_SLOTS; i++) { if (i > 0) sb.append(','); sb.append(shopBought[i] ? '1' : '0'); }
        return sb.toString();
    }

    /** Current deck as a list of card ids. */
    public List<String> deckList() {
        List<String> d = new ArrayList<>();
        if (deckCsv == null || deckCsv.isEmpty()) return d;
        for (String id : deckCsv.split(",")) if (!id.isEmpty()) d.add(id);
        return d;
    }

    public void setDeck(List<String> deck) {
        StringBuilder sb = new StringBuilder();
        // Ids are joined with commas, so a card id must not contain one. deckList() skips empty
        // pieces on read.
        for (int i = 0; i < deck.size(); i++) { if (i > 0) sb.append(','); sb.append(deck.get(i)); }
        deckCsv = sb.toString();
        save();
    }

    /** Reset back to a brand new player. */
    public void reset() {
        // The stored keys are wiped, then save() writes every field back. Fields not reset below
        // (player id and name, sound settings, battle speed, Set 2 target) keep their current
        // values.
        prefs.edit().clear().apply();
        coins = START_COINS;
        owned.clear();
        packsOpened = 0;
        totalPulls = 0;
        bestPullId = null;
        bestPullValue = 0;
        lastDailyClaim = 0L;
        lastRescueClaim = 0L;
        deckCsv = "";
        lastBattleWinDay = 0L;
        battleTier = 1; battleWins = 0; battleLosses = 0;
        shopDay = 0L; shopStockCsv = ""; shopBought = new boolean[SHOP_SLOTS]; shopSoldCount = 0; shopBoughtCount = 0;
        appliedCreditIds.clear();
        onlineWins = 0; onlineLosses = 0; onlineLadder = 0;
        questDay = 0L;
        for (int i = 0; i < QUESTS_PER_DAY; i++) { questIds[i] = -1; questProg[i] = 0; questClaimed[i] = false; }
        questBonusClaimed = false;
        bossClearedMask = 0;
        lastStreakDay = 0L; streakDay = 0; streakEpicReady = false;
        collectionClaimedMask = 0;
        sleevesOwnedCsv = "classic"; equippedSleeve = "classic";
        essence = 0; winStreak = 0;
        achPacksMask = 0; achWinsMask = 0;
        freeBoosterPacks = 0; freeGoldenPacks = 0;
        introPackDone = false; introBattleDone = false;
        // With the flag true, the next launch skips migrateToSet1().
        set1Migrated = true; // fresh start is already Set 1, never migrate
        save();
    }

    public boolean owns(String cardId) {
        Integer n = owned.get(cardId);
        return n != null && n >= 1;
    }

    public int pullCount(String cardId) {
        Integer n = owned.get(cardId);
        return n == null ? 0 : n;
    }

    /** Records pulled card. Returns coins granted for a duplicate (0 unless over PLAYSET_MAX copies). */
    public int recordPull(Cards.Card card) {
        int newCount = pullCount(card.id) + 1;
        owned.put(card.id, newCount);
        totalPulls++;
        // The comparison is strict, so a tie keeps the earlier best pull.
        if (card.value > bestPullValue) {
            bestPullValue = card.value;
            bestPullId = card.id;
        }
        int dupeCoins = 0;
        // The first PLAYSET_MAX copies pay nothing. From the 5th copy on, each pull pays the
        // card's duplicate coins.
        if (newCount > PLAYSET_MAX) {
            dupeCoins = card.dupeCoins();
            coins += dupeCoins;
        }
        save();
        return dupeCoins;
    }

    public int uniqueOwned() {
        int n = 0;
        for (Integer c : owned.values()) if (c >= 1) n++;
        return n;
    }

    public int collectionValue() {
        int v = 0;
        // Each owned card counts its value once whatever the copy count. Ids with no card
        // definition add nothing.
        for (String id : owned.keySet()) if (owns(id)) {
            Cards.Card c = Cards.byId(id);
            if (c != null) v += c.value;
        }
        return v;
    }

    public boolean canClaimDaily(long now) {
        // This is a rolling 24-hour window from the last claim, not a calendar day. With no claim
        // stored (0) it is available at once.
        return now - lastDailyClaim >= DAILY_INTERVAL_MS;
    }

    /** Milliseconds remaining until daily claim is available (0 = available now). */
    public long dailyRemainingMs(long now) {
        long elapsed = now - lastDailyClaim;
        // If the clock is set back before the last claim, elapsed is negative and the wait can
        // exceed 24 hours.
        return Math.max(0L, DAILY_INTERVAL_MS - elapsed);
    }

    public void markDailyClaimed(long now) {
        lastDailyClaim = now;
        save();
    }

    /** Rescue pack timer; GameState only tracks the timestamp. */
    public boolean canRescue(long now) {
        return now - lastRescueClaim >= RESCUE_INTERVAL_MS;
    }

    public long rescueRemainingMs(long now) {
        return Math.max(0L, RESCUE_INTERVAL_MS - (now - lastRescueClaim));
    }

    public void markRescueClaimed(long now) {
        lastRescueClaim = now;
        save();
    }

    /** Epoch millis of the start of today in local time (shop/battle-reward granularity). */
    public static long startOfToday() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.set(java.util.Calendar.HOUR_OF_DAY, 0);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** The day's shop stock: SHOP_SLOTS cards, the last slot rolled at a higher rarity.
     *  Generated once per day from a seed of the day's start. */
    public java.util.List<Cards.Card> ensureShopStock() {
        long today = startOfToday();
        java.util.List<Cards.Card> stock = shopStockList();
        // The stock is rebuilt on a new day, and also when a stored id no longer resolves to a
        // card (fewer than SHOP_SLOTS entries). Either way every slot's bought flag is cleared.
        if (shopDay != today || stock.size() != SHOP_SLOTS) {
            stock = generateShopStock(today);
            shopDay = today;
            shopBought = new boolean[SHOP_SLOTS];
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < stock.size(); i++) { if (i > 0) sb.append(','); sb.append(stock.get(i).id); }
            shopStockCsv = sb.toString();
            save();
        }
        return stock;
    }

    private java.util.List<Cards.Card> shopStockList() {
        java.util.List<Cards.Card> l = new java.util.ArrayList<>();
        if (shopStockCsv == null || shopStockCsv.isEmpty()) return l;
        // Ids that no longer resolve are dropped, which shortens the list and makes
        // ensureShopStock() regenerate.
        for (String id : shopStockCsv.split(",")) { Cards.Card c = Cards.byId(id); if (c != null) l.add(c); }
        return l;
    }

    private java.util.List<Cards.Card> generateShopStock(long seed) {
        // Seeded with the day's start, so regenerating on the same day reproduces the same cards.
        // Each rarity from 0 to 4 must have a non-empty pool, because nextInt(0) throws.
        java.util.Random rng = new java.util.Random(seed);
        java.util.List<Cards.Card> singles = new java.util.ArrayList<>();
        java.util.List<String> used = new java.util.ArrayList<>();
        for (int slot = 0; slot < SHOP_SLOTS; slot++) {
            int rarity = rollShopRarity(rng, slot == SHOP_SLOTS - 1);
            java.util.List<Cards.Card> pool = Cards.byRarity(rarity);
            Cards.Card pick = null;
            // up to 12 tries for a card not yet in stock; otherwise keep the last pick
            for (int tries = 0; tries < 12; tries++) {
                // After 12 repeats the last pick is kept even if already stocked, so one card can
                // fill two slots when a rarity pool is small.
                pick = pool.get(rng.nextInt(pool.size()));
                if (!used.contains(pick.id)) break;
            }
            singles.add(pick);
            used.add(pick.id);
        }
        return singles;
    }

    // Rarity roll per slot: mostly the lowest rarity; the last slot never rolls 0 and leans rarer.
    private int rollShopRarity(java.util.Random rng, boolean lastSlot) {
        int r = rng.nextInt(100);
        // Last slot: rarity 1 is 65%, 2 is 25%, 3 is 7%, 4 is 3%.
        if (lastSlot) {
            if (r < 65) return 1;
            if (r < 90) return 2;
            if (r < 97) return 3;
            return 4;
        }
        // Other slots: rarity 0 is 60%, 1 is 27%, 2 is 9%, 3 is 3%, 4 is 1%.
        if (r < 60) return 0;
        if (r < 87) return 1;
        if (r < 96) return 2;
        if (r < 99) return 3;
        return 4;
    }

    public boolean isShopSlotBought(int i) { return i >= 0 && i < SHOP_SLOTS && shopBought[i]; }

    /** Buy the stock slot: card joins the collection, coins spent, slot marked. */
    public void buyShopSlot(int index, Cards.Card c) {
        coins -= c.buyPrice();
        owned.put(c.id, pullCount(c.id) + 1);
        shopBought[index] = true;
        shopBoughtCount++;
        save();
    }

    /** Sell one copy to the shop for its sell price. Returns the coins gained. */
    public int sellCard(Cards.Card c) {
        int sell = c.sellPrice();
        int have = pullCount(c.id);
        // When the last copy is sold the entry is removed rather than left at zero.
        if (have <= 1) owned.remove(c.id);
        else owned.put(c.id, have - 1);
        coins += sell;
        shopSoldCount++;
        save();
        // Called after save(); questEvent saves again only if a sell quest advanced.
        questEvent(Q_SELL, 1);
        return sell;
    }

    public void setPlayerName(String name) {
        playerName = name == null ? "" : name.trim();
        save();
    }

    public void updateOnlineRecord(int wins, int losses, int ladder) {
        onlineWins = wins; onlineLosses = losses; onlineLadder = ladder;
        save();
    }

    /** Local coin grant. */
    public void creditOnlineCoins(int amount) {
        if (amount > 0) { coins += amount; save(); }
    }

    private String appliedCreditsCsv() {
        StringBuilder sb = new StringBuilder();
        for (String id : appliedCreditIds) { if (sb.length() > 0) sb.append(','); sb.append(id); }
        return sb.toString();
    }

    /** Apply coin credits: each credit id rewarded exactly once. Returns the newly
     *  granted coin total. */
    public int applyCoinCredits(org.json.JSONArray items) {
        if (items == null) return 0;
        int gained = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it == null) continue;
            String id = it.optString("id", "");
            int amount = it.optInt("coins", 0);
            if (id.isEmpty() || amount <= 0) continue;
            // add() returns false for an id already in the ledger, so a credit repeated in this
            // batch or a later one is granted only once.
            if (appliedCreditIds.add(id)) {
                coins += amount;
                gained += amount;
            }
        }
        // The ledger is trimmed and saved only when something was granted. A batch of only known
        // or invalid items writes nothing.
        if (gained > 0) {
            // LinkedHashSet iterates in insertion order, so removing from the front drops the
            // oldest ids first. The ledger keeps at most 200 ids. An id trimmed here no longer
            // counts as applied.
            while (appliedCreditIds.size() > 200) { // keep the ledger small: drop the oldest ids
                java.util.Iterator<String> it = appliedCreditIds.iterator();
                if (!it.hasNext()) break;
                it.next(); it.remove();
            }
            save();
        }
        return gained;
    }

    /** Copies of this card in the current deck. */
    public int deckCopies(String cardId) {
        int n = 0;
        for (String s : deckList()) if (s.equals(cardId)) n++;
        return n;
    }

    private static int parseIntSafe(String[] a, int i, int def) {
        if (a == null || i >= a.length) return def;
        // Pieces are trimmed before parsing. Any missing or non-numeric piece gives the default.
        try { return Integer.parseInt(a[i].trim()); } catch (NumberFormatException e) { return def; }
    }

    private static String csvOf(int[] arr) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.length; i++) { if (i > 0) sb.append(','); sb.append(arr[i]); }
        return sb.toString();
    }

    private String claimedCsv() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < QUESTS_PER_DAY; i++) { if (i > 0) sb.append(','); sb.append(questClaimed[i] ? '1' : '0'); }
        return sb.toString();
    }

    /** Rolls a new day's quest set if needed. */
    public void ensureQuests() {
        long today = startOfToday();
        boolean valid = questDay == today;
        // A stored id outside QUEST_POOL, such as the -1 read from an empty save, counts as
        // invalid and forces a reroll even on the current day.
        if (valid) for (int id : questIds) if (id < 0 || id >= QUEST_POOL.length) valid = false;
        if (valid) return;
        questDay = today;
        questBonusClaimed = false;
        java.util.List<Integer> pool = new java.util.ArrayList<>();
        for (int i = 0; i < QUEST_POOL.length; i++) pool.add(i);
        // Seeding with the day's start means a reroll on the same day yields the same three
        // quests. Progress and claimed flags still reset to zero.
        java.util.Random rng = new java.util.Random(today);
        for (int i = 0; i < QUESTS_PER_DAY; i++) {
            // pool is a List<Integer> and the argument is an int, so remove() takes out the entry
            // at that index and returns it. Each pick therefore leaves the pool, and the day's
            // three quests are always distinct. This needs QUEST_POOL to hold at least
            // QUESTS_PER_DAY entries.
            questIds[i] = pool.remove(rng.nextInt(pool.size()));
            questProg[i] = 0;
            questClaimed[i] = false;
        }
        save();
    }

    public QuestDef questDefAt(int slot) {
        ensureQuests();
        int id = questIds[slot];
        // An out-of-range id shows the first quest template instead of failing.
        return id >= 0 && id < QUEST_POOL.length ? QUEST_POOL[id] : QUEST_POOL[0];
    }

    public int questsClaimedCount() {
        ensureQuests();
        int n = 0;
        for (boolean b : questClaimed) if (b) n++;
        return n;
    }

    public boolean questComplete(int slot) {
        QuestDef d = questDefAt(slot);
        return questProg[slot] >= d.target;
    }

    /** Route a gameplay event to the live quests (ensures today's set exists first). */
    public void questEvent(String key, int amount) {
        if (amount <= 0) return;
        ensureQuests();
        boolean changed = false;
        for (int slot = 0; slot < QUESTS_PER_DAY; slot++) {
            // Indexing needs no bounds check here: ensureQuests() has just guaranteed every id is
            // within QUEST_POOL.
            QuestDef d = QUEST_POOL[questIds[slot]];
            if (!d.key.equals(key) || questClaimed[slot]) continue;
            int before = questProg[slot];
            // Progress is capped at the target, so extra events change nothing once a quest is
            // complete, and no save happens for them.
            questProg[slot] = Math.min(d.target, questProg[slot] + amount);
            if (questProg[slot] != before) changed = true;
        }
        if (changed) save();
    }

    /** Claim a completed quest; returns coins granted (0 if not claimable).
     *  Finishing all 3 quests also grants the bonus ALL_QUESTS_BONUS once. */
    public int claimQuest(int slot) {
        ensureQuests();
        if (slot < 0 || slot >= QUESTS_PER_DAY || questClaimed[slot]) return 0;
        QuestDef d = questDefAt(slot);
        if (questProg[slot] < d.target) return 0;
        questClaimed[slot] = true;
        int granted = d.reward;
        coins += d.reward;
        // questsClaimedCount() already includes the slot marked just above. The claim that
        // completes the third quest pays its reward plus ALL_QUESTS_BONUS. For example, a 25-coin
        // quest claimed last grants 75.
        if (questsClaimedCount() == QUESTS_PER_DAY && !questBonusClaimed) {
            questBonusClaimed = true;
            coins += ALL_QUESTS_BONUS;
            granted += ALL_QUESTS_BONUS;
        }
        save();
        return granted;
    }

    // ====== Boss ladder ======
    public boolean bossCleared(int i) { return i >= 0 && i < 31 && (bossClearedMask & (1 << i)) != 0; }
    public void markBossCleared(int i) {
        if (i < 0 || i >= 31) return;
        bossClearedMask |= (1 << i);
        save();
    }
    public int bossClearedCount() { return Integer.bitCount(bossClearedMask); }

    /** Free card gift: adds one copy of the card to the collection. */
    public void grantCard(Cards.Card c) {
        if (c == null) return;
        owned.put(c.id, pullCount(c.id) + 1);
        save();
    }

    // ====== Monster Fusion (3 spare copies -> 1 monster one rarity above) ======
    /** Copies not in the deck (available for fusion). */
    public int fusableCopies(String cardId) {
        // Deck copies are excluded, so fusing or melting never takes a card the deck uses. Both
        // fusableCopies and spareCopies compute the same count.
        return pullCount(cardId) - deckCopies(cardId);
    }
    /** Can this card be used in a fusion? Monster below rarity 4 with >=3 spare copies. */
    public boolean canFuse(String cardId) {
        Cards.Card c = Cards.byId(cardId);
        // The check below Legendary keeps the result rarity at Legendary or below.
        return c != null && c.isMonster() && c.rarity < Cards.LEGENDARY && fusableCopies(cardId) >= 3;
    }
    public int fusableMonsterCount() {
        int n = 0;
        for (Cards.Card c : Cards.ALL) if (canFuse(c.id)) n++;
        return n;
    }

    /** Spend 3 spare copies of this card -> 1 random monster one rarity above (preferably same element).
     *  Returns the obtained card; null if it was not possible. */
    public Cards.Card fuseMonster(String baseId, java.util.Random rng) {
        if (!canFuse(baseId)) return null;
        Cards.Card base = Cards.byId(baseId);
        // The three copies are taken before the target pool is known. If the pool turns out empty
        // they are put back below.
        int left = pullCount(baseId) - 3;
        if (left <= 0) owned.remove(baseId); else owned.put(baseId, left);
        int newRarity = base.rarity + 1;
        java.util.List<Cards.Card> sameElem = new java.util.ArrayList<>();
        java.util.List<Cards.Card> anyElem = new java.util.ArrayList<>();
        for (Cards.Card c : Cards.ALL) {
            if (c.isMonster() && c.rarity == newRarity) {
                anyElem.add(c);
                if (c.element.equals(base.element)) sameElem.add(c);
            }
        }
        // A same-element monster is used when one exists at the new rarity; otherwise any element
        // at that rarity.
        java.util.List<Cards.Card> pool = sameElem.isEmpty() ? anyElem : sameElem;
        if (pool.isEmpty()) { // no monster at the next rarity: give the copies back
            owned.put(baseId, pullCount(baseId) + 3);
            save();
            return null;
        }
        Cards.Card got = pool.get(rng.nextInt(pool.size()));
        owned.put(got.id, pullCount(got.id) + 1);
        save();
        return got;
    }

    // ====== Essence: melt spare copies / craft any card ======
    /** Spare copies available to melt (total minus the ones in your deck). */
    public int spareCopies(String cardId) { return pullCount(cardId) - deckCopies(cardId); }

    /** Melt one spare copy for its rarity's Essence yield. Returns the yield
     *  (>0), or -1 if you don't own a spare copy. */
    public int meltCard(String cardId) {
        Cards.Card c = Cards.byId(cardId);
        if (c == null || spareCopies(cardId) <= 0) return -1;
        int left = pullCount(cardId) - 1;
        if (left <= 0) owned.remove(cardId); else owned.put(cardId, left);
        // ESSENCE_YIELD and ESSENCE_COST are indexed by rarity 0 to 4. For example, a rarity-2
        // melt yields 8, and crafting a rarity-2 card costs 60, which is eight melts.
        int yield = ESSENCE_YIELD[c.rarity];
        essence += yield;
        save();
        return yield;
    }

    /** Craft (add to collection) one copy of a card by spending its
     *  rarity's Essence cost. Returns true on success. */
    public boolean craftCard(String cardId) {
        Cards.Card c = Cards.byId(cardId);
        if (c == null || essence < ESSENCE_COST[c.rarity]) return false;
        // grantCard() performs the save that also persists this deduction.
        essence -= ESSENCE_COST[c.rarity];
        grantCard(c);
        return true;
    }

    // ====== Win streak ======
    /** Record a single AI battle result. Advance streak, hand out the streak chest
     *  when it hits 3/5/10. Returns the milestone streak reached (0 if none)
     *  so the activity can show a celebratory toast; a loss returns 0 and
     *  resets the streak silently. */
    public int recordBattleResult(boolean won) {
        if (!won) {
            // The loss path saves only when there was a streak to clear.
            if (winStreak != 0) { winStreak = 0; save(); }
            return 0;
        }
        winStreak++;
        int milestone = 0;
        // Chests pay only on reaching exactly 3, 5 or 10 wins. Wins past 10 grant nothing more
        // until a loss resets the streak. The coin amount must match chestText.
        if (winStreak == 3) { coins += STREAK_CHEST_COINS; milestone = 3; }
        else if (winStreak == 5) { freeBoosterPacks += 1; milestone = 5; }
        else if (winStreak == 10) { freeGoldenPacks += 1; milestone = 10; }
        save();
        return milestone;
    }

    /** Toast text for a streak milestone, or "" if none. */
    public static String chestText(int milestone) {
        // The texts must stay in step with the rewards in recordBattleResult.
        switch (milestone) {
            case 3: return "\uD83D\uDD25 3-win streak chest: +15 \uD83E\uDE99!";
            case 5: return "\uD83D\uDD25 5-win streak chest: a FREE Booster Pack is waiting on the Packs screen!";
            case 10: return "\uD83D\uDD25 10-win streak chest: a FREE Golden Pack is waiting on the Packs screen!";
            default: return "";
        }
    }

    // ====== Achievements ======
    /** Total AI + online wins (one battle-wins track). */
    public int totalBattleWins() { return battleWins + onlineWins; }

    /** Current progress value for a track (ACH_TRACK_PACKS / ACH_TRACK_WINS). */
    public int achCount(int track) {
        return track == ACH_TRACK_PACKS ? packsOpened : totalBattleWins();
    }

    public boolean achClaimed(int track, int tier) {
        int mask = track == ACH_TRACK_PACKS ? achPacksMask : achWinsMask;
        return (mask & (1 << tier)) != 0;
    }

    /** Claims every newly-reached, unclaimed tier (a big jump passes several
     *  at once). Returns a {track, threshold, coins} triple per claimed tier,
     *  so the activity can toast each one. Empty if nothing new. */
    public java.util.List<int[]> checkAchievements() {
        java.util.List<int[]> unlocked = new java.util.ArrayList<>();
        // Track 0 is packs and track 1 is wins, matching ACH_TRACK_PACKS and ACH_TRACK_WINS.
        for (int track = 0; track < 2; track++) {
            int count = achCount(track);
            for (int tier = 0; tier < ACH_TIERS.length; tier++) {
                // Several tiers can be claimed in one call. For example, 16 packs at the first
                // check claims tiers 1, 5 and 15 for 10 + 20 + 40 = 70 coins.
                if (count >= ACH_TIERS[tier] && !achClaimed(track, tier)) {
                    if (track == ACH_TRACK_PACKS) achPacksMask |= (1 << tier);
                    else achWinsMask |= (1 << tier);
                    coins += ACH_REWARDS[tier];
                    unlocked.add(new int[]{track, ACH_TIERS[tier], ACH_REWARDS[tier]});
                }
            }
        }
        if (!unlocked.isEmpty()) save();
        return unlocked;
    }

    public static String achText(int[] a) {
        String what = a[0] == ACH_TRACK_PACKS
                ? a[1] + (a[1] == 1 ? " pack opened" : " packs opened")
                : a[1] + (a[1] == 1 ? " battle win" : " battle wins");
        return "\uD83C\uDFC6 Achievement: " + what + " - +" + a[2] + " \uD83E\uDE99!";
    }

    // ====== Daily streak ======
    // 7-day cycle: coin rewards on days 1-6, day 7 flags the epic reward.
    // Miss a day -> the cycle restarts at day 1.
    private static long startOfYesterday() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        // The day is stepped back before the time is zeroed. Calendar carries the change across
        // month and year boundaries.
        c.add(java.util.Calendar.DAY_OF_YEAR, -1);
        c.set(java.util.Calendar.HOUR_OF_DAY, 0);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Claims today's streak reward. Returns {day (1..7), coinsGranted,
     *  isEpicDay (1 on the epic day, else 0)}, or null if
     *  today was already claimed. */
    public int[] checkInStreak() {
        long today = startOfToday();
        if (lastStreakDay == today) return null;
        // The streak continues only if the last check-in was exactly yesterday's start and the
        // cycle has not finished. After day 7 the next check-in starts again at day 1.
        boolean continued = (lastStreakDay == startOfYesterday()) && streakDay >= 1 && streakDay < STREAK_CYCLE;
        int day = continued ? streakDay + 1 : 1;
        streakDay = day;
        lastStreakDay = today;
        int coinsGranted = 0;
        boolean epic = false;
        // Day 7 pays no coins; it only raises the epic flag, which stays set until
        // clearStreakEpic(). Days 1 to 6 index STREAK_COINS. For example, day 4 grants 25.
        if (day >= STREAK_CYCLE) {
            epic = true;
            streakEpicReady = true;
        } else {
            coinsGranted = STREAK_COINS[day - 1];
            coins += coinsGranted;
        }
        save();
        return new int[]{day, coinsGranted, epic ? 1 : 0};
    }

    public void clearStreakEpic() { streakEpicReady = false; save(); }

    /** The streak day the next check-in would grant, or today's day if already claimed. */
    public int streakNextDay() {
        long today = startOfToday();
        if (lastStreakDay == today) return streakDay;
        // This must use the same rule as checkInStreak so the preview matches what a check-in
        // grants.
        boolean continued = (lastStreakDay == startOfYesterday()) && streakDay >= 1 && streakDay < STREAK_CYCLE;
        return continued ? streakDay + 1 : 1;
    }

    // ====== Collection jackpots (by element) ======
    public static int elementIndex(String element) {
        for (int i = 0; i < Cards.ELEMENTS.length; i++) if (Cards.ELEMENTS[i].equals(element)) return i;
        return -1;
    }
    public boolean jackpotClaimed(String element) {
        int i = elementIndex(element);
        return i >= 0 && (collectionClaimedMask & (1 << i)) != 0;
    }
    /** Claims the jackpot for the element if complete. Returns coins granted (0 if already
     *  claimed or incomplete). */
    public int claimJackpot(String element) {
        int i = elementIndex(element);
        if (i < 0 || jackpotClaimed(element)) return 0;
        int[] counts = elementOwnedCounts(element);
        // An element with no cards never pays. Otherwise every card of that element must be owned.
        if (counts[1] == 0 || counts[0] < counts[1]) return 0;
        collectionClaimedMask |= (1 << i);
        coins += COLLECTION_JACKPOT;
        save();
        return COLLECTION_JACKPOT;
    }
    public static final int COLLECTION_JACKPOT = 500;
    /** [owned, total] cards of the element. */
    public int[] elementOwnedCounts(String element) {
        int owned = 0, total = 0;
        // Cards with a null element are skipped without error because the call is made on the
        // argument.
        for (Cards.Card c : Cards.ALL) if (element.equals(c.element)) { total++; if (owns(c.id)) owned++; }
        return new int[]{owned, total};
    }

    // ====== Card sleeves ======
    public boolean ownsSleeve(String id) {
        if (id == null) return false;
        // The classic sleeve counts as owned even when the stored list lacks it.
        if ("classic".equals(id)) return true;
        // Entries are trimmed, so spaces after commas still match.
        for (String s : sleevesOwnedCsv.split(",")) if (s.trim().equals(id)) return true;
        return false;
    }
    /** Buys the sleeve: spends coins and marks it as owned (does not equip it). */
    public void buySleeve(Sleeves.Sleeve s) {
        // Nothing is charged for a null sleeve or one already owned.
        if (s == null || ownsSleeve(s.id)) return;
        coins -= s.price;
        sleevesOwnedCsv = sleevesOwnedCsv.isEmpty() ? s.id : sleevesOwnedCsv + "," + s.id;
        save();
    }
    public void equipSleeve(String id) {
        if (!ownsSleeve(id)) return;
        equippedSleeve = id;
        save();
    }
    public Sleeves.Sleeve equippedSleeveDef() { return Sleeves.byId(equippedSleeve); }

    // ====== Settings ======
    public void setMusicOn(boolean on) { musicOn = on; save(); }
    public void setSfxOn(boolean on) { sfxOn = on; save(); }
}
