// Stand-in for the outside registry library's Results, which is not served here.
package org.mule.galaxy;

import java.util.List;

/**
 * One page of results and the total number of matches.
 */
public class Results<T> {

    private final List<T> data;

    private final long total;

    public Results(List<T> data) {
        this(data, data.size());
    }

    public Results(List<T> data, long total) {
        this.data = data;
        this.total = total;
    }

    public List<T> getData() {
        return data;
    }

    public long getTotal() {
        return total;
    }
}
