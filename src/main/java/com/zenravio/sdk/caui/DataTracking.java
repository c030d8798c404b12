/*
 * Builds, signs and sends event reports and keeps failed ones for later. Each request is signed
 * with an MD5 of its fields plus md5Key, and a JSON reply counts as success only when its "ret"
 * field is "0". Most failed requests are saved through FileRecord, keyed by query string with the
 * URL as value; checkFailedReportedData replays them and deletes each one that is accepted. init
 * sets the record location and the EnableTrack gate; before it runs, tracking is on and the
 * location is null. hadSendActive and setSendActiveFlag share one key built from versionName,
 * agent and channel.
 */
package com.zenravio.sdk.caui;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.zenravio.sdk.moudles.CAConstants;
import com.zenravio.sdk.utils.DeviceInfo;
import com.zenravio.sdk.utils.HardwareState;
import com.zenravio.sdk.utils.LogUtil;
import com.zenravio.sdk.utils.MD5Util;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import platform.Platform;
import platform.common.SharedPreferencesUtil;

/**
 * Reports activation, register, login, role, level and recharge events on background threads.
 * Failed sends are stored as a file record: the key is the query string and the value is the URL.
 * checkFailedReportedData resends them later. The same store also holds the activation flag
 * written by setSendActiveFlag.
 */
public class DataTracking {

    /**
     * Read by the event methods, checkFailedReportedData and hadSendActive; init replaces it from
     * a resource, and it is true until then.
     */
    public static Boolean EnableTrack = true;
    public static final String TAG = "SdkInvoker";
    /**
     * The app version name. hadSendActive and data_active2 overwrite it,
     * and it forms part of the activation flag key.
     */
    public static String versionName = "1.0.6";
    /**
     * agent and channel are shared static state. Each data_* call overwrites them, and reportData
     * and setSendActiveFlag read them from other threads.
     */
    public static String agent = "500";
    public static String channel = "2";
    /**
     * Written by checkFailedReportedData's worker from the stored record count; it reads true
     * until that worker has run once.
     */
    public static boolean hadFailedRecord = true;
    /**
     * Appended to the hash input of every token here and in LoginReport and RegisterReport; no
     * query built in these classes carries it.
     */
    public static final String md5Key = "MD5_KEY_PLACEHOLDER";

    /**
     * Returns the id stored under the InstallId preference. When the lookup gives null, a random
     * UUID is made and saved under the same names, which later lookups read back. reportData calls
     * this for each common and active report.
     */
    public static String getInstallId(Activity activity) {
        String InstallId = SharedPreferencesUtil.find(activity, "InstallId", "InstallId");
        if (InstallId == null) {
            synchronized (DataTracking.class) {
                InstallId = UUID.randomUUID().toString();
                SharedPreferencesUtil.save(activity, "InstallId", "InstallId", InstallId);
            }
        }
        LogUtil.info(TAG, "install_id:" + InstallId);
        return InstallId;
    }

