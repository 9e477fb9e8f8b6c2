package com.solrinix.graphics;

import java.awt.Point;

/**
 * Told of a double click on a shape of a drawing.
 */
public interface DeviceDblClickHandler {
    void doubleClick(ShapeMaker shape, Point p);
}
