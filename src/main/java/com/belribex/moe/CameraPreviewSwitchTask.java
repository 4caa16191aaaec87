/*
 * Does the same attach steps as CameraPreview.openCamera, but on the camera that
 * CameraManager.switchCamera returns, and writes the preview's package-visible fields directly.
 */
package com.belribex.moe;

import android.hardware.Camera;
import android.util.Log;

/**
 * Switches CameraManager to the camera of the other facing and hands it to the preview. The zeroed
 * preview size forces setup on the next draw.
 */
public final class CameraPreviewSwitchTask implements Runnable
{
    final CameraPreview preview;

    public CameraPreviewSwitchTask(final CameraPreview preview) {
        this.preview = preview;
    }

    @Override
    public final void run() {
        final Camera currentCamera = CameraManager.switchCamera();
        // Zeroed before the null check, so even a failed switch makes onDrawFrame redo setup once
        // a camera is present.
        this.preview.previewWidth = 0;
        this.preview.previewHeight = 0;
        if (currentCamera == null) {
            Log.e("CameraEngine", "CameraPreview[GLSurfaceView] updatePreview() null.");
            return;
        }
        final Camera.CameraInfo cameraInfo = CameraManager.getCameraInfo();
        if (cameraInfo == null) {
            return;
        }
        this.preview.camera = currentCamera;
        // Stores the facing (0 back, 1 front), so a later reopenCamera uses the switched camera.
        this.preview.cameraId = cameraInfo.facing;
        CameraManager.setPreviewTexture(this.preview.surfaceTexture);
        if (this.preview.surfaceTexture == null) {
            Log.e("CameraEngine", "CameraPreview[GLSurfaceView] setPreview() null.");
        }
        if (CameraManager.isPreviewSizeReady()) {
            CameraManager.startPreview();
        }
        if (this.preview.usesPreviewCallback()) {
            this.preview.camera.setPreviewCallback(this.preview.previewCallback);
        }
    }
}
