/*
 * Decides when to show a review-request dialog and keeps the user's answer across launches in
 * private shared preferences. Startup records the first-install time, counts a launch, loads the
 * stored counters and never-shown flag into static fields, and resets every trigger and the dialog
 * texts, so SetTrigger and SetTexts must come after it. ShowTrigger counts and stores a call,
 * tests the triggers and calls Show. Show's buttons either open the store page and stop further
 * dialogs, stop them outright, or restart the counting.
 */
package com.galroto.appreview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Date;

/**
 * AppReview.java
 *
 * レビュー誘導ダイアログを管理し、キャンセル管理機構も搭載。
 *
 */

public class AppReview {
    // プリファレンス名
    private static final String PREFERENCE_NAME = "appreview_preferences";

    // 設定項目
    private static final String KEY_INSTALL_DATE = "aprev_install_date";
    private static final String KEY_LAUNCH_TIMES = "aprev_launch_times";
    private static final String KEY_CALL_TIMES = "aprev_call_times";
    private static final String KEY_NEVER_SHOWN = "aprev_never_shown";

    // プリファレンスに保存されている値
    static private Date mInstallDate = new Date();
    /**
     * These are static copies of the stored values and keep these defaults until Startup loads
     * them; each writer below updates the preference and the field together.
     */
    static private int mLaunchTimes = 0;
    static private int mCallTimes = 0;
    static private boolean mNeverShown = false;

    // レビュー誘導ダイアログの表示トリガ
    static private float mTrgAndDate = 0.0f;
    /**
     * Each condition kind has an AND slot and an OR slot, and zero means the slot is off;
     * SetTrigger keeps at most one slot of each kind non-zero.
     */
    static private float mTrgOrDate = 0.0f;
    static private int mTrgAndLaunch = 0;
    static private int mTrgOrLaunch = 0;
    static private int mTrgAndCall = 0;
    static private int mTrgOrCall = 0;

    // ダイアログを選択した時にlaunchするマーケットのURL
    static private String mMarketUrl = null;

    // インストール日・起動回数・呼び出し回数をリセットする
    static void clearSharedPreferences(Context context) {
        // Serves the later and cancel paths of the dialog and leaves the never-shown flag
        // unchanged.
        Date date = new Date();
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // The install date is overwritten with now rather than removed, so the days trigger
        // restarts from this moment; the removed counters read back as zero.
        editor.putLong(KEY_INSTALL_DATE, date.getTime()); // インストール日リセット
        editor.remove(KEY_LAUNCH_TIMES); // 起動回数リセット
        editor.remove(KEY_CALL_TIMES); // 呼び出し回数リセット
        editor.commit();
        mInstallDate = date;
        mLaunchTimes = 0;
        mCallTimes = 0;
    }

