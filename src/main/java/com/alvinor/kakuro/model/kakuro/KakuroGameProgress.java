/*
 * Bundles one saved game: difficulty, level, the puzzle board, the player's grid, a finished flag,
 * the time used and a list of play steps. LevelGameDbHelper turns the whole object into JSON with
 * Gson when saving and rebuilds it on load. It reads level and difficulty from this object to
 * choose the row, so both should be set before saving.
 */
package com.alvinor.kakuro.model.kakuro;

import java.util.LinkedList;

public class KakuroGameProgress {
    public String difficulty;
    public Integer level;
    public KakuroBoard kakuroBoard;
    public boolean finished;
    public KakuroBoardPlay kakuroBoardPlay;
    public int mTimeUsed;
    /**
     * Holds KakuroPlayStep entries in the order they were added. A LinkedList allows adding and
     * removing at either end.
     */
    public LinkedList<KakuroPlayStep> steps;

    public LinkedList<KakuroPlayStep> getSteps() {
        return steps;
    }

    public void setSteps(LinkedList<KakuroPlayStep> steps) {
        this.steps = steps;
    }

    public String getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(String difficulty) {
        this.difficulty = difficulty;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public KakuroBoard getKakuroBoard() {
        return kakuroBoard;
    }

    public void setKakuroBoard(KakuroBoard kakuroBoard) {
        this.kakuroBoard = kakuroBoard;
    }

    public int getmTimeUsed() {
        return mTimeUsed;
    }

    public void setmTimeUsed(int mTimeUsed) {
        this.mTimeUsed = mTimeUsed;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public KakuroBoardPlay getKakuroBoardPlay() {
        return kakuroBoardPlay;
    }

    public void setKakuroBoardPlay(KakuroBoardPlay kakuroBoardPlay) {
        this.kakuroBoardPlay = kakuroBoardPlay;
    }
}
