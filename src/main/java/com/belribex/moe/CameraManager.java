package com.belribex.moe;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.util.List;

/**
 * Holds the one open camera (android.hardware.Camera) for the whole app. Cameras are chosen by
 * facing (0 back, 1 front); the preview size counts as ready once setPreviewSize has applied one,
 * and closing the camera clears it again.
 */
@SuppressWarnings("deprecation")
public final class CameraManager {

    /**
     * Told on the callback handler (the main thread when none is given) whether a camera opened.
     */
    public interface CameraCallback {
        /** A camera opened; the flag tells whether it faces the user. */
        void onCameraOpened(boolean isFrontCamera);

        /** No camera could be opened. */
        void onCameraOpenFailed();
    }

    private static final String TAG = "CameraEngine";

    /** Indexed by the flash mode number that setFlashMode takes. */
    private static final String[] FLASH_MODES = {
            Camera.Parameters.FLASH_MODE_OFF,
            Camera.Parameters.FLASH_MODE_AUTO,
            Camera.Parameters.FLASH_MODE_ON,
            Camera.Parameters.FLASH_MODE_TORCH
    };

    private static Camera camera;

    private static Camera.CameraInfo cameraInfo;

    private static int facing = Camera.CameraInfo.CAMERA_FACING_FRONT;

    private static CameraCallback cameraCallback;

    private static Handler callbackHandler;

    private static Camera.Size previewSize;

    private static Activity activity;

    private CameraManager() {
    }

    public static int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    /**
     * Closes any open camera and opens the first one with the given facing, or the first camera
     * when none has it. The callback hears the outcome; a null handler means the main thread.
     * Returns null when no camera opened.
     */
    public static synchronized Camera openCamera(int cameraFacing, CameraCallback callback, Handler handler) {
        closeCamera();
        facing = cameraFacing;
        cameraCallback = callback;
        callbackHandler = handler != null ? handler : new Handler(Looper.getMainLooper());
        final int count = Camera.getNumberOfCameras();
        int index = count > 0 ? 0 : -1;
        final Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == cameraFacing) {
                index = i;
                break;
            }
        }
        try {
            if (index < 0) {
                throw new RuntimeException("no camera");
            }
            Camera.getCameraInfo(index, info);
            camera = Camera.open(index);
            cameraInfo = info;
        } catch (RuntimeException e) {
            Log.e(TAG, "openCamera(" + cameraFacing + ") failed", e);
            camera = null;
            cameraInfo = null;
        }
        notifyCallback(camera);
        return camera;
    }

    /**
     * The open camera, turned to the display of the activity given to setActivity. When none is
     * open, the last facing is opened again.
     */
    public static synchronized Camera openCamera() {
        if (camera == null) {
            openCamera(facing, cameraCallback, callbackHandler);
        }
        if (camera != null && activity != null) {
            int degrees = 0;
            switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
                default:
                    break;
            }
            // The front camera's image is mirrored, so its turn is counted the other way.
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                camera.setDisplayOrientation((360 - (cameraInfo.orientation + degrees) % 360) % 360);
            } else {
                camera.setDisplayOrientation((cameraInfo.orientation - degrees + 360) % 360);
            }
        }
        return camera;
    }

    /** Opens the camera of the other facing, with the callback and handler of the last open. */
    public static synchronized Camera switchCamera() {
        final int other = facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        return openCamera(other, cameraCallback, callbackHandler);
    }

    /**
     * A callback for a camera that was closed or replaced before it ran is dropped.
     */
    private static void notifyCallback(final Camera opened) {
        final CameraCallback callback = cameraCallback;
        if (callback == null) {
            return;
        }
        final boolean front = opened != null && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (CameraManager.class) {
                    if (opened != camera) {
                        return;
                    }
                }
                if (opened != null) {
                    callback.onCameraOpened(front);
                } else {
                    callback.onCameraOpenFailed();
                }
            }
        });
    }

    public static synchronized void setActivity(Activity host) {
        activity = host;
    }

    public static synchronized Camera.CameraInfo getCameraInfo() {
        return cameraInfo;
    }

    public static synchronized boolean isFrontCamera() {
        return cameraInfo != null && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * The supported preview size nearest to 1280x720 among the 16:9 ones, or among all when none is
     * 16:9. Null when no camera is open.
     */
    public static synchronized Camera.Size getPreviewSize() {
        if (camera == null) {
            return null;
        }
        final List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
        if (sizes == null) {
            return null;
        }
        Camera.Size best = null;
        boolean bestWide = false;
        for (Camera.Size size : sizes) {
            final boolean wide = size.width * 9 == size.height * 16;
            if (best == null || (wide && !bestWide)
                    || (wide == bestWide && Math.abs(size.width - 1280) < Math.abs(best.width - 1280))) {
                best = size;
                bestWide = wide;
            }
        }
        return best;
    }

    public static synchronized void setPreviewSize(Camera.Size size) {
        if (camera == null || size == null) {
            return;
        }
        final Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(size.width, size.height);
        camera.setParameters(parameters);
        previewSize = size;
    }

    public static synchronized boolean isPreviewSizeReady() {
        return camera != null && previewSize != null;
    }

    /** A mode the camera does not list is not applied. */
    public static synchronized void setFocusMode(String focusMode) {
        if (camera == null) {
            return;
        }
        final Camera.Parameters parameters = camera.getParameters();
        final List<String> modes = parameters.getSupportedFocusModes();
        if (modes != null && modes.contains(focusMode)) {
            parameters.setFocusMode(focusMode);
            camera.setParameters(parameters);
        }
    }

    /** 0 off, 1 auto, 2 on, 3 torch. A camera without a flash lists no modes and is left alone. */
    public static synchronized void setFlashMode(int mode) {
        if (camera == null) {
            return;
        }
        final Camera.Parameters parameters = camera.getParameters();
        final List<String> modes = parameters.getSupportedFlashModes();
        if (modes != null && modes.contains(FLASH_MODES[mode])) {
            parameters.setFlashMode(FLASH_MODES[mode]);
            camera.setParameters(parameters);
        }
    }

    public static synchronized void setPreviewTexture(SurfaceTexture surfaceTexture) {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewTexture(surfaceTexture);
        } catch (IOException e) {
            Log.e(TAG, "setPreviewTexture failed", e);
        }
    }

    public static synchronized void startPreview() {
        if (camera != null) {
            camera.startPreview();
        }
    }

    /** Starts one autofocus run; the callback hears its result. */
    public static synchronized void autoFocus(Camera.AutoFocusCallback callback) {
        if (camera == null) {
            return;
        }
        try {
            camera.autoFocus(callback);
        } catch (RuntimeException e) {
            Log.e(TAG, "autoFocus failed", e);
        }
    }

    public static synchronized void closeCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        cameraInfo = null;
        previewSize = null;
    }
}