    // ダイアログを今後表示しないフラグを設定
    static void setNeverShown(Context context, boolean nevershown) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_NEVER_SHOWN, nevershown);
        editor.commit();
        mNeverShown = nevershown;
    }

    // ダイアログを呼び出した回数を記録
    private static void setCall(Context context, int callcount) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(KEY_CALL_TIMES, callcount);
        editor.commit();
        mCallTimes = callcount;
    }

    // AppReviewを構成するときに呼び出す
    public static void Startup(Activity activity, String marketurl, boolean debug) {
        SharedPreferences preferences = activity.getApplicationContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // 初回起動時にインストール日を保存
        long datetime = preferences.getLong(KEY_INSTALL_DATE, 0);
        // A stored zero means no date was saved yet, so the first Startup's time becomes the
        // install date and later calls keep it.
        if( datetime == 0 ) {
            editor.putLong(KEY_INSTALL_DATE, new Date().getTime());
        }

        // 起動回数をカウントアップ（ダイアログ表示トリガ機構用）
        int times = preferences.getInt(KEY_LAUNCH_TIMES, 0);
        // Each Startup call counts as one launch, so calling it more than once per run counts more
        // launches.
        ++times;
        editor.putInt(KEY_LAUNCH_TIMES, times);
        // One commit stores both the install date and the launch count, and the reads below see
        // the committed values.
        editor.commit();

        // 保存されている値を読み込む
        mInstallDate = new Date(preferences.getLong(KEY_INSTALL_DATE, 0));
        mLaunchTimes = preferences.getInt(KEY_LAUNCH_TIMES, 0);
        mCallTimes = preferences.getInt(KEY_CALL_TIMES, 0);
        mNeverShown = preferences.getBoolean(KEY_NEVER_SHOWN, false);

        // 初期化
        mTrgAndDate = 0.0f;
        // Triggers live only in memory and are cleared on every Startup, so SetTrigger must follow
        // Startup in each run; with all triggers at zero, ShowTrigger never shows the dialog.
        mTrgOrDate = 0.0f;
        mTrgAndLaunch = 0;
        mTrgOrLaunch = 0;
        mTrgAndCall = 0;
        mTrgOrCall = 0;

        // Default texts are installed here, so a SetTexts call made before Startup is overwritten.
        SetTexts("アプリをレビューしませんか？", "このアプリを気に入っていただいたら、ぜひレビューしてください。レビューは１分未満で終わります。",
                "はい", "あとで", "いいえ"
        );
        // A null URL makes showRate fall back to the store page of the app's own package.
        mMarketUrl = marketurl;
    }

    // ダイアログに表示する文言を設定
    public static void SetTexts(String title, String message, String ok, String cancel, String no) {
        mDialogTitle = title;
        mDialogMessage = message;
        mDialogOK = ok;
        mDialogCancel = cancel;
        mDialogNO = no;
    }

    // ダイアログを呼び出すトリガを記録
    public static void SetTrigger(int andor, // AND=0, OR=1
                                  int mode, // インストールからの日数=0, 起動回数=1, 呼び出し回数=2
                                  float value) {
        // Any andor other than 0 counts as OR, and a mode other than 0, 1 or 2 changes nothing.
        // Setting one slot zeroes its partner, so each kind is either AND or OR. Counts are
        // truncated by the int cast, so 2.9 becomes 2, while days keep their fraction.
        if( mode == 0 ) {
            if( andor == 0 ) {
                mTrgAndDate = value; mTrgOrDate = 0.0f;
            }
            else {
                mTrgAndDate = 0.0f; mTrgOrDate = value;
            }
        }
        else if( mode == 1 ) {
            if( andor == 0 ) {
                mTrgAndLaunch = (int)value; mTrgOrLaunch = 0;
            }
            else {
                mTrgAndLaunch = 0; mTrgOrLaunch = (int)value;
            }
        }
        else if( mode == 2 ) {
            if( andor == 0 ) {
                mTrgAndCall = (int)value; mTrgOrCall = 0;
            }
            else {
                mTrgAndCall = 0; mTrgOrCall = (int)value;
            }
        }
    }

    // トリガによるダイアログ表示
    public static void ShowTrigger(Activity activity) {
        // 呼び出し回数をインクリメント
        ++mCallTimes;
        // The call is counted and stored before any check, so the count grows even when the
        // never-shown flag blocks the dialog.
        setCall(activity.getApplicationContext(), mCallTimes);

        // ダイアログを表示するか
        boolean is_to_show = false;

        // 表示拒否されていなければ
        if( ! mNeverShown ) {

            // Or判定
            if( mTrgOrDate > 0.0f ) {
                // Days become milliseconds. For example, 1.5 days gives 1.5*24*60*60 = 129600
                // seconds, and times 1000 that is 129600000 ms.
                long elapsed = (long)(mTrgOrDate * 24.0f * 60.0f * 60.0f) * 1000; // Convert to ms

                // いつの間にか現在時刻がインストール日より前になっていたとしてもとりあえず考慮しない
                if( (new Date()).getTime() - mInstallDate.getTime() >= elapsed ) {
                    is_to_show = true;
                }
            }
            // 起動回数
            if( mTrgOrLaunch > 0 ) {
                // Any one met OR condition is enough to show the dialog.
                if( mLaunchTimes >= mTrgOrLaunch ) {
                    is_to_show = true;
                }
            }
            // 呼び出し回数
            if( mTrgOrCall > 0 ) {
                if( mCallTimes >= mTrgOrCall ) {
                    is_to_show = true;
                }
            }

            // And判定
            if( ! is_to_show ) {
                // AND conditions are checked only when no OR condition fired. The first unmet one
                // returns without showing, so the dialog needs at least one AND slot set and every
                // set one met. For example, with AND launch 5 and AND call 3, 5 launches and 2
                // calls return at the call check.
                if( mTrgAndDate > 0.0f ) {
                    long elapsed = (long)(mTrgAndDate * 24.0f * 60.0f * 60.0f) * 1000; // Convert to ms

                    // いつの間にか現在時刻がインストール日より前になっていたとしてもとりあえず考慮しない
                    if( (new Date()).getTime() - mInstallDate.getTime() < elapsed ) {
                        return;
                    }
                    is_to_show = true;
                }
                // 起動回数
                if( mTrgAndLaunch > 0 ) {
                    if( mLaunchTimes < mTrgAndLaunch ) {
                        return;
                    }
                    is_to_show = true;
                }
                // 呼び出し回数
                if( mTrgAndCall > 0 ) {
                    if( mCallTimes < mTrgAndCall ) {
                        return;
                    }
                    is_to_show = true;
                }
            }
        }

        if( is_to_show ) {
            Show(activity);
        }
    }

    // 強制的にダイアログを表示
    public static void Show(final Activity activity) {
        // Show ignores the triggers and the never-shown flag; runOnUiThread makes the dialog get
        // built and shown on the activity's UI thread even when the caller is on another thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Preference writes in the button handlers use the application context, while the
                // builder needs the activity itself.
                final Context context = activity.getApplicationContext();
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(mDialogTitle);
                builder.setMessage(mDialogMessage);

                // Yesボタン
                builder.setPositiveButton(mDialogOK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // マーケットを起動
                        showRate(activity);
                        // After the store page opens, the dialog is suppressed for good, the same
                        // as with the refuse button.
                        setNeverShown(context, true);
                    }
                });

                // 中立ボタン
                builder.setNeutralButton(mDialogCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Resets the install date and both counters, so every trigger starts
                        // counting again.
                        clearSharedPreferences(context); // カウントをリセットして後で再表示
                    }
                });

                // 拒否ボタン
                builder.setNegativeButton(mDialogNO, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // 今後表示しない
                        setNeverShown(context, true);
                    }
                });

                // キャンセルボタン
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Dismissing the dialog by cancelling it, for example with the back key, takes
                    // the same reset path as the later button.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // 「あとで」と同様の扱い
                        clearSharedPreferences(context);
                    }
                });
                builder.create().show();
            }
        });
    }

    // ダイアログの文言
    static String mDialogTitle = null;
    /**
     * Dialog texts stay null until Startup or SetTexts fills them.
     */
    static String mDialogMessage = null;
    static String mDialogOK = null;
    static String mDialogCancel = null;
    static String mDialogNO = null;

    // ダイアログから繋がるマーケットを起動
    static void showRate(Activity activity) {
        String url = mMarketUrl;
        // With no URL given to Startup, the market: details URI is built from the running app's
        // package name.
        if( mMarketUrl == null ) {
            url = "market://details?id=" + activity.getPackageName();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // FLAG_ACTIVITY_NEW_TASK starts the store activity in a task of its own.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
