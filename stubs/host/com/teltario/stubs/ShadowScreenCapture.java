/*
 * Stand-in for the host's screen capture (MediaProjection) and for the frames an ImageReader gets
 * from a virtual display: Robolectric shadows, for tests only. Install all three with
 * @Config(shadows = {ShadowScreenCapture.class, ShadowScreenCapture.Projection.class,
 * ShadowScreenCapture.Reader.class}) and run under @GraphicsMode(NATIVE) (real pixels).
 * - MediaProjectionManager.getMediaProjection hands out a projection for a RESULT_OK grant
 *   (replaces the system's projection service and its permission dialog).
 * - MediaProjection.createVirtualDisplay keeps the Surface it is given (lastSurface) and returns
 *   an empty VirtualDisplay; stop() is counted. Nothing of the phone's screen is copied: what the
 *   screen would show is drawn by the test into lastSurface().
 * - ImageReader: its surface is a bitmap of the reader's size; unlockCanvasAndPost hands that frame
 *   to the reader's listener (on its handler) as one RGBA_8888 Image. This replaces Robolectric's
 *   own ImageReader, which cannot deliver a drawn frame on SDK 35: its legacy shadow gives images
 *   without planes, and its native one loops for ever in acquireLatestImage.
 */
package com.teltario.stubs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.view.Surface;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(MediaProjectionManager.class)
public class ShadowScreenCapture {
	private static volatile Surface sLastSurface;
	private static volatile int sStops;

	/** The Surface the last virtual display was given (null for a display given none). */
	public static Surface lastSurface() {
		return sLastSurface;
	}

	/** How many projections were stopped. */
	public static int stops() {
		return sStops;
	}

	/** Draws one frame filled with color on lastSurface(), as the phone's screen would show it. */
	public static void drawFrame(int color) {
		Canvas canvas = sLastSurface.lockCanvas(null);
		canvas.drawColor(color);
		sLastSurface.unlockCanvasAndPost(canvas);
	}

	@Resetter
	public static void reset() {
		sLastSurface = null;
		sStops = 0;
	}

	@Implementation
	protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
		if (resultCode != Activity.RESULT_OK || resultData == null)
			return null;
		return Shadow.newInstanceOf(MediaProjection.class);
	}

	@Implements(MediaProjection.class)
	public static class Projection {
		@Implementation
		protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
				Surface surface, VirtualDisplay.Callback callback, Handler handler) {
			sLastSurface = surface;
			return Shadow.newInstanceOf(VirtualDisplay.class);
		}

		@Implementation
		protected void stop() {
			sStops++;
		}
	}

	@Implements(ImageReader.class)
	public static class Reader {
		@RealObject ImageReader mReader;
		private volatile ByteBuffer mFrame;

		@Implementation
		protected Surface nativeGetSurface() {
			return new FrameSurface();
		}

		@Implementation
		protected Image acquireLatestImage() {
			final ByteBuffer frame = mFrame;
			mFrame = null;
			if (frame == null)
				return null;
			final int width = mReader.getWidth();
			final int height = mReader.getHeight();
			return new Image() {
				public int getFormat() { return PixelFormat.RGBA_8888; }
				public int getWidth() { return width; }
				public int getHeight() { return height; }
				public long getTimestamp() { return 0; }
				public int getTransform() { return 0; }
				public int getScalingMode() { return 0; }
				public void close() {}
				public Plane[] getPlanes() {
					return new Plane[] { new Plane() {
						public int getRowStride() { return width * 4; }
						public int getPixelStride() { return 4; }
						public ByteBuffer getBuffer() { return frame; }
					} };
				}
			};
		}

		/** A surface backed by one bitmap; each posted canvas becomes the reader's latest frame. */
		class FrameSurface extends Surface {
			private Bitmap mBitmap;

			@Override
			public Canvas lockCanvas(Rect inOutDirty) {
				if (mBitmap == null)
					mBitmap = Bitmap.createBitmap(mReader.getWidth(), mReader.getHeight(), Bitmap.Config.ARGB_8888);
				return new Canvas(mBitmap);
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
				ByteBuffer frame = ByteBuffer.allocateDirect(mBitmap.getByteCount());
				mBitmap.copyPixelsToBuffer(frame);
				frame.rewind();
				mFrame = frame;
				// What the native reader does when a buffer is queued: runs the listener on its handler.
				ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
						ClassParameter.from(Object.class, new WeakReference<ImageReader>(mReader)));
			}
		}
	}
}
