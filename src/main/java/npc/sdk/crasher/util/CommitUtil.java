/*
 * Gathers crash data into a Record and turns stored Records back into upload JSON. makeRecord
 * reads net and app info from the GlobalValue singleton, and initialises them through
 * ReporterHandler when they are missing. It adds device status, the CPU model, and logcat and
 * thread dumps chosen by tag, then URL-encodes the trace and the user log. storeSubmit saves the
 * result in CrashDB, and composeAsNormal and composeAsException later rebuild an upload payload
 * from it. Most methods report their own exceptions through CrashExceptionHandler and return
 * whatever they built so far.
 */
package npc.sdk.crasher.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import npc.sdk.crasher.Breadcrumb;
import npc.sdk.crasher.CrashExceptionHandler;
import npc.sdk.crasher.CrashUtil;
import npc.sdk.crasher.GlobalValue;
import npc.sdk.crasher.LogUtil;
import npc.sdk.crasher.ReporterHandler;
import npc.sdk.crasher.conf.ParamPref;
import npc.sdk.crasher.db.CrashDB;
import npc.sdk.crasher.db.Record;
import npc.sdk.crasher.proto.AppInfo;
import npc.sdk.crasher.proto.NetInfo;
import npc.sdk.crasher.proto.RecordSubmit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 封装所有的Crash数据
 */
public class CommitUtil {
	private static final String TAG = "CommonUtil";

	/**
	 * Returns a new empty object on every call; it carries no data from this class.
	 */
	public JSONObject toJSON() {
		return new JSONObject();
	}
	/**
	 * Opens a new CrashDB on each call, so callers need no database handle of their own.
	 */
	public static void storeSubmit(Context context,Record record) {
		CrashDB cdb = new CrashDB(context);
		cdb.storeSubmit(record);
	}
	
	/**
	 * Builds the request header as a JSON string: app key, fixed type "0", protocol "5.1", the
	 * action ac, and the current Unix time in whole seconds, for example 1234567 ms gives "1234".
	 */
	public static String messageHeader(String ac) {
		JSONObject json = new JSONObject();
		GlobalValue value = GlobalValue.getInstance();
		try {
			json.put("ak", value.appkey);
			json.put("ty", "0");
			json.put("pro", "5.1");
			json.put("tm", String.valueOf((System.currentTimeMillis()/1000)));
			json.put("ac", ac);
		} catch (JSONException e) {
			// A failed put is reported, and the header built up to that point is still returned.
			CrashExceptionHandler.reportException(e);
		}
		return  json.toString();
	}
	
	/**
	 * Fills a new Record step by step. An exception at any step is reported and the partly filled
	 * Record is still returned, never null. The tag picks how much log data is captured.
	 */
	public static Record makeRecord(Context context,int code,int tag,String userLog,String trace,String  extra) {
		long start = System.currentTimeMillis();
		
		Record record = new Record();
		try {
			NetInfo net = GlobalValue.getInstance().getNetInfo();
			AppInfo app = GlobalValue.getInstance().getAppInfo();
			//尚未初始化时重新初始化
			if (net == null) {
				ReporterHandler.initNetInfo(context);
				net = GlobalValue.getInstance().getNetInfo();
			} 
			if (app == null) {
				ReporterHandler.initAppInfo(context);
				app = GlobalValue.getInstance().getAppInfo();
			}
			// A key missing from the device status makes get throw, which jumps to the outer catch
			// before any Record field is set.
			JSONObject json = CrashUtil.deviceStatu(context);
			// Concatenating with "" turns each value, whatever its JSON type, into its string
			// form.
			app.setAsd(json.get("asd")+"");
			app.setAssd(json.get("assd")+"");
			app.setTsd(json.get("tsd")+"");
			app.setTssd(json.get("tssd")+"");
			app.setMemory(json.get("mem")+"");
			app.setCpu(getCpuInfo());
			record.setCode(String.valueOf(code));
			record.setTime(String.valueOf(System.currentTimeMillis()/1000));
			record.setTAG(String.valueOf(tag));
			
			record.setPro("5.1");
			record.setAppInfo(app.toJson().toString());
			record.setDeviceStatu(json.toString());
			
			Runtime runtime = Runtime.getRuntime();
		    // Heap still available is the room the heap can grow into plus the free space in the
		    // current heap, for example max 64 MB, total 40 MB and free 2 MB gives 26 MB.
		    long freeMemory = runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory();
		    LogUtil.Info(TAG, "freeMemory is : " + freeMemory);
		    
			//stack trace
			switch (tag) {
			// Below about 3.2 MB the log capture and thread dumps are skipped, so collection does
			// not build large strings while memory is short; an empty array "[]" stands in for them.
			case 11:
				if (freeMemory < 3200000) {
					record.setLog(new JSONArray().toString());
				} else {
					record.setLog(CrashUtil.fecthLog(context));
				}
				break;
			// Tag 10 also stores every thread's stack in threads.
			case 10:
				if (freeMemory < 3200000) {
					record.setThreads(new JSONArray().toString());
					record.setLog(new JSONArray().toString());
				} else {
					record.setThreads(CrashUtil.threadStatckTraces().toString());
					record.setLog(CrashUtil.fecthLog(context));
				}
				break;
			}
			
			//打印必要的信息
			LogUtil.logRecord(context,code,tag,userLog,trace,record);
			record.setNet(net.toJson().toString());
		    record.setActivity(CrashUtil.activityName(context));
		    // Trace and user log are URL-encoded as UTF-8. A null trace or user log throws here
		    // and leaves every later field unset.
		    record.setTrace(URLEncoder.encode(trace, "utf-8"));
		    record.setUserLog(URLEncoder.encode(userLog, "utf-8"));
		    record.setExtra(extraArray().toString());
		    // A new record starts with an upload count of zero.
		    record.setUploadNum(0);
		    //客户端自定义的字段
		    record.setCustom(extra);
		    //上传类型
		    record.setUploadType(ParamPref.getUploadType(context));
		    
		    long till = System.currentTimeMillis()-start;
		    LogUtil.Info(TAG, "数据采集耗时（毫秒） : " + till);
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		}
		return record;
	}
	
