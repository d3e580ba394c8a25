package com.smart.android.smartcus.api;

/**
 * One page of a table list: the rows matching strWhere, ordered by sortField (comma-separated columns)
 * ascending (sortDirection 0) or descending (1), page pageIndex (from 1) of pageSize rows.
 * Unset fields mean all rows, newest id first, the first page of 20.
 */
public class PagerFilter {
    private String strWhere = "";
    private String sortField = "ID";
    private int sortDirection = 1;
    private int pageSize = 20;
    private int pageIndex = 1;

    public String getStrWhere() { return strWhere; }

    public void setStrWhere(String strWhere) { this.strWhere = strWhere; }

    public String getSortField() { return sortField; }

    public void setSortField(String sortField) { this.sortField = sortField; }

    public int getSortDirection() { return sortDirection; }

    public void setSortDirection(int sortDirection) { this.sortDirection = sortDirection; }

    public int getPageSize() { return pageSize; }

    public void setPageSize(int pageSize) { this.pageSize = pageSize; }

    public int getPageIndex() { return pageIndex; }

    public void setPageIndex(int pageIndex) { this.pageIndex = pageIndex; }
}
