// Stand-in for Android Upload Service 3.x UploadNotificationConfig: the type of setNotificationConfig's argument (the app passes null: no notification).
package net.gotev.uploadservice;

/**
 * Notification settings of an upload; this stand-in shows no notification.
 */
public final class UploadNotificationConfig {
}
