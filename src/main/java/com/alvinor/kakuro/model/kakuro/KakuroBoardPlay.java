/*
 * Holds the player's view of the board as a 9 by 9 grid of KakuroCellPlay, built row by row in the
 * constructor.
 */
package com.alvinor.kakuro.model.kakuro;

import java.util.ArrayList;
import java.util.List;

public class KakuroBoardPlay {
    List<List<KakuroCellPlay>> cell;

    /**
     * Fills all 81 cells with new default cells, so right after construction no row or cell is
     * null.
     */
    public KakuroBoardPlay(){
        setValue(new ArrayList<>());
        for (int i = 0; i < 9; i++) {
            List<KakuroCellPlay> rowList = new ArrayList<>();
            for (int j = 0; j < 9; j++) {
                KakuroCellPlay cell = new KakuroCellPlay();
                rowList.add(cell);
            }
            this.getValue().add(rowList);
        }
    }

    public List<List<KakuroCellPlay>> getValue() {
        return cell;
    }

    public void setValue(List<List<KakuroCellPlay>> cell) {
        this.cell = cell;
    }
}
