/*
 * Turns incoming cloud-messaging intents into one status-bar notification. onHandleIntent runs on
 * the IntentService worker thread, sorts each intent by message type and passes text to
 * sendNotification. That method reads an icon and a target package from the app's manifest
 * meta-data and posts under the fixed NOTIFICATION_ID, so each post replaces the previous one.
 * resetNotification removes it; PushNotify.Startup calls it.
 */
package com.galroto.pushnotify;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService
{
	//	定数
	private static final	int		NOTIFICATION_ID		=		1;						//	通知ID

	//	構築
	public GcmIntentService( ) {
		super( "GcmIntentService" );
	}

	//	サービス処理
	@Override
	protected void onHandleIntent( Intent intent )
	{
		Bundle			extras			=		intent.getExtras( );
		GoogleCloudMessaging
						gcm				=		GoogleCloudMessaging.getInstance( this );
		String			message_type	=		gcm.getMessageType( intent );

		// Intents with no extras, or with an unknown message type, post nothing, but the wake lock
		// is still released below, as it is when posting fails.
		try {
			if( extras != null && extras.isEmpty( ) != true )
			{
				if( GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals( message_type ) == true ) {
					sendNotification( "Send error: " + extras.toString( ) );
				} else if( GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals( message_type ) == true ) {
					sendNotification( "Deleted messages on server: " + extras.toString( ) );
				} else if( GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals( message_type ) == true )	{
					// Regular messages show only the "message" extra, while the two cases above
					// show the whole bundle as text.
					sendNotification( extras.getString( "message" ) );
				}
			}
		} finally {
			//	WakeLock解放 (GcmBroadcastReceiverが取得したもの)
			GcmBroadcastReceiver.completeWakefulIntent( intent );
		}
	}

	//	通知表示
	private void sendNotification( String msg )
	{
		String					packagename			=		"";
		int						notifyicon				=		0;
		ApplicationInfo			appliInfo;

		try {
			// GET_META_DATA is needed for metaData to be filled in. If the lookup fails, the icon
			// stays 0 and the package name stays empty.
			appliInfo = getPackageManager( ).getApplicationInfo( getPackageName( ), PackageManager.GET_META_DATA );
			notifyicon = appliInfo.metaData.getInt( "com.galroto.pushnotify.icon" );
			packagename = appliInfo.metaData.getString( "com.galroto.pushnotify.package" );
		} catch( final PackageManager.NameNotFoundException e ) {
			// do nothing.
		}

		// Without the target package there is no launch intent, and so no pending intent.
		Intent						intent			=		( packagename != null ) ? getPackageManager( ).getLaunchIntentForPackage( packagename ) : null;
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so a tap
		// uses the launch intent built just now.
		PendingIntent				contentIntent	=		( intent != null ) ? PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT) : null;

		//	通知
		NotificationCompat.Builder
									mBuilder		=		new NotificationCompat.Builder( this ).setSmallIcon(notifyicon)
																				.setContentTitle(getString(getResources().getIdentifier("app_name", "string", getPackageName())))
																				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
																				.setContentText(msg);
		// The title is found by the resource name app_name at run time. BigTextStyle lets long
		// text expand, and setContentText gives the collapsed line.
		if( contentIntent != null ) {
			mBuilder.setContentIntent(contentIntent);
		}
		NotificationManager			mNotificationManager	=		(NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
		mNotificationManager.notify( NOTIFICATION_ID, mBuilder.build() );
	}

	//	通知リセット
	public static	void	resetNotification( Context context ) {
		NotificationManager			nmanager;
		nmanager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
		// Removes only the notification this class posts under NOTIFICATION_ID.
		nmanager.cancel( NOTIFICATION_ID );
	}



}
