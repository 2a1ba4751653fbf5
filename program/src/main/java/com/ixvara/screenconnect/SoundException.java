/*
 * Checked exception for sound device failures, with one subtype for an invalid device ID and one
 * for a device that has become invalid; each type can wrap a cause or be created without one.
 */
package com.ixvara.screenconnect;

public class SoundException extends Exception
{
	private static final long serialVersionUID = 1L;

	public SoundException(Throwable inner)
    {
        super(inner);
    }

    public SoundException()
    {
    }

    public static class InvalidDeviceIDException extends SoundException
    {
		private static final long serialVersionUID = 1L;

		public InvalidDeviceIDException(Throwable inner)
        {
	        super(inner);
        }

	    public InvalidDeviceIDException()
	    {
	    }
    }

    public static class DeviceInvalidatedException extends SoundException
    {
		private static final long serialVersionUID = 1L;

		public DeviceInvalidatedException(Throwable inner)
        {
	        super(inner);
        }

	    public DeviceInvalidatedException()
	    {
	    }
    }
}
