/*
 * Detects whether the device runs HarmonyOS by trying four signals in order and stopping at the
 * first match: a system property value, an installed system package, the WebView user agent, and a
 * product info file. Any exception from the checks, including failure to construct the WebView,
 * makes isHarmonyOS return false, even if a later check would have matched.
 */
package platform;

import android.content.Context;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import java.io.File;

public class HarmonyOS {
	
	public static boolean isHarmonyOS(Context context){
		try{
			// A WebView is created only if the first two checks fail, because || short-circuits.
			return isHarmony1() || isHarmony2(context) ||  isHarmony3(new WebView(context)) || isHarmony4() ;
		}catch(Exception excep){
			return false ;
		}
	}
	
	//鸿蒙1
	private static boolean isHarmony1() throws Exception {
		// An Android system property, read through android.os.SystemProperties. An unset one is "" and fails the equalsIgnoreCase test.
		String plates =   (String) Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, BuildPlates) ;
		if(HMOS.equalsIgnoreCase(plates)){
			return true ;
		}
		return false ;
	}
	
    //鸿蒙2
	private static boolean isHarmony2(Context context){
        try {
            // Only whether the lookup throws matters; the returned package info is discarded.
            context.getPackageManager().getPackageInfo(HarmonyOS_Package_name, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
	}
	
	//鸿蒙3
	private static boolean isHarmony3(WebView webview){
		String userAgent = webview.getSettings().getUserAgentString();
		return userAgent.contains("HarmonyOS");
	}
	
	//鸿蒙4
	private static boolean isHarmony4(){
		File file = new File(HarmonyOS_Property_Path);
		return file.exists();
	}
	
	private static final String BuildPlates = "hw_sc.build.platform" ;
	private static final String HMOS = "HMOS" ;
	private static final String HarmonyOS_Package_name = "ohos.systemui";
	private static final String HarmonyOS_Property_Path = "/system/etc/hw_product_info.xml";
}
