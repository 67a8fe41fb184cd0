package com.alvinor.kakuro.model;

/**
 * Server reply carrying the leaderboard lists.
 */
public class LeaderboardResponse {
    private Leaderboard leaderboard;

    public Leaderboard getLeaderboard() {
        return leaderboard;
    }
}
