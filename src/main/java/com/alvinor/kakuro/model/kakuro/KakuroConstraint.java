/*
 * Describes one Kakuro clue: the position that holds it, flags for row or column direction, the
 * array of positions it covers, and its total. The two direction flags are separate booleans, and
 * nothing here stops both or neither from being set.
 */
package com.alvinor.kakuro.model.kakuro;

public class KakuroConstraint {
    KakuroPosition contraintPosition;
    boolean rowContraint;
    boolean columnContraint;
    KakuroPosition[] range;
    int total;


    public KakuroPosition getContraintPosition() {
        return contraintPosition;
    }

    public void setContraintPosition(KakuroPosition contraintPosition) {
        this.contraintPosition = contraintPosition;
    }

    public boolean isRowContraint() {
        return rowContraint;
    }

    public void setRowContraint(boolean rowContraint) {
        this.rowContraint = rowContraint;
    }

    public boolean isColumnContraint() {
        return columnContraint;
    }

    public void setColumnContraint(boolean columnContraint) {
        this.columnContraint = columnContraint;
    }

    public KakuroPosition[] getRange() {
        return range;
    }

    public void setRange(KakuroPosition[] range) {
        this.range = range;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
