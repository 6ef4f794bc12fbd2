// Stand-in for the GPU driver (EGL/GL) used when the app runs under Robolectric on the JVM.
// The platform class builds the native GLImpl; this one hands out a GL proxy that renders
// nothing: glGen* give fresh non-zero names, glGetError is GL_NO_ERROR, glGetString and
// glGetIntegerv give plain answers, every other call does nothing.
package com.google.android.gles_jni;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntSupplier;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL10Ext;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

public class EGLContextImpl extends EGLContext {
    long mEGLContext;
    private final GL gl;

    public EGLContextImpl(long context) {
        mEGLContext = context;
        gl = newGl();
    }

    @Override
    public GL getGL() {
        return gl;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EGLContextImpl other && other.mEGLContext == mEGLContext;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mEGLContext);
    }

    private static GL newGl() {
        AtomicInteger names = new AtomicInteger();
        Class<?>[] types = {GL10.class, GL10Ext.class, GL11.class, GL11Ext.class, GL11ExtensionPack.class};
        return (GL) Proxy.newProxyInstance(GL10.class.getClassLoader(), types, (proxy, m, args) -> {
            String name = m.getName();
            switch (name) {
                case "equals": return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                case "toString": return "stand-in GL";
                case "glGetString": return glString((Integer) args[0]);
                // The framebuffer status is always complete here, whatever is attached, where a
                // real driver reports an incomplete status for missing or mismatched attachments.
                case "glCheckFramebufferStatusOES": return GL11ExtensionPack.GL_FRAMEBUFFER_COMPLETE_OES;
                default: break;
            }
            if (name.startsWith("glGen") && args != null && args.length >= 2) {
                fill(args, (Integer) args[0], names::incrementAndGet);
            } else if (name.equals("glGetIntegerv")) {
                int[] v = glInteger((Integer) args[0]);
                int[] i = {0};
                fill(args, v.length, () -> v[i[0]++]);
            }
            return zero(m.getReturnType());
        });
    }

    /** Writes count values into the (.., int[] a, int offset) or (.., IntBuffer b) output. */
    private static void fill(Object[] args, int count, IntSupplier next) {
        if (args[1] instanceof int[] a) {
            int off = (Integer) args[2];
            // Output shorter than count is filled only up to its end here, where Android's GLImpl
            // throws IllegalArgumentException for a too-short array or buffer.
            for (int i = 0; i < count && off + i < a.length; i++) a[off + i] = next.getAsInt();
        } else if (args[1] instanceof IntBuffer b) {
            for (int i = 0; i < count && b.position() + i < b.limit(); i++) b.put(b.position() + i, next.getAsInt());
        }
    }

    private static String glString(int name) {
        return switch (name) {
            case GL10.GL_VENDOR -> "stand-in";
            case GL10.GL_RENDERER -> "stand-in GL (Robolectric, renders nothing)";
            case GL10.GL_VERSION -> "OpenGL ES-CM 1.1";
            case GL10.GL_EXTENSIONS -> "GL_OES_draw_texture GL_OES_framebuffer_object GL_OES_matrix_get";
            default -> "";
        };
    }

    private static int[] glInteger(int pname) {
        return switch (pname) {
            case GL10.GL_MAX_TEXTURE_SIZE -> new int[] {2048};
            case GL10.GL_MAX_VIEWPORT_DIMS -> new int[] {2048, 2048};
            case GL10.GL_MAX_TEXTURE_UNITS -> new int[] {2};
            case GL10.GL_MAX_LIGHTS -> new int[] {8};
            case GL11.GL_MAX_CLIP_PLANES -> new int[] {6};
            case GL10.GL_MAX_MODELVIEW_STACK_DEPTH -> new int[] {16};
            case GL10.GL_MAX_PROJECTION_STACK_DEPTH, GL10.GL_MAX_TEXTURE_STACK_DEPTH -> new int[] {2};
            case GL10.GL_RED_BITS, GL10.GL_GREEN_BITS, GL10.GL_BLUE_BITS, GL10.GL_ALPHA_BITS -> new int[] {8};
            case GL10.GL_DEPTH_BITS -> new int[] {16};
            // An unknown name writes a single 0 here, where real GL records GL_INVALID_ENUM and
            // leaves the output untouched.
            default -> new int[] {0};
        };
    }

    private static Object zero(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == float.class) return 0f;
        if (type == long.class) return 0L;
        if (type == double.class) return 0d;
        if (type == short.class) return (short) 0;
        if (type == byte.class) return (byte) 0;
        if (type == char.class) return (char) 0;
        return null;
    }
}
