package com.calvovex.poster.io.model;

/**
 * A searched keyword and when it was last searched.
 */
public class SearchItem {
    public String keyword;
    public long updateTime;
}
