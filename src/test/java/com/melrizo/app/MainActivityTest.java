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
        return RuntimeEnvironment.getApplication().getSharedPreferences("melrizo_state", Context.MODE_PRIVATE);
    }

    static MainActivity launch() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    static GameState state(MainActivity a) { return new GameState(a); }

    private static View content(MainActivity a) { return a.findViewById(android.R.id.content); }

    @Test
    public void startLoadsCardsAndMigratesAnOldSave() {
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
        assertEquals(100 - 10 + 10, s.coins); // first-pack achievement pays 10
        assertEquals(1, s.packsOpened);
        assertEquals(3, s.totalPulls);
        assertTrue(s.introPackDone);
        assertTrue(ShadowToast.showedToast(GameState.achText(new int[]{0, 1, 10})));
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
        prefs().edit().putString("sleeves_owned", "classic,crimson").putString("sleeve_equipped", "crimson").commit();
        MainActivity a = launch();
        Play.tap(a, "Packs");
        Play.tap(a, "Buy Elite Pack");
        View back = Play.find(content(a), "TAP");
        assertEquals(Sleeves.byId("crimson").color, ((ColorDrawable) back.getBackground()).getColor());
        Play.tap(a, "Tap");
        assertEquals(View.GONE, back.getVisibility());
        Play.tap(a, "Tap");
        assertNotNull(Play.find(content(a), "TAP"));
        Play.tap(a, "Tap");
        assertNull(Play.find(content(a), "TAP"));
        assertTrue(Play.screen(a).contains("Last card: "));
        Play.tap(a, "Tap");
        String end = Play.screen(a);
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
        assertEquals(110, state(a).coins);
        Play.tap(a, "Tap");
        Play.tap(a, "Tap");
        Play.tap(a, "Tap");
        Play.tap(a, "Tap");
        Play.tap(a, "Back to Packs");
        assertTrue(Play.screen(a).contains("Daily free pack in 24h 0m"));
    }

    @Test
    public void rescueCoinsOnceADayWhenBroke() {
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
        assertEquals(3, epics);
        a.onBackPressed();
        Play.tap(a, "Packs");
        Play.tap(a, "Open free Booster Pack (1)");
        s = state(a);
        assertEquals(7, s.totalPulls);
        assertEquals(0, s.freeBoosterPacks);
        assertEquals(110, s.coins);
    }
}
