package com.ralrino.record;

import java.util.Date;

/**
 * A time span from start to end, both inclusive.
 */
public class DateSpan {

    private final Date start;

    private final Date end;

    public DateSpan(Date start, Date end) {
        this.start = start;
        this.end = end;
    }

    public Date getStart() {
        return start;
    }

    public boolean contains(Date date) {
        return !date.before(start) && !date.after(end);
    }

    /**
     * Length of the span in milliseconds.
     */
    public long getTimeSpan() {
        return end.getTime() - start.getTime();
    }
}
