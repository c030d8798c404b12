/*
 * A Runnable that sends one registration event to the URL_log_reglogin list through Http_CA,
 * signing the raw fields with an MD5 token in the same way as LoginReport. A null reply or a "ret"
 * other than "0" stores the query with the list's first URL through DataTracking.saveFileRecord,
 * so DataTracking.checkFailedReportedData can resend it later.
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

class RegisterReport implements Runnable {

    final String agent;
    final String channel;
    final String deviceid;
    final String zhanghao;
    final Activity activity;

    RegisterReport(Activity activity, String agent, String channel, String deviceid, String zhanghao) {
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
        // The token input is the raw values in alphabetical order of name, then md5Key; the
        // timestamp is in seconds, so a resent record keeps its original time and token.
        String token = MD5Util.MD5(agent + channel + deviceid + gameId + imei + mac + timestamp + zhanghao + DataTracking.md5Key);
        token = URLEncoder.encode(token);
        String str = "game=" + gameId + "&agent=" + agent + "&channel=" + channel + "&imei=" + imei + "&mac=" + mac + "&deviceid="
                + URLEncoder.encode(deviceid) + "&timestamp=" + timestamp + "&zhid=" + URLEncoder.encode(zhanghao) + "&token=" + token;
        String[] URL_log = CAConstants.URL_log_reglogin;
        String ret = Http_CA.tryHttpRequestList(URL_log, "", str, 10000);
        try {
            if (ret == null) {
                // Only the first URL of the list is stored with the record, so a resend goes to
                // that address alone.
                DataTracking.saveFileRecord(str, URL_log[0]);
                LogUtil.debug(DataTracking.TAG, "data_register 注册数据上报失败， 本地存档");
                return;
            }
            JSONObject jobj = new JSONObject(ret);
            String rets = jobj.getString("ret");
            if ("0".equals(rets)) {
                LogUtil.debug(DataTracking.TAG, "data_register 注册上报成功");
                return;
            } else {
                DataTracking.saveFileRecord(str, URL_log[0]);
                LogUtil.debug(DataTracking.TAG, "data_register 注册数据上报失败， 本地存档");
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
