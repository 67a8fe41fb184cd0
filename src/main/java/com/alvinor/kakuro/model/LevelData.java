package com.alvinor.kakuro.model;

/**
 * One level definition as the server sends it; levelData is the KakuroBoard JSON, stored as is.
 */
public class LevelData {
    private Integer level;
    private String difficulty;
    private String levelData;

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public String getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(String difficulty) {
        this.difficulty = difficulty;
    }

    public String getLevelData() {
        return levelData;
    }

    public void setLevelData(String levelData) {
        this.levelData = levelData;
    }
}
