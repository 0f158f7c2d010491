/*
 * Plays MainActivity under Robolectric as a player would. Each test seeds the melrizo_state
 * preferences, launches an activity, taps labelled views through Play, and then checks a fresh
 * GameState, the screen text or the toasts. A new launch builds its state from those preferences,
 * so editing them between launches stands for saved progress. A fresh save starts at 100 coins,
 * and the first pack or first win pays a 10-coin achievement, which explains many of the expected
 * totals.
 */
package com.melrizo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** One test a job, played through MainActivity as a player would. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static SharedPreferences prefs() {
        // commit() writes synchronously, so a launch right after it reads the edited values.
        return RuntimeEnvironment.getApplication().getSharedPreferences("melrizo_state", Context.MODE_PRIVATE);
    }

    /**
     * setup() drives the activity through create, start and resume, so both onCreate and onResume
     * run.
     */
    static MainActivity launch() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /**
     * A new GameState reloads from the preferences, so the asserts check what was saved, not the
     * activity's object in memory.
     */
    static GameState state(MainActivity a) { return new GameState(a); }

    @Test
    public void startLoadsCardsAndMigratesAnOldSave() {
        // Seeds a save keyed by names instead of s1- ids. After launch, Pebblit's two copies are
        // counted under s1-001, and the coins and owned count pin down how the other entry is
        // treated.
        prefs().edit().putString("owned_json", "{\"pebblit\":2,\"ember_snap\":1}").commit();
        MainActivity a = launch();
        String home = Play.screen(a);
        assertTrue(home, home.contains("Coins: 112"));
        assertTrue(home, home.contains("Cards owned: 1 / 30"));
        assertTrue(home, home.contains("Set 2 arrives in 30 days"));
        assertEquals(2, state(a).pullCount("s1-001"));
    }

    @Test
    public void buyingAPackPaysRecordsAndRefusesWhenShort() {
        MainActivity a = launch();
        Play.tap(a, "Packs");
        assertTrue(Play.screen(a).contains("Tip: buy a pack"));
        Play.tap(a, "Buy Starter Pack");
        GameState s = state(a);
        // The Starter Pack costs 10 and the first-pack achievement pays 10 back.
        assertEquals(100 - 10 + 10, s.coins); // first-pack achievement pays 10
        assertEquals(1, s.packsOpened);
        assertEquals(3, s.totalPulls);
        assertTrue(s.introPackDone);
        assertTrue(ShadowToast.showedToast(GameState.achText(new int[]{0, 1, 10})));
        // 20 coins is below the Booster Pack's 25, so the refusal must leave both coins and
        // packsOpened unchanged.
        prefs().edit().putInt("coins", 20).commit();
        a = launch();
        Play.tap(a, "Packs");
        Play.tap(a, "Buy Booster Pack");
        assertEquals("Not enough coins: Booster Pack costs 25", ShadowToast.getTextOfLatestToast());
        assertEquals(20, state(a).coins);
        assertEquals(1, state(a).packsOpened);
    }

    @Test
    public void revealRunsTapByTapInTheSleeveColour() {
        // Crimson is equipped so the card back's colour can be told apart from the default grey.
        prefs().edit().putString("sleeves_owned", "classic,crimson").putString("sleeve_equipped", "crimson").commit();
        MainActivity a = launch();
        Play.tap(a, "Packs");
        Play.tap(a, "Buy Elite Pack");
        // The first card's back is found by its "TAP" text. Four taps then walk the four reveal
        // steps: the first hides this back and the second shows the last card's back.
        View back = Play.find(Play.root(a), "TAP");
        assertEquals(Sleeves.byId("crimson").color, ((ColorDrawable) back.getBackground()).getColor());
        Play.tap(a, "Tap");
        assertEquals(View.GONE, back.getVisibility());
        Play.tap(a, "Tap");
        assertNotNull(Play.find(Play.root(a), "TAP"));
        Play.tap(a, "Tap");
        // After the third step the last card has turned, so no "TAP" back remains on screen.
        assertNull(Play.find(Play.root(a), "TAP"));
        assertTrue(Play.screen(a).contains("Last card: "));
        Play.tap(a, "Tap");
        String end = Play.screen(a);
        // Every owned card's name must appear in the final summary row.
        for (String id : state(a).owned.keySet()) assertTrue(end, end.contains(Cards.byId(id).name));
        Play.tap(a, "Back to Packs");
        assertTrue(Play.screen(a).contains("Buy Golden Pack"));
    }

    @Test
    public void dailyPackIsFreeOncePerDay() {
        MainActivity a = launch();
        Play.tap(a, "Packs");
        Play.tap(a, "Open Daily Free Pack");
        assertEquals(3, state(a).totalPulls);
        // The free pack costs nothing, so the only change is the first-pack achievement's 10
        // coins.
        assertEquals(110, state(a).coins);
        Play.tap(a, "Tap");
        Play.tap(a, "Tap");
        Play.tap(a, "Tap");
        Play.tap(a, "Tap");
        Play.tap(a, "Back to Packs");
        // Right after the claim a full day remains, which timeLeft rounds to exactly "24h 0m".
        assertTrue(Play.screen(a).contains("Daily free pack in 24h 0m"));
    }

    @Test
    public void rescueCoinsOnceADayWhenBroke() {
        // 5 coins is below every pack price, so rescue is offered: 5 + 15 = 20. Resetting the
        // coins and relaunching shows the claim time was saved.
        prefs().edit().putInt("coins", 5).commit();
        MainActivity a = launch();
        Play.tap(a, "Packs");
        Play.tap(a, "Rescue: +15 coins");
        assertEquals(20, state(a).coins);
        prefs().edit().putInt("coins", 5).commit();
        a = launch();
        Play.tap(a, "Packs");
        assertTrue(Play.screen(a).contains("Rescue coins in 24h 0m"));
    }

    @Test
    public void freePacksFromStreakChestsAndTheEpicPack() {
        prefs().edit().putInt("free_booster_packs", 1).putBoolean("streak_epic_ready", true).commit();
        MainActivity a = launch();
        Play.tap(a, "Packs");
        Play.tap(a, "Open Streak Reward Pack");
        GameState s = state(a);
        assertFalse(s.streakEpicReady);
        int epics = 0;
        for (String id : s.owned.keySet()) if (Cards.byId(id).rarity >= Cards.EPIC) epics += s.pullCount(id);
        // The streak pack gives three cards, each Epic or higher.
        assertEquals(3, epics);
        // Back from the reveal screen returns home, from which Packs is tapped again.
        a.onBackPressed();
        Play.tap(a, "Packs");
        Play.tap(a, "Open free Booster Pack (1)");
        s = state(a);
        // Three streak-pack pulls plus four from the Booster Pack. The coins hold at 110 because
        // neither pack was paid for.
        assertEquals(7, s.totalPulls);
        assertEquals(0, s.freeBoosterPacks);
        assertEquals(110, s.coins);
    }

    @Test
    public void shopSellsEachSlotOnceAndBuysSpares() {
        prefs().edit().putInt("coins", 1000).commit();
        MainActivity a = launch();
        Play.tap(a, "Shop");
        Cards.Card c = state(a).ensureShopStock().get(0);
        Play.tap(a, "Buy " + c.name);
        GameState s = state(a);
        assertEquals(1000 - c.buyPrice(), s.coins);
        assertTrue(s.isShopSlotBought(0));
        Play.tap(a, "Buy " + c.name);
        assertEquals("Already bought today", ShadowToast.getTextOfLatestToast());
        // The bought card is not in the deck, so it counts as spare and can be sold straight back.
        Play.tap(a, "Sell " + c.name);
        assertEquals(1000 - c.buyPrice() + c.sellPrice(), state(a).coins);
        assertEquals(0, state(a).pullCount(c.id));
    }

    @Test
    public void collectionShowsEveryCardWithDetailsAndStats() {
        // Two copies of Pyrodon, which is also set as the best pull.
        prefs().edit().putString("owned_json", "{\"s1-012\":2}").putString("best_pull_id", "s1-012").commit();
        String screen = Play.screen(tapped(launch(), "Collection"));
        assertTrue(screen.contains("Owned 1 / 30, value 50 coins\nBest pull: Pyrodon (50 coins)"));
        assertTrue(screen.contains("Cost: 3 energy (2 Fire + 1 any)\n\u2726 Flare (2 energy: 1 Fire + 1 any): Deal 1 damage"));
        assertTrue(screen.contains("Its breath melts sand to glass.\nOwned: 2"));
        for (Cards.Card c : Cards.ALL) assertTrue(c.name, screen.contains(c.name));
    }

    private static MainActivity tapped(MainActivity a, String label) { Play.tap(a, label); return a; }

    @Test
    public void meltSparesAndCraftWithEssence() {
        // The deck holds one of the two Pebblits, so one is spare. Melting it raises essence from
        // 9 to 10, exactly the craft cost, which brings copies back to 2 and essence to 0.
        prefs().edit().putString("owned_json", "{\"s1-001\":2}").putString("battle_deck", "s1-001").putInt("essence", 9).commit();
        MainActivity a = tapped(launch(), "Collection");
        Play.tap(a, "Melt Pebblit");
        assertEquals(10, state(a).essence);
        // Only the deck copy is left, so no Melt button is offered.
        assertNull(Play.find(Play.root(a), "Melt Pebblit"));
        Play.tap(a, "Craft Pebblit");
        assertEquals(2, state(a).pullCount("s1-001"));
        assertEquals(0, state(a).essence);
        Play.tap(a, "Craft Pebblit");
        assertEquals("Not enough essence", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fusionTurnsThreeSparesIntoARarityUp() {
        // Three Embit copies fuse into one Magmole, and no Embit is left.
        prefs().edit().putString("owned_json", "{\"s1-003\":3}").commit();
        MainActivity a = tapped(launch(), "Collection");
        Play.tap(a, "Fuse Embit");
        assertEquals("Fused into Magmole (Uncommon)!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, state(a).pullCount("s1-007"));
        assertFalse(state(a).owns("s1-003"));
    }

    @Test
    public void completeElementPaysItsJackpotOnce() {
        // Owning both Light cards completes the element, so its jackpot can be claimed once.
        prefs().edit().putString("owned_json", "{\"s1-016\":1,\"s1-026\":1}").commit();
        MainActivity a = tapped(launch(), "Collection");
        Play.tap(a, "Claim Light jackpot");
        assertEquals(100 + GameState.COLLECTION_JACKPOT, state(a).coins);
        assertTrue(Play.screen(a).contains("Light jackpot: 2/2 - claimed"));
        assertNull(Play.find(Play.root(a), "Claim Light"));
    }

    @Test
    public void deckTakesOwnedCardsUpToTheirLimitAndLands() {
        prefs().edit().putString("owned_json", "{\"s1-001\":1,\"s1-030\":2}").commit();
        MainActivity a = tapped(launch(), "Deck");
        Play.tap(a, "Add Pebblit");
        // With two copies owned, one add hides the button, so this card's deck limit is one.
        Play.tap(a, "Add The First Bell");
        Play.tap(a, "Add Ember Field");
        // The land is stored as the token "land:Fire", in the order the cards were added.
        assertEquals("s1-001,s1-030,land:Fire", state(a).deckCsv);
        assertNull(Play.find(Play.root(a), "Add Pebblit"));
        assertNull(Play.find(Play.root(a), "Add The First Bell"));
        Play.tap(a, "Remove Pebblit");
        // Removing by position drops the Pebblit and keeps the others in order.
        assertEquals("s1-030,land:Fire", state(a).deckCsv);
    }

    @Test
    public void questsProgressAndClaim() {
        // Progress is set on a separate GameState before launch; the activity sees it only through
        // the preferences, so questEvent must persist it.
        GameState s = new GameState(RuntimeEnvironment.getApplication());
        GameState.QuestDef q = s.questDefAt(0);
        s.questEvent(q.key, q.target);
        MainActivity a = tapped(launch(), "Daily");
        assertTrue(Play.screen(a).contains(q.title + ": " + q.target + "/" + q.target));
        Play.tap(a, "Claim " + q.title);
        assertEquals(100 + q.reward, state(a).coins);
        assertTrue(state(a).questClaimed[0]);
    }

    @Test
    public void severalAchievementTiersPayAtOnce() {
        // At 16 packs the 1, 5 and 15 tiers are passed but unclaimed. The 17th pack pays all three
        // at once: 10 + 20 + 40.
        prefs().edit().putInt("packs_opened", 16).commit();
        MainActivity a = tapped(launch(), "Packs");
        Play.tap(a, "Buy Starter Pack");
        assertEquals(100 - 10 + 10 + 20 + 40, state(a).coins);
        assertTrue(ShadowToast.showedToast(GameState.achText(new int[]{0, 15, 40})));
        a.onBackPressed();
        Play.tap(a, "Daily");
        assertTrue(Play.screen(a).contains("Packs opened: 17\n1: +10 coins - claimed\n5: +20 coins - claimed\n15: +40 coins - claimed\n40: +80 coins\n"));
    }

    @Test
    public void checkInOncePerDay() {
        MainActivity a = tapped(launch(), "Daily");
        Play.tap(a, "Check in: day 1");
        // Day 1 of the streak pays 10 coins, and a second check-in the same day is refused.
        assertEquals("Day 1: +10 coins", ShadowToast.getTextOfLatestToast());
        Play.tap(a, "Check in");
        assertEquals("Already checked in today", ShadowToast.getTextOfLatestToast());
        assertEquals(110, state(a).coins);
    }

    @Test
    public void sleevesBuyAndEquip() {
        MainActivity a = tapped(launch(), "Sleeves");
        Play.tap(a, "Buy Royal sleeve");
        assertEquals("Not enough coins", ShadowToast.getTextOfLatestToast());
        Play.tap(a, "Buy Crimson sleeve");
        Play.tap(a, "Equip Crimson");
        GameState s = state(a);
        assertEquals(40, s.coins);
        assertEquals("crimson", s.equippedSleeveDef().id);
        assertTrue(Play.screen(a).contains("Crimson - 60 coins - equipped"));
    }

    /**
     * Nine monster cards and seven Fire land tokens.
     */
    private static final String STRONG_DECK = "s1-007,s1-007,s1-007,s1-012,s1-012,s1-012,s1-009,s1-009,s1-009,"
            + "land:Fire,land:Fire,land:Fire,land:Fire,land:Fire,land:Fire,land:Fire";

    @Test
    public void battleOnTheLadderRecordsBossesChestsAndQuests() {
        MainActivity a = tapped(launch(), "Battle");
        Play.tap(a, "Fight");
        assertEquals("Build a deck first", ShadowToast.getTextOfLatestToast());
        assertFalse(state(a).introBattleDone);
        // Tier 5 is a boss, and a streak of 2 means a win reaches a streak of 3 and its chest.
        prefs().edit().putString("battle_deck", STRONG_DECK).putInt("battle_tier", 5).putInt("win_streak", 2).commit();
        a = tapped(launch(), "Battle");
        Play.tap(a, "Fight tier 5 (boss)");
        GameState s = state(a);
        assertTrue(s.introBattleDone);
        assertEquals(1, s.battleWins + s.battleLosses);
        // The simulation uses a fresh Random, so both outcomes are asserted. A loss keeps the tier
        // and clears the streak.
        if (s.battleWins == 1) { // the stand-in wins about 99 of 100 such fights
            assertEquals(6, s.battleTier);
            assertTrue(s.bossCleared(0));
            assertTrue(ShadowToast.showedToast(GameState.chestText(3)));
            assertTrue(ShadowToast.showedToast(GameState.achText(new int[]{1, 1, 10})));
            assertTrue(Play.screen(a).contains("Victory at tier 5"));
        } else {
            assertEquals(5, s.battleTier);
            assertEquals(0, s.winStreak);
        }
        for (int i = 0; i < GameState.QUESTS_PER_DAY; i++) {
            // The battle quest, if it is among today's slots, advanced by one on either outcome.
            if (s.questDefAt(i).key.equals(GameState.Q_BATTLES)) assertEquals(1, s.questProg[i]);
        }
    }

    @Test
    public void onlineMatchKeepsTheRecordAndPays() {
        prefs().edit().putString("battle_deck", STRONG_DECK).putString("player_name", "Ann").commit();
        MainActivity a = tapped(launch(), "Battle");
        Play.tap(a, "Online match");
        GameState s = state(a);
        assertEquals(1, s.onlineWins + s.onlineLosses);
        assertEquals(s.onlineWins, s.onlineLadder);
        // A win pays the first battle-win tier plus GameServer's win coins; a loss leaves the
        // starting 100.
        assertEquals(s.onlineWins == 1 ? 100 + GameState.ACH_REWARDS[0] + GameServer.WIN_COINS : 100, s.coins);
        assertTrue(Play.screen(a).contains("Online as Ann: " + s.onlineWins + " wins, " + s.onlineLosses + " losses"));
    }

    @Test
    public void coinBundleOpensCheckoutAndCreditsApplyOnce() throws Exception {
        // The controller is kept so that pause and resume can be driven by hand.
        org.robolectric.android.controller.ActivityController<MainActivity> c =
                Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = tapped(c.get(), "Coin bundles");
        String id = state(a).playerId;
        Play.tap(a, "Buy Stack");
        assertEquals(CoinBundles.checkoutUrl(CoinBundles.BUNDLES[1], id),
                String.valueOf(org.robolectric.Shadows.shadowOf(a).getNextStartedActivity().getData()));
        java.util.Map<String, org.json.JSONArray> credits =
                org.robolectric.util.ReflectionHelpers.getStaticField(GameServer.class, "CREDITS");
        credits.put(id, new org.json.JSONArray("[{\"id\":\"pay-1\",\"coins\":130}]"));
        // Two resumes apply the same credit once: 100 + 130 = 230.
        c.pause().resume();
        c.pause().resume();
        assertEquals(230, state(a).coins);
        assertEquals("+130 coins from your purchase!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsSaveNameSwitchesAndReset() {
        prefs().edit().putInt("coins", 7).commit();
        MainActivity a = tapped(launch(), "Settings");
        // The typed text ends with a space, while the saved name is expected without it.
        Play.tap(a, "type:Ann ");
        Play.tap(a, "Save name");
        // One tap on each switch turns it off, so both start on.
        Play.tap(a, "Music");
        Play.tap(a, "Sound");
        GameState s = state(a);
        assertEquals("Ann", s.playerName);
        assertFalse(s.musicOn);
        assertFalse(s.sfxOn);
        Play.tap(a, "Reset progress");
        // Confirms the dialog; the coins go back to START_COINS from the 7 seeded earlier.
        Play.tap(a, "Reset");
        assertEquals(GameState.START_COINS, state(a).coins);
        assertTrue(Play.screen(a).contains("Coins: 100"));
    }

    @Test
    public void downloadedUpdateIsHandedToTheInstaller() throws Exception {
        // Places a three-byte file named .apk where showHome looks, so the Install update button
        // appears.
        java.io.File dir = new java.io.File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "updates");
        dir.mkdirs();
        java.nio.file.Files.write(new java.io.File(dir, "app-2.apk").toPath(), new byte[]{1, 2, 3});
        MainActivity a = launch();
        Play.tap(a, "Install update");
        android.content.Intent i = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity();
        // The file is served under the app's apkprovider authority by its file name.
        assertEquals("content://com.melrizo.app.apkprovider/app-2.apk", String.valueOf(i.getData()));
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertTrue((i.getFlags() & android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The manifest must request REQUEST_INSTALL_PACKAGES for the installer to accept the
        // intent.
        assertTrue(java.util.Arrays.asList(a.getPackageManager().getPackageInfo(a.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions)
                .contains(android.Manifest.permission.REQUEST_INSTALL_PACKAGES));
        // The provider reports the package MIME type and streams the file's three bytes.
        android.content.ContentResolver cr = a.getContentResolver();
        assertEquals("application/vnd.android.package-archive", cr.getType(i.getData()));
        try (java.io.InputStream in = cr.openInputStream(i.getData())) {
            assertEquals(3, in.readAllBytes().length);
        }
    }
}
