package com.ralrino.dao;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * One page of the library: its zero-based number, its size and order. The number of pages and
 * whether more calls follow are set when the calls are counted.
 */
public class Page {

    public Order order;

    public long size = 40;

    private long number;

    private long count;

    private final BooleanProperty hasMore = new SimpleBooleanProperty(false);

    public long getNumber() {
        return number;
    }

    public void setNumber(long number) {
        this.number = number;
    }

    /**
     * @return number of pages
     */
    public long getCount() {
        return count;
    }

    public boolean hasMore() {
        return hasMore.get();
    }

    public BooleanProperty hasMoreProperty() {
        return hasMore;
    }

    public boolean isFirst() {
        return number == 0;
    }

    public boolean isLast() {
        return number >= count - 1;
    }

    void setTotal(long total) {
        count = (total + size - 1) / size;
        hasMore.set(total > (number + 1) * size);
    }

    @Override
    public String toString() {
        return "Page{number=" + number + ", size=" + size + ", count=" + count + ", order=" + order + "}";
    }
}
