// Plain stand-in for SenseTime's native face SDK (com.sensetime.stmobile), which no package registry serves.
// Written from the app's callers: one face's 106 landmark points.
package com.sensetime.stmobile.model;

public class STMobile106 {
    private STPoint[] points_array;

    public STPoint[] getPoints_array() {
        return points_array;
    }
}
