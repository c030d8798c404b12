/*
 * Handles uncaught exceptions by reporting the crash, and also reports the SDK's own errors. On a
 * crash, uncaughtException has a worker thread build a Record and then either upload it together
 * with the last pending start submission or store it. Meanwhile the crashing thread spins until
 * crashInfpoReported is set, and control then passes to the handler that was default when this one
 * was made. reportException sends an SDK-internal stack trace to the same endpoint under the
 * sdkcatch action.
 */
package panda0.natalia.crasher.android;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import panda0.natalia.crasher.android.conf.NetConfig;
import panda0.natalia.crasher.android.conf.ParamPref;
import panda0.natalia.crasher.android.db.Record;
import panda0.natalia.crasher.android.db.StartDB;
import panda0.natalia.crasher.android.proto.HttpSubmit;
import panda0.natalia.crasher.android.util.CommitUtil;
import panda0.natalia.crasher.android.util.StringUtil;

/**
 * Exception Crash Uncaught Exception Handler
 */
public class CrashExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "CrashHandler";
	/**
	 * Single shared instance; get keeps the Context from its first call and ignores later ones.
	 */
	private static CrashExceptionHandler handler_;
	private Thread.UncaughtExceptionHandler default_handler_;
	/**
	 * Volatile because the worker thread in submitCrashInfo writes it while the crashing thread
	 * polls it.
	 */
	private volatile boolean crashInfpoReported = false;
	private boolean exceptionInfpoReported = false;
	private Context context_;

	private CrashExceptionHandler(Context context) {
		this.context_ = context;
		// Captured at construction, so it is whatever handler was default at that moment; each
		// crash is passed on to it.
		default_handler_ = Thread.getDefaultUncaughtExceptionHandler();
	}

	public static CrashExceptionHandler get(Context context) {
		if (handler_ == null) {
			handler_ = new CrashExceptionHandler(context);
		}
		return handler_;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// 已上报过则直接结束进程
		if (crashInfpoReported) {
			// A crash arriving after one has been reported kills the process at once instead of
			// collecting data again.
			LogUtil.Info(TAG, "Crash info is reported");
			android.os.Process.killProcess(android.os.Process.myPid());
			return;
		}

		// 真实崩溃信息
		String et = StringUtil.descStackTrace(ex);
		// Unless context_ is null, this blocks until the record is uploaded or stored, so the
		// default handler runs only afterwards.
		submitCrashInfo(0, et, "");

		default_handler_.uncaughtException(thread, ex);
	}

	public void submitCrashInfo(final int code, final String data,
			final String extra) {
		if (context_ == null) {
			return;
		}
		CrashUtil.addThreadMonitor(null);
		new Thread() {
			@Override
			public void run() {
				LogUtil.Log("*******************************************");
				Record record = CommitUtil.makeRecord(context_, code, 10, "",
						data, extra);
				// Upload type 0 sends the record now and 1 stores it for later. The flag is set by
				// reportRecord on the first path and by the finally block here on the second.
				int policy = ParamPref.getUploadType(context_);
				switch (policy) {
				case 0:
					reportRecord(record);
					break;
				case 1:
					try {
						CommitUtil.storeSubmit(context_, record);
					} catch (Exception e) {
						reportException(e);
					} finally {
						crashInfpoReported = true;
					}
					break;
				}
				super.run();
			}
		}.start();

		// Waiting for crash info reporting finished
		while (crashInfpoReported == false) {
			// Polls every millisecond; the calling thread is held here until the worker sets the
			// flag.
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				reportException(e);
			}
		}
	}

	private void reportRecord(Record record) {
		HttpSubmit submit = new HttpSubmit();
		StartDB db = new StartDB(context_);
		// The newest pending start submission, if any, goes in the same request and is removed
		// from StartDB once a response is parsed.
		HttpSubmit lastSubmit = db.getLastToSubmit();

		// Offline, the crash is kept in CrashDB for CacheUploader and the start record stays in
		// StartDB; the flag is set even if storing throws.
		if (!NetConfig.netConnected(context_)) {
			try {
				CommitUtil.storeSubmit(context_, record);
				LogUtil.Info(TAG, "Current network is disconnected or disabled");
			} finally {
				crashInfpoReported = true;
			}
			return;
		}
		// 区分不同数据类型
		switch (Integer.valueOf(record.getTAG())) {
		case 10:
			submit.setAction("submit");
			submit.setPostData(CommitUtil.composeAsNormal(record));
			break;
		case 11:
			submit.setAction("exception");
			submit.setPostData(CommitUtil.composeAsException(record));
			break;
		}

		JSONArray array;
		try {
			array = new JSONArray();
			array.put(submit.toJSONObject());
			if (lastSubmit != null) {
				array.put(lastSubmit.toJSONObject());
			}
			CrashUtil.addThreadMonitor(null);
			int timeout_ = ParamPref.getTimeout(context_);
			String response = HttpHandler.report(
					NetConfig.hostProtocol("/cpi/crash"), array.toString(),
					"submore", timeout_);
			if (!TextUtils.isEmpty(response)) {
				JSONObject json = new JSONObject(response);
				int en = json.getInt("en");
				// A non-zero en keeps the crash in CrashDB; the start record is removed in this
				// case as well.
				if (en != 0) {
					CommitUtil.storeSubmit(context_, record);
					if (lastSubmit != null) {
						db.remove(-1);
					}
					return;
				}
				if (lastSubmit != null) {
					db.remove(-1);
				}
			} else {
				// An empty response stores the crash and leaves the start record in StartDB.
				CommitUtil.storeSubmit(context_, record);
			}
		} catch (JSONException e) {
			CommitUtil.storeSubmit(context_, record);
			reportException(e);
		} finally {
			// Set in finally so the waiting loop in submitCrashInfo ends whether the upload
			// succeeded, failed or threw.
			crashInfpoReported = true;
		}
	}

	// 捕捉的SDK自身的异常
	public static void reportException(Exception e) {
		// A JSONException while building the report is only logged, never rethrown.
		try {
			JSONObject json = new JSONObject();
			String info = StringUtil.descStackTrace(e);
			json.put("et", info);
			HttpHandler.report(NetConfig.hostProtocol("/cpi/crash"),
					json.toString(), "sdkcatch", 30000);
		} catch (JSONException ex) {
			LogUtil.Err(TAG, "Exception: " + ex.toString());
		}
	}
}
