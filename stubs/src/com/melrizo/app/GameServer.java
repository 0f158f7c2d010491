/*
 * STAND-IN for the game's server, which is not part of this project: an in-process replacement
 * that keeps each player's online record by player id, plays online matches with the BattleSim
 * stand-in, and answers a player's coin credits. Payment is billing, which is not rebuilt: it
 * answers unpaid, so no credit is ever added here.
 */
package com.melrizo.app;

import org.json.JSONArray;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class GameServer {

    public static final int WIN_COINS = 25;

    private static final Map<String, int[]> RECORDS = new HashMap<>(); // wins, losses, ladder
    private static final Map<String, JSONArray> CREDITS = new HashMap<>();

    public static final class Match {
        public final boolean won;
        public final int wins, losses, ladder, coins;
        Match(boolean won, int[] record, int coins) {
            this.won = won; wins = record[0]; losses = record[1]; ladder = record[2]; this.coins = coins;
        }
    }

    /** Plays the deck against an opponent at the player's ladder; a win climbs, a loss drops one. */
    public static synchronized Match playOnline(String playerId, List<String> deck, Random rng) {
        int[] r = RECORDS.computeIfAbsent(playerId, k -> new int[3]);
        boolean won = BattleSim.play(deck, r[2] + 1, rng).won;
        if (won) { r[0]++; r[2]++; } else { r[1]++; r[2] = Math.max(0, r[2] - 1); }
        return new Match(won, r, won ? WIN_COINS : 0);
    }

    /** The player's coin credits as [{"id", "coins"}, ...]. */
    public static synchronized JSONArray credits(String playerId) {
        JSONArray c = CREDITS.get(playerId);
        return c == null ? new JSONArray() : c;
    }
}
