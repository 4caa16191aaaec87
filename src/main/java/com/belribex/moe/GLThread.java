package com.belribex.moe;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs a Renderer on its own thread with its own EGL context, like GLSurfaceView's GLThread. Without
 * a surfaceView it renders offscreen into a width x height pbuffer; with one it renders into the
 * window surface that surfaceCallback hands over. Queued events run on the thread before the next
 * frame. All state is guarded by the shared lock.
 */
public final class GLThread {
    static final Object lock = new Object();

    /**
     * The worker thread, created by start().
     */
    Thread thread;
    /**
     * The window surface frames go to; null while there is none, and always null offscreen.
     */
    Object view;
    SurfaceView surfaceView;
    /**
     * Offscreen pbuffer size.
     */
    int width;
    int height;
    /**
     * Window surface size, as the surface callback reports it.
     */
    int surfaceWidth;
    int surfaceHeight;
    boolean surfaceDestroyed;
    SurfaceHolder.Callback surfaceCallback;

    private Renderer renderer;
    private final List<Runnable> eventQueue = new ArrayList<>();
    private boolean started;
    private boolean paused;
    private boolean exitRequested;
    private boolean exited;
    /**
     * The EGL surface exists and the renderer's onSurfaceCreated and onSurfaceChanged have run.
     */
    private boolean ready;
    private boolean sizeChanged;
    private boolean requestRender = true;
    private boolean wantRenderNotification;
    private boolean renderComplete;

    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    public interface Renderer {
        void onSurfaceCreated();

        void onSurfaceChanged(int width, int height);

        void onDrawFrame();

        void onSurfaceDestroyed();
    }

    /**
     * The worker state of each GLThread, looked up by its worker thread.
     */
    static final class ThreadManager {
        private static final Map<Thread, GLThread> threads = new HashMap<>();

        static boolean hasThread(Thread thread) {
            return threads.containsKey(thread);
        }

        static boolean isReady(Thread thread) {
            return threads.get(thread).ready;
        }

        static boolean isExiting(Thread thread) {
            return threads.get(thread).exitRequested;
        }

        static boolean isDone(Thread thread) {
            return threads.get(thread).exited;
        }

        static List<Runnable> getEventQueue(Thread thread) {
            return threads.get(thread).eventQueue;
        }
    }

    /**
     * Forgets the render target and its sizes; the surface callback stays.
     */
    public void reset() {
        synchronized (lock) {
            view = null;
            surfaceView = null;
            width = 0;
            height = 0;
            surfaceWidth = 0;
            surfaceHeight = 0;
            surfaceDestroyed = false;
        }
    }

    /**
     * Clears pause and exit requests left from an earlier run.
     */
    public void prepare() {
        synchronized (lock) {
            paused = false;
            exitRequested = false;
        }
    }