	/**
	 * Rebuilds the exception payload from a stored Record: thread dumps and the custom field go
	 * in, the user log does not. The log and threads strings must parse as JSON arrays, otherwise
	 * the exception is reported and only the keys added so far remain.
	 */
	public static String composeAsException(Record record) {
		JSONObject json = new JSONObject();
		try {
			RecordSubmit submit = new RecordSubmit();
			submit.setNet(record.getNet());
			submit.setActivity(URLDecoder.decode(record.getActivity(), "utf-8"));
			submit.setLog(record.getTrace());
			submit.setTime(record.getTime());
			submit.setLogcat(new JSONArray(record.getLog()));
			submit.setThreads(new JSONArray(record.getThreads()));
			submit.setCode(record.getCode());
			submit.setCustom(record.getCustom());
			submit.setExtra(record.getExtra());
			
			// The wrapper holds the protocol, the app info under dei, an empty record object, the
			// device status under nwt, and the submit data last.
			json.put("pro", record.getPro());
			json.put("dei", new JSONObject(record.getAppInfo()));
			json.put("record", new JSONObject());
			json.put("nwt", new JSONObject(record.getDeviceStatu()));
			json.put("data", submit.toException());
			
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		}
		return json.toString();
	}


	/**
	 * Same wrapper as composeAsException, but the data carries the decoded user log instead of
	 * thread dumps and custom data.
	 */
	public static String composeAsNormal(Record record) {
		JSONObject json = new JSONObject();
		try {
			RecordSubmit submit = new RecordSubmit();
			submit.setNet(record.getNet());
			submit.setActivity(URLDecoder.decode(record.getActivity(), "utf-8"));
			submit.setLog(record.getTrace());
			submit.setTime(record.getTime());
			submit.setLogcat(new JSONArray(record.getLog()));
			submit.setUserLog(URLDecoder.decode(record.getUserLog(),"utf-8"));
			submit.setCode(record.getCode());
			submit.setExtra(record.getExtra());
			
			json.put("pro", record.getPro());
			json.put("dei", new JSONObject(record.getAppInfo()));
			json.put("record", new JSONObject());
			json.put("nwt", new JSONObject(record.getDeviceStatu()));
			json.put("data", submit.toNormal());
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		}
		return json.toString();
	}
	
	//读取CPU型号
	public static String getCpuInfo() {
		// Reads the first line of /proc/cpuinfo, drops its first two whitespace-separated tokens
		// and joins the rest with a trailing space, for example "Processor : A B" gives "A B ". An
		// IOException leaves the empty string.
		String[] tempText = { "", "" }; 
		String path = "/proc/cpuinfo"; 
		FileReader fr = null; 
		BufferedReader localBufferedReader = null; 
		try {
		    fr = new FileReader(path); 
		    localBufferedReader = new BufferedReader(fr, 8192); 
		    String[] arrayOfString = localBufferedReader.readLine().split("\\s+");  
		    for (int i = 2; i < arrayOfString.length; i++) { 
		        tempText[0] = tempText[0] + arrayOfString[i]+ " "; 
		    } 
		    arrayOfString = localBufferedReader.readLine().split("\\s+"); 
		    tempText[1] = tempText[1] + arrayOfString[2]; 
		    localBufferedReader.close(); 
		} catch (IOException e) {} 
		return tempText[0]; 
	}
	
	/**
	 * Builds a two-element array: the user info under une, then the breadcrumb list under list.
	 * Each call inserts another tm breadcrumb holding the start time at the front of the shared
	 * static breadList, so the list grows by one per call.
	 */
	public static JSONArray extraArray() {
		JSONArray array = null;
		try {
			array = new JSONArray();
			array.put(new JSONObject().put("une", GlobalValue.getInstance().userinfo));
			GlobalValue.breadList.add(0, new Breadcrumb("tm",String.valueOf(GlobalValue.startTime)));
			array.put(new JSONObject().put("list", GlobalValue.breadList.toJSONObject()));
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		}
		return array;
	}
	
}
