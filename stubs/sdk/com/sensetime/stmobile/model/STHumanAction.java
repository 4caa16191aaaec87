// Plain stand-in for SenseTime's native face SDK (com.sensetime.stmobile), which no package registry serves.
// Written from the app's callers: one frame's detection result. The stand-in detector finds no face, so it holds none.
package com.sensetime.stmobile.model;

public class STHumanAction {
    private STMobile106[] mobileFaces = new STMobile106[0];

    public STMobile106[] getMobileFaces() {
        return mobileFaces;
    }

    /** Turns and mirrors the faces' points into the preview's frame. The stand-in's actions hold no faces, so it is returned as is. */
    public static STHumanAction humanActionRotateAndMirror(STHumanAction humanAction, int width, int height, int cameraId, int cameraOrientation) {
        return humanAction;
    }
}
