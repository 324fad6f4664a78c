/*
 * Runs as a started, unbound service that polls for new notification messages once a minute while
 * it lives, and downloads the splash image on request. onCreate gets the notification, account and
 * data services from the application, registers a local receiver for three actions and starts the
 * timer; onDestroy unregisters the receiver and cancels the timer. On its own thread the timer
 * queries messages for the current account, posts a system notification and passes the list back
 * to the notification service. ACTION_START_QUERY and ACTION_STOP_QUERY start and stop the timer,
 * and ACTION_GET_SPLASH runs the splash download.
 */
package com.prisavel.app.car.app;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.prisavel.app.car.Const;
import com.prisavel.app.car.R;
import com.prisavel.app.car.entity.MessageInfo;
import com.prisavel.app.car.entity.SplashIcon;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.ApiInvocationException;
import com.prisavel.app.car.service.DataService;
import com.prisavel.app.car.service.NotificationService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisaren.util.LogUtils;
import com.prisaren.util.Utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

public class LinkBackgroundTask extends Service {
	private static final String TAG = LinkBackgroundTask.class.getSimpleName();
	public static final String ACTION_START_QUERY = "action_start_query";
	public static final String ACTION_STOP_QUERY = "action_stop_query";
	public static final String ACTION_GET_SPLASH = "action_get_splash";
	/**
	 * Polling period in milliseconds: 60000 means one query per minute, after a first query that
	 * runs at once.
	 */
	public static final long NOTIFICATION_QUERY_PERIOD = 60000;

	BroadcastReceiver receiver = null;
	NotificationService notificationService;
	AccountService accountService;
	DataService dataService;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("aa HH:mm", Locale.CHINA);

