/*
 * Shared contracts and small helpers of a session, grouped in one interface. They cover capture
 * restart and message callbacks, sound device selection and capture status holders, and the
 * annotation tools. Those tools turn pointer points into add and remove annotation messages sent
 * through a MessagePreparerListener.
 */
package com.ixvara.screenconnect;

import java.util.List;
import java.util.UUID;

public interface Services {
	public interface CaptureStreamProducer {
		void restartCaptureStreams();
	}
	
	/**
	 * Keeps the sound capturer told whether sound is being rendered aloud, and ignores the other
	 * listener events.
	 */
	public static class GeneralSoundRendererListener implements SoundRenderer.Listener {
		private SoundCapturer soundCapturer;
		
		public GeneralSoundRendererListener(SoundCapturer soundCapturer) {
			this.soundCapturer = soundCapturer;
		}

		@Override public void runningDeviceChanged() {
			// NOP
		}

		@Override public void renderingStartedOrStopped(boolean isSoundCurrentlyRendered, boolean isSoundCurrentlyRenderedAloud) {
			// Both flags must hold, so rendering that is not aloud yields false.
			soundCapturer.setSoundCurrentlyRenderedAloud(isSoundCurrentlyRendered && isSoundCurrentlyRenderedAloud);
		}		
		
		@Override public void rendererStartedOrStopped(boolean isRendering, UUID connectionID) {
			// NOP
		}		
	}
	
	public interface MessagePreparerListener {
		void messageReady(Object message);
	}
	
	public interface SoundDeviceManagerListener {		
		void runningDeviceChanged();
	}
	
	/**
	 * An interface for listing sound devices and selecting the device to use.
	 */
	public interface SoundDeviceManager {
		/**
		 * Gets the available devices.
		 */
		List<SoundDeviceInfo> getDevices();
		
		/**
		 * Gets the ID of the running device.
		 */
		String getRunningDeviceID();
		
		/**
		 * Gets or sets the ID of the device selected by the user.
		 */
		String getUserSelectedDeviceID();
		void setUserSelectedDeviceID(String value);
		
		String tryGetDefaultDeviceID();
	}
	
	public static class SoundCaptureInfo {
		/**
		 * Stored and returned as the same array reference, so changes made by either side are
		 * shared.
		 */
		private float[] diagnosticLevels;
		private float soundLevel;
		private boolean currentlySending;

		public SoundCaptureInfo(float[] diagnosticLevels, float soundLevel, boolean currentlySending) {
			this.diagnosticLevels = diagnosticLevels;
			this.soundLevel = soundLevel;
			this.currentlySending = currentlySending;
		}
		
		public float[] getDiagnosticLevels() {
			return diagnosticLevels;
		}

		public float getSoundLevel() {
			return soundLevel;
		}

		public boolean isCurrentlySending() {
			return currentlySending;
		}		
	}
	
	public static class SoundDeviceInfo {
		private String id, name;
		
		public SoundDeviceInfo(String id, String name) {
			this.id = id;
			this.name = name;
		}
		
		public String getID() {
			return id;
		}
		
		public String getName() {
			return name;
		}
		
		@Override public String toString() {
			// Returns the name, so anything that shows this object through toString displays the
			// device name.
			return getName();
		}
	}

	public enum AnnotationStrokeThickness {
		Thin(4),
		Medium(12),
		Thick(36);
		
		/**
		 * Stroke width in pixels: 4 for Thin, 12 for Medium, 36 for Thick.
		 */
		private int numPixels;
		
		AnnotationStrokeThickness(int numPixels) {
			this.numPixels = numPixels;
		}

		public int getNumPixels() {
			return numPixels;
		}		
	}
	
	public enum AnnotationTool {
		Pen {
			@Override public CorePoint[] annotate(CorePoint newPoint, CorePoint[] currentPoints, int strokeThickness, MessagePreparerListener messagePreparerListener) {
				// Each call sends only the newest segment. With points [A, B] and new point C, it
				// sends line [B, C] and returns it, so the next call continues from C. With null
				// or empty points it sends just the new point.
				currentPoints = (currentPoints != null) && (currentPoints.length != 0)
					? new CorePoint[] { currentPoints[currentPoints.length - 1], newPoint }
					: new CorePoint[] { newPoint };
				enqueueAnnotationMessage(Messages.AnnotationOperationType.ADD, Messages.AnnotationShape.LINE, currentPoints, strokeThickness, messagePreparerListener);
				return currentPoints;
			}		
		},
		Line {
			@Override public CorePoint[] annotate(CorePoint newPoint, CorePoint[] currentPoints, int strokeThickness, MessagePreparerListener messagePreparerListener) {
				return annotateAsChangingCorners(Messages.AnnotationShape.LINE, newPoint, currentPoints, strokeThickness, messagePreparerListener);
			}
		},
		Rectangle {
			@Override public CorePoint[] annotate(CorePoint newPoint, CorePoint[] currentPoints, int strokeThickness, MessagePreparerListener messagePreparerListener) {
				return annotateAsChangingCorners(Messages.AnnotationShape.RECTANGLE, newPoint, currentPoints, strokeThickness, messagePreparerListener);
			}
		},
		Ellipse {
			@Override public CorePoint[] annotate(CorePoint newPoint, CorePoint[] currentPoints, int strokeThickness, MessagePreparerListener messagePreparerListener) {
				return annotateAsChangingCorners(Messages.AnnotationShape.ELLIPSE, newPoint, currentPoints, strokeThickness, messagePreparerListener);
			}
		};
	
		/**
		 * Callers pass back the array returned by the previous call, and null or empty starts a
		 * new shape.
		 */
		public abstract CorePoint[] annotate(CorePoint newPoint, CorePoint[] currentPoints, int strokeThickness, MessagePreparerListener messagePreparerListener);
		
		protected void enqueueAnnotationMessage(Messages.AnnotationOperationType operationType, Messages.AnnotationShape shape, CorePoint[] points, int strokeThickness, MessagePreparerListener messagePreparerListener) {
			// The array is cloned, so later changes to the caller's array do not alter a sent
			// message. The CorePoint objects themselves are shared.
			messagePreparerListener.messageReady(new Messages.ClientAnnotationMessage(operationType, shape, points.clone(), strokeThickness));
		}
		
		protected CorePoint[] annotateAsChangingCorners(Messages.AnnotationShape shape, CorePoint newPoint, CorePoint[] currentPoints, int strokeThickness, MessagePreparerListener messagePreparerListener) {
			// Removes the previous shape before adding the resized one. With [A, B] and new point
			// C, it sends REMOVE [A, B] and then ADD [A, C], keeping A as the fixed corner.
			if (currentPoints != null) {
				enqueueAnnotationMessage(Messages.AnnotationOperationType.REMOVE, shape, currentPoints, strokeThickness, messagePreparerListener);
			}
			currentPoints = (currentPoints != null) && (currentPoints.length != 0)
				? new CorePoint[] { currentPoints[0], newPoint }
				: new CorePoint[] { newPoint };			
			enqueueAnnotationMessage(Messages.AnnotationOperationType.ADD, shape, currentPoints, strokeThickness, messagePreparerListener);
			return currentPoints;
		}
	}
}
