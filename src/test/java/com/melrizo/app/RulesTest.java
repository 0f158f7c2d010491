/*
 * Robolectric tests that pin the game rules by calling Cards and GameState directly, with no UI.
 * Card data is loaded from the application's assets before each test, and each test builds a fresh
 * GameState from the application context; the migration test shows it reads saved preferences when
 * built. Day-dependent rules are steered by today(), which swaps the default time zone, and the
 * zone captured when the test instance is created is restored after each test.
 */
package com.melrizo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: card data, packs, pulls, migration, quests, check-in, essence, shop, streaks, provider. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * JUnit creates a new instance per test method, so this holds the zone from before any today()
     * call in that test.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void load() { Cards.init(RuntimeEnvironment.getApplication().getAssets()); }

    @After
    public void restoreZone() { TimeZone.setDefault(zone); }

    /** Shifts the local calendar so today is the given day of the week. */
    static void today(int dayOfWeek) {
        // Switching to UTC first makes the day read next independent of the machine's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Days ahead to reach the target, 0 to 6. For a UTC Monday (2) and Saturday (7): (7 + 7 -
        // 2) % 7 = 5.
        int days = (7 + dayOfWeek - Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) % 7;
        // An offset of that many whole days moves the local date forward, so Calendar in the
        // default zone reports the target day; six days is 518,400,000 ms, which fits in an int.
        TimeZone.setDefault(new SimpleTimeZone(days * 24 * 60 * 60 * 1000, "shifted"));
    }

    private static GameState state() { return new GameState(RuntimeEnvironment.getApplication()); }

    @Test
    public void cardDataCoversEveryRarityAndElement() {
        assertEquals(30, Cards.ALL.length);
        for (int r = 0; r <= Cards.LEGENDARY; r++) assertFalse(Cards.byRarity(r).isEmpty());
        for (String el : Cards.ELEMENTS) assertTrue(el, state().elementOwnedCounts(el)[1] > 0);
        assertEquals("Pebblit", Cards.byId("s1-001").name);
        // Lookup is by id only; the lowercase card name gives null.
        assertNull(Cards.byId("pebblit"));
    }

    @Test
    public void effectCodesParse() {
        // The code splits on colons into code, number a and text s.
        Cards.FxOp op = Cards.FxOp.parse("dmgm:2:mon");
        assertEquals("dmgm", op.code);
        assertEquals(2, op.a);
        assertEquals("mon", op.s);
        assertEquals(1, op.picks());
        // A missing text part comes back as an empty string, not null.
        assertEquals("", Cards.FxOp.parse("heal:3").s);
        // A negative number comes back as 0.
        assertEquals(0, Cards.FxOp.parse("stun:-1").a);
        assertEquals(2, Cards.FxOp.parse("buff2:0:2:any").picks());
    }

    @Test
    public void weekendDoublesTopOddsAndKeepsTheTotal() {
        today(Calendar.WEDNESDAY);
        // On a weekday the same instance is returned, compared by reference, not a copy.
        assertTrue(Cards.effectivePack(Cards.PACKS[0]) == Cards.PACKS[0]);
        today(Calendar.SATURDAY);
        Cards.Pack p = Cards.effectivePack(Cards.PACKS[0]);
        assertEquals(3.0, p.odds[Cards.EPIC], 1e-9);
        assertEquals(1.0, p.odds[Cards.LEGENDARY], 1e-9);
        double sum = 0;
        for (double o : p.odds) sum += o;
        assertEquals(100.0, sum, 1e-9);
        // The base pack keeps its common odds of 70, so the weekend pack is a new object and PACKS
        // is not changed.
        assertEquals(70.0, Cards.PACKS[0].odds[0], 1e-9);
        Cards.Pack streak = Cards.effectivePack(Cards.streakPack());
        assertEquals(82.0, streak.odds[Cards.EPIC], 1e-9);
        assertEquals(0.0, streak.odds[Cards.COMMON], 1e-9);
    }

    @Test
    public void duplicatesPayPastFourCopies() {
        GameState s = state();
        Cards.Card c = Cards.byId("s1-017");
        // The first PLAYSET_MAX pulls pay nothing; the next pays value / 4 with integer division,
        // and that amount is added to coins.
        for (int i = 0; i < GameState.PLAYSET_MAX; i++) assertEquals(0, s.recordPull(c));
        assertEquals(c.value / 4, s.recordPull(c));
        assertEquals(GameState.START_COINS + c.value / 4, s.coins);
        assertEquals("s1-017", s.bestPullId);
    }

    @Test
    public void oldSaveMigratesOnce() {
        // The old save mixes old names with new ids. The expectations show old names mapped to ids
        // with counts merged (s1-002's 1 plus sploosh's 2 gives 3), unknown ids dropped from the
        // deck, the best pull renamed, and a 60-coin credit.
        MainActivityTest.prefs().edit().putString("owned_json", "{\"starion\":1,\"s1-002\":1,\"sploosh\":2,\"shatter\":2,\"gone\":1}")
                .putString("battle_deck", "sploosh,land:Fire,gone,s1-003").putString("best_pull_id", "starion").commit();
        GameState s = state();
        assertEquals(1, s.pullCount("s1-018"));
        assertEquals(3, s.pullCount("s1-002"));
        assertEquals(GameState.START_COINS + 60, s.coins);
        assertEquals("s1-002,land:Fire,s1-003", s.deckCsv);
        assertEquals("s1-018", s.bestPullId);
        // A second old name written after migration stays as it is and pays nothing, so migration
        // does not run again.
        MainActivityTest.prefs().edit().putString("owned_json", "{\"shatter\":1}").commit();
        s = state();
        assertEquals(GameState.START_COINS + 60, s.coins);
        assertTrue(s.owned.containsKey("shatter"));
    }

    @Test
    public void allThreeQuestsPayTheBonusOnce() {
        GameState s = state();
        int paid = 0;
        for (int i = 0; i < GameState.QUESTS_PER_DAY; i++) {
            GameState.QuestDef q = s.questDefAt(i);
            s.questProg[i] = q.target;
            paid += q.reward;
            // The loop assumes three quests: the third claim returns its reward plus
            // ALL_QUESTS_BONUS.
            assertEquals(i < 2 ? q.reward : q.reward + GameState.ALL_QUESTS_BONUS, s.claimQuest(i));
        }
        // Claiming again returns 0, so the bonus is paid once.
        assertEquals(0, s.claimQuest(2));
        assertEquals(GameState.START_COINS + paid + GameState.ALL_QUESTS_BONUS, s.coins);
    }

    @Test
    public void checkInCycleEndsOnDaySevenAndRestartsAfterAMissedDay() {
        GameState s = state();
        long day = 24L * 60 * 60 * 1000;
        // A last check-in yesterday on day 6 makes the next check-in day 7.
        s.lastStreakDay = GameState.startOfToday() - day;
        s.streakDay = 6;
        assertEquals(7, s.streakNextDay());
        assertEquals(0, s.checkInStreak()[1]);
        assertTrue(s.streakEpicReady);
        // Checking in the day after day seven starts the cycle again at day 1.
        s.lastStreakDay = GameState.startOfToday() - day;
        assertEquals(1, s.checkInStreak()[0]);
        // A gap of two days resets a cycle at day 3 back to day 1.
        s.lastStreakDay = GameState.startOfToday() - 2 * day;
        s.streakDay = 3;
        assertEquals(1, s.checkInStreak()[0]);
    }

    @Test
    public void meltNeverTakesADeckCopy() {
        GameState s = state();
        s.owned.put("s1-001", 1);
        s.setDeck(java.util.Arrays.asList("s1-001"));
        // The only copy is in the deck, so melting returns -1 and leaves the count unchanged.
        assertEquals(-1, s.meltCard("s1-001"));
        assertEquals(1, s.pullCount("s1-001"));
    }

    @Test
    public void shopStockIsRebuiltOnANewDay() {
        GameState s = state();
        s.ensureShopStock();
        s.buyShopSlot(0, s.ensureShopStock().get(0));
        assertTrue(s.isShopSlotBought(0));
        // One millisecond before today's start counts as yesterday, which forces a rebuild: full
        // SHOP_SLOTS, slot 0 no longer bought, shopDay moved to today.
        s.shopDay = GameState.startOfToday() - 1;
        assertEquals(GameState.SHOP_SLOTS, s.ensureShopStock().size());
        assertFalse(s.isShopSlotBought(0));
        assertEquals(GameState.startOfToday(), s.shopDay);
    }

    @Test
    public void streakChestsAtThreeFiveAndTenWinsResetOnALoss() {
        GameState s = state();
        // Indexed by win number; slot 0 is unused.
        int[] milestones = new int[11];
        for (int w = 1; w <= 10; w++) milestones[w] = s.recordBattleResult(true);
        assertEquals(3, milestones[3]);
        assertEquals(5, milestones[5]);
        assertEquals(10, milestones[10]);
        // Wins off the milestones return 0; milestones return the streak length.
        assertEquals(0, milestones[4] + milestones[6] + milestones[9]);
        // Across the three chests coins rose by STREAK_CHEST_COINS once, and one free booster and
        // one free golden pack were granted.
        assertEquals(GameState.START_COINS + GameState.STREAK_CHEST_COINS, s.coins);
        assertEquals(1, s.freeBoosterPacks);
        assertEquals(1, s.freeGoldenPacks);
        assertEquals(0, s.recordBattleResult(false));
        assertEquals(0, s.winStreak);
        s.recordBattleResult(true);
        // After a loss the count starts again, so the third win pays a chest once more.
        assertEquals(0, s.recordBattleResult(true));
        assertEquals(3, s.recordBattleResult(true));
    }

    @Test
    public void apkProviderRefusesBadOrMissingNames() throws Exception {
        android.content.ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        for (String name : new String[]{"..", "missing.apk"}) {
            // The fail call raises an AssertionError, which the catch does not take, so a name
            // that opens fails the test.
            try {
                cr.openInputStream(ApkProvider.uriFor(new java.io.File(name)));
                org.junit.Assert.fail(name);
            } catch (java.io.FileNotFoundException expected) { }
        }
        // The APK type is given from the name alone, even though no file named x.apk is created.
        assertEquals("application/vnd.android.package-archive", cr.getType(ApkProvider.uriFor(new java.io.File("x.apk"))));
    }
}
