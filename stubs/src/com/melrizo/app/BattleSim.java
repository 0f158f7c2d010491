/*
 * STAND-IN for the game's battle engine, which is not part of this project. A plain battle: the
 * player's deck (card ids and land tokens) against an opponent whose strength grows with the
 * level, played from the cards' own numbers (type, power, hp, charge) with the given Random.
 * None of the cards' effect codes run here.
 */
package com.melrizo.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public final class BattleSim {

    public static final class Result {
        public final boolean won;
        public final int monstersPlayed, spellsPlayed, monstersLost;
        Result(boolean won, int monstersPlayed, int spellsPlayed, int monstersLost) {
            this.won = won; this.monstersPlayed = monstersPlayed;
            this.spellsPlayed = spellsPlayed; this.monstersLost = monstersLost;
        }
    }

    /** Plays up to 30 turns: each turn the player draws, plays a land and what the energy pays
     *  for, the opponent summons a monster every other turn, then monsters fight face to face and the rest hit. */
    public static Result play(List<String> deck, int level, Random rng) {
        List<String> pile = new ArrayList<>(deck);
        Collections.shuffle(pile, rng);
        List<String> hand = new ArrayList<>();
        List<int[]> mine = new ArrayList<>(), theirs = new ArrayList<>(); // {power, hp}
        int life = 20, foe = 10 + level, lands = 0, monsters = 0, spells = 0, lost = 0;
        for (int turn = 1; turn <= 30 && life > 0 && foe > 0; turn++) {
            for (int d = turn == 1 ? 3 : 1; d > 0 && !pile.isEmpty(); d--) hand.add(pile.remove(0));
            for (String id : hand) if (Cards.isLandToken(id)) { hand.remove(id); lands++; break; }
            int energy = lands + 1;
            for (Iterator<String> it = hand.iterator(); it.hasNext(); ) {
                Cards.Card c = Cards.byId(it.next());
                if (c == null || c.charge > energy) continue;
                energy -= c.charge;
                it.remove();
                if (c.isMonster()) { mine.add(new int[]{c.power, c.hp}); monsters++; }
                else if (c.isSpell()) { foe -= c.charge + 1; spells++; }
            }
            if (turn % 2 == 0) theirs.add(new int[]{1 + level / 3 + rng.nextInt(2), 1 + level / 2 + rng.nextInt(2)});
            int pairs = Math.min(mine.size(), theirs.size());
            for (int i = 0; i < pairs; i++) { mine.get(i)[1] -= theirs.get(i)[0]; theirs.get(i)[1] -= mine.get(i)[0]; }
            for (int i = pairs; i < mine.size(); i++) foe -= mine.get(i)[0];
            for (int i = pairs; i < theirs.size(); i++) life -= theirs.get(i)[0];
            lost += removeDead(mine);
            removeDead(theirs);
        }
        return new Result(foe <= 0, monsters, spells, lost);
    }

    private static int removeDead(List<int[]> side) {
        int n = side.size();
        side.removeIf(m -> m[1] <= 0);
        return n - side.size();
    }
}
