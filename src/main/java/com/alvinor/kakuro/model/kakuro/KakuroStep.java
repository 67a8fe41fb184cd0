/*
 * Records one choice point when assigning cell values: the position, a boolean array of allowed
 * values, the value selected, and the values already tried at that position.
 */
package com.alvinor.kakuro.model.kakuro;

import java.util.LinkedList;
import java.util.List;

public class KakuroStep {
    KakuroPosition position;
    boolean[] possibleSolutions;
    Integer selectedSolutions;
    /**
     * Starts as an empty list, so code can add to it and read its size without a null check.
     * KakuroStepTracker reads that size.
     */
    List<Integer> triedSolutions = new LinkedList<>();

    public KakuroPosition getPosition() {
        return position;
    }

    public void setPosition(KakuroPosition position) {
        this.position = position;
    }

    public boolean[] getPossibleSolutions() {
        return possibleSolutions;
    }

    public void setPossibleSolutions(boolean[] possibleSolutions) {
        this.possibleSolutions = possibleSolutions;
    }

    public Integer getSelectedSolutions() {
        return selectedSolutions;
    }

    public void setSelectedSolutions(Integer selectedSolutions) {
        this.selectedSolutions = selectedSolutions;
    }

    public List<Integer> getTriedSolutions() {
        return triedSolutions;
    }

    public void setTriedSolutions(List<Integer> triedSolutions) {
        this.triedSolutions = triedSolutions;
    }
}
