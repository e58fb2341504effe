package dev.zenvotia

import android.opengl.EGL14
import android.opengl.GLSurfaceView
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLDisplay
import javax.microedition.khronos.egl.EGLSurface
import javax.microedition.khronos.opengles.GL10

/**
 * Frame presentation hook: guest buffer swaps and GLSurfaceView frames call
 * [present], which forwards to native code.
 */
object GuestPresent {
    @JvmStatic
    fun present() {
        nativePresent()
    }

    /** Replacements for eglSwapBuffers; [present] runs before the real swap. */
    @JvmStatic
    fun eglSwapBuffers(
        egl: EGL10,
        display: EGLDisplay,
        surface: EGLSurface,
    ): Boolean {
        present()
        return egl.eglSwapBuffers(display, surface)
    }

    @JvmStatic
    fun eglSwapBuffers(
        display: android.opengl.EGLDisplay,
        surface: android.opengl.EGLSurface,
    ): Boolean {
        present()
        return EGL14.eglSwapBuffers(display, surface)
    }

    /**
     * Installs [renderer] wrapped so that [present] follows each drawn frame;
     * a renderer that is already wrapped is installed as is.
     */
    @JvmStatic
    fun setRenderer(
        view: GLSurfaceView,
        renderer: GLSurfaceView.Renderer,
    ) {
        view.setRenderer(if (renderer is Presenting) renderer else Presenting(renderer))
    }

    private class Presenting(
        private val target: GLSurfaceView.Renderer,
    ) : GLSurfaceView.Renderer {
        override fun onSurfaceCreated(
            gl: GL10?,
            config: EGLConfig?,
        ) = target.onSurfaceCreated(gl, config)

        override fun onSurfaceChanged(
            gl: GL10?,
            width: Int,
            height: Int,
        ) = target.onSurfaceChanged(gl, width, height)

        override fun onDrawFrame(gl: GL10?) {
            target.onDrawFrame(gl)
            present()
        }
    }

    private external fun nativePresent()
}
