package com.pelnenix.bearing.client.eventguide.list;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps the rows of a sectioned list to what they show: a section header (by its index among the headers) or a
 * data row (by its position in the data).
 */
public class PositionTracker {

    private final List<Integer> accessors = new ArrayList<>();
    private final List<Boolean> headers = new ArrayList<>();
    private int headerCount;

    public void addHeader(int headerIndex) {
        accessors.add(headerIndex);
        headers.add(true);
        headerCount++;
    }

    public void addData(int dataIndex) {
        accessors.add(dataIndex);
        headers.add(false);
    }

    /**
     * @return the index of the header or of the data row shown at the position
     */
    public int get(int position) {
        return accessors.get(position);
    }

    public boolean isHeader(int position) {
        return position >= 0 && position < headers.size() && headers.get(position);
    }

    public boolean isData(int position) {
        return position >= 0 && position < headers.size() && !headers.get(position);
    }

    public int size() {
        return accessors.size();
    }

    public int getHeaderCount() {
        return headerCount;
    }

    public int getDataCount() {
        return accessors.size() - headerCount;
    }

    public void clear() {
        accessors.clear();
        headers.clear();
        headerCount = 0;
    }
}
