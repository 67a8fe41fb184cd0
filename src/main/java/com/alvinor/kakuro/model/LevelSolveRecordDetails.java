package com.alvinor.kakuro.model;

/**
 * One leaderboard row: who, the level reached or solved, and the time in seconds.
 */
public class LevelSolveRecordDetails {
    private String userId;
    private String username;
    private Integer level;
    private Integer finishedTime;

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Integer getLevel() {
        return level;
    }

    public Integer getFinishedTime() {
        return finishedTime;
    }
}
