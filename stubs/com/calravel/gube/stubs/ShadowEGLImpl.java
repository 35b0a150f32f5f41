package com.calravel.gube.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Stand-in for the device's EGL window surface: Robolectric's SurfaceHolder has no Surface, so
 * the platform's EGLImpl refuses to make one. This answers with a surface that draws nowhere.
 */
@Implements(className = "com.google.android.gles_jni.EGLImpl", isInAndroidSdk = false)
public class ShadowEGLImpl {

	@Implementation
	protected EGLSurface eglCreateWindowSurface(final EGLDisplay display, final EGLConfig config,
			final Object nativeWindow, final int[] attribList) {
		return new EGLSurface() {
		};
	}
}
