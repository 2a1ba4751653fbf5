/*
 * Groups small types shared between the sound and annotation parts of the program: a
 * device-management interface with its device record and change listener, stroke widths, and the
 * annotation tools. Each annotation tool turns the current pointer point and the corners returned
 * by its previous call into a new corner array, reporting annotation messages to a
 * MessagePreparerListener along the way. The caller feeds each returned array into the next call
 * for the same stroke. GeneralSoundRendererListener links a sound renderer to a SoundCapturer by
 * passing on whether sound is currently audible.
 */
package com.ixvara.screenconnect;

import java.util.List;
import java.util.UUID;

/**
 * A collection of services that we need to communicate with each other on request but by means of which there isn't an overriding visual element that belongs to them in some obvious way.
 */
public interface Services
	{
	public static interface SoundDeviceManager
		{
		public List<SoundDeviceInfo> getDevices();

		/**
		 * SoundCapturer passes this result straight into its device switching, where null means no
		 * device is opened.
		 */
		public String tryGetDefaultDeviceID();

		public String getUserSelectedDeviceID();
		/**
		 * In SoundCapturer the setter also records the time, which forces the capture loop to
		 * re-check devices on its next pass.
		 */
		public void setUserSelectedDeviceID(String id);

		public String getRunningDeviceID();
		}

	public static class SoundDeviceInfo
		{
		private String id, name;
		public SoundDeviceInfo(String id, String name)
			{
			this.id = id;
			this.name = name;
			}

		public String getID()
			{
			return id;
			}

		public String getName()
			{
			return name;
			}

		@Override
		public String toString()
			{
			// Returns the name so that lists and combo boxes holding these records show the device
			// name.
			return getName();
			}
		}

	public static interface SoundDeviceManagerListener
		{
		public void runningDeviceChanged();
		}

	public static enum AnnotationStrokeThickness
		{
		/**
		 * Widths grow threefold per step: 4, 12 and 36 pixels.
		 */
		Thin(4),
		Medium(12),
		Thick(36),
		;

		private int numPixels;
		private AnnotationStrokeThickness(int numPixels)
			{
			this.numPixels = numPixels;
			}
		public int getNumPixels()
			{
			return numPixels;
			}
		}

	public static enum AnnotationTool
		{
		Pen
			{
			@Override
			public CorePoint[] annotate(CorePoint point, CorePoint[] previousCorners, int strokeThickness, MessagePreparerListener messagePreparerListener)
				{
				// The first call gives a single-point corner array; each later call joins the last
				// previous corner to the new point and only ever adds lines, so dragging through
				// A, B, C sends lines [A], [A,B] and [B,C], building a freehand path.
				CorePoint[] corners = previousCorners == null || previousCorners.length == 0 ? new CorePoint[] { point } : new CorePoint[] { previousCorners[previousCorners.length - 1], point };
				enqueueAnnotationMessage(Messages.AnnotationOperationType.ADD, Messages.AnnotationShape.LINE, corners, strokeThickness, messagePreparerListener);

				return corners;
				}
			},
		Line
			{
			@Override
			public CorePoint[] annotate(CorePoint point, CorePoint[] previousCorners, int strokeThickness, MessagePreparerListener messagePreparerListener)
				{
				return annotateAsChangingCorners(Messages.AnnotationShape.LINE, point, previousCorners, strokeThickness, messagePreparerListener);
				}
			},
		Rectangle
			{
			@Override
			public CorePoint[] annotate(CorePoint point, CorePoint[] previousCorners, int strokeThickness, MessagePreparerListener messagePreparerListener)
				{
				return annotateAsChangingCorners(Messages.AnnotationShape.RECTANGLE, point, previousCorners, strokeThickness, messagePreparerListener);
				}
			},
		Ellipse
			{
			@Override
			public CorePoint[] annotate(CorePoint point, CorePoint[] previousCorners, int strokeThickness, MessagePreparerListener messagePreparerListener)
				{
				return annotateAsChangingCorners(Messages.AnnotationShape.ELLIPSE, point, previousCorners, strokeThickness, messagePreparerListener);
				}
			},
		;

		/**
		 *  Called after the start point of the annotation to enqueue a message and return a new corner point array, based on the current point and the existing corners.
		 */
		public abstract CorePoint[] annotate(CorePoint point, CorePoint[] previousCorners, int strokeThickness, MessagePreparerListener messagePreparerListener);

		protected void enqueueAnnotationMessage(Messages.AnnotationOperationType operationType, Messages.AnnotationShape shape, CorePoint[] corners, int strokeThickness, MessagePreparerListener messagePreparerListener)
			{
			// The corners are cloned so that later changes to the caller's array do not alter a
			// message already handed on; the CorePoint objects themselves are shared.
			messagePreparerListener.messageReady(new Messages.ClientAnnotationMessage(operationType, shape, corners.clone(), strokeThickness));
			}

		/**
		 * Draws a rubber-band shape anchored at the stroke's first corner: dragging through A, B,
		 * C sends ADD [A]; REMOVE [A], ADD [A,B]; REMOVE [A,B], ADD [A,C], so only the latest
		 * shape remains.
		 */
		protected CorePoint[] annotateAsChangingCorners(Messages.AnnotationShape shape, CorePoint point, CorePoint[] previousCorners, int strokeThickness, MessagePreparerListener messagePreparerListener)
			{
			if (previousCorners != null)
				{
				// The shape sent on the previous call is withdrawn before its replacement is
				// added; a non-null but empty array still produces a REMOVE.
				enqueueAnnotationMessage(Messages.AnnotationOperationType.REMOVE, shape, previousCorners, strokeThickness, messagePreparerListener);
				}

			CorePoint[] corners = previousCorners == null || previousCorners.length == 0 ? new CorePoint[] { point } : new CorePoint[] { previousCorners[0], point };
			enqueueAnnotationMessage(Messages.AnnotationOperationType.ADD, shape, corners, strokeThickness, messagePreparerListener);

			return corners;
			}
		}

	/**
	 * Only the audibility callback does anything; the device and stream callbacks are ignored.
	 */
	public static class GeneralSoundRendererListener implements SoundRenderer.Listener
		{
		private SoundCapturer soundCapturer;
		public GeneralSoundRendererListener(SoundCapturer soundCapturer)
			{
			this.soundCapturer = soundCapturer;
			}

		@Override
		public void runningDeviceChanged() { }

		@Override
		public void renderingStartedOrStopped(boolean hasRenderer, boolean playingAloud)
			{
			// Capture only needs to know whether sound may currently be audible, which requires
			// both an active renderer and a device that plays aloud.
			soundCapturer.setSoundCurrentlyRenderedAloud(hasRenderer && playingAloud);
			}

		@Override
		public void rendererStartedOrStopped(boolean startedRendering, UUID streamID) { }
		}
	}
