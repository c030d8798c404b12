/*
 * Collects device identifiers and properties into the shared Platform.deviceInfo map. initState
 * must run with an Activity before getResolution, getImei or getMac are used, because those
 * methods read the stored activity. The imei and mac values both come from the Settings.Secure
 * android_id, and baseband is always empty. getDeviceId is separate from initState and builds an
 * identifier that can fall back to a random UUID.
 */
package platform.common;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import com.zenravio.sdk.caui.DataTracking;
import com.zenravio.sdk.manage.NPCSdkManager;

import java.lang.reflect.Method;
import java.util.UUID;

import platform.Platform;

/**
 * android 设备状态
 * 
 */
public class DeviceState {
	
	public void initState(Activity activity ){
		this.activity = activity ;
		// Each value is computed once here and stored in a field; calling a getter again re-reads
		// the device.
		model = getModel()  ;
		sysversion = Build.VERSION.SDK_INT + "" ;
		resolution = getResolution()  ;
		baseband = getbaseband()  ;
		imei = getImei()  ;
		mac = getMac()  ;
		
		roBuindTime = getPhoneProductionTime() ;
		devid = NPCSdkManager.getInstance().getDeviceid(activity) ;
		Platform.deviceInfo.put("model", model) ;
		Platform.deviceInfo.put("sysversion", sysversion) ;
		Platform.deviceInfo.put("resolution", resolution) ;
		Platform.deviceInfo.put("baseband", baseband) ;
		Platform.deviceInfo.put("imei", imei) ;
		Platform.deviceInfo.put("mac", mac) ;
		Platform.deviceInfo.put("devid", devid);
		Platform.deviceInfo.put("productionTime", roBuindTime);
		// The same install id is stored under two keys.
		Platform.deviceInfo.put("install_id", DataTracking.getInstallId(activity));
		Platform.deviceInfo.put("installid", DataTracking.getInstallId(activity));
		toString() ;
	}
	
	public String getModel(){
		String build_model = Build.MODEL;
		// For example, a model "Pixel" on API 30 gives "Pixel_30".
		String device = build_model + "_" +  Build.VERSION.SDK;
		Log.i(TAG, device) ;
		return device ;
	}
	
	public String getResolution(){
		
		DisplayMetrics dm = new DisplayMetrics();  
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);// 窗口的管理器
		int screenWidth = dm.widthPixels;// 窗口宽度  
		int screenHeight  = dm.heightPixels;// 窗口高度
		// The value is formatted as width*height in pixels, for example 1080*2340.
		String resolution = screenWidth + "*" + screenHeight ;
		Log.i(TAG, "分辨率:" + resolution) ;
		return resolution ;
	}
	
	public static String getPhoneProductionTime(){
		try{
			Class<?> c =Class.forName("android.os.SystemProperties");
            Method get =c.getDeclaredMethod("get",String.class);
            // An unset property comes back as an empty string, and any reflection failure gives
            // "-1".
            return (String) get.invoke(null, buildUTC);
			
		}catch(Exception exception){
			return "-1";
		}
		
	}
	
	public String getbaseband(){
		return "" ;
	}
	
	public String getImei(){
		
		
		return getAndroidId(activity);
	}
	
	public String getMac(){
		
		return getAndroidId(activity);

	}

	public final static String TAG = "SdkInvoker" ;
	
	private static final String buildUTC ="ro.build.date.utc" ;
	
	private String model ;
	private String sysversion ;
	private String resolution ;
	private String baseband ;
	private String imei ;
	private String mac ;
	private String roBuindTime ;
	private String devid ;

	private Activity activity = null ;
	
	/**
	 * Reads the android_id entry from Settings.Secure, which can be null.
	 */
	private static String getAndroidId(Context context) {
		String value = android.provider.Settings.Secure.getString(
				context.getContentResolver(), "android_id");
		return value;
	}

	@Override
	public String toString() {
		return "DeviceState [model=" + model + ", sysversion=" + sysversion
				+ ", resolution=" + resolution + ", baseband=" + baseband
				+ ", imei=" + imei + ", mac=" + mac + ", activity=" + activity
				+ "]";
	}
	
	public String getDeviceId(Activity activity){
		
		// 用android_id作为备选，都为空时使用随机UUID
		String mac = "";
		try {
			// Colons are stripped from the identifier. A null from getLocalMac throws here and is
			// caught, leaving mac empty.
			mac = getLocalMac(activity).replace(":", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mac == null || "".equals(mac)) {
			try {	
				mac = getAndroidId(activity);				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// A random 32-hex-character UUID is used only when both sources gave nothing, so in that
		// case the result differs on every call.
		if ((mac == null || "".equals(mac))
				&& (mac == null || "".equals(mac))) {
			mac = UUID.randomUUID().toString().replace("-", "");
		}

		return mac;
	}
	
    private static String getLocalMac(Context context) {
		return getAndroidId(context);
    }

  
}