    /**
     * Creates the worker thread; startRendering or ensureRunning starts it.
     */
    public void start() {
        synchronized (lock) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    runLoop();
                }
            }, "GLThread");
            ThreadManager.threads.put(thread, this);
        }
    }

    /**
     * Starts the worker if it has not run yet.
     */
    public void ensureRunning() {
        synchronized (lock) {
            if (!started) {
                started = true;
                thread.start();
            }
        }
    }

    /**
     * Starts the worker and asks for a first frame, drawn as soon as a renderer and a surface are
     * there.
     */
    public void startRendering() {
        ensureRunning();
        requestRender();
    }

    /**
     * Takes effect when the worker next wakes: call finishSetup (or any request) afterwards if the
     * worker already runs.
     */
    public void setRenderer(Renderer renderer) {
        synchronized (lock) {
            this.renderer = renderer;
        }
    }

    /**
     * Wakes the worker so it picks up the renderer and builds its surface.
     */
    public void finishSetup() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public void queueEvent(Runnable event) {
        synchronized (lock) {
            eventQueue.add(event);
            lock.notifyAll();
        }
    }

    public void requestRender() {
        synchronized (lock) {
            requestRender = true;
            lock.notifyAll();
        }
    }

    /**
     * Waits until a frame requested now has been drawn. Returns at once when the worker can't draw:
     * not ready, paused or exited.
     */
    public void requestRenderAndWait() {
        synchronized (lock) {
            if (Thread.currentThread() == thread) {
                return;
            }
            requestRender = true;
            wantRenderNotification = true;
            renderComplete = false;
            lock.notifyAll();
            while (!exited && !paused && !renderComplete && ready) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * No frame is drawn while paused; the GL state is kept.
     */
    public void requestPause() {
        synchronized (lock) {
            paused = true;
            lock.notifyAll();
        }
    }

    public void requestResume() {
        synchronized (lock) {
            paused = false;
            requestRender = true;
            lock.notifyAll();
        }
    }

    /**
     * Stops the worker after the renderer has released its GL objects, and waits for it.
     */
    public void release() {
        synchronized (lock) {
            exitRequested = true;
            surfaceDestroyed = true;
            lock.notifyAll();
            while (started && !exited && Thread.currentThread() != thread) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            ThreadManager.threads.remove(thread);
        }
    }

    /**
     * The window arrived: a Surface, SurfaceHolder or SurfaceTexture that EGL can draw into.
     */
    void onWindowCreated(Object window) {
        synchronized (lock) {
            view = window;
            surfaceDestroyed = false;
            lock.notifyAll();
        }
    }

    void onWindowChanged(int width, int height) {
        synchronized (lock) {
            surfaceWidth = width;
            surfaceHeight = height;
            sizeChanged = true;
            requestRender = true;
            lock.notifyAll();
        }
    }

    /**
     * Waits until the worker has let go of the window surface.
     */
    void onWindowDestroyed() {
        synchronized (lock) {
            view = null;
            surfaceDestroyed = true;
            lock.notifyAll();
            while (ready && !exited && Thread.currentThread() != thread) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private void runLoop() {
        try {
            while (true) {
                Runnable event = null;
                boolean exit = false;
                boolean create = false;
                boolean destroy = false;
                boolean changeSize = false;
                boolean draw = false;
                boolean notifyRender = false;
                Object window = null;
                synchronized (lock) {
                    while (true) {
                        if (exitRequested) {
                            exit = true;
                            break;
                        }
                        if (!eventQueue.isEmpty()) {
                            event = eventQueue.remove(0);
                            break;
                        }
                        boolean hasTarget = renderer != null && (surfaceView == null || (view != null && !surfaceDestroyed));
                        if (ready && !hasTarget) {
                            destroy = true;
                            break;
                        }
                        if (!ready && hasTarget) {
                            create = true;
                            window = view;
                            break;
                        }
                        if (ready && !paused && (sizeChanged || requestRender)) {
                            changeSize = sizeChanged;
                            draw = requestRender;
                            notifyRender = wantRenderNotification;
                            sizeChanged = false;
                            requestRender = false;
                            wantRenderNotification = false;
                            break;
                        }
                        lock.wait();
                    }
                }
                if (event != null) {
                    event.run();
                } else if (exit) {
                    if (ready) {
                        renderer.onSurfaceDestroyed();
                    }
                    return;
                } else if (destroy) {
                    renderer.onSurfaceDestroyed();
                    destroyEgl();
                    synchronized (lock) {
                        ready = false;
                        lock.notifyAll();
                    }
                } else if (create) {
                    createEgl(window);
                    renderer.onSurfaceCreated();
                    if (window == null) {
                        renderer.onSurfaceChanged(width, height);
                    } else {
                        renderer.onSurfaceChanged(surfaceWidth, surfaceHeight);
                    }
                    synchronized (lock) {
                        ready = true;
                        sizeChanged = false;
                        lock.notifyAll();
                    }
                } else {
                    if (changeSize) {
                        renderer.onSurfaceChanged(surfaceWidth, surfaceHeight);
                    }
                    if (draw) {
                        renderer.onDrawFrame();
                        if (surfaceView != null) {
                            EGL14.eglSwapBuffers(eglDisplay, eglSurface);
                        }
                    }
                    if (notifyRender) {
                        synchronized (lock) {
                            renderComplete = true;
                            lock.notifyAll();
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            // Interrupted: exit like an exit request.
        } finally {
            destroyEgl();
            synchronized (lock) {
                exited = true;
                ready = false;
                lock.notifyAll();
            }
        }
    }

    /**
     * An RGBA8888 OpenGL ES 2.0 context, current with a pbuffer of width x height when window is
     * null, else with a surface on the window.
     */
    private void createEgl(Object window) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            throw new RuntimeException("eglInitialize failed");
        }
        int[] configAttribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, window == null ? EGL14.EGL_PBUFFER_BIT : EGL14.EGL_WINDOW_BIT,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(eglDisplay, configAttribs, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] <= 0) {
            throw new RuntimeException("eglChooseConfig failed");
        }
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        if (eglContext == null || eglContext == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("eglCreateContext failed");
        }
        if (window == null) {
            int[] surfaceAttribs = {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE};
            eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, configs[0], surfaceAttribs, 0);
        } else {
            eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], window, new int[]{EGL14.EGL_NONE}, 0);
        }
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("eglCreateSurface failed");
        }
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    private void destroyEgl() {
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            return;
        }
        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
        }
        if (eglContext != EGL14.EGL_NO_CONTEXT) {
            EGL14.eglDestroyContext(eglDisplay, eglContext);
        }
        EGL14.eglTerminate(eglDisplay);
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
    }
}
