// Stand-in for the GPU driver (EGL/GL) used when the app runs under Robolectric on the JVM.
// The platform class hands out the native EGLImpl, which cannot load on the JVM; this one hands
// out an EGL10 whose calls all succeed with one plausible config and create no real surfaces.
package javax.microedition.khronos.egl;

import com.google.android.gles_jni.EGLContextImpl;
import com.google.android.gles_jni.EGLDisplayImpl;
import com.google.android.gles_jni.EGLSurfaceImpl;
import java.util.concurrent.atomic.AtomicLong;
import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
    /**
     * Unlike Android, where getEGL hands out the native EGLImpl, every call here returns this one
     * shared object.
     */
    private static final EGL EGL_INSTANCE = new StandInEgl();

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();

    private static final class StandInEgl implements EGL10 {
        private static final EGLConfig CONFIG = new EGLConfig() { };
        private final AtomicLong handles = new AtomicLong();
        private EGLDisplay display = EGL_NO_DISPLAY;
        private EGLSurface draw = EGL_NO_SURFACE;
        private EGLSurface read = EGL_NO_SURFACE;
        private EGLContext context = EGL_NO_CONTEXT;

        public EGLDisplay eglGetDisplay(Object nativeDisplay) { return new EGLDisplayImpl(1); }

        public boolean eglInitialize(EGLDisplay d, int[] majorMinor) {
            if (majorMinor != null && majorMinor.length >= 2) { majorMinor[0] = 1; majorMinor[1] = 4; }
            return true;
        }

        public boolean eglTerminate(EGLDisplay d) { return true; }

        /**
         * The attribute list is ignored. Real EGL returns only the configs that match it, but this
         * stub always reports the single CONFIG.
         */
        public boolean eglChooseConfig(EGLDisplay d, int[] attribs, EGLConfig[] configs, int size, int[] num) {
            return eglGetConfigs(d, configs, size, num);
        }

        public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] configs, int size, int[] num) {
            if (configs != null && configs.length > 0 && size > 0) configs[0] = CONFIG;
            if (num != null && num.length > 0) num[0] = 1;
            return true;
        }

        public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig config, int attribute, int[] value) {
            value[0] = switch (attribute) {
                case EGL_RED_SIZE, EGL_GREEN_SIZE, EGL_BLUE_SIZE, EGL_ALPHA_SIZE -> 8;
                case EGL_BUFFER_SIZE -> 32;
                case EGL_DEPTH_SIZE -> 16;
                case EGL_CONFIG_ID -> 1;
                case EGL_SURFACE_TYPE -> EGL_WINDOW_BIT | EGL_PBUFFER_BIT;
                case EGL_RENDERABLE_TYPE -> 1; // EGL_OPENGL_ES_BIT
                case EGL_CONFIG_CAVEAT -> EGL_NONE;
                case EGL_NATIVE_RENDERABLE -> 1;
                case EGL_MAX_PBUFFER_WIDTH, EGL_MAX_PBUFFER_HEIGHT -> 2048;
                default -> 0;
            };
            return true;
        }

        public EGLContext eglCreateContext(EGLDisplay d, EGLConfig config, EGLContext share, int[] attribs) {
            return new EGLContextImpl(handles.incrementAndGet());
        }

        public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return true; }

        public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig config, Object window, int[] attribs) {
            return new EGLSurfaceImpl(handles.incrementAndGet());
        }

        public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig config, int[] attribs) {
            return new EGLSurfaceImpl(handles.incrementAndGet());
        }

        @Deprecated
        public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig config, Object pixmap, int[] attribs) {
            return new EGLSurfaceImpl(handles.incrementAndGet());
        }

        public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return true; }

        /**
         * The current display, surfaces and context are stored once for the whole process, while
         * EGL keeps them per thread. A call on one thread therefore changes what every other
         * thread reads.
         */
        public synchronized boolean eglMakeCurrent(EGLDisplay d, EGLSurface draw, EGLSurface read, EGLContext c) {
            this.display = d;
            this.draw = draw;
            this.read = read;
            this.context = c;
            return true;
        }

        public synchronized EGLContext eglGetCurrentContext() { return context; }

        public synchronized EGLDisplay eglGetCurrentDisplay() { return display; }

        public synchronized EGLSurface eglGetCurrentSurface(int readDraw) { return readDraw == EGL_READ ? read : draw; }

        public boolean eglQueryContext(EGLDisplay d, EGLContext c, int attribute, int[] value) {
            value[0] = attribute == EGL_CONFIG_ID ? 1 : 0;
            return true;
        }

        /** No real surface exists, so only the config id is known; other answers are 0. */
        public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int attribute, int[] value) {
            value[0] = attribute == EGL_CONFIG_ID ? 1 : 0;
            return true;
        }

        public String eglQueryString(EGLDisplay d, int name) {
            return switch (name) {
                case EGL_VENDOR -> "stand-in";
                case EGL_VERSION -> "1.4 stand-in";
                default -> "";
            };
        }

        /** Waits one 60 Hz display refresh, as a device's swap does, so the render loop is paced. */
        public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) {
            try {
                Thread.sleep(16);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return true;
        }

        public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object pixmap) { return true; }

        public boolean eglWaitGL() { return true; }

        public boolean eglWaitNative(int engine, Object bindTarget) { return true; }

        public boolean eglReleaseThread() { return true; }

        /**
         * This always reports success, because no call here records an error.
         */
        public int eglGetError() { return EGL_SUCCESS; }
    }
}