	@Override
	public void onCreate() {
		super.onCreate();
		AndroidApplication application = (AndroidApplication) getApplication();
		notificationService = application
				.getService(NotificationService.class);
		accountService = application.getService(AccountService.class);
		dataService = application.getService(DataService.class);
		// The receiver is registered with LocalBroadcastManager, so it hears these three actions
		// only when they are sent through LocalBroadcastManager inside the app.
		if (receiver == null) {
			receiver = new ControlReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_START_QUERY);
			filter.addAction(ACTION_STOP_QUERY);
			filter.addAction(ACTION_GET_SPLASH);
			LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
					filter);
		}

		// Polling starts together with the service, so no ACTION_START_QUERY broadcast is needed
		// for the first run.
		startLooping();
	}

	@Override
	public void onDestroy() {
		// A service made again runs onCreate again, which registers its own receiver and timer.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		stopLooping();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means no client can bind; the service is only started and stopped.
		return null;
	}

	public static final int LINK_NOTIFICATION_ID_MSG = 1;
	public static final int LINK_NOTIFICATION_ID_UPDATE = 2;
	public static final int LINK_NOTIFICATION_ID_XMPP_MSG = 3;

	private Timer notificationTimer;

	/**
	 * Runs on the timer's thread. The text depends on the account's total unread count, not on the
	 * size of infos. With 4 unread, the more_than_one_notification string gets "4". With 1 or 0
	 * unread, it shows the first message's content shortened by Utils.ellipsize with a limit of
	 * 15, so infos must not be empty.
	 */
	private void sendSystemNotification(List<MessageInfo> infos) {
			Intent intent = new Intent(this, NotificationCenterActivity2.class);
			// 在新任务中以 singleTop 方式打开
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			long unread = notificationService.getUnReadCount(accountService.getAccountNumSmartly());
			String content;
			if (unread > 1) {
				content = getString(R.string.more_than_one_notification, String.valueOf(unread));
			} else {
				content = Utils.ellipsize(infos.get(0).getCCnt(), 15);
			}
			// FLAG_ONE_SHOT lets the notification's tap intent fire only once, and FLAG_IMMUTABLE
			// stops the receiver from changing it.
			Utils.showNotification(this, LINK_NOTIFICATION_ID_MSG,
					getString(R.string.app_new_message), getString(R.string.app_new_message),
					content, PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
	}

	private void startLooping() {
		// The null check stops repeated start broadcasts from adding a second timer. stopLooping
		// clears the field, so a later start builds a new Timer, because a cancelled Timer cannot
		// take new tasks.
		if (notificationTimer == null) {
			LogUtils.d(TAG, "start query update");
			notificationTimer = new Timer();
			notificationTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						// 持续轮询业务逻辑
						List<MessageInfo> result = notificationService
								.queryNotification(accountService.getAccountNumSmartly());
						// A null or empty result means nothing new, so neither the system
						// notification nor the update callback fires.
						if (result != null && !result.isEmpty()) {
							sendSystemNotification(result);
							notificationService.notifyNotificationUpdate(result);
						}
					} catch (ApiInvocationException e) {
						e.printStackTrace();
					}
				}
			}, 0, NOTIFICATION_QUERY_PERIOD);
		}
	}

	private void stopLooping() {
		if (notificationTimer != null) {
			notificationTimer.cancel();
			notificationTimer = null;
		}
	}

	/**
	 * Compares the server's current splash picture id with the id stored under
	 * PREF_SPLASH_ICON_ID, and keeps the image as <id>.png in the private download directory.
	 * Example: stored id "a", server id "b". Then b.png is downloaded, a.png is deleted and "b" is
	 * stored. When the server returns no icon, the file for the stored id is deleted.
	 */
	private void getSplashIcon() {
		new ApiInvocationTask<Void, Void> (null) {

			@Override
			protected Void doInBackgroundInternal(Void... params) {
				final SplashIcon icon = dataService.getSplashIcon();

				SharedPreferences sp = getSharedPreferences(Const.PREF_NAME, MODE_PRIVATE);
				if (icon != null) {
					if (!TextUtils.isEmpty(icon.getPictureId()) &&
							!icon.getPictureId().equals(sp.getString(Const.PREF_SPLASH_ICON_ID, null))) {
						submit(new Callable<Void>() {
							@Override
							public Void call() throws Exception {
								File dir = getDir(Const.DOWNLOAD_DIR_NAME, MODE_PRIVATE);
								// Skips the download when the picture id would resolve outside the
								// download directory, for example an id that holds "../".
								if (!isInDirectory(dir, icon.getPictureId() + ".png")) {
									return null;
								}
								int result = Utils.downloadFile(icon.getUrl(), dir.getAbsolutePath(),
										icon.getPictureId() + ".png");
								// Only a result of 0 goes ahead: the old file is removed and the
								// new id saved. A failed download leaves the old image and id in
								// place, so a later request tries again.
								if (result == 0) {
									String lastFile = sp.getString(Const.PREF_SPLASH_ICON_ID, null);
									if (!TextUtils.isEmpty(lastFile) && isInDirectory(dir, lastFile + ".png")) {
										File file = new File(dir, lastFile + ".png");
										file.delete();
									}
									sp.edit().putString(Const.PREF_SPLASH_ICON_ID, icon.getPictureId())
											.apply();
								}
								return null;
							}
						});
					}
				} else {
					String lastFile = sp.getString(Const.PREF_SPLASH_ICON_ID, null);
					File dir = getDir(Const.DOWNLOAD_DIR_NAME, MODE_PRIVATE);
					if (!TextUtils.isEmpty(lastFile) && isInDirectory(dir, lastFile + ".png")) {
						File file = new File(dir, lastFile + ".png");
						file.delete();
					}
				}

				return null;
			}

		}.disableLoadingView(false).execute();
	}

	/**
	 * Resolves dir/name to its canonical path and checks that its parent is exactly dir. So
	 * "x.png" passes, while "../x.png" or a nested "sub/x.png" fails. An IOException while
	 * resolving counts as outside.
	 */
	private static boolean isInDirectory(File dir, String name) {
		try {
			File parent = new File(dir, name).getCanonicalFile().getParentFile();
			return parent != null && parent.equals(dir.getCanonicalFile());
		} catch (IOException e) {
			return false;
		}
	}

	// 信息广播接受器
	private class ControlReceiver extends BroadcastReceiver {

		/**
		 * Sends each of the three registered actions to its method; any other action does nothing.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ACTION_START_QUERY)) {
				startLooping();
			} else if (intent.getAction().equals(ACTION_STOP_QUERY)) {
				stopLooping();
			} else if (intent.getAction().equals(ACTION_GET_SPLASH)) {
				getSplashIcon();
			}
		}

	}
}
