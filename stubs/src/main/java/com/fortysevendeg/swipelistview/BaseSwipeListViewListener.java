// Stand-in for the listener base class of the SwipeListView widget (see SwipeListView.java): callbacks
// with empty bodies for subclasses to override.
package com.fortysevendeg.swipelistview;

public class BaseSwipeListViewListener {

    public void onClickFrontView(int position) {
    }

    public void onStartOpen(int position, int action, boolean right) {
    }
}
