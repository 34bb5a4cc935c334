// Stand-in for the JPush Cordova plugin (not served): the alert of an opened push notification, waiting to be shown.
package cn.jpush.phonegap;

public class JPushPlugin {
	public static String notificationAlert;
}
