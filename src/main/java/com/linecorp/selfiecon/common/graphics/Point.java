package com.linecorp.selfiecon.common.graphics;

import java.io.Serializable;

/**
 * An integer point; the sticker json keeps its coordinates in the 640 space as {"x": .., "y": ..}.
 */
public class Point implements Serializable {

    private static final long serialVersionUID = 1L;

    public int x;
    public int y;

    public Point() {
    }

    public Point(Point point) {
        this.x = point.x;
        this.y = point.y;
    }
}
