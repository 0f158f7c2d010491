/*
 * Runs the whole game from one activity, building every screen in code. Each show method calls
 * screen(), which replaces the content view, then reads and changes the shared GameState and adds
 * buttons whose handlers move to other screens. onCreate loads card data before it creates the
 * state and draws home. onResume applies coin credits fetched from GameServer. A pack purchase
 * goes from openPack to showReveal, whose tap listener posts MainActivityRevealRunnable objects
 * that call back into revealStep with the step number kept in revealNext.
 */
package com.melrizo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

/** The app's one screen host: home, then one screen per button, all views built in code. */
public class MainActivity extends Activity {

    /**
     * One day in milliseconds (86,400,000), used only to round the Set 2 countdown up to whole
     * days.
     */
    private static final long DAY_MS = 24L * 60L * 60L * 1000L;

    /**
     * Created once in onCreate; every screen and handler reads and writes this same object.
     */
    private GameState state;
    /**
     * screen() resets this to false and only showHome sets it back afterwards, so Back closes the
     * activity only from home.
     */
    private boolean onHome;
    /** The reveal step the next tap asks for. */
    private int revealNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Card data comes from the assets before the state is built and before showHome reads
        // Cards.ALL.
        Cards.init(getAssets());
        state = new GameState(this);
        showHome();
    }

    @Override
    public void onBackPressed() {
        // Back from home uses the default behaviour, which finishes the activity; from any other
        // screen it rebuilds home instead.
        if (onHome) super.onBackPressed();
        else showHome();
    }

    // ---------- screen helpers ----------

    private LinearLayout screen(String title) {
        // Every call installs a new ScrollView as the content view, so the views and listeners of
        // the previous screen are replaced.
        onHome = false;
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        l.setPadding(pad, pad, pad, pad);
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(0xFF15151F);
        // fillViewport stretches the inner layout to at least the screen height, so a tap anywhere
        // on a short screen still lands on that layout; showReveal depends on this for its
        // listener.
        sv.setFillViewport(true);
        sv.addView(l);
        setContentView(sv);
        // The title is always the first child of the returned layout, and later views are added
        // below it.
        TextView t = text(l, title);
        t.setTextSize(24);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        return l;
    }

    private TextView text(LinearLayout parent, String s) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextColor(Color.WHITE);
        t.setPadding(0, dp(4), 0, dp(4));
        parent.addView(t);
        return t;
    }

    private void button(LinearLayout parent, String label, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setOnClickListener(l);
        parent.addView(b);
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    /** Claims every newly reached achievement tier and toasts each. */
    private void toastAchievements() {
        for (int[] a : state.checkAchievements()) toast(GameState.achText(a));
    }

    /**
     * Converts density-independent units to pixels with rounding; at density 2.0, dp(16) is 32
     * pixels.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    private static String timeLeft(long ms) {
        // Rounds up to whole minutes, so any leftover part of a minute counts as a full one:
        // 90,001 ms gives (90,001 + 59,999) / 60,000 = 2, shown as "0h 2m". Exactly one day gives
        // 1,440 minutes, shown as "24h 0m".
        long m = (ms + 59999L) / 60000L;
        return (m / 60) + "h " + (m % 60) + "m";
    }

    // ---------- home ----------

    private void showHome() {
        LinearLayout l = screen("Melrizo");
        // Set after screen(), because screen() always clears it.
        onHome = true;
        // Ceiling division by a day, so 29 days and one hour left shows 30. A target already
        // passed gives 0 or less, and Math.max holds it at 0.
        long days = Math.max(0L, (state.set2TargetMs - System.currentTimeMillis() + DAY_MS - 1) / DAY_MS);
        text(l, "Coins: " + state.coins + "\nEssence: " + state.essence
                + "\nCards owned: " + state.uniqueOwned() + " / " + Cards.ALL.length
                + "\nCollection value: " + state.collectionValue() + " coins"
                + "\nSet 2 arrives in " + days + " days");
        button(l, "Packs", v -> showPacks());
        button(l, "Shop", v -> showShop());
        button(l, "Collection", v -> showCollection());
        button(l, "Deck", v -> showDeck());
        button(l, "Daily", v -> showDaily());
        button(l, "Sleeves", v -> showSleeves());
        button(l, "Battle", v -> showBattle(null));
        button(l, "Coin bundles", v -> showCoins());
        button(l, "Settings", v -> showSettings());
        // listFiles returns null when the updates directory is missing or unreadable, and the
        // filter keeps only names ending in ".apk".
        File[] apks = new File(getExternalFilesDir(null), "updates").listFiles((dir, name) -> name.endsWith(".apk"));
        // When several files match, apks[0] is whichever one listFiles returned first; that order
        // is not specified.
        if (apks != null && apks.length > 0) {
            // The file goes to the installer as a content URI from ApkProvider, with read
            // permission granted, and not as a raw file path.
            button(l, "Install update", v -> startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(ApkProvider.uriFor(apks[0]), "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)));
        }
    }

    /** Coins bought through a bundle's checkout come back as credits, each applied once. */
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate and each return from a
        // browser checkout. applyCoinCredits returns only the coins it newly applied, so 0 means
        // nothing to report.
        int got = state.applyCoinCredits(GameServer.credits(state.playerId));
        if (got > 0) toast("+" + got + " coins from your purchase!");
    }

    // ---------- shop ----------

    private void showShop() {
        LinearLayout l = screen("Shop");
        text(l, "Coins: " + state.coins);
        // Slots are addressed by their position in this list, and the bought flag is kept per slot
        // index.
        List<Cards.Card> stock = state.ensureShopStock();
        for (int i = 0; i < stock.size(); i++) {
            Cards.Card c = stock.get(i);
            // Copies the loop index into an effectively final local so the click lambda can
            // capture it.
            int slot = i;
            text(l, c.name + " (" + c.rarityName() + ")" + (state.isShopSlotBought(i) ? " - bought" : ""))
                    .setTextColor(c.rarityColor());
            button(l, "Buy " + c.name + " (" + c.buyPrice() + " coins)", v -> {
                // Checks are repeated at tap time. A successful buy rebuilds the screen so the "-
                // bought" mark and the coin line update.
                if (state.isShopSlotBought(slot)) toast("Already bought today");
                else if (state.coins < c.buyPrice()) toast("Not enough coins");
                else { state.buyShopSlot(slot, c); showShop(); }
            });
        }
        // Only cards with at least one spare copy get a Sell button; sellCard returns the coins it
        // added, which the toast shows.
        text(l, "Sell spare copies (cards not in your deck)");
        for (Cards.Card c : Cards.ALL) {
            if (state.spareCopies(c.id) <= 0) continue;
            button(l, "Sell " + c.name + " (+" + c.sellPrice() + " coins)", v -> {
                toast("Sold " + c.name + ": +" + state.sellCard(c) + " coins");
                showShop();
            });
        }
    }

    // ---------- collection, essence, fusion, jackpots ----------

    private void showCollection() {
        LinearLayout l = screen("Collection");
        // byId yields null when no best pull has been recorded, and the text then shows "none".
        Cards.Card best = Cards.byId(state.bestPullId);
        text(l, "Owned " + state.uniqueOwned() + " / " + Cards.ALL.length + ", value " + state.collectionValue()
                + " coins\nBest pull: " + (best != null ? best.name + " (" + best.value + " coins)" : "none")
                + "\nTotal pulls: " + state.totalPulls + "\nEssence: " + state.essence);
        for (String el : Cards.ELEMENTS) {
            // oc[0] is how many of the element's cards are owned and oc[1] is how many exist. The
            // oc[1] > 0 test stops an empty element from counting as complete at 0/0.
            int[] oc = state.elementOwnedCounts(el);
            text(l, el + " jackpot: " + oc[0] + "/" + oc[1] + (state.jackpotClaimed(el) ? " - claimed" : ""));
            if (oc[1] > 0 && oc[0] >= oc[1] && !state.jackpotClaimed(el)) {
                button(l, "Claim " + el + " jackpot", v -> {
                    toast(el + " complete: +" + state.claimJackpot(el) + " coins!");
                    showCollection();
                });
            }
        }
        for (Cards.Card c : Cards.ALL) {
            l.addView(cardFace(c));
            StringBuilder d = new StringBuilder("Cost: " + c.costText());
            // Empty parts are skipped so the details have no blank lines.
            for (String s : new String[]{c.keywordsText(), c.abilityText(), c.effectText, c.desc}) {
                if (!s.isEmpty()) d.append('\n').append(s);
            }
            text(l, d + "\nOwned: " + state.pullCount(c.id));
            // Melt is offered only for spare copies; meltCard returns a negative number when none
            // is left, and the toast reports that case.
            if (state.spareCopies(c.id) > 0) {
                button(l, "Melt " + c.name, v -> {
                    int got = state.meltCard(c.id);
                    toast(got < 0 ? "No spare copy to melt" : "+" + got + " essence");
                    showCollection();
                });
            }
            // Craft is always offered at the rarity's essence cost; craftCard returns false when
            // essence is short, and only success rebuilds the screen.
            button(l, "Craft " + c.name + " (" + GameState.ESSENCE_COST[c.rarity] + " essence)", v -> {
                if (state.craftCard(c.id)) showCollection();
                else toast("Not enough essence");
            });
            // fuseMonster returns null when no monster can be fused into, and the toast reports
            // that instead of a name.
            if (state.canFuse(c.id)) {
                button(l, "Fuse " + c.name, v -> {
                    Cards.Card got = state.fuseMonster(c.id, new java.util.Random());
                    toast(got == null ? "No monster to fuse into" : "Fused into " + got.name + " (" + got.rarityName() + ")!");
                    showCollection();
                });
            }
        }
    }

    // ---------- deck ----------

    private static String deckName(String id) {
        // Land tokens are resolved to their land's name through the element. Other ids fall back
        // to the card name, and then to the raw id.
        Cards.Land land = Cards.landByElement(Cards.landElementOf(id));
        Cards.Card c = Cards.byId(id);
        return land != null ? land.name : c != null ? c.name : id;
    }

    /**
     * Saves the edited list, then rebuilds the screen so that every Remove button's captured index
     * matches the new list.
     */
    private void changeDeck(List<String> deck) {
        state.setDeck(deck);
        showDeck();
    }

    private void showDeck() {
        LinearLayout l = screen("Deck");
        // This list is changed in place by the buttons below and then passed whole to setDeck.
        List<String> deck = state.deckList();
        text(l, deck.size() + " cards in the deck");
        for (int i = 0; i < deck.size(); i++) {
            int at = i;
            // at is the position in the deck, so with duplicates only the copy at that position is
            // removed.
            button(l, "Remove " + deckName(deck.get(i)), v -> { deck.remove(at); changeDeck(deck); });
        }
        text(l, "Add cards you own");
        for (Cards.Card c : Cards.ALL) {
            int in = state.deckCopies(c.id);
            // A card can be added only while its deck copies stay below both the copies owned and
            // its deck limit; with one Pebblit owned and one in the deck, the Add button is
            // hidden.
            if (in >= state.pullCount(c.id) || in >= c.deckCopyLimit()) continue;
            button(l, "Add " + c.name + " (" + in + "/" + c.deckCopyLimit() + ")", v -> { deck.add(c.id); changeDeck(deck); });
        }
        text(l, "Add lands");
        for (Cards.Land land : Cards.LANDS) {
            // Lands have no ownership or copy check, so any number can be added.
            button(l, "Add " + land.name, v -> { deck.add(Cards.landToken(land.element)); changeDeck(deck); });
        }
    }

    // ---------- daily: check-in, quests, achievements ----------

    private void showDaily() {
        LinearLayout l = screen("Daily");
        // checkInStreak returns null when already checked in today. Otherwise r[0] is the streak
        // day, r[1] the coins paid, and r[2] == 1 marks a day that rewards the streak pack.
        button(l, "Check in: day " + state.streakNextDay(), v -> {
            int[] r = state.checkInStreak();
            if (r == null) toast("Already checked in today");
            else if (r[2] == 1) toast("Day " + r[0] + ": the " + Cards.streakPack().name + " waits on the Packs screen!");
            else toast("Day " + r[0] + ": +" + r[1] + " coins");
            showDaily();
        });
        text(l, "Quests (all three: +" + GameState.ALL_QUESTS_BONUS + " coins)");
        // questProg and questClaimed are parallel arrays indexed by the same slot as questDefAt.
        for (int i = 0; i < GameState.QUESTS_PER_DAY; i++) {
            GameState.QuestDef q = state.questDefAt(i);
            int slot = i;
            text(l, q.title + ": " + state.questProg[i] + "/" + q.target + ", " + q.reward + " coins"
                    + (state.questClaimed[i] ? " - claimed" : ""));
            if (state.questComplete(i) && !state.questClaimed[i]) {
                button(l, "Claim " + q.title, v -> {
                    toast("+" + state.claimQuest(slot) + " coins");
                    showDaily();
                });
            }
        }
        // The order of these labels must match GameState's track indices: 0 counts packs opened
        // and 1 counts battle wins.
        String[] tracks = {"Packs opened", "Battle wins"};
        for (int t = 0; t < tracks.length; t++) {
            StringBuilder a = new StringBuilder("Achievements - " + tracks[t] + ": " + state.achCount(t));
            // Display only; tiers are claimed through toastAchievements after packs and battles.
            for (int tier = 0; tier < GameState.ACH_TIERS.length; tier++) {
                a.append("\n").append(GameState.ACH_TIERS[tier]).append(": +").append(GameState.ACH_REWARDS[tier])
                        .append(" coins").append(state.achClaimed(t, tier) ? " - claimed" : "");
            }
            text(l, a.toString());
        }
    }

    // ---------- battle: AI ladder and online ----------

    private void showBattle(String result) {
        LinearLayout l = screen("Battle");
        if (!state.introBattleDone) text(l, "Tip: build a deck on the Deck screen, then fight up the ladder.");
        if (result != null) text(l, result);
        text(l, "Ladder tier " + state.battleTier + ": " + state.battleWins + " wins, " + state.battleLosses
                + " losses\nBosses beaten: " + state.bossClearedCount() + "\nWin streak: " + state.winStreak);
        // Every fifth tier is a boss tier, such as 5 or 10.
        button(l, "Fight tier " + state.battleTier + (state.battleTier % 5 == 0 ? " (boss)" : ""), v -> fight());
        text(l, "Online as " + (state.playerName.isEmpty() ? "Player" : state.playerName) + ": " + state.onlineWins
                + " wins, " + state.onlineLosses + " losses, ladder " + state.onlineLadder);
        button(l, "Online match", v -> playOnline());
    }

    private void fight() {
        List<String> deck = state.deckList();
        if (deck.isEmpty()) { toast("Build a deck first"); return; }
        // The tier is captured before the win increments it, so the boss check and the result text
        // use the tier actually fought.
        int tier = state.battleTier;
        BattleSim.Result r = BattleSim.play(deck, tier, new java.util.Random());
        if (r.won) {
            state.battleWins++;
            state.battleTier++;
            // Boss index counts from zero: tier 5 marks 0 and tier 10 marks 1.
            if (tier % 5 == 0) state.markBossCleared(tier / 5 - 1);
        } else {
            state.battleLosses++;
        }
        // chestText gives empty text when the streak result carries no chest, so no toast is
        // shown.
        String chest = GameState.chestText(state.recordBattleResult(r.won));
        if (!chest.isEmpty()) toast(chest);
        state.questEvent(GameState.Q_BATTLES, 1);
        state.questEvent(GameState.Q_MONSTERS, r.monstersPlayed);
        state.questEvent(GameState.Q_SPELLS, r.spellsPlayed);
        if (r.won) {
            state.questEvent(GameState.Q_WIN, 1);
            // The flawless quest counts only wins in which no monster was lost.
            if (r.monstersLost == 0) state.questEvent(GameState.Q_FLAWLESS, 1);
        }
        // Runs after the win counter and quests are updated, so a tier reached by this fight is
        // paid now.
        toastAchievements();
        state.introBattleDone = true;
        // Counters above are changed directly on the fields, so the state is saved explicitly
        // before the result screen.
        state.save();
        showBattle((r.won ? "Victory at tier " : "Defeat at tier ") + tier + ": " + r.monstersPlayed
                + " monsters and " + r.spellsPlayed + " spells played, " + r.monstersLost + " monsters lost");
    }

    private void playOnline() {
        List<String> deck = state.deckList();
        if (deck.isEmpty()) { toast("Build a deck first"); return; }
        // The match comes from GameServer; its coins and online record values are copied into the
        // local state.
        GameServer.Match m = GameServer.playOnline(state.playerId, deck, new java.util.Random());
        state.creditOnlineCoins(m.coins);
        state.updateOnlineRecord(m.wins, m.losses, m.ladder);
        state.questEvent(GameState.Q_BATTLES, 1);
        if (m.won) state.questEvent(GameState.Q_WIN, 1);
        toastAchievements();
        showBattle(m.won ? "Online win: +" + m.coins + " coins" : "Online loss");
    }

    // ---------- coins ----------

    private void showCoins() {
        LinearLayout l = screen("Coin bundles");
        text(l, "Coins: " + state.coins);
        for (CoinBundles.Bundle b : CoinBundles.BUNDLES) {
            text(l, b.name + ": " + b.coins + " coins" + (b.bonusLabel.isEmpty() ? "" : " (" + b.bonusLabel + ")"));
            // Checkout opens in a browser; the coins arrive later as credits that onResume
            // applies.
            button(l, "Buy " + b.name + " for " + b.priceLabel, v -> startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(CoinBundles.checkoutUrl(b, state.playerId)))));
        }
    }

    // ---------- settings ----------

    private void showSettings() {
        LinearLayout l = screen("Settings");
        EditText name = new EditText(this);
        name.setHint("Player name");
        name.setText(state.playerName);
        name.setTextColor(Color.WHITE);
        name.setHintTextColor(Color.GRAY);
        l.addView(name);
        // The name is stored only when this button is pressed, not while typing.
        button(l, "Save name", v -> { state.setPlayerName(name.getText().toString()); toast("Name saved"); });
        // Each switch writes through its setter as soon as it changes.
        toggle(l, "Music", state.musicOn, (b, on) -> state.setMusicOn(on));
        toggle(l, "Sound", state.sfxOn, (b, on) -> state.setSfxOn(on));
        // Reset runs only after the dialog is confirmed, and then home is redrawn from the reset
        // state.
        button(l, "Reset progress", v -> new AlertDialog.Builder(this)
                .setMessage("Start over? Your cards, coins and records will be lost.")
                .setPositiveButton("Reset", (d, w) -> { state.reset(); showHome(); })
                .setNegativeButton("Cancel", null)
                .show());
    }

    private void toggle(LinearLayout parent, String label, boolean on, CompoundButton.OnCheckedChangeListener l) {
        Switch s = new Switch(this);
        s.setText(label);
        s.setTextColor(Color.WHITE);
        s.setChecked(on);
        s.setOnCheckedChangeListener(l);
        parent.addView(s);
    }

    // ---------- sleeves ----------

    private void showSleeves() {
        LinearLayout l = screen("Sleeves");
        text(l, "Coins: " + state.coins);
        for (Sleeves.Sleeve s : Sleeves.ALL) {
            // Equipped is decided by id, so at most one row shows "- equipped".
            boolean on = s.id.equals(state.equippedSleeve);
            text(l, s.name + " - " + s.price + " coins" + (on ? " - equipped" : "")).setBackgroundColor(s.color);
            // Unowned sleeves get a Buy button and owned ones that are not equipped get an Equip
            // button; the equipped sleeve gets no button.
            if (!state.ownsSleeve(s.id)) {
                button(l, "Buy " + s.name + " sleeve", v -> {
                    // Price is checked on tap; with 100 coins, Royal at 250 is refused and Crimson
                    // at 60 leaves 40.
                    if (state.coins < s.price) { toast("Not enough coins"); return; }
                    state.buySleeve(s);
                    showSleeves();
                });
            } else if (!on) {
                button(l, "Equip " + s.name, v -> { state.equipSleeve(s.id); showSleeves(); });
            }
        }
    }

    // ---------- packs ----------

    private void showPacks() {
        LinearLayout l = screen("Packs");
        text(l, "Coins: " + state.coins);
        if (!state.introPackDone) text(l, "Tip: buy a pack, then tap to reveal its cards one by one.");
        if (Cards.isWeekendEvent()) text(l, "Weekend event: Epic and Legendary odds doubled!");
        // One timestamp is used for all checks while building the screen, so the claim tests and
        // countdowns agree.
        long now = System.currentTimeMillis();
        if (state.canClaimDaily(now)) {
            button(l, "Open Daily Free Pack", v -> {
                // The claim is marked before the pack opens, so openPack's save also stores the
                // claim time.
                state.markDailyClaimed(System.currentTimeMillis());
                openPack(Cards.dailyPack(), false);
            });
        } else {
            text(l, "Daily free pack in " + timeLeft(state.dailyRemainingMs(now)));
        }
        // Rescue coins are offered only when the player cannot afford even the cheapest pack.
        int cheapest = Integer.MAX_VALUE;
        for (Cards.Pack p : Cards.PACKS) cheapest = Math.min(cheapest, p.price);
        if (state.coins < cheapest) {
            if (state.canRescue(now)) {
                button(l, "Rescue: +" + GameState.RESCUE_COINS + " coins", v -> {
                    state.coins += GameState.RESCUE_COINS;
                    state.markRescueClaimed(System.currentTimeMillis());
                    showPacks();
                });
            } else {
                text(l, "Rescue coins in " + timeLeft(state.rescueRemainingMs(now)));
            }
        }
        if (state.freeBoosterPacks > 0) {
            button(l, "Open free Booster Pack (" + state.freeBoosterPacks + ")", v -> {
                // The counter drops before openPack, whose save persists the decrement together
                // with the pulls.
                state.freeBoosterPacks--;
                openPack(Cards.PACKS[1], false);
            });
        }
        if (state.freeGoldenPacks > 0) {
            button(l, "Open free Golden Pack (" + state.freeGoldenPacks + ")", v -> {
                state.freeGoldenPacks--;
                openPack(Cards.PACKS[3], false);
            });
        }
        if (state.streakEpicReady) {
            button(l, "Open " + Cards.streakPack().name, v -> {
                state.clearStreakEpic();
                openPack(Cards.streakPack(), false);
            });
        }
        for (Cards.Pack base : Cards.PACKS) {
            // The weekend odds are applied here only for the odds text; the Buy button passes base
            // so openPack applies them once.
            Cards.Pack p = Cards.effectivePack(base);
            StringBuilder odds = new StringBuilder();
            for (int i = 0; i < p.odds.length; i++) {
                if (i > 0) odds.append(" \u00b7 ");
                // Each odd is printed to one decimal place, such as "12.5%", with a middle dot
                // between rarities.
                odds.append(Cards.RARITY_NAMES[i]).append(' ').append(String.format("%.1f%%", p.odds[i]));
            }
            TextView t = text(l, p.name + " - " + p.tagline + "\n" + p.price + " coins, " + p.cardCount
                    + " cards, " + p.valueRange() + "\n" + odds);
            t.setTextColor(p.tint);
            button(l, "Buy " + p.name, v -> openPack(base, true));
        }
    }

    /** Rolls the pack (weekend odds applied), records the pulls and shows the reveal. */
    private void openPack(Cards.Pack base, boolean paid) {
        // Price and odds both come from the effective pack; a free open (paid false) skips the
        // price check and charge.
        Cards.Pack p = Cards.effectivePack(base);
        if (paid && state.coins < p.price) {
            toast("Not enough coins: " + p.name + " costs " + p.price);
            return;
        }
        if (paid) state.coins -= p.price;
        List<Cards.Card> cards = Cards.rollPack(p);
        int dupeCoins = 0;
        // recordPull returns any coins paid for a duplicate, and their sum is shown on the reveal
        // screen.
        for (Cards.Card c : cards) dupeCoins += state.recordPull(c);
        state.packsOpened++;
        state.questEvent(GameState.Q_PACKS, 1);
        // Every card of RARE or higher counts, so one pack can advance this quest more than once.
        for (Cards.Card c : cards) if (c.rarity >= Cards.RARE) state.questEvent(GameState.Q_RAREPULL, 1);
        toastAchievements();
        state.introPackDone = true;
        // Saved before the reveal, so the pulls and coins are stored even if the reveal is left
        // early.
        state.save();
        showReveal(p.name, cards, dupeCoins);
    }

    // ---------- pack reveal ----------

    private View cardFace(Cards.Card c) {
        LinearLayout f = new LinearLayout(this);
        f.setOrientation(LinearLayout.VERTICAL);
        f.setPadding(dp(6), dp(6), dp(6), dp(6));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF23232F);
        // The border colour follows the card's element and the rarity shows as text colour.
        bg.setStroke(dp(3), Cards.elementColor(c.element));
        bg.setCornerRadius(dp(6));
        f.setBackground(bg);
        text(f, c.name).setTypeface(Typeface.DEFAULT_BOLD);
        text(f, c.rarityName()).setTextColor(c.rarityColor());
        text(f, c.element).setTextColor(Cards.elementColor(c.element));
        text(f, c.typeName() + (c.isMonster() ? "  ATK " + c.power + " / HP " + c.hp : ""));
        text(f, "Value " + c.value);
        return f;
    }

    private View cardBack() {
        TextView t = new TextView(this);
        t.setText("TAP");
        t.setTextColor(Color.WHITE);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setGravity(Gravity.CENTER);
        t.setMinHeight(dp(140));
        Sleeves.Sleeve s = state.equippedSleeveDef();
        // With no sleeve equipped, the back uses the same grey as the Classic sleeve.
        t.setBackgroundColor(s != null ? s.color : 0xFF37474F);
        return t;
    }

    private LinearLayout row() {
        LinearLayout r = new LinearLayout(this);
        r.setOrientation(LinearLayout.HORIZONTAL);
        // Rows start hidden; revealStep makes them visible.
        r.setVisibility(View.GONE);
        return r;
    }

    private void addToRow(LinearLayout r, View v) {
        // Zero width with weight 1 gives each card an equal share of the row.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lp.setMargins(dp(2), dp(2), dp(2), dp(2));
        r.addView(v, lp);
    }

    /** Builds the reveal screen; each tap posts a MainActivityRevealRunnable for the next step. */
    private void showReveal(String packName, List<Cards.Card> cards, int dupeCoins) {
        LinearLayout l = screen(packName);
        if (dupeCoins > 0) text(l, "Duplicates paid +" + dupeCoins + " coins");
        TextView hint = text(l, "Tap to reveal the first card");
        FrameLayout tapZone = new FrameLayout(this);
        tapZone.addView(cardBack());
        View firstCard = cardFace(cards.get(0));
        firstCard.setVisibility(View.GONE);
        tapZone.addView(firstCard);
        l.addView(tapZone);
        LinearLayout secondRow = row();
        // Holds cards from index 1 to size - 2. In a three-card pack this row has one card, so
        // left and right below are the same view.
        for (int i = 1; i < cards.size() - 1; i++) addToRow(secondRow, cardFace(cards.get(i)));
        l.addView(secondRow);
        // The outermost middle cards are the ones revealStep slides in from each side.
        View left = secondRow.getChildAt(0), right = secondRow.getChildAt(secondRow.getChildCount() - 1);
        Cards.Card card = cards.get(cards.size() - 1);
        // Child order matters: back at 0, face at 1, burst at 2. revealStep flips by index.
        FrameLayout lastTapZone = new FrameLayout(this);
        lastTapZone.setVisibility(View.GONE);
        lastTapZone.addView(cardBack());
        View lastFace = cardFace(card);
        lastFace.setVisibility(View.GONE);
        lastTapZone.addView(lastFace);
        FxBurstView lastBurst = new FxBurstView(this);
        lastBurst.setVisibility(View.GONE);
        lastTapZone.addView(lastBurst, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        l.addView(lastTapZone);
        LinearLayout bigRow = row();
        // Every card, the first and last included, also goes into the hidden summary row shown at
        // step 4.
        for (Cards.Card c : cards) addToRow(bigRow, cardFace(c));
        l.addView(bigRow);
        // Reset for each new reveal; the listener reads and increments it.
        revealNext = 0;
        // Each tap raises revealNext to the next step from 1 to 4 and posts that step, so it runs
        // on a later pass of the message loop. Taps after step 4 do nothing.
        l.setOnClickListener(v -> {
            if (revealNext < 4) v.post(new MainActivityRevealRunnable(this, ++revealNext, tapZone, firstCard,
                    secondRow, card, hint, left, right, bigRow, lastTapZone, lastBurst));
        });
    }

    /** Reveal step {@code next} (1 to 4), run by MainActivityRevealRunnable. */
    public static void revealStep(MainActivity activity, int next, FrameLayout tapZone,
            View firstCard, LinearLayout secondRow, Cards.Card card, TextView hint, View left, View right,
            LinearLayout bigRow, FrameLayout lastTapZone, FxBurstView lastBurst) {
        switch (next) {
            case 1:
                // Child 0 of tapZone is the card back added first in showReveal.
                tapZone.getChildAt(0).setVisibility(View.GONE);
                firstCard.setVisibility(View.VISIBLE);
                hint.setText("Tap to reveal the next cards");
                break;
            case 2:
                secondRow.setVisibility(View.VISIBLE);
                // Both edge cards start 40 dp outward and animate back to their place.
                left.setTranslationX(-activity.dp(40));
                left.animate().translationX(0);
                right.setTranslationX(activity.dp(40));
                right.animate().translationX(0);
                lastTapZone.setVisibility(View.VISIBLE);
                hint.setText("Tap to reveal the last card");
                break;
            case 3:
                // Hides the back at child 0 and shows the face at child 1, in the order showReveal
                // added them.
                lastTapZone.getChildAt(0).setVisibility(View.GONE);
                lastTapZone.getChildAt(1).setVisibility(View.VISIBLE);
                lastBurst.burst(card.rarityColor());
                hint.setText("Tap to see the whole pack. Last card: " + card.name + " (" + card.rarityName() + ")!");
                break;
            case 4:
                tapZone.setVisibility(View.GONE);
                secondRow.setVisibility(View.GONE);
                lastTapZone.setVisibility(View.GONE);
                bigRow.setVisibility(View.VISIBLE);
                hint.setText("Your pack");
                // bigRow's parent is the screen layout, so the button goes at the bottom; step 4
                // runs once per reveal, so only one button is added.
                activity.button((LinearLayout) bigRow.getParent(), "Back to Packs", v -> activity.showPacks());
                break;
        }
    }

    /** A burst of solid dots in one colour, drawn over the last card when it turns. */
    public static class FxBurstView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public FxBurstView(Context ctx) { super(ctx); }

        /**
         * Sets the dot colour, shows the view and asks for a redraw, so the dots appear in the new
         * colour.
         */
        public void burst(int color) {
            paint.setColor(color);
            setVisibility(VISIBLE);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas c) {
            // Draws 12 dots at 30° steps (PI/6) on a circle of 90% of half the smaller side, each
            // with a radius of 8% of it. In a 200 by 100 view, r is 50, the dots sit 45 from the
            // centre and each has a radius of 4.
            float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
            for (int i = 0; i < 12; i++) {
                double a = i * Math.PI / 6;
                c.drawCircle(cx + (float) Math.cos(a) * r * 0.9f, cy + (float) Math.sin(a) * r * 0.9f, r * 0.08f, paint);
            }
        }
    }
}
