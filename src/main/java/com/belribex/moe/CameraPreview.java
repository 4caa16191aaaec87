/*
 * Shows a live camera preview on a GLSurfaceView. The camera streams into a SurfaceTexture bound
 * to an external OES texture, and each onDrawFrame latches the newest frame and draws it. Camera
 * open, reopen and release are posted to a private HandlerThread, while all GL work runs on the
 * renderer thread, so fields such as camera, previewWidth and previewHeight are written on one
 * thread and read on the other. With a SurfaceTextureCallback set, each frame is first rendered
 * into an offscreen frame buffer, and the callback picks which texture reaches the screen. Frame
 * setup is redone whenever the preview size is zeroed or the drawer is uninitialized.
 */
package com.belribex.moe;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class CameraPreview extends GLSurfaceView implements SurfaceTexture.OnFrameAvailableListener, GLSurfaceView.Renderer {
    public Camera camera;

    /**
     * Runs camera open, reopen and release in post order on CameraHandlerThread, off the UI and GL
     * threads.
     */
    public Handler handler;

    /**
     * Set in onSurfaceCreated only when usesPreviewCallback is true, and attached to each camera
     * opened afterwards.
     */
    Camera.PreviewCallback previewCallback;

    /**
     * -1 until openCamera runs; after that it holds the facing value from Camera.CameraInfo (0
     * back, 1 front), which reopenCamera reuses.
     */
    public int cameraId;

    public SurfaceTexture surfaceTexture;

    private boolean loggedFrameAvailable;

    public CameraManager.CameraCallback cameraCallback;

    private int renderMode;

    private int viewWidth;

    private int viewHeight;

    /**
     * Id of the external texture the SurfaceTexture writes into; -1 while none exists, as after
     * onPause.
     */
    private int textureId;

    /**
     * Preview size read from the camera parameters in onDrawFrame; 0 means setup must run again.
     * Package-visible so CameraPreviewSwitchTask can zero it.
     */
    int previewWidth;

    int previewHeight;

    /**
     * Latest callback frame, previewWidth*previewHeight*3/2 bytes (640x480 gives 460800);
     * previewDataCopy is the snapshot handed to drawFrame.
     */
    private byte[] previewData;

    private byte[] previewDataCopy;

    /**
     * Empty array used only as a monitor, guarding previewData between the preview callback and
     * onDrawFrame.
     */
    private final byte[] frameLock;

    private float[] mvpMatrix;

    private float[] transformMatrix;

    private ByteBuffer frameBuffer;

    private PreviewDrawer previewDrawer;

    private Surface surface;

    private HandlerThread handlerThread;

    /**
     * Aspect ratio for onMeasure; both must be positive to take effect, otherwise the default
     * measurement is used.
     */
    private int ratioWidth;
    private int ratioHeight;


    public CameraPreview(final Context context) {
        super(context);
        this.cameraId = -1;
        this.ratioWidth = 0;
        this.ratioHeight = 0;
        this.textureId = -1;
        this.frameLock = new byte[0];
        this.setUpRenderer();
    }

    public CameraPreview(final Context context, final AttributeSet set) {
        super(context, set);
        this.cameraId = -1;
        this.ratioWidth = 0;
        this.ratioHeight = 0;
        this.textureId = -1;
        this.frameLock = new byte[0];
        this.setUpRenderer();
    }

    /**
     * The GL ES version is set before setRenderer, as GLSurfaceView requires; setUpPreview, empty
     * here, is a hook that runs before the renderer is attached.
     */
    private void setUpRenderer() {
        this.setEGLContextClientVersion(2);
        this.setUpPreview();
        this.setRenderer(this);
        // In RENDERMODE_WHEN_DIRTY frames are drawn only on requestRender, which onFrameAvailable
        // and the preview callback issue.
        this.renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY;
        this.setRenderMode(this.renderMode);
        this.previewDrawer = new PreviewDrawer();
        // mvpMatrix stays identity; transformMatrix is refilled from the SurfaceTexture on every
        // frame.
        Matrix.setIdentityM(this.mvpMatrix = new float[16], 0);
        this.transformMatrix = new float[16];
        (this.handlerThread = new HandlerThread("CameraHandlerThread")).start();
        this.handler = new Handler(this.handlerThread.getLooper());
    }

    /**
     * Runs on the GL thread each time the EGL context is created: it makes a fresh OES texture
     * with linear filtering and edge clamping, wraps it in a new SurfaceTexture and Surface, and
     * picks how new frames trigger a draw.
     */
    @Override
    public final void onSurfaceCreated(final GL10 gl10, final EGLConfig eglConfig) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        gl10.glCullFace(GL10.GL_BACK);
        final int[] textures = { 0 };
        GLES20.glGenTextures(1, textures, 0);
        GlUtil.checkGlError("glGenTextures");
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        new StringBuilder("genTextureExt: ").append(textures[0]);
        this.textureId = textures[0];
        this.surfaceTexture = new SurfaceTexture(this.textureId);
        // Without the preview callback, the SurfaceTexture's frame-available event drives
        // requestRender; with it, the camera's byte callback does instead.
        if (!this.usesPreviewCallback()) {
            this.surfaceTexture.setOnFrameAvailableListener(this);
        }
        else {
            this.previewCallback  = new Camera.PreviewCallback() {
                @Override
                public final void onPreviewFrame(final byte[] data, final Camera camera) {
                    if (CameraPreview.this.camera != null) {
                        // A zero preview size means onDrawFrame has not done setup yet; requesting
                        // a render lets it read the size, and this frame's bytes are dropped.
                        if (CameraPreview.this.previewHeight * CameraPreview.this.previewWidth == 0) {
                            CameraPreview.this.requestRender();
                            return;
                        }
                        // Reallocated only when the expected frame size changes, for example after
                        // a camera switch.
                        if (CameraPreview.this.previewData == null || CameraPreview.this.previewData.length != CameraPreview.this.previewHeight * CameraPreview.this.previewWidth * 3 / 2) {
                            CameraPreview.this.previewData = new byte[CameraPreview.this.previewHeight * CameraPreview.this.previewWidth * 3 / 2];
                        }
                        synchronized (CameraPreview.this.frameLock) {
                            System.arraycopy(data, 0, CameraPreview.this.previewData, 0, data.length);
                        }
                        CameraPreview.this.requestRender();
                    }
                }
            };
        }
        // getSurface returns this Surface, which is backed by the new SurfaceTexture.
        this.surface = new Surface(this.surfaceTexture);
        if (this.surfaceTextureCallback != null) {
            this.surfaceTextureCallback.onSurfaceCreated();
        }
        // An already open camera is not attached to the new SurfaceTexture yet; reopening on the
        // handler thread hands it the new texture through setPreviewTexture.
        if (this.camera != null) {
            this.reopenCamera();
        }
    }

    /**
     * Keeps the viewport and the stored view size in step with the surface, then reopens an open
     * camera so it is attached again after the change.
     */
    @Override
    public final void onSurfaceChanged(final GL10 gl10, final int width, final int height) {
        new StringBuilder("CameraPreview[GLSurfaceView] onSurfaceChanged(").append(width).append(", ").append(height).append(").");
        GLES20.glViewport(0, 0, width, height);
        this.viewWidth = width;
        this.viewHeight = height;
        if (this.surfaceTextureCallback != null) {
            this.surfaceTextureCallback.onSizeChanged(this.viewWidth, this.viewHeight);
        }
        if (this.camera != null) {
            this.reopenCamera();
        }
    }

    /**
     * Runs on the GL thread for each requested render. It latches the newest frame and bails out
     * with a log while the texture, camera, view size or preview size is missing. It then redoes
     * setup when needed and draws either the camera texture directly or the texture the
     * SurfaceTextureCallback returns.
     */
    @Override
    public final void onDrawFrame(final GL10 gl10) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        if (this.surfaceTexture == null) {
            Log.e("CameraEngine", "CameraPreview[GLSurfaceView] onDrawFrame() : SurfaceTexture is null.");
            return;
        }
        // Latching happens before the camera and size checks, so a pending frame is consumed even
        // when nothing is drawn.
        this.surfaceTexture.updateTexImage();
        if (this.camera == null) {
            Log.e("CameraEngine", "CameraPreview[GLSurfaceView] onDrawFrame() : camera is null.");
            return;
        }
        if (this.viewWidth == 0 || this.viewHeight == 0) {
            Log.e("CameraEngine", "CameraPreview[GLSurfaceView] onDrawFrame() : surface size is 0.");
            return;
        }
        if (!CameraManager.isPreviewSizeReady()) {
            Log.e("CameraEngine", "CameraPreview[GLSurfaceView] onDrawFrame() : camera preview size is not ready.");
            return;
        }
        // Setup runs on the first frame, after surfaceDestroyed or CameraPreviewSwitchTask zero the
        // preview size, and after onPause clears initialized.
        if ((this.previewWidth == 0 || this.previewHeight == 0 || !this.previewDrawer.initialized)) {
            final Camera.Size previewSize = this.camera.getParameters().getPreviewSize();
            this.previewWidth = previewSize.width;
            this.previewHeight = previewSize.height;
            // Only logs. A 1080x1920 view with a 1280x720 preview passes, since 1080*1280 and
            // 1920*720 are both 1382400: view width pairs with preview width here.
            if (this.viewWidth * this.previewWidth != this.viewHeight * this.previewHeight) {
                Log.e("CameraEngine", "CameraPreview[GLSurfaceView] getPreviewSize() not match aspect ratio: " + String.format("%s x %s VS %s x %s", new Object[] { this.viewWidth, this.viewHeight, this.previewHeight, this.previewWidth}));
            }
            final boolean frontCamera = CameraManager.isFrontCamera();
            final int orientation = CameraManager.getCameraInfo().orientation;
            final String format = String.format("%s, %s, %s, %s", this.previewWidth, this.previewHeight, frontCamera, orientation);
            new StringBuilder("CameraPreview[GLSurfaceView] onPreviewSizeChanged(").append(format).append(").");
            final PreviewDrawer previewDrawer = this.previewDrawer;
            final int previewHeight = this.previewHeight;
            final int previewWidth = this.previewWidth;
            // The drawer is sized with width and height swapped, so a 1280x720 preview gives a
            // 720x1280 drawer. Programs and frame buffers are rebuilt only when that size changes,
            // and onPause zeroes the drawer size so that this branch runs again.
            if (previewDrawer.width != previewHeight || previewDrawer.height != previewWidth) {
                previewDrawer.width = previewHeight;
                previewDrawer.height = previewWidth;
                if (previewDrawer.oesProgram != null) {
                    previewDrawer.oesProgram.release();
                }
                if (previewDrawer.textureProgram != null) {
                    previewDrawer.textureProgram.release();
                }
                previewDrawer.oesProgram = new ShaderProgram(false);
                previewDrawer.textureProgram = new ShaderProgram(true);
                final int width = previewDrawer.width;
                final int height = previewDrawer.height;
                // Frame buffers of the old size are deleted before new ones are made at width x
                // height.
                previewDrawer.release();
                // release() always nulls frameTextures, so both frame buffers are created fresh at
                // the new size.
                if (previewDrawer.frameTextures == null) {
                    previewDrawer.frameTextures = new int[2];
                    previewDrawer.frameBuffers = new int[2];
                    GlUtil.createFramebuffers(previewDrawer.frameTextures, previewDrawer.frameBuffers, width, height);
                }
                previewDrawer.initialized = true;
            }
            // Refitted on every setup, even when the drawer size is unchanged, because the view
            // size can change independently.
            PreviewGeometry.fitVertices(this.previewDrawer.fboVertexBuffer, this.previewHeight, this.previewWidth, this.viewWidth, this.viewHeight, this.isMirrored());
            // Texture coordinates for the offscreen pass follow the sensor orientation and facing
            // read above.
            PreviewGeometry.setTextureOrientation(this.previewDrawer.fboTextureBuffer, orientation, frontCamera);
            if (this.surfaceTextureCallback != null) {
                this.surfaceTextureCallback.onPreviewSizeChanged(this.previewWidth, this.previewHeight, frontCamera, orientation);
            }
        }
        // Without a callback, the camera texture itself is what reaches the screen.
        int drawTexture = this.textureId;
        this.surfaceTexture.getTransformMatrix(this.transformMatrix);
        if (this.surfaceTextureCallback != null) {
            final PreviewDrawer previewDrawer = this.previewDrawer;
            final int cameraTexture = this.textureId;
            final ByteBuffer frameBuffer = this.frameBuffer;
            if (previewDrawer.oesProgram == null) {
                throw new IllegalStateException("#0 Plz call init(w, h) before draw.");
            }
            // Render the camera texture into the first offscreen frame buffer
            final int frameTexture = previewDrawer.oesProgram.draw(cameraTexture, previewDrawer.vertexBuffer, previewDrawer.fboTextureBuffer, previewDrawer.width, previewDrawer.height, previewDrawer.frameTextures[0], previewDrawer.frameBuffers[0], frameBuffer, null, null);
            // On the frame-available path, drawFrame gets the bytes behind frameBuffer when it
            // exists, otherwise null.
            if (!this.usesPreviewCallback()) {
                byte[] data;
                if (this.frameBuffer == null) {
                    data = null;
                }
                else {
                    data = this.frameBuffer.array();
                }
                drawTexture = this.surfaceTextureCallback.drawFrame(frameTexture, data, this.previewWidth, this.previewHeight);
            }
            else {
                // No full callback frame has arrived yet, so this draw ends without drawing to the
                // screen.
                if (this.previewData == null || this.previewData.length != this.previewHeight * this.previewWidth * 3 / 2) {
                    return;
                }
                // The copy is made under the lock, so drawFrame gets a whole frame even if the
                // preview callback writes previewData in the meantime.
                synchronized (this.frameLock) {
                    if (this.previewDataCopy == null || this.previewDataCopy.length != this.previewHeight * this.previewWidth * 3 / 2) {
                        this.previewDataCopy = new byte[this.previewHeight * this.previewWidth * 3 / 2];
                    }
                    if (this.previewData != null && this.previewDataCopy.length >= this.previewData.length) {
                        System.arraycopy(this.previewData, 0, this.previewDataCopy, 0, this.previewData.length);
                    }
                }
                drawTexture = this.surfaceTextureCallback.drawFrame(frameTexture, this.previewDataCopy, this.previewWidth, this.previewHeight);
            }
        }
        // drawTexture uses the OES program when the returned id is the camera texture, and the 2D
        // program for any other id.
        this.drawTexture(drawTexture, this.viewWidth, this.viewHeight, null);
    }

    /**
     * When byteBuffer is null, draws textureId to the screen and uses the external program only
     * for the camera texture. With a buffer, readFrame renders it into the second offscreen frame
     * buffer and reads the pixels into byteBuffer.
     */
    protected final void drawTexture(final int textureId, final int width, final int height, final ByteBuffer byteBuffer) {
        if (textureId == this.textureId) {
            if (byteBuffer == null) {
                this.previewDrawer.drawTexture(textureId, width, height, true, this.mvpMatrix, this.transformMatrix);
                return;
            }
            else {
                this.previewDrawer.readFrame(textureId, byteBuffer);
                return;
            }
        }
        else if (byteBuffer == null) {
            this.previewDrawer.drawTexture(textureId, width, height, false, this.mvpMatrix, this.transformMatrix);
            return;
        }
        else {
            this.previewDrawer.readFrame(textureId, byteBuffer);
        }
    }

    /**
     * Hook passed to fitVertices; false here means no mirroring.
     */
    protected boolean isMirrored() {
        return false;
    }

    protected void setUpPreview() {
    }

    /**
     * Hook choosing the frame source: false uses onFrameAvailable, while true registers
     * previewCallback on each opened camera and feeds its bytes to drawFrame. It is read at
     * surface creation, at camera open and on every draw.
     */
    protected boolean usesPreviewCallback() {
        return false;
    }

    /**
     * Called by the SurfaceTexture when a camera frame arrives; it requests a render so
     * onDrawFrame latches the frame. Only the first call is logged.
     */
    @Override
    public final void onFrameAvailable(final SurfaceTexture surfaceTexture) {
        if (!this.loggedFrameAvailable) {
            Log.e("CameraEngine", "CameraPreview[GLSurfaceView] onFrameAvailable().");
            this.loggedFrameAvailable = true;
        }
        if (this.renderMode == GLSurfaceView.RENDERMODE_WHEN_DIRTY) {
            this.requestRender();
        }
    }

    /**
     * Drops the texture, the Surface and all sizes so that the next onSurfaceCreated and
     * onDrawFrame start over, then queues a camera release without reporting the view invisible.
     */
    @Override
    public final void surfaceDestroyed(final SurfaceHolder surfaceHolder) {
        super.surfaceDestroyed(surfaceHolder);

        this.surfaceTexture = null;
        this.surface = null;
        this.viewHeight = 0;
        this.viewWidth = 0;
        this.previewWidth = 0;
        this.previewHeight = 0;
        this.releaseCamera(false);
    }

    private SurfaceTextureCallback surfaceTextureCallback;

    /**
     * The argument must be non-null, because its class name is read before it is stored.
     */
    public void setSurfaceTextureCallback(final SurfaceTextureCallback surfaceTextureCallback) {
        new StringBuilder("CameraPreview[GLSurfaceView] setSurfaceTextureCallback(").append(surfaceTextureCallback.getClass().getSimpleName()).append(").");
        this.surfaceTextureCallback = surfaceTextureCallback;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * textureId is copied and reset to -1 before queueing. The deletions run through queueEvent on
     * the GL thread, where the texture, programs and frame buffers were created. Zeroing the
     * drawer size makes the next setup rebuild all of them.
     */
    @Override
    public void onPause() {
        final int textureId = this.textureId;
        this.textureId = -1;
        this.queueEvent(new Runnable() {
            @Override
            public final void run() {
                if (textureId != -1) {
                    GlUtil.deleteTexture(textureId);
                }
                if (CameraPreview.this.previewDrawer != null) {
                    final PreviewDrawer previewDrawer = CameraPreview.this.previewDrawer;
                    previewDrawer.width = 0;
                    previewDrawer.height = 0;
                    previewDrawer.release();
                    if (previewDrawer.oesProgram != null) {
                        previewDrawer.oesProgram.release();
                        previewDrawer.oesProgram = null;
                    }
                    if (previewDrawer.textureProgram != null) {
                        previewDrawer.textureProgram.release();
                        previewDrawer.textureProgram = null;
                    }
                    previewDrawer.initialized = false;
                }
                if (CameraPreview.this.surfaceTextureCallback != null) {
                    CameraPreview.this.surfaceTextureCallback.onSurfaceReleased();
                }
            }
        });
        super.onPause();
    }

    /**
     * Fits the largest ratioWidth:ratioHeight box inside the given size. For example, 3:4 with
     * 1080x1920 gives 3*1920/4 = 1440, which is more than 1080, so the result is 1080 x 4*1080/3 =
     * 1440.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        if (this.ratioWidth > 0 && this.ratioHeight > 0) {
            final int width = View.MeasureSpec.getSize(widthMeasureSpec);
            final int height = View.MeasureSpec.getSize(heightMeasureSpec);
            if (width < this.ratioWidth * height / this.ratioHeight) {
                this.setMeasuredDimension(width, this.ratioHeight * width / this.ratioWidth);
                return;
            }
            this.setMeasuredDimension(this.ratioWidth * height / this.ratioHeight, height);
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Accepts only ids 0 and 1 and throws IllegalArgumentException for any other. The open runs on
     * the handler thread, so camera may still be null when this returns, and the stored id becomes
     * the facing reported by CameraManager.getCameraInfo.
     */
    public final void openCamera(final int cameraId, final CameraManager.CameraCallback cameraCallback) {
        this.onWindowVisibilityChanged(View.VISIBLE);
        if (cameraId == 0 || cameraId == 1) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    CameraPreview.this.cameraId = cameraId;
                    CameraPreview.this.cameraCallback = cameraCallback;
                    final Camera openCamera = CameraManager.openCamera(CameraPreview.this.cameraId, CameraPreview.this.cameraCallback, null);
                    if (openCamera == null) {
                        Log.e("CameraEngine", "CameraPreview[GLSurfaceView] updatePreview() null.");
                        return;
                    }
                    final Camera.CameraInfo cameraInfo = CameraManager.getCameraInfo();
                    if (cameraInfo == null) {
                        return;
                    }
                    // camera is set only after both the open and the camera info succeed; on
                    // failure the previous value stays.
                    CameraPreview.this.camera = openCamera;
                    CameraPreview.this.cameraId = cameraInfo.facing;
                    // The SurfaceTexture exists only after onSurfaceCreated. A null here is
                    // logged, and onSurfaceCreated later reopens the now-held camera to attach it.
                    CameraManager.setPreviewTexture(CameraPreview.this.surfaceTexture);
                    if (CameraPreview.this.surfaceTexture == null) {
                        Log.e("CameraEngine", "CameraPreview[GLSurfaceView] setPreview() null.");
                    }
                    // Preview starts only once its size is known. Otherwise a later
                    // CameraPreviewSwitchTask or reopen starts it.
                    if (CameraManager.isPreviewSizeReady()) {
                        CameraManager.startPreview();
                    }
                    if (CameraPreview.this.usesPreviewCallback()) {
                        CameraPreview.this.camera.setPreviewCallback(CameraPreview.this.previewCallback);
                    }
                }
            });
            return;
        }
        throw new IllegalArgumentException("Camera id is not correct : " + cameraId);
    }

    /**
     * Reopens with the stored id and callback, and does nothing unless a camera is already held
     * and an id has been set. It is called from the GL thread, but the work is posted to the
     * handler thread.
     */
    private void reopenCamera() {
        this.onWindowVisibilityChanged(View.VISIBLE);
        if (this.camera != null && this.cameraId != -1) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    final Camera openCamera = CameraManager.openCamera(CameraPreview.this.cameraId, CameraPreview.this.cameraCallback, null);
                    if (openCamera == null) {
                        Log.e("CameraEngine", "CameraPreview[GLSurfaceView] updatePreview() null.");
                        return;
                    }
                    final Camera.CameraInfo cameraInfo = CameraManager.getCameraInfo();
                    if (cameraInfo == null) {
                        return;
                    }
                    CameraPreview.this.camera = openCamera;
                    CameraPreview.this.cameraId = cameraInfo.facing;
                    CameraManager.setPreviewTexture(CameraPreview.this.surfaceTexture);
                    if (CameraPreview.this.surfaceTexture == null) {
                        Log.e("CameraEngine", "CameraPreview[GLSurfaceView] setPreview() null.");
                    }
                    if (CameraManager.isPreviewSizeReady()) {
                        CameraManager.startPreview();
                    }
                    if (CameraPreview.this.usesPreviewCallback()) {
                        CameraPreview.this.camera.setPreviewCallback(CameraPreview.this.previewCallback);
                    }
                }
            });
        }
    }

    /**
     * When reportInvisible is true the view is also reported invisible (View.INVISIBLE).
     */
    public final void releaseCamera(final boolean reportInvisible) {
        if (reportInvisible) {
            this.onWindowVisibilityChanged(View.INVISIBLE);
        }
        // Runs on the handler thread after any open queued before it, so that open is closed too.
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                // Clearing the preview callback before closing stops byte frames from reaching
                // previewData, and nulling camera makes onDrawFrame skip drawing.
                if (CameraPreview.this.camera != null) {
                    if (CameraPreview.this.usesPreviewCallback()) {
                        CameraPreview.this.camera.setPreviewCallback(null);
                    }
                    CameraManager.closeCamera();
                    CameraPreview.this.camera = null;
                }
            }
        });
    }

    /**
     * Null before the first onSurfaceCreated and after surfaceDestroyed.
     */
    public Surface getSurface() {
        return this.surface;
    }

    public int getCameraId() {
        return this.cameraId;
    }

    /**
     * Each method is called on the GL thread: from the renderer callbacks, or, for
     * onSurfaceReleased, from the event that onPause queues.
     */
    public interface SurfaceTextureCallback
    {
        void onSurfaceCreated();

        void onSizeChanged(final int width, final int height);

        /**
         * Receives the unswapped preview size, whether the camera faces front, and the sensor
         * orientation in degrees.
         */
        void onPreviewSizeChanged(final int width, final int height, final boolean isFacingFront, final int clockwiseRotation);

        /**
         * Gets the offscreen texture holding the oriented frame plus pixel bytes (the frame buffer
         * bytes, the preview data copy, or null) and returns the texture id to show. Returning the
         * camera texture id draws it with the external program.
         */
        int drawFrame(final int textureId, final byte[] buffer, final int width, final int height);

        void onSurfaceReleased();
    }
}
