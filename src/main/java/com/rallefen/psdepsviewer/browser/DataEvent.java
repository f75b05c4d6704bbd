/*
 * Immutable value object that carries a thumbnail's PNG path and grid position from the loading
 * thread to whatever receives the event.
 */
package com.rallefen.psdepsviewer.browser;

/**
 * Posted by PreviewFragment's LoadThread for each rendered thumbnail: the PNG path and the item's
 * index in the grid.
 */
public class DataEvent {
    private final String path;
    private final int position;

    public DataEvent(String path, int position) {
        this.path = path;
        this.position = position;
    }

    public String getPath() {
        return path;
    }

    public int getPosition() {
        return position;
    }
}
