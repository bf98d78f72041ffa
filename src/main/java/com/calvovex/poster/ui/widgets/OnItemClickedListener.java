/*
 * Callback that HotPositionsGridLayout calls with the tapped cell's text.
 */
package com.calvovex.poster.ui.widgets;

public interface OnItemClickedListener {
    void onItemClicked(String keyword);
}
