/*
 * Carries the logged-in user that an SDK login produces: uid, token, optional extra data, a type
 * and a free-form parameter array. extra and type default to "". jsonToArr flattens a JSON object
 * into alternating key and value strings, which suits setAllParams.
 */
package com.sdk.base.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NPCUser {
  private String uid;
  private String token;
  private String extra = "";  //额外数据
  private String type = "";
  private String[] allParams;
  private boolean autoLoginCA = false;

  public NPCUser() {

  }

  /**
   * 构造方法
   *
   * @param uid   用户渠道的id(SDK唯一用户id)
   * @param token 用户的令牌(通行证)
   */
  public NPCUser(String uid, String token) {
    this.uid = uid;
    this.token = token;
  }

  /**
   * 构造方法
   *
   * @param uid   用户渠道的id
   * @param token 用户的令牌
   * @param extra 额外数据
   */
  public NPCUser(String uid, String token, String extra) {
    this.uid = uid;
    this.token = token;
    this.extra = extra;
  }

  /**
   * 获取用户的id
   *
   * @return SDK用户的唯一id值
   */
  public String getUid() {
    return uid;
  }

  /**
   * 设置用户的id
   */
  public void setUid(String uid) {
    this.uid = uid;
  }

  /**
   * 获取用户的令牌
   *
   * @return SDK用户的token
   */
  public String getToken() {
    return token;
  }

  /**
   * 设置用户的token
   */
  public void setToken(String token) {
    this.token = token;
  }

  /**
   * 获取用户的额外数据
   *
   * @return 用户返回的信息
   */
  public String getExtra() {
    return extra;
  }

  /**
   * 设置用户的额外数据
   */
  public void setExtra(String extra) {
    this.extra = extra;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String[] getAllParams() {
    return allParams;
  }

  public void setAllParams(String[] allParams) {
    this.allParams = allParams;
  }

  /**
   * Returns keys and values in the order json.keys() yields them, so the array length is twice the
   * key count. For example, {"a":1,"b":"x"} gives ["a","1","b","x"]. A JSON null value becomes the
   * text "null". If get throws, that key is paired with null.
   */
  public static String[] jsonToArr(JSONObject json) {
    List<String> stringList = new ArrayList<>();
    Iterator<String> it = json.keys();
    while (it.hasNext()) {
      String key = "" + it.next();
      String keyValue = null;
      try {
        keyValue = "" + json.get(key);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      stringList.add(key);
      stringList.add(keyValue);
    }
    String[] stringArray = new String[stringList.size()];
    stringList.toArray(stringArray);
    return stringArray;
  }

}
