package com.ralrino.dao;

import java.util.Objects;

/**
 * Sort order of the library: a column key ("recorded", "participants" or "length") and its
 * direction.
 */
public class Order {

    final String key;

    final boolean ascending;

    public Order(String key, boolean ascending) {
        this.key = key;
        this.ascending = ascending;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Order)) {
            return false;
        }
        Order order = (Order) o;
        return ascending == order.ascending && Objects.equals(key, order.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, ascending);
    }

    @Override
    public String toString() {
        return key + (ascending ? " asc" : " desc");
    }
}
