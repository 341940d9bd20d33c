/*
 * Keeps one process-wide cloud-messaging registration in static fields and exposes it through
 * calls that are polled. Startup clears the notification and runs gcmInitialize, which stores the
 * activity and opens the preferences file. If Play services are available, it also creates the
 * messaging client and loads any saved registration id. Regist and Unregist each start one
 * background task, tracked in m_RegisterTask, and callers read the outcome later through IsBusy,
 * IsError, IsRegisted and RegistrationID. The saved id is tied to the app's version code, so after
 * an update it reads as absent. Destroy cancels a running task and closes the client.
 */
package com.galroto.pushnotify;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class PushNotify
{
	//	定数
    private static final	int					PLAY_SERVICES_RESOLUTION_REQUEST		=		9000;					//	応答待ちID
    /**
     * These keys live inside the PREFERENCE_NAME file. gcmReceive opens that same file without
     * Startup, so both paths depend on these names.
     */
    private static final	String				PROPERTY_REG_ID							=		"registration_id";		//	登録IDキー
    private static final	String				PROPERTY_APP_VERSION					=		"appVersion";			//	バージョン
    private static final	String				PREFERENCE_NAME							=		"pushnotify_preferences";//	保存先プリファレンス名
    //	メンバ変数
	private	static	GoogleCloudMessaging	m_GCM;													//	GCM構造
	private	static	String					m_RegID;												//	登録ID
	private	static	String					m_Project;												//	プロジェクトID
	/**
	 * Set when a register or unregister task starts and cleared by that task's onPostExecute or by
	 * Destroy. Both directions share it as the busy flag.
	 */
	private	static	AsyncTask<Void, Void, Void>
											m_RegisterTask;											//	登録タスク
	/**
	 * Reset when Regist or Unregist is called, and set on the worker thread if the network call
	 * throws.
	 */
	private	static	boolean					m_Error;												//	エラー状態
	private	static	boolean					m_Trace;												//	ログ出力
	/**
	 * True when a saved id was found but was recorded under a different version code.
	 */
	private	static	boolean					m_Expired;												//	有効期限切れ
	/**
	 * Every method that reads preferences or checks Play services goes through this, so Startup
	 * must run before them.
	 */
	private	static	Activity				m_Activity;												//	Activity
	private	static	SharedPreferences		m_Preference;											//	Preferences

	//	GooglePlayからの受信確認
	public static	boolean		gcmReceive( Context context )
	{
		final SharedPreferences	prefs						=		context.getSharedPreferences( PREFERENCE_NAME,
																					Context.MODE_PRIVATE );
		String					registrationId				=		prefs.getString( PROPERTY_REG_ID, "" );
		boolean					receive						=		false;

		//	IDがある場合
		if( !registrationId.equals( "" ) )
		{
			// Works from a bare Context, without Startup. It returns true only if an id is stored
			// and its saved version code equals the current one; a missing version reads as
			// Integer.MIN_VALUE and fails the match.
			int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
			if( registeredVersion == gcmGetAppVersion( context ) ) {
				receive = true;
			}
		}

		return( receive );
	}

	//	ログ出力
	private static	void	trace( String log )
	{
		if( m_Trace == true ) {
			Log.i( PushNotify.class.getSimpleName( ), log );
		}
	}

	//	初期化
    private static	boolean		gcmInitialize( Activity activity, String projectid, boolean errordialog, boolean errortrace )
    {
    	boolean			result			=		false;

    	//	値設定
    	m_Trace      = errortrace;
    	m_Activity   = activity;
    	m_Preference = m_Activity.getSharedPreferences( PREFERENCE_NAME, Context.MODE_PRIVATE );
    	m_Project    = projectid;

    	//	Googleサービス確認
        if( gcmCheckPlayServices( errordialog ) == true )
        {
        	// Only reached when Play services report SUCCESS. Otherwise m_GCM stays null, which
        	// IsSupport reports and which makes Regist and Unregist return false.
        	m_GCM = GoogleCloudMessaging.getInstance( m_Activity.getApplicationContext( ) );		//	GCM 確認
        	m_RegID = gcmGetRegistrationId( m_Activity.getApplicationContext( ) );					//	登録ID取得
        	result = true;
        }
        else
        {
        	trace( "gcmInitialize() not found GooglePlayServices..." );
        	m_GCM   = null;
        	m_RegID = "";
        }

        return( result );
    }

	//	再開イベント
    private static	void	gcmOnResume( )
    {
    	gcmCheckPlayServices( false );
    }

	//	終了確認
    private static	void	gcmOnDestroy( )
    {
    	//	解放処理
    	if( m_RegisterTask != null ) {
    		// cancel(true) may interrupt the blocking network call. The field is nulled here
    		// because a cancelled AsyncTask does not run onPostExecute.
    		m_RegisterTask.cancel( true );
        	m_RegisterTask = null;
    	}
    	if( m_GCM != null ) {
    		m_GCM.close( );
    		m_GCM = null;
    	}
    }

	//	登録処理 (Asyncで行う)
    private static	boolean		gcmRegist( )
    {
    	boolean			result			=		false;

    	m_Error = false;
       	// Skipped when an id is already held, including one loaded at Startup. An id dropped for a
       	// version change counts as absent, so the app registers again.
       	if( m_RegID == null || m_RegID.equals( "" ) == true )
       	{
           	if( m_GCM == null ) {
           		//	GCM未初期化
           		trace( "gcmRegist() gcm is null..." );
           	} else {
           		// Only one task runs at a time in either direction, so a pending unregister also
           		// blocks a register.
           		if( m_RegisterTask != null ) {
           			//	登録中
           			trace( "gcmRegist() task is busy..." );
           		} else {
           			//	登録開始
	            	m_RegisterTask = new AsyncTask<Void, Void, Void>( )
	        		{
	        			//	登録処理
	            		@Override
	            		protected Void doInBackground(Void... params)
	            		{
	            			try {
	            				//	登録開始
	            				String regid = m_GCM.register( m_Project );
						        //	保存
						        gcmStoreRegistrationId( m_Activity.getApplicationContext( ), regid );
	            			} catch( IOException ex ) {
	            				//	エラー
	            				ex.printStackTrace( );
	            				m_Error = true;
	            			}
				            return( null );
	            		}
	            		
	            		//	終了処理
	            		@Override
	            		protected void onPostExecute(Void result)
	            		{
	            			// Runs on the UI thread after doInBackground, whether or not it
	            			// failed, and this is what turns IsBusy back to false.
	            			m_RegisterTask = null;
	            		}
	        		};
	        		m_RegisterTask.execute( null, null, null );
	        		// true means only that the task was started; callers poll IsBusy and then
	        		// IsError to learn the outcome.
	        		result = true;
        		}
        	}
    	}
    	else
    	{
    		//	登録済
    		trace( "gcmRegist() already regist:" + m_RegID );
    	}

    	return( result );
    }

	//	登録解除 (Asyncで行う)
    private static	boolean		gcmUnregist( )
    {
    	boolean			result			=		false;

    	m_Error = false;
    	if( m_RegID != null && m_RegID.equals( "" ) == false )
    	{
    		if( m_GCM == null ) {
       			trace( "gcmUnregist() gcm is null..." );
    		} else {
        		if( m_RegisterTask != null ) {
        			trace( "gcmUnregist() task is busy..." );
        		} else {
        			//	登録解除開始
        			m_RegisterTask = new AsyncTask<Void, Void, Void>( )
            		{
        	            @Override
                		protected Void doInBackground(Void... params)
            			{
             			   try
            			   {
         					// If this throws, the stored id is kept, so IsRegisted stays true and
         					// Unregist can be called again.
         					m_GCM.unregister( );
    		            } catch( IOException ex ) {
    		                ex.printStackTrace( );
    		                m_Error = true;
    		                return( null );
        		        }
        		        //	キー情報削除
        			    gcmResetRegistrationId( m_Activity.getApplicationContext( ) );
        	            return( null );
            		}
        			//	終了処理
        			@Override
        			protected void onPostExecute(Void result)
        			{
    	                m_RegisterTask = null;
    		        }
    			};
    			m_RegisterTask.execute( null, null, null );
    			result = true;
    		}
    		}
    	}
    	else
    	{
   			trace( "gcmUnregist() not entry..." );
    	}

    	return( result );
    }

	//	Googleサービス確認
    private static	boolean		gcmCheckPlayServices( boolean errordialog )
    {
        int				resultCode			=		GooglePlayServicesUtil.isGooglePlayServicesAvailable( m_Activity.getApplicationContext( ) );
        boolean			result				=		true;
        // A recoverable failure shows the Play services dialog only when errordialog is true. Any
        // code other than SUCCESS returns false either way.
        if( resultCode != ConnectionResult.SUCCESS )
        {
        	//	失敗
            if( GooglePlayServicesUtil.isUserRecoverableError( resultCode ) == true && errordialog == true ) {
                GooglePlayServicesUtil.getErrorDialog( resultCode, m_Activity, PLAY_SERVICES_RESOLUTION_REQUEST ).show( );
            } else {
            	trace( "gcmCheckPlayServices() not support GooglePlayService." );
            }
            result = false;
        }
        return( result );
    }

	//	登録ID取得
    private static	String		gcmGetRegistrationId( Context context )
    {
        SharedPreferences	prefs				=		m_Preference;
        String				registrationId		=		prefs.getString( PROPERTY_REG_ID, "" );
        if( registrationId.equals( "" ) )
        {
        	//	覚えがない
        	trace( "gcmGetRegistrationId() not found registration id..." );
            registrationId = "";
        }
        else
        {
        	m_Expired = false;
        	//	バージョン確認
            int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
            // Example: the id was saved at version code 3 and the app now reports 4, so m_Expired
            // becomes true and "" is returned. IsRegisted is then false, and Regist registers
            // anew.
            if( registeredVersion != gcmGetAppVersion( context ) )
            {
            	//	変更された？
            	trace( "gcmGetRegistrationId() update AppVersion..." );
            	m_Expired = true;
                registrationId = "";
            }
        }

        return( registrationId );
    }

 	//	アプリケーションバージョン取得
    private static int gcmGetAppVersion(Context context)
    {
        // If the app's own package is not found, the checked exception is rethrown as a
        // RuntimeException, so callers handle no checked failure.
        try
        {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        }
        catch( PackageManager.NameNotFoundException e )
        {
            //	破棄？
            throw new RuntimeException( "gcmGetAppVersion() not found package: " + e );
        }
    }

     //	登録IDを保存する
    private static	void	gcmStoreRegistrationId( Context context, String regId )
    {
        SharedPreferences	prefs				=		m_Preference;
        int					appVersion			=		gcmGetAppVersion( context );
        trace( "gcmStoreRegistrationId() entry registration id. AppVersion: " + appVersion );
        SharedPreferences.Editor	editor		=		prefs.edit( );
        editor.putString( PROPERTY_REG_ID, regId );
        editor.putInt( PROPERTY_APP_VERSION, appVersion );
        // commit writes before returning, on the register worker thread that called this method.
        editor.commit( );
        m_RegID   = regId;
        m_Expired = false;
    }

    //	登録IDを解除する
    private static	void	gcmResetRegistrationId( Context context )
    {
        SharedPreferences	prefs				=		m_Preference;
        trace( "gcmResetRegistrationId() remove registration id." );
        SharedPreferences.Editor	editor		=		prefs.edit( );
        // clear empties the whole preferences file, removing both the id and the version key.
        editor.clear( );
        editor.commit( );
        m_RegID   = "";
    }

    //	サポート可
    public static	boolean		IsSupport( ) {
    	// False until Startup finds Play services, and false again after Destroy.
    	return( m_GCM != null );
    }

    //	Playサービスが使える確認 (常にtrueを返す)
    public static	boolean		IsAvailable( Activity activity ) {
    	return( true );
    }

    //	登録リフレッシュ確認
    public static	boolean		IsExpiredRegistration( ) {
    	return( m_Expired );
    }
    
	//	登録済み確認
	public static	boolean		IsRegisted( ) {
		return( m_RegID != null && !m_RegID.equals( "" ) );
	}

	//	ビジー
	public static	boolean		IsBusy( ) {
		return( m_RegisterTask != null );
	}

	//	エラー確認
	public static	boolean		IsError( ) {
		return( m_Error );
	}
	
	//	RegIDを取得
	public static	String		RegistrationID( ) {
		return( m_RegID );
	}

	//	前処理・OnStartupイベントで行う
	public static	boolean		Startup( Activity activity, String projectid, boolean errordialog, boolean errortrace )
	{
		//	通知リセット
		GcmIntentService.resetNotification( activity.getApplicationContext( ) );
        // The notification is cleared before the Play services check, so it is cleared even when
        // Startup returns false.
        return( gcmInitialize( activity, projectid, errordialog, errortrace ) );
	}

	//	終了処理・OnDestroyイベントで行う
	public static	void		Destroy( ) {
		gcmOnDestroy( );
	}

	//	登録
	public static void Regist( ) {
		gcmRegist( );
	}

	//	登録解除
	public static void Unregist( ) {
		gcmUnregist( );
	}

}
