/*
 * Records one change to the player's grid: the cell state before and after, the position that
 * changed, and a haveMore flag.
 */
package com.alvinor.kakuro.model.kakuro;

public class KakuroPlayStep {
    KakuroCellPlay before;
    KakuroCellPlay after;
    KakuroPosition position;
    /**
     * A boxed Boolean that starts as false, so a new step reads false, and it is null only if set
     * to null.
     */
    Boolean haveMore = false;

    public KakuroCellPlay getBefore() {
        return before;
    }

    public void setBefore(KakuroCellPlay before) {
        this.before = before;
    }

    public KakuroCellPlay getAfter() {
        return after;
    }

    public void setAfter(KakuroCellPlay after) {
        this.after = after;
    }

    public KakuroPosition getPosition() {
        return position;
    }

    public void setPosition(KakuroPosition position) {
        this.position = position;
    }

    public Boolean getHaveMore() {
        return haveMore;
    }

    public void setHaveMore(Boolean haveMore) {
        this.haveMore = haveMore;
    }
}