    /**
     * Shared sender for events that use the common field set: reportData builds the device fields,
     * args adds extra pairs, and the result is sorted, encoded, signed and sent. args must be flat
     * key/value pairs; an odd length throws inside run, the catch swallows it, and nothing is sent
     * or stored. agent and channel are written before the EnableTrack check, so they change even
     * when tracking is off.
     */
    public static void data_common(final Activity activity, final boolean repeat,
                                   final String path, final String agent, final String channel, final String deviceid, final Object[] args) {
        DataTracking.agent = agent;
        DataTracking.channel = channel;
        if (!EnableTrack) {
            return;
        }
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                try {
                    Map<String, String> params = reportData(activity, deviceid, path);
                    if (args != null) {
                        for (int i = 0; i < args.length; i += 2) {
                            // Values go through "" + so a null becomes the text "null"; a key that
                            // reportData already set is overwritten.
                            params.put("" + args[i], "" + args[i + 1]);
                        }
                    }
                    String sortedParams = getSortParams(params, 2);

                    // Example: {agent=500, logkey=sdklogin} sorts to "agent=500&logkey=sdklogin",
                    // and this call turns it into "agent%3D500%26logkey%3Dsdklogin". That whole
                    // string is the query that is sent and, with md5Key appended, the MD5 input.
                    String scriptParams = URLEncoder.encode(sortedParams);
                    String finalParams = scriptParams + md5Key;

                    String token = MD5Util.MD5(finalParams);

                    // A null path uses the base URL; path "sdkreg" gives the base plus "/sdkreg".
                    String URL_log = CAConstants.URL_log_common[0];
                    if (path != null)
                        URL_log = CAConstants.URL_log_common[0] + "/" + path;

                    // The token is handed to sendGet rather than put in the query, so a stored
                    // record holds only the encoded params.
                    String ret = tryHttpRequestList(URL_log, scriptParams, 10000, token);
                    LogUtil.info(TAG, "data_common:" + ret);
                    // A null reply stores the request under its query, with the URL as value, for
                    // checkFailedReportedData to resend.
                    if (ret == null) {
                        LogUtil.debug(TAG, "data_active common数据上报失败");
                        saveFileRecord(scriptParams, URL_log);
                        // The token goes to the comm preference under the fixed name token, apart
                        // from the query record.
                        SharedPreferencesUtil.save(activity, "comm", "token", token);
                        if (repeat) {
                            saveFileRecord(scriptParams, URL_log);
                            SharedPreferencesUtil.save(activity, "comm", "token", token);
                        }
                        return;
                    }
                    // A body that is not JSON, or that lacks "ret", throws into the catch, which
                    // only prints it, so that request is neither logged as sent nor stored.
                    JSONObject jobj = new JSONObject(ret);
                    String rets = jobj.getString("ret");
                    if ("0".equals(rets)) {
                        LogUtil.debug(TAG, "data_active common数据上报成功");
                    } else {
                        LogUtil.debug(TAG, "data_active common数据上报失败");
                        saveFileRecord(scriptParams, URL_log);
                        SharedPreferencesUtil.save(activity, "comm", "token", token);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Runs on the Platform system thread, as data_active does; the other event methods and
        // resends use runInThread.
        Platform._this.runInSysThread(runnable);
    }

    /**
     * Collects the device, app and id fields that each common and active report carries, with the
     * static agent and channel, and logkey as the event name. dt is milliseconds since the epoch,
     * unlike the seconds used elsewhere. Any exception from the lookups makes it return null.
     */
    private static Map<String, String> reportData(Activity activity, String deviceid, String logkey) {
        try {
            String imei = DeviceInfo.getImei(activity);
            String gameId = CAConstants.URL_Realname_gameId;
            String dt = System.currentTimeMillis() + "";
            String phone_net = HardwareState.getNetworkState(activity);
            String sys_version = DeviceInfo.getSystemVersion(activity);
            String app_session_id = DeviceInfo.getApplicationSessionId();
            String install_id = getInstallId(activity);
            String rom = DeviceInfo.getROMTotalSize(activity);
            String ram = DeviceInfo.getRAMTotalMemorySize(activity);
            String model = DeviceInfo.getSystemModel();
            String package_name = DeviceInfo.getPackageName(activity);
            String package_version = DeviceInfo.getPackageVersionName(activity);
            String package_version_code = DeviceInfo.getPackageVersionCode(activity);
            String phone_name = DeviceInfo.getDeviceName(activity);

            Map<String, String> params = new HashMap();
            params.put("game_id", gameId);
            params.put("agent", agent);
            params.put("phone_net", phone_net);
            params.put("channel", channel);
            params.put("rom", rom);
            params.put("ram", ram);
            params.put("model", model);
            params.put("os", "android");
            params.put("imei", imei);
            params.put("install_id", install_id);
            params.put("dt", dt);
            params.put("app_session_id", app_session_id);
            params.put("sys_version", sys_version);
            params.put("logkey", logkey);
            params.put("package_name", package_name);
            params.put("package_version", package_version);
            params.put("package_version_code", package_version_code);
            // Encoded here, then again in getSortParams and again on the whole query, so the name
            // arrives triple-encoded.
            params.put("phone_name", URLEncoder.encode(phone_name));
            // A null id is later written as the literal "null" by getSortParams.
            params.put("oaid", Platform._this.oaid);
            params.put("aaid", Platform._this.aaid);
            params.put("vaid", Platform._this.vaid);
            return params;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends one GET with item as the query string and token passed to sendGet. Returns the body,
     * or null when none came back.
     */
    public static String tryHttpRequestList(String strURL, String item, int timeOut,
                                            String token) {

        {
            String response = HttpsHandler.sendGet(strURL + "?" + item, null, token);
            LogUtil.info(TAG, "jlmsg:" + response);
            if (response != null) {
                return response;
            }
        }
        return null;

    }

    /**
     * Joins the map's entries in ascending key order. With type 1 only the raw values are
     * concatenated, with no keys or separator; any other type gives key=URL-encoded value pairs
     * joined by "&", with a null value written as "null". Example: {b="x y", a="1"} with type 2
     * gives "a=1&b=x+y".
     */
    private static String getSortParams(Map<String, String> maps, int type) {
        Set<String> keys = maps.keySet();
        List<String> list = new ArrayList<>(keys);
        // Sorting fixes the order, and so the MD5 token, regardless of HashMap iteration order.
        Collections.sort(list);
        StringBuffer value = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            String key = list.get(i);
            String val = maps.get(key);
            if (type == 1) {
                value.append(val);
                continue;
            }
            if (i != 0)
                value.append("&");
            String encodeStr = "" + val;
            encodeStr = URLEncoder.encode(encodeStr);
            value.append(key).append("=").append(encodeStr);
        }
        return value.toString();
    }

    /**
     * Sends the activation report to URL_log_active[0] with the common fields and logkey "active",
     * encoded and signed as in data_common. It checks EnableTrack before touching agent and
     * channel. A success and each handled failure both end in setSendActiveFlag, so hadSendActive
     * turns true after one attempt; failures also leave a record for resend.
     */
    public static void data_active(final Activity activity, final String agent,
                                   final String channel, final String deviceid) {
        if (!EnableTrack) {
            return;
        }
        DataTracking.agent = agent;
        DataTracking.channel = channel;
        Runnable ticket = new Runnable() {
            public void run() {
                try {
                    Map<String, String> params = reportData(activity, deviceid, "active");
                    String scriptParams = getSortParams(params, 2);
                    scriptParams = URLEncoder.encode(scriptParams);
                    String finalParams = scriptParams + md5Key;

                    String token = MD5Util.MD5(finalParams);
                    String URL_log;
                    URL_log = CAConstants.URL_log_active[0];

                    String ret = tryHttpRequestList(URL_log, scriptParams, 10000, token);
                    // A null reply, or a "ret" other than "0", falls through to activeReportFail;
                    // a JSON error goes to the catch and sets no flag.
                    if (ret != null) {
                        JSONObject jobj = new JSONObject(ret);
                        String rets = jobj.getString("ret");
                        if ("0".equals(rets)) {
                            LogUtil.debug(TAG, "active report success");
                            setSendActiveFlag();
                            return;
                        }
                    }

                    activeReportFail(scriptParams, URL_log, token, activity);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        Platform._this.runInSysThread(ticket);
    }

    /**
     * Stores the failed query and its token, then sets the activation flag anyway, so
     * hadSendActive reports true although the send failed; the stored record is what
     * checkFailedReportedData resends.
     */
    public static void activeReportFail(String scriptParams, String URL_log, String token, Activity activity) {
        LogUtil.debug(TAG, "active report fail");
        saveFileRecord(scriptParams, URL_log);
        SharedPreferencesUtil.save(activity, "comm", "token", token);
        setSendActiveFlag();
        return;
    }

    /**
     * Sends an activation report in a flat format: the token is the MD5 of raw fields concatenated
     * in a fixed order plus md5Key, and the query repeats those fields with the token added. It
     * stores versionName first and runs on runInThread. Like data_active, it sets the activation
     * flag on success and on each handled failure.
     */
    public static void data_active2(final Activity activity, final String agent,
                                    final String channel, final String deviceid) {
        if (!EnableTrack) {
            return;
        }
        DataTracking.agent = agent;
        DataTracking.channel = channel;
        Runnable ticket = new Runnable() {
            public void run() {

                try {

                    // Must run before setSendActiveFlag, which builds its key from this value.
                    versionName = DeviceInfo.getPackageVersionName(activity);
                    final String imei = DeviceInfo.getImei(activity);
                    String mac = DeviceInfo.getMac(activity);
                    String gameId = CAConstants.URL_Realname_gameId;
                    // ts is whole seconds and sits inside the hash, so a resent record keeps its
                    // original time and token.
                    String ts = System.currentTimeMillis() / 1000 + "";
                    String os = DeviceInfo.getPhoneType(activity);
                    String phone_net = HardwareState.getNetworkState(activity);
                    String phone_resolution = DeviceInfo.getPhoneResolution(activity);
                    String androidid = DeviceInfo.getAndroidId(activity);
                    // The hash order differs from the query order: androidid is second here but
                    // third in the query, and gameId moves to the front. Checking the token means
                    // rebuilding this exact concatenation from the values before encoding.
                    String code = agent + androidid + channel
                            + deviceid + ts + gameId
                            + imei + mac + phone_net
                            + "android" + phone_resolution + os + md5Key;
                    String token = MD5Util.MD5(code);
                    LogUtil.debug(TAG, agent + channel
                            + deviceid + gameId
                            + imei + mac + phone_net
                            + "android" + phone_resolution + os + ts);

                    // Only some values are encoded after hashing; agent, androidid, channel, imei
                    // and gameId go into the query as they are.
                    token = URLEncoder.encode(token + "");
                    os = URLEncoder.encode(os + "");
                    phone_resolution = URLEncoder.encode(phone_resolution + "");
                    phone_net = URLEncoder.encode(phone_net + "");
                    mac = URLEncoder.encode(mac + "");
                    String str = "game=" + gameId + "&agent=" + agent + "&androidid=" + androidid
                            + "&channel=" + channel + "&imei=" + imei + "&mac=" + mac + "&phone_net="
                            + phone_net + "&phone_resolution=" + phone_resolution + "&dev="
                            + URLEncoder.encode(deviceid) + "&phone_os=android&dt=" + ts + "&phone_type=" + os
                            + "&token=" + token;

                    String[] urls = CAConstants.URL_log_active;
                    // The token is URL-encoded both inside str and as the argument to sendGet.
                    String ret = tryHttpRequestList(urls[0], str, 4000, token);
                    Log.e("SdkInvoker", "ret:" + ret);

                    // A null reply and a non-"0" reply both store the query under urls[0] and set
                    // the flag; only a JSON error leaves both undone.
                    if (ret == null) {
                        LogUtil.debug(TAG, "data_active 激活数据上报失败， 本地存档");
                        saveFileRecord(str, urls[0]);
                        setSendActiveFlag();
                        return;
                    }

                    JSONObject jobj = new JSONObject(ret);
                    String rets = jobj.getString("ret");
                    if ("0".equals(rets)) {
                        LogUtil.debug(TAG, "data_active 激活数据上报成功");
                        setSendActiveFlag();
                    } else {
                        LogUtil.debug(TAG, "data_active 激活数据上报失败， 本地存档");
                        saveFileRecord(str, urls[0]);
                        setSendActiveFlag();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        runInThread(ticket);
    }


    /**
     * Routes through data_common with path sdkreg, the extra pair zhanghao, and repeat set to
     * true.
     */
    public static void data_register(final Activity activity, final String agent,
                                     final String channel, final String deviceid, final String zhanghao) {
        if (!EnableTrack) {
            return;
        }
        data_common(activity, true, "sdkreg", agent, channel, deviceid, new String[]{"zhanghao", zhanghao});
    }

    /**
     * Same route as data_register, but with path sdklogin and repeat false.
     */
    public static void data_login(final Activity activity, final String agent,
                                  final String channel, final String deviceid, final String zhanghao) {
        LogUtil.info(TAG, "data_login 1 EnableTrack:" + EnableTrack);
        if (!EnableTrack) {
            return;
        }
        data_common(activity, false, "sdklogin", agent, channel, deviceid, new String[]{"zhanghao", zhanghao});

    }

    /**
     * Builds a flat signed query for a new role and sends it with Http_CA over the
     * URL_log_create_role list. A null reply or a "ret" other than "0" stores the query with only
     * the list's first URL, so a resend goes to that address alone.
     */
    public static void data_createRole(final Activity activity, final String agent,
                                       final String channel, final String deviceid, final String rolePK,
                                       final String roleName, final String serverId, final String zhanghao) {
        if (!EnableTrack) {
            return;
        }
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                String imei = DeviceInfo.getImei(activity);
                String mac = DeviceInfo.getMac(activity);
                String gameId = CAConstants.URL_Realname_gameId;
                String timestamp = (System.currentTimeMillis() / 1000) + "";
                // The hash takes the raw values in alphabetical order of name, then md5Key.
                // roleName, zhanghao and deviceid are encoded only in the query, while rolePK,
                // serverId, imei and mac go in as they are.
                String token = MD5Util.MD5(agent + channel + deviceid + gameId + imei + mac
                        + roleName + rolePK + serverId + timestamp + zhanghao + md5Key);
                String roleName2 = URLEncoder.encode(roleName);
                String zhanghao2 = URLEncoder.encode(zhanghao);
                token = URLEncoder.encode(token);
                String str = "game=" + gameId + "&agent=" + agent + "&channel=" + channel + "&imei="
                        + imei + "&mac=" + mac + "&deviceid=" + URLEncoder.encode(deviceid)
                        + "&timestamp=" + timestamp + "&rolepk=" + rolePK + "&rolename="
                        + roleName2 + "&serverid=" + serverId + "&zhid=" + zhanghao2 + "&token="
                        + token;
                String URL_log = CAConstants.URL_log_create_role[0];
                LogUtil.debug(TAG, URL_log + " ?" + str);
                // Goes through Http_CA with the URL list, not through sendGet.
                String ret = Http_CA.tryHttpRequestList(CAConstants.URL_log_create_role, "", str, 10000);
                LogUtil.debug(TAG, ret + "");
                if (ret == null) {

                    saveFileRecord(str, URL_log);

                    LogUtil.debug(TAG, "data_createRole 建角数据上报失败， 本地存档");
                    return;
                }
                try {
                    JSONObject jobj = new JSONObject(ret);
                    String rets = jobj.getString("ret");
                    if ("0".equals(rets)) {
                        LogUtil.debug(TAG, "data_createRole 建角数据上报成功");
                    } else {
                        saveFileRecord(str, URL_log);
                        LogUtil.debug(TAG, "data_createRole 建角数据上报失败， 本地存档");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        runInThread(runnable);
    }

    /**
     * params must hold at least nine entries in the order read below; fewer throws
     * ArrayIndexOutOfBoundsException on the caller's thread before any thread starts. It sends to
     * the same URL list as data_createRole, adding vip and level to the query.
     */
    public static void data_levelup(final Activity activity, String[] params) {
        if (!EnableTrack) {
            return;
        }
        final String agent = params[0];
        final String channel = params[1];
        final String deviceid = params[2];
        final String rolePK = params[3];
        final String roleName = params[4];
        final String serverId = params[5];
        final String zhanghao = params[6];
        final String level = params[7];
        final String vip = params[8];
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                String imei = DeviceInfo.getImei(activity);
                String mac = DeviceInfo.getMac(activity);
                String gameId = CAConstants.URL_Realname_gameId;
                String timestamp = (System.currentTimeMillis() / 1000) + "";
                // As in data_createRole, the hash is in alphabetical order of name, so level falls
                // after imei and vip after timestamp.
                String token = MD5Util.MD5(agent + channel + deviceid + gameId + imei + level + mac
                        + roleName + rolePK + serverId + timestamp + vip + zhanghao + md5Key);
                String roleName2 = URLEncoder.encode(roleName);
                String zhanghao2 = URLEncoder.encode(zhanghao);
                token = URLEncoder.encode(token);
                String str = "game=" + gameId + "&agent=" + agent + "&channel=" + channel + "&imei="
                        + imei + "&mac=" + mac + "&deviceid=" + URLEncoder.encode(deviceid)
                        + "&timestamp=" + timestamp + "&rolepk=" + rolePK + "&rolename="
                        + roleName2 + "&serverid=" + serverId + "&zhid=" + zhanghao2 + "&vip="
                        + vip + "&level=" + level + "&token="
                        + token;
                String URL_log = CAConstants.URL_log_create_role[0];
                LogUtil.debug(TAG, URL_log + " ?" + str);
                String ret = Http_CA.tryHttpRequestList(CAConstants.URL_log_create_role, "", str, 10000);
                LogUtil.debug(TAG, ret + "");
                // A null or non-"0" reply is only logged; no record is saved, so a failed level-up
                // is not resent.
                if (ret == null) {
                    LogUtil.debug(TAG, "data_levelup 升级数据上报失败");
                    return;
                }
                try {
                    JSONObject jobj = new JSONObject(ret);
                    String rets = jobj.getString("ret");
                    if ("0".equals(rets)) {
                        LogUtil.debug(TAG, "data_levelup 升级数据上报成功");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        runInThread(runnable);
    }

    /**
     * params must hold at least fourteen entries, read in order as agent, channel, deviceid,
     * rolePK, roleName, serverId, zhanghao, newvip, level, coin0, coin1, product_id, product_num
     * and money; fewer throws before any thread starts. Sent over the URL_log_create_role list
     * like data_createRole, and stored for resend on a null or non-"0" reply.
     */
    public static void data_recharge(final Activity activity, String[] params) {
        if (!EnableTrack) {
            return;
        }
        final String agent = params[0];
        final String channel = params[1];
        final String deviceid = params[2];
        final String rolePK = params[3];
        final String roleName = params[4];
        final String serverId = params[5];
        final String zhanghao = params[6];
        final String newvip = params[7];
        final String level = params[8];
        final String coin0 = params[9];
        final String coin1 = params[10];
        final String product_id = params[11];
        final String product_num = params[12];
        final String money = params[13];

        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                String imei = DeviceInfo.getImei(activity);
                String mac = DeviceInfo.getMac(activity);
                String gameId = CAConstants.URL_Realname_gameId;
                String timestamp = (System.currentTimeMillis() / 1000) + "";
                // The hash input is every field in alphabetical order of name, then md5Key, built
                // from the raw values before roleName and zhanghao are encoded.
                String token = MD5Util.MD5(agent + channel + coin0 + coin1 + deviceid + gameId + imei + level + mac
                        + money + newvip + product_id + product_num + roleName + rolePK + serverId + timestamp + zhanghao + md5Key);
                String roleName2 = URLEncoder.encode(roleName);
                String zhanghao2 = URLEncoder.encode(zhanghao);
                token = URLEncoder.encode(token);
                String str = "game=" + gameId + "&agent=" + agent + "&channel="
                        + channel + "&imei=" + imei + "&mac=" + mac + "&deviceid="
                        + URLEncoder.encode(deviceid) + "&timestamp=" + timestamp + "&rolepk="
                        + rolePK + "&rolename=" + roleName2 + "&serverid=" + serverId + "&zhid="
                        + zhanghao2 + "&newvip=" + newvip + "&level=" + level + "&coin0=" + coin0
                        + "&coin1=" + coin1 + "&product_id=" + product_id + "&product_num="
                        + product_num + "&money=" + money + "&token=" + token;
                String URL_log = CAConstants.URL_log_create_role[0];
                LogUtil.debug(TAG, URL_log + " ?" + str);
                String ret = Http_CA.tryHttpRequestList(CAConstants.URL_log_create_role, "", str, 10000);
                LogUtil.debug(TAG, ret + "");
                try {
                    if (ret == null) {

                        saveFileRecord(str, URL_log);

                        LogUtil.debug(TAG, "data_recharge 充值数据上报失败， 本地存档");
                        return;
                    }
                    JSONObject jobj = new JSONObject(ret);
                    String rets = jobj.getString("ret");
                    if ("0".equals(rets)) {
                        LogUtil.debug(TAG, "data_recharge 充值数据上报成功");
                    } else {
                        saveFileRecord(str, URL_log);
                        LogUtil.debug(TAG, "data_recharge 充值数据上报失败， 本地存档");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        runInThread(runnable);
    }

    /**
     * Resends every stored request on a new thread. The activation flag entry counts toward
     * hadFailedRecord but is skipped by repeatCommit.
     */
    public static void checkFailedReportedData() {
        LogUtil.info(TAG, "checkFailedReportedData...");
        if (!EnableTrack) {
            return;
        }
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                Map<String, String> map = findFileRecordMap();
                if (map.size() > 0) {
                    hadFailedRecord = true;
                } else {
                    hadFailedRecord = false;
                }

                // each record maps the request params to the URL they were sent to
                Set<String> set = map.keySet();
                // Resends run one after another on this single thread, each waiting for its reply.
                for (String string : set) {
                    repeatCommit(map.get(string), string);
                }
            }
        };
        runInThread(runnable);
    }

    /**
     * Sends one stored query to its single stored URL through Http_CA. The record is deleted only
     * when the reply's "ret" is "0"; a null reply, another ret or unparsable JSON leaves it for
     * the next check.
     */
    public static void repeatCommit(String URL_log, String content) {
        if (!URL_log.startsWith("http")) {
            return;
        }
        LogUtil.debug(TAG, "repeatCommit: " + URL_log + " : "
                + content);
        String ret = Http_CA.tryHttpRequestList(new String[]{URL_log}, "", content, 10000);
        LogUtil.debug(TAG, ret + "");
        if (ret == null) {
            return;
        }
        try {
            JSONObject jobj = new JSONObject(ret);
            String rets = jobj.getString("ret");
            if ("0".equals(rets)) {
                deleteFileRecord(content);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a new, unpooled thread for every call.
     */
    public static void runInThread(Runnable runnable) {
        new Thread(runnable).start();
    }

    /**
     * Record directory and file name. Both are null until init, and each record helper passes them
     * to FileRecord.loadRecord before every read, write or delete.
     */
    private static String sdkAccDir = null;
    private static String sdkAccFile = null;

    /**
     * EnableTrack becomes true only when the enable_data_tracking string equals "true"; any other
     * result, null included, turns tracking off. sdkAccFile is set to tracking.bin.
     */
    public static void init(Activity activity, String sdkAccDir) {
        DataTracking.sdkAccDir = sdkAccDir;
        sdkAccFile = "tracking.bin";
        String enableTrack = CAConstants.getString(activity, "enable_data_tracking", "string");
        if ("true".equals(enableTrack)) {
            EnableTrack = true;
        } else {
            EnableTrack = false;
        }
    }

    /**
     * Reports true when tracking is off, otherwise whether the flag record exists. It refreshes
     * versionName first, which setSendActiveFlag later reuses.
     */
    public static boolean hadSendActive(Activity activity, String agent, String channel) {
        LogUtil.info(TAG, "EnableTrack:" + EnableTrack);
        if (!EnableTrack) {
            return true;
        }
        versionName = DeviceInfo.getPackageVersionName(activity);

        // Example: version 2.1, agent 500 and channel 2 give the key "012.1_500_2".
        String key = "01" + versionName + "_" + agent + "_" + channel;
        String ret = findFileRecord(key);
        if (ret == null) {
            return false;
        }
        return true;
    }

    public static void setSendActiveFlag() {
        // Must build the same key as hadSendActive. It reads the statics, so versionName keeps
        // "1.0.6" unless hadSendActive or data_active2 ran first.
        String key = "01" + versionName + "_" + agent + "_" + channel;
        // The value "sended" does not start with "http", which is what keeps repeatCommit from
        // resending this entry.
        saveFileRecord(key, "sended");
    }


    /**
     * Returns null when key has no record, which hadSendActive reads as not yet activated.
     */
    private static String findFileRecord(String key) {
        LogUtil.debug(TAG, "findFileRecord:" + sdkAccDir + " : " + sdkAccFile + "key:" + key);
        FileRecord.loadRecord(sdkAccDir, sdkAccFile);
        return FileRecord.readFileRecord(key);
    }

    private static Map<String, String> findFileRecordMap() {
        LogUtil.debug(TAG, "findFileRecordMap:" + sdkAccDir + " : "
                + sdkAccFile);
        FileRecord.loadRecord(sdkAccDir, sdkAccFile);
        return FileRecord.readFileRecordMap();
    }

    /**
     * Package-private; RegisterReport also stores failed sends through it. The key is a query
     * string and content its URL, or "sended" for the activation key.
     */
    static void saveFileRecord(String key, String content) {
        LogUtil.debug(TAG, "saveFileRecord:" + sdkAccDir + " : "
                + sdkAccFile);
        LogUtil.debug(TAG, "saveFileRecord: " + key + " : "
                + content);
        FileRecord.loadRecord(sdkAccDir, sdkAccFile);
        FileRecord.saveFileRecord(key, content);
    }

    /**
     * Called by repeatCommit with the query string, which is the record's key.
     */
    private static void deleteFileRecord(String key) {
        LogUtil.debug(TAG, "deleteFileRecord:" + sdkAccDir + " : "
                + sdkAccFile);
        LogUtil.debug(TAG, "deleteFileRecord: " + key);
        FileRecord.loadRecord(sdkAccDir, sdkAccFile);
        FileRecord.deleteFileRecord(key);
    }

    /**
     * Returns the Android release string, or an empty string if reading it throws.
     */
    public static String getSystemVersion(Activity activity) {
        try {
            return Build.VERSION.RELEASE;
        } catch (Exception e) {
            return "";
        }
    }
}
