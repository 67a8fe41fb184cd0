package com.alvinor.kakuro.model;

/**
 * The best time, in seconds, of one solved level.
 */
public class LevelSolveRecord {
    private Integer level;
    public int finishedTime;

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public int getFinishedTime() {
        return finishedTime;
    }

    public void setFinishedTime(int finishedTime) {
        this.finishedTime = finishedTime;
    }
}
