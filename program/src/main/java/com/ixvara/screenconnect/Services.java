/*
 * Groups the sound device contracts: a device manager that SoundCapturer implements, a listener
 * for running-device changes, an id and name pair for devices, and a renderer listener that tells
 * a SoundCapturer whether sound is playing aloud.
 */
package com.ixvara.screenconnect;

import java.util.List;
import java.util.UUID;

public interface Services 
{    
    public static interface	SoundDeviceManager
    {
        public String tryGetDefaultDeviceID();

        public List<SoundDeviceInfo> getDevices();
        public String getUserSelectedDeviceID();
        public void setUserSelectedDeviceID(String value);
        public String getRunningDeviceID();
    }
    
    public static interface SoundDeviceManagerListener
    {       	
        public void runningDeviceChanged();    	
    }
    
	public static class SoundDeviceInfo
	{
		/**
		 * toString returns the name, so anything that shows this object through toString shows the
		 * device name.
		 */
		public SoundDeviceInfo(String id, String name)
	    {
	        this.id = id;
	        this.name = name;
	    }

	    private String id;
	    private String name;
	
	    public String getID()
	    {
	        return this.id;
	    }

	    public String getName()
	    {
	        return this.name;
	    }

	    @Override
	    public String toString()
	    {
	        return this.getName();
	    }
	}

    public static class GeneralSoundRendererListener implements SoundRenderer.Listener
    {
        public GeneralSoundRendererListener(SoundCapturer soundCapturer)
        {
	        this.soundCapturer = soundCapturer;
        }

        private SoundCapturer soundCapturer;
        
        public void runningDeviceChanged()
        {
        }

        public void renderingStartedOrStopped(boolean isActive, boolean isAudible)
        {
            // Sound counts as aloud only when rendering is both active and audible; SoundCapturer
            // then suppresses sending unless its stream has echo cancellation.
            this.soundCapturer.setSoundCurrentlyRenderedAloud(isActive && isAudible);
        }

        public void rendererStartedOrStopped(boolean isActive, UUID streamID)
        {
        }
    }
}
