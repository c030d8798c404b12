/*
 * Uploads cached start and crash data in one background pass. getUploader creates the instance,
 * and start schedules run on a single-thread executor. run checks the network, sends everything in
 * StartDB and then in CrashDB through httpUpload, and stops the schedule through finish. The
 * static ReentrantLock serialises run, getUploader and finish. The running flag gates run and also
 * keeps finish from touching a future that was never scheduled.
 */
package panda0.natalia.crasher.android;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import panda0.natalia.crasher.android.conf.NetConfig;
import panda0.natalia.crasher.android.db.CrashDB;
import panda0.natalia.crasher.android.db.Record;
import panda0.natalia.crasher.android.db.StartDB;
import panda0.natalia.crasher.android.proto.HttpSubmit;
import panda0.natalia.crasher.android.util.CommitUtil;

/**
 * 本地缓存日志提交， 启动层数据提交， 错误层数据提交
 */
public class CacheUploader implements Runnable {
	private static final String TAG = "CacheUploader";
	/**
	 * Last instance made by getUploader; the static finish acts only on this one.
	 */
	private static CacheUploader uploader;
	private static ReentrantLock locker;
	private Context context_;
	private ScheduledFuture<?> future;
	private ScheduledExecutorService scheduler;

	/**
	 * True between start and finish; run does nothing while it is false.
	 */
	private AtomicBoolean running;

	static {
		locker = new ReentrantLock();
	}

	public CacheUploader(Context context) {
		running = new AtomicBoolean(false);
		context_ = context;
		scheduler = Executors.newSingleThreadScheduledExecutor();
	}

	@Override
	public void run() {
		if (!running.get()) {
			return;
		}
		locker.lock();
		try {
			// When offline, the schedule is stopped rather than retried, so this uploader does no
			// more work until start is called again.
			if (!NetConfig.netConnected(context_)) {
				LogUtil.Log("Current network is disconnnected or disabled");
				finish(true);
				return;
			}
			//上传启动数据
			try {
				// Each upload has its own catch, so a failure with the start data still lets the
				// crash data go out.
				uploadStartDB();
			} catch (Exception e) {
				LogUtil.Info(TAG, "an error occured, because" + e.toString());
			}
			//上传Crash数据
			try {
				uploadCrashDB();
			} catch (Exception e) {
				LogUtil.Info(TAG, "an error ocurred, because" + e.toString());
			}
			// finish takes the lock this thread already holds, which a ReentrantLock allows, so
			// one full pass ends the periodic task.
			finish(true);
		} finally {
			locker.unlock();
		}
	}

	public void start() {
		if (running.get()) {
			LogUtil.Info(TAG, "CachUploader us runing");
			return;
		}
		running.set(true);
		// Initial delay is 0, so the first pass begins at once on the scheduler thread.
		future = scheduler.scheduleAtFixedRate(this, 0, 3000,
				TimeUnit.MICROSECONDS);
	}

	/**
	 * Always creates a new instance and replaces the static one that the static finish acts on.
	 */
	public static CacheUploader getUploader(Context context) {
		locker.lock();
		try {
			uploader = new CacheUploader(context);
		} finally {
			locker.unlock();
		}
		return uploader;
	}

	/**
	 * Sends all start records as one JSON array. On success the table is cleared and reset; on
	 * failure every record's upload count is raised and the records stay for a later pass.
	 */
	public void uploadStartDB() {
		StartDB db = new StartDB(context_);
		// 获取发送的启动数据库Post内容
		List<HttpSubmit> submits = db.getAllToSubmit();
		if (submits.isEmpty()) {
			return;
		}
		JSONArray array = new JSONArray();
		for (HttpSubmit submit : submits) {
			array.put(submit.toJSONObject());
		}
		String postData = array.toString();
		if (TextUtils.isEmpty(postData)) {
			return;
		} else {
			if (httpUpload(context_, postData)) {
				db.clearAndReset();
			} else {
				db.incrUpdloaNumOfAllRecords();
			}
		}
	}

	public void uploadCrashDB() {
		CrashDB db = new CrashDB(context_);
		List<Record> records = db.getAll();
		if (records.isEmpty()) {
			return;
		}

		JSONArray array = new JSONArray();
		for (Record record : records) {
			HttpSubmit submit = new HttpSubmit();
			String action = "";
			String data = "";
			// parseInt throws on a non-numeric tag; run catches it, and the crash upload is
			// skipped for this pass.
			int code = Integer.parseInt(record.getTAG());
			// Tags other than 10 and 11 still add an entry, with empty action and post data.
			switch (code) {
			case 10:
				action = "submit";
				data = CommitUtil.composeAsNormal(record);
				break;
			case 11:
				action = "exception";
				data = CommitUtil.composeAsException(record);
				break;
			}
			submit.setAction(action);
			submit.setPostData(data);
			array.put(submit.toJSONObject());
		}

		// All crash records go in a single request, so they are cleared or counted together.
		String postData = array.toString();
		if (TextUtils.isEmpty(postData)) {
			return;
		} else {
			// 上传Crash数据
			if (httpUpload(context_, postData)) {
				db.clearAndReset();
			} else {
				db.incrUploadNumOfAll();
			}
		}
	}

	/**
	 * 上传清除启动或崩溃的缓存数据
	 * 
	 * @param postData
	 *            上传的数据
	 * @return boolean false表示失败
	 */
	public static boolean httpUpload(Context context, String postData) {
		return httpUpload(context, postData, false);
	}

	/**
	 * reg swaps "submore" for "register" in the URL, which changes it only if the URL contains
	 * that text. Returns true only when the response is JSON whose en is 0; an empty response, a
	 * non-zero en or a missing en gives false.
	 */
	public static boolean httpUpload(Context context, String postData,
			boolean reg) {
		String url = NetConfig.hostProtocol("/cpi/crash");
		if (reg) {
			url = url.replace("submore", "register");
		}
		String response = HttpHandler.report(url, postData, "submore", 30000);
		if (!TextUtils.isEmpty(response)) {
			try {
				JSONObject json = new JSONObject(response);
				int en = json.getInt("en");
				// en == 0 表示服务期端接收成功
				if (en == 0) {
					return true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	/**
	 * 停止定时任务
	 */
	public static void finish() {
		if (uploader == null) {
			return;
		}
		uploader.finish(true);
	}

	/**
	 * stop is passed to cancel as mayInterruptIfRunning. The running check comes first, so a
	 * second call, or a call before start, only logs.
	 */
	private void finish(boolean stop) {
		if (!running.get()) {
			LogUtil.Info(TAG, "CachUploader is stopped");
			return;
		}
		locker.lock();
		try {
			running.set(false);
			future.cancel(stop);
			LogUtil.Info(TAG, "CacheUploader stopped");
		} finally {
			locker.unlock();
		}
	}
}
