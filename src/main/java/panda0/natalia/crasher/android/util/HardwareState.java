/*
 * Reports the device's network type and root status as small integer codes, logging details under
 * the SdkInvoker tag. Network state is read fresh from the active connection on each call. Root
 * state is computed once by one of two checks and cached in the shared static ROOT field.
 * Whichever of getRootState_ or getRootState runs first decides the answer for both, until ROOT is
 * set back to -1.
 */
package panda0.natalia.crasher.android.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;

public class HardwareState {
	
	static String TAG = "SdkInvoker" ;
	
	public static int  getNetworkState(Activity contex)
	{
		ConnectivityManager connManager = (ConnectivityManager) contex.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no connection is active, and that case maps to
		// Network_UNKNOWN (3).
		NetworkInfo info = connManager.getActiveNetworkInfo() ;
		if (info != null){  
			
			Log.i(TAG, "Type :" + info.getType()) ; 
			Log.i(TAG, "NetwortType :" + info.getTypeName()) ; 
			Log.i(TAG, "SubtypeName :" + info.getSubtypeName()) ; 
			Log.i(TAG, "Details :" + info.getState().toString()) ; 
			Log.i(TAG, "ExtraInfo :" + info.getExtraInfo()) ; 
			Log.i(TAG, "Roaming :" + info.isRoaming()) ; 
			boolean available = info.isAvailable();
			
	        // The type name is compared case-insensitively, so "MOBILE" also yields Network_WWAN
	        // (2).
	        if("mobile".equalsIgnoreCase(info.getTypeName())){  
	            return Network_WWAN ;
	        }else{  
	        	// any non-mobile connection is reported as wifi
	        	return Network_WIFI ;
	        }  
	    }else{
	    	return Network_UNKNOWN; 
	    }

	}

	
	public static int getRootState_( Activity act ){
	
		// This is the cached result from either root check; -1 means not yet determined.
		if(ROOT != -1)
			return ROOT;
		Process process = null;
	    DataOutputStream dos = null;
	    String cmd = "id";
	    try {
    	
	        // If su starts and accepts the id and exit commands, the device counts as rooted. Any
	        // exception, such as su not being found, records ROOT_NO instead.
	        process = Runtime.getRuntime().exec("su");  
	        dos = new DataOutputStream(process.getOutputStream());  
	        dos.writeBytes(cmd + "\n");  
	        dos.writeBytes("exit\n");  
	        dos.flush();  
	        process.waitFor();
	        
	     } catch (Exception e) {
	    	 Log.d(TAG, "ROOT REE" + e.getMessage());
	    	 ROOT = ROOT_NO ;
	    	 return ROOT_NO ;
   	
	     }finally {
	    	 try {
		    	  if (dos != null) {  
		    		  dos.close();  
		    	  }  
		    	  process.destroy();
	    	 }catch(Exception e){
	    		 
	    	 }
		    }
	     Log.d(TAG, "Root SUC ");
	     ROOT = ROOT_YES ;	
	     return ROOT ;		
	}
	
	/**
	 * 检查手机是否root，使用文件判断。
	 */

	public static int  getRootState( Activity act ){
		Log.d(TAG, "getRootState file ");
		if(ROOT != -1)
			return ROOT;
		
		// If the file check throws, ROOT stays -1, so -1 is returned and the next call tries
		// again.
		try{
			// The device counts as rooted if an su binary exists in either location, so a device
			// with only /system/xbin/su still gives ROOT_YES (1).
			boolean root = new File("/system/bin/su").exists() || new File("/system/xbin/su").exists() ;
			if(root){
				ROOT = ROOT_YES ;
			}
			else
				ROOT = ROOT_NO ;
		}catch(Exception excep){
			
		}
		return ROOT ;
	}
	
	
	/**
	 * This field is public and mutable and is shared by both root checks; setting it back to -1
	 * forces a fresh check.
	 */
	static public int ROOT = -1 ;// 1 yes, 0 no, -1 unknown
	static public final int ROOT_YES =  1 ;
	static public final int ROOT_NO  =  0 ;
	
	
	/**
	 * These are the codes returned by getNetworkState.
	 */
	public static final int Network_NONE =  0 ;
	public static final int Network_WIFI =  1 ;
	public static final int Network_WWAN =  2 ;
	public static final int Network_UNKNOWN =  3 ;
}
