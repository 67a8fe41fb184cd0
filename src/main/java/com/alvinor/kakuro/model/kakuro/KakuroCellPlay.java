/*
 * Holds the state of one playable cell: the fixed and pencil flags, the pencil notes, the entered
 * value as text and the solution text. A new cell starts unfixed, not in pencil mode, with an
 * empty note list and an empty value, while solution starts null. equals and hashCode both use all
 * five fields, so two cells with the same contents are equal and can be told apart from a changed
 * copy.
 */
package com.alvinor.kakuro.model.kakuro;

import java.util.ArrayList;
import java.util.List;

public class KakuroCellPlay {
    boolean fixed = false;
    boolean pencil = false;
    List<String> notes = new ArrayList<>();
    String value = "";
    String solution;


    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public boolean isPencil() {
        return pencil;
    }

    public void setPencil(boolean pencil) {
        this.pencil = pencil;
    }

    public List<String> getNotes() {
        return notes;
    }

    public void setNotes(List<String> notes) {
        this.notes = notes;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getSolution() {
        return solution;
    }

    public void setSolution(String solution) {
        this.solution = solution;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof KakuroCellPlay)) return false;

        KakuroCellPlay that = (KakuroCellPlay) o;

        if (isFixed() != that.isFixed()) return false;
        if (isPencil() != that.isPencil()) return false;
        // This comparison is null-safe: two nulls match, and a null never matches a non-null. Note
        // lists compare element by element in order.
        if (getNotes() != null ? !getNotes().equals(that.getNotes()) : that.getNotes() != null)
            return false;
        if (getValue() != null ? !getValue().equals(that.getValue()) : that.getValue() != null)
            return false;
        return getSolution() != null ? getSolution().equals(that.getSolution()) : that.getSolution() == null;

    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals uses, with the usual multiplier 31, so equal cells always
        // get equal hashes.
        int result = (isFixed() ? 1 : 0);
        result = 31 * result + (isPencil() ? 1 : 0);
        result = 31 * result + (getNotes() != null ? getNotes().hashCode() : 0);
        result = 31 * result + (getValue() != null ? getValue().hashCode() : 0);
        result = 31 * result + (getSolution() != null ? getSolution().hashCode() : 0);
        return result;
    }
}
