package com.alvinor.kakuro.model.kakuro;

/**
 * A cell of the 9 x 9 grid: x is the column, y the row.
 */
public class KakuroPosition {
    int x;
    int y;

    public KakuroPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
