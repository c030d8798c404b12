/*
 * Describes the app and device as one JSON object. The package and version name are read once at
 * construction, and the model and OS release are read when toJson runs. Storage, memory and cpu
 * values are set for each record before toJson builds the object.
 */
package npc.sdk.crasher.proto;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app and device a record comes from ("dei"). Storage and memory are filled in per record.
 */
public class AppInfo {
    private String pkg;
    /**
     * Stays empty when the package manager cannot find the package, so "ver" is then an empty
     * string.
     */
    private String version = "";
    private String asd, assd, tsd, tssd, memory, cpu;

    public AppInfo(Context context) {
        pkg = context.getPackageName();
        try {
            version = context.getPackageManager().getPackageInfo(pkg, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    public void setAsd(String asd) { this.asd = asd; }
    public void setAssd(String assd) { this.assd = assd; }
    public void setTsd(String tsd) { this.tsd = tsd; }
    public void setTssd(String tssd) { this.tssd = tssd; }
    public void setMemory(String memory) { this.memory = memory; }
    public void setCpu(String cpu) { this.cpu = cpu; }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("pkg", pkg);
        json.put("ver", version);
        json.put("model", Build.MODEL);
        json.put("os", Build.VERSION.RELEASE);
        // JSONObject.put with a null value removes the key, so a storage, memory or cpu field that
        // was never set is left out of the JSON rather than written as null.
        json.put("asd", asd);
        json.put("assd", assd);
        json.put("tsd", tsd);
        json.put("tssd", tssd);
        json.put("mem", memory);
        json.put("cpu", cpu);
        return json;
    }
}
