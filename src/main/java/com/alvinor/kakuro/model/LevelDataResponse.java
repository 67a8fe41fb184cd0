package com.alvinor.kakuro.model;

import java.util.List;

/**
 * Server reply carrying a list of level definitions.
 */
public class LevelDataResponse {
    private List<LevelData> levelData;

    public List<LevelData> getLevelData() {
        return levelData;
    }
}
