/*
 * Tracks the span of text a user occupies as the interval (start, end] and shifts it when text is
 * inserted before or inside it.
 */
package com.melmeza.function.domain;

public class UserIndex {

    private int start;
    private int end;
    private User user;

    public UserIndex(int start, int end, User user) {
        this.start = start;
        this.end = end;
        this.user = user;
    }

    /**
     * Example with start 3 and end 7: counts 4 to 7 are between, 3 or less are before, 8 or more
     * are behind.
     */
    public boolean isBetween(int count) {
        return count > start && count <= end;
    }

    public boolean isBefore(int count) {
        return count <= start;
    }

    public boolean isBehind(int count) {
        return count > end;
    }

    public void insert(int insertNum) {
        start += insertNum;
        end += insertNum;
    }

    /**
     * Insertion inside the range grows only its end, while insert() moves both bounds.
     */
    public void centerInsert(int insertNum) {
        end += insertNum;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
