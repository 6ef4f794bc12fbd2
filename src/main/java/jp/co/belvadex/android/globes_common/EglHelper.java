/*
 * Sets up and tears down an EGL 1.0 display, config and context for a GlobeSurfaceView owner. init
 * gets the default display, initializes it, picks one config matching the given attribute list and
 * creates an unshared context. Each step runs only if the one before succeeded, so a failure
 * leaves the later fields null. destroy undoes the steps in reverse.
 */
package jp.co.belvadex.android.globes_common;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

final class EglHelper
{
	EGL10 egl;
	EGLConfig eglConfig;
	EGLContext eglContext;
	EGLDisplay eglDisplay;
	EGLSurface eglSurface;
	final GlobeSurfaceView owner;

	public EglHelper( final GlobeSurfaceView view )
	{
		owner = view;
	}

	/**
	 * The surface is unbound from the display before it is destroyed. Each field is nulled after
	 * release, so a second call skips every branch.
	 */
	public final void destroy(  )
	{
		if ( eglSurface != null )
		{
			egl.eglMakeCurrent( eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT );
			egl.eglDestroySurface( eglDisplay, eglSurface );
			eglSurface = null;
		}
		if ( eglContext != null )
		{
			egl.eglDestroyContext( eglDisplay, eglContext );
			eglContext = null;
		}
		if ( eglDisplay != null )
		{
			egl.eglTerminate( eglDisplay );
			eglDisplay = null;
		}
	}

	/**
	 * config is an EGL attribute list passed unchanged to eglChooseConfig, so it must end with
	 * EGL_NONE as EGL requires.
	 */
	public final void init( final int config[] )
	{
		egl = (EGL10) EGLContext.getEGL();
		eglDisplay = egl.eglGetDisplay( EGL10.EGL_DEFAULT_DISPLAY );

		if ( eglDisplay != EGL10.EGL_NO_DISPLAY )
		{
			final int[] version = new int[ 2 ];

			if ( egl.eglInitialize( eglDisplay, version ) )
			{
				final EGLConfig[] _eglConfig = new EGLConfig[ 1 ];
				final int[] num_config = new int[ 1 ];

				// Only one config is requested. num_config reports how many matched, and zero
				// leaves eglConfig and eglContext null.
				if ( egl.eglChooseConfig( eglDisplay, config, _eglConfig, 1, num_config ) && num_config[ 0 ] > 0 )
				{
					eglConfig = _eglConfig[ 0 ];
					eglContext = egl.eglCreateContext( eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, null );

					if ( eglContext != EGL10.EGL_NO_CONTEXT )
							eglSurface = null;
				}
			}
		}
	}
}
