package com.hp.smartmobile.service;

public interface IDeviceMotionService {
	
	/**
	 * <p>Be sure to register the listener before you call {@link #stopWatchShake(OnShakeListener)} method .</p>
	 * @param listener
	 */
	public void startWatchShake(OnShakeListener listener);
	
	/**
	 * <p>Could not unregister an inexistence listener.</p> 
	 * <p>Be sure to read the javadoc of {@link #startWatchShake(OnShakeListener)} method.</p>
	 * @param listener
	 */
	public void stopWatchShake(OnShakeListener listener);
	
	/**
	 * <p>It will be repeated until you call {@link #stopWatchShake(OnShakeListener)} to remove the listener.</p>
	 */
	public interface OnShakeListener {
		/**
		 * <p>Call when start watching shake.</p>
		 * @param gforce the gforce of the device
		 */
		public void onShake(float gforce);
		
		/**
		 * <p>Called when you call startWatchShake(Listener), but has an error.</p>
		 * @param e
		 */
		public void onFail(DeviceMotionServiceException e);
	}
	
	/**
	 * This is unchecked, so callers need not declare it. The error code alone decides the message.
	 */
	public static class DeviceMotionServiceException extends RuntimeException {
		
		private static final long serialVersionUID = -6406239976641537617L;
		
		public static final int ERR_UNKNOWN = 0;
		public static final int ERR_NO_SENSOR_MANAGER = 1;
		public static final int ERR_NO_SENSOR = 2;
		public static final int ERR_REGISTERED_LISTENER = 3;
		
		/**
		 * The code defaults to ERR_UNKNOWN.
		 */
		private int errcode = ERR_UNKNOWN;
		
		public DeviceMotionServiceException(int error) {
			errcode = error;
		}
		
		@Override
		public String getMessage() {
			// ERR_UNKNOWN and any code not listed fall to "Unknown error!".
			String s = "";
			switch (errcode) {
				case ERR_NO_SENSOR_MANAGER:
					s = "no sensor manager.";
					break;
				case ERR_NO_SENSOR:
					s = "no sensor.";
					break;
				case ERR_REGISTERED_LISTENER:
					s = "listener has been registered.";
					break;

				default:
					s = "Unknown error!";
					break;
			}
			return s;
		}
		
		public int getErrorCode() {
			return errcode;
		}
		
	}
}
