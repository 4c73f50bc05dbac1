package com.pelnenix.bearing.client.eventguide.list.multilevel;

/**
 * Where a multi-level list's paging stands: the offset of its next page and the number of its rows (-1 until
 * counted).
 */
public class MLLDefinition {

    private int offset;
    int totalRecordsCount = -1;

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getTotalRecordsCount() {
        return totalRecordsCount;
    }

    public void setTotalRecordCount(int totalRecordsCount) {
        this.totalRecordsCount = totalRecordsCount;
    }
}
