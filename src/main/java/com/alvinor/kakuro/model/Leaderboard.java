/*
 * Holds leaderboard entries in six lists of LevelSolveRecordDetails: one for each of the easy,
 * normal, hard and extreme difficulties, plus the current daily challenge and its history. It only
 * carries data through getters and setters with no checks, so each list stays null until it is
 * set. The fields are package-private, so classes in this package can also read them directly.
 */
package com.alvinor.kakuro.model;

import java.util.List;

public class Leaderboard {
    List<LevelSolveRecordDetails> dailyChallenge;
    List<LevelSolveRecordDetails> easy;
    List<LevelSolveRecordDetails> normal;
    List<LevelSolveRecordDetails> hard;
    List<LevelSolveRecordDetails> extreme;
    /**
     * This list is separate from dailyChallenge, so past and current daily entries are not mixed.
     */
    List<LevelSolveRecordDetails> dailyChallengeHistory;

    public List<LevelSolveRecordDetails> getDailyChallenge() {
        return dailyChallenge;
    }

    public void setDailyChallenge(List<LevelSolveRecordDetails> dailyChallenge) {
        this.dailyChallenge = dailyChallenge;
    }

    public List<LevelSolveRecordDetails> getEasy() {
        return easy;
    }

    public void setEasy(List<LevelSolveRecordDetails> easy) {
        this.easy = easy;
    }

    public List<LevelSolveRecordDetails> getNormal() {
        return normal;
    }

    public void setNormal(List<LevelSolveRecordDetails> normal) {
        this.normal = normal;
    }

    public List<LevelSolveRecordDetails> getHard() {
        return hard;
    }

    public void setHard(List<LevelSolveRecordDetails> hard) {
        this.hard = hard;
    }

    public List<LevelSolveRecordDetails> getExtreme() {
        return extreme;
    }

    public void setExtreme(List<LevelSolveRecordDetails> extreme) {
        this.extreme = extreme;
    }

    public List<LevelSolveRecordDetails> getDailyChallengeHistory() {
        return dailyChallengeHistory;
    }

    public void setDailyChallengeHistory(List<LevelSolveRecordDetails> dailyChallengeHistory) {
        this.dailyChallengeHistory = dailyChallengeHistory;
    }
}
