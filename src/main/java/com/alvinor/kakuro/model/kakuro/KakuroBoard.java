/*
 * Holds a Kakuro puzzle board: the clue constraints, kept both as a list and as a
 * three-dimensional array, a grid of values, the player's current values and candidate markers, a
 * level number and a difficulty count. It only stores data. Nothing here creates or checks the
 * arrays, so their sizes and meaning depend on whatever code fills them.
 */
package com.alvinor.kakuro.model.kakuro;

import java.util.List;

public class KakuroBoard {
    /**
     * The two int grids are plain two-dimensional arrays, while values is a nested List. Nothing
     * here converts between these forms.
     */
    int[][] valuePossiblesMarker;
    int[][] playingValues;
    List<List<Integer>> values;
    int countDifficulty;
    int level;

    /**
     * A three-index array, unlike the flat kakuroConstraints list below.
     */
    KakuroConstraint[][][] kakuroConstraintsMap;
    List<KakuroConstraint> kakuroConstraints;

    public List<KakuroConstraint> getKakuroConstraints() {
        return kakuroConstraints;
    }

    public void setKakuroConstraints(List<KakuroConstraint> kakuroConstraints) {
        this.kakuroConstraints = kakuroConstraints;
    }

    public List<List<Integer>> getValues() {
        return values;
    }

    public void setValues(List<List<Integer>> values) {
        this.values = values;
    }

    public int getCountDifficulty() {
        return countDifficulty;
    }

    public void setCountDifficulty(int countDifficulty) {
        this.countDifficulty = countDifficulty;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int[][] getValuePossiblesMarker() {
        return valuePossiblesMarker;
    }

    public void setValuePossiblesMarker(int[][] valuePossiblesMarker) {
        this.valuePossiblesMarker = valuePossiblesMarker;
    }

    public int[][] getPlayingValues() {
        return playingValues;
    }

    public void setPlayingValues(int[][] playingValues) {
        this.playingValues = playingValues;
    }

    public KakuroConstraint[][][] getKakuroConstraintsMap() {
        return kakuroConstraintsMap;
    }

    public void setKakuroConstraintsMap(KakuroConstraint[][][] kakuroConstraintsMap) {
        this.kakuroConstraintsMap = kakuroConstraintsMap;
    }
}
