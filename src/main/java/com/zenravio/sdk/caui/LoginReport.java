/*
 * A Runnable that sends one login event. Its constructor captures the event fields, and run adds
 * device ids and a seconds timestamp, signs them and sends the request through Http_CA to the
 * URL_log_login list. The reply is only logged; unlike RegisterReport, a failed send is not stored
 * for resend.
 */
package com.zenravio.sdk.caui;

import android.app.Activity;

import com.zenravio.sdk.moudles.CAConstants;
import com.zenravio.sdk.utils.DeviceInfo;
import com.zenravio.sdk.utils.LogUtil;
import com.zenravio.sdk.utils.MD5Util;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

class LoginReport implements Runnable {
    final String agent;
    final String channel;
    final String deviceid;
    final String zhanghao;
    final Activity activity;

    /**
     * Captures the event fields once; the activity is kept for the device lookups in run.
     */
    LoginReport(Activity activity, String agent, String channel, String deviceid, String zhanghao) {
        this.activity = activity;
        this.agent = agent;
        this.channel = channel;
        this.deviceid = deviceid;
        this.zhanghao = zhanghao;
    }

    @Override
    public void run() {
        String imei = DeviceInfo.getImei(activity);
        String mac = DeviceInfo.getMac(activity);
        String gameId = CAConstants.URL_Realname_gameId;
        String timestamp = (System.currentTimeMillis() / 1000) + "";
        // Hashed raw, in alphabetical order of name, with DataTracking.md5Key last; deviceid and
        // zhanghao are encoded only in the query.
        String token = MD5Util.MD5(agent + channel + deviceid + gameId + imei + mac + timestamp + zhanghao + DataTracking.md5Key);
        token = URLEncoder.encode(token);
        String str = "game=" + gameId + "&agent=" + agent + "&channel=" + channel + "&imei=" + imei + "&mac="
                + mac + "&deviceid=" + URLEncoder.encode(deviceid) + "&timestamp="
                + timestamp + "&zhid=" + URLEncoder.encode(zhanghao) + "&token="
                + token;
        String[] URL_log = CAConstants.URL_log_login;
        LogUtil.info(DataTracking.TAG, "data_login 2");
        String ret = Http_CA.tryHttpRequestList(URL_log, "", str, 10000);
        LogUtil.info(DataTracking.TAG, "data_login 3");
        // No reply ends the run with nothing stored; a bad JSON reply is printed and dropped.
        if (ret == null) {
            return;
        }
        try {
            JSONObject jobj = new JSONObject(ret);
            String rets = jobj.getString("ret");
            if ("0".equals(rets)) {
                LogUtil.debug(DataTracking.TAG, "data_login 登录上报成功");
            } else {
                LogUtil.debug(DataTracking.TAG, "data_login 登录上报失败");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
