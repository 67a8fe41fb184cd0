/*
 * Plain holder for one finished level waiting for upload: user id, difficulty, level number and
 * finishing time. Its fields are public and the accessors read and write them directly, so either
 * form reaches the same values.
 */
package com.alvinor.kakuro.model;

/**
 * A solved level waiting to be uploaded to the server.
 */
public class LevelGameRecord {
    public String userId;
    public String difficulty;
    public int level;
    public int finishedTime;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(String difficulty) {
        this.difficulty = difficulty;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getFinishedTime() {
        return finishedTime;
    }

    public void setFinishedTime(int finishedTime) {
        this.finishedTime = finishedTime;
    }
}
