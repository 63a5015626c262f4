/*
 * Splits itemCount items into zero-based pages of pageSize with inclusive bounds; with 25 items
 * and pages of 10 there are 3 pages, and page 2 spans 20 to 24.
 */
package com.alsarel.connector.util;

public class Pager {

    private int pageSize;
    private int itemCount;

    public Pager(int pageSize, int itemCount) {
        this.pageSize = pageSize;
        this.itemCount = itemCount;
    }

    public int getPageCount() {
        return (int)Math.ceil((double) itemCount / pageSize);
    }

    public int getBegin(int pageNumber) {
        return pageNumber * pageSize;
    }

    public int getEnd(int pageNumber) {
        return Math.min(itemCount - 1, (pageNumber + 1) * pageSize - 1);
    }
}
