/*
 * Builds a payment-order model from the positional Object[] that the game passes in. Both the
 * constructor and setArgs hand the array to parseArgs, which picks a layout from
 * Platform.GAME_TYPE. The parsed strings go into this class's fields, and a price in whole units
 * becomes a total in cents. parseArgs also fills inherited order fields through setDesc, setExt
 * and setExt2, and the constructor sets role info through setRoleInfo. Game type 1 with more than
 * 15 arguments takes the longer newPayArgs layout, which also records a third-party order number.
 */
package com.sdk.base.model;

import android.util.Log;

import platform.Platform;

public class NPCPayInfo extends NPCOrderInfo {

  private static final String TAG = "SdkInvoker";
  /**
   * The raw positional arguments. Their meaning depends entirely on GAME_TYPE and array length, as
   * decoded in parseArgs.
   */
  private Object[] args;
  private String payToken;
  private String order;
  private String productid;
  private String price;
  private String jiaosePK;
  private String jiaoseName;
  private String serverid;
  private String servername;
  private String model;
  private String basePrice;
  private String num;
  private String accName;
  private String appkey;

  public String appid;
  public String version;
  public String title;

  public String agent;
  public String channel;
  public String os;
  public String money;
  public String preOrder;
  public String extra;

  private String url;
  /**
   * The amount in cents, from price (types 1 and 3) or money (type 4) times 100, or from args[6]
   * for type 2.
   */
  private int total;
  private String itemName;
  /**
   * The number of items, taken as total / 10 in the type 1 and type 3 layouts.
   */
  private int count;
  private String productName;
  private String thirdOrder; // 第三方订单号


  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public int getTotal() {
    return total;
  }

  public void setTotal(int total) {
    this.total = total;
  }

  public String getItemName() {
    return itemName;
  }

  public void setItemName(String itemName) {
    this.itemName = itemName;
  }

  public int getCount() {
    return count;
  }

  public void setCount(int count) {
    this.count = count;
  }

  /**
   * Role info is attached before parsing. Because parsing runs inside the constructor, a short
   * array, a non-String element or an unparsable price throws from here.
   */
  public NPCPayInfo(NPCRoleInfo mRoleInfo, Object[] args) {
    this.setRoleInfo(mRoleInfo);
    this.args = args;
    parseArgs();
  }


  /**
   * Replaces the array and parses it again. Fields that the new layout does not write keep their
   * values from the previous parse.
   */
  public void setArgs(Object[] args) {
    this.args = args;
    parseArgs();
  }

  public String getPayToken() {
    return payToken;
  }

  public void setPayToken(String payToken) {
    this.payToken = payToken;
  }

  public String getOrder() {
    return order;
  }

  public void setOrder(String order) {
    this.order = order;
  }

  public String getProductid() {
    return productid;
  }

  public void setProductid(String productid) {
    this.productid = productid;
  }

  public String getPrice() {
    return price;
  }

  public void setPrice(String price) {
    this.price = price;
  }

  public String getJiaosePK() {
    return jiaosePK;
  }

  public void setJiaosePK(String jiaosePK) {
    this.jiaosePK = jiaosePK;
  }

  public String getJiaoseName() {
    return jiaoseName;
  }

  public void setJiaoseName(String jiaoseName) {
    this.jiaoseName = jiaoseName;
  }

  public String getServerid() {
    return serverid;
  }

  public void setServerid(String serverid) {
    this.serverid = serverid;
  }

  public String getServername() {
    return servername;
  }

  public void setServername(String servername) {
    this.servername = servername;
  }

  public String getModel() {
    return model;
  }

  public void setModel(String model) {
    this.model = model;
  }

  public String getBasePrice() {
    return basePrice;
  }

  public void setBasePrice(String basePrice) {
    this.basePrice = basePrice;
  }

  public String getNum() {
    return num;
  }

  public void setNum(String num) {
    this.num = num;
  }

  public String getAccName() {
    return accName;
  }

  public void setAccName(String accName) {
    this.accName = accName;
  }

  public String getAppkey() {
    return appkey;
  }

  public void setAppkey(String appkey) {
    this.appkey = appkey;
  }

  /**
   * Prints only total, itemName and count, then the parent's toString.
   */
  @Override
  public String toString() {
    return "mTotal=" + total + ", " +
            "mItemName='" + itemName + '\'' +
            ", mCount=" + count + ", " +
            super.toString();
  }

  public Object[] getArgs() {
    return args;
  }

  public static String getTAG() {
    return TAG;
  }

  public String getAppid() {
    return appid;
  }

  public void setAppid(String appid) {
    this.appid = appid;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getAgent() {
    return agent;
  }

  public void setAgent(String agent) {
    this.agent = agent;
  }

  public String getChannel() {
    return channel;
  }

  public void setChannel(String channel) {
    this.channel = channel;
  }

  public String getOs() {
    return os;
  }

  public void setOs(String os) {
    this.os = os;
  }

  public String getMoney() {
    return money;
  }

  public void setMoney(String money) {
    this.money = money;
  }

  public String getPreOrder() {
    return preOrder;
  }

  public void setPreOrder(String preOrder) {
    this.preOrder = preOrder;
  }

  public String getExtra() {
    return extra;
  }

  public void setExtra(String extra) {
    this.extra = extra;
  }


  /**
   * Leaves every field untouched for a GAME_TYPE outside 1–4. In each branch, the casts throw
   * ClassCastException for a non-String element and the indexing throws
   * ArrayIndexOutOfBoundsException when the array is shorter than the layout.
   */
  private void parseArgs() {
    if (Platform.GAME_TYPE == 1 || Platform.GAME_TYPE == 3) {
      // Only type 1 switches layouts by length. Type 3 always uses the 13-field layout below, even
      // with more than 15 elements.
      if (args.length > 15 && Platform.GAME_TYPE == 1) {
        newPayArgs();
        return;
      }
      payToken = (String) args[0];
      order = (String) args[1];
      productid = (String) args[2];
      price = (String) args[3];
      jiaosePK = (String) args[4];
      jiaoseName = (String) args[5];
      serverid = (String) args[6];
      servername = (String) args[7];
      model = (String) args[8];
      basePrice = (String) args[9];
      num = (String) args[10];
      accName = (String) args[11];
      appkey = (String) args[12];
      // Price is in whole units and becomes cents, rounded: "4.99" gives 499. A null or
      // non-numeric price throws.
      int total = Math.round(Float.parseFloat(price) * 100);
      // Joins elements 0, 2, 4 and 6 with underscores. For example, "t","p1","r9","s2" gives
      // "t_p1_r9_s2". A null element prints as "null".
      String extString = args[0] + "_"
              + args[2] + "_"
              + args[4] + "_"
              + args[6];
      // Same as ext plus element 11, for example "t_p1_r9_s2_acc".
      String ext2String = args[0] + "_"
              + args[2] + "_"
              + args[4] + "_"
              + args[6] + "_"
              + args[11];

      // Integer division. A total of 499 cents gives 49, and 600 gives 60.
      int count = total / 10;
      setTotal(total);
      setItemName("钻石");
      setCount(count);
      setDesc("购买" + count + "钻石");
      setExt(extString);
      setExt2(ext2String);
      Log.i(TAG, "ext2:" + ext2String);

    } else if (Platform.GAME_TYPE == 2) {
      // Type 2 keeps the price at index 6, for example "6.00" gives 600. It sets no item name,
      // count or description.
      int total = Math.round(Float.parseFloat((String) args[6]) * 100);
      // Builds element 2, the literal "-10", element 4 and element 5. For example, "p","s1","acc"
      // gives "p_-10_s1_acc".
      String extString = args[2] + "_"
              + "-10_"
              + args[4] + "_"
              + args[5];

      setTotal(total);
      this.accName = (String) args[5];
      this.serverid = (String) args[4];
      setExt(extString);
    } else if (Platform.GAME_TYPE == 4) {
      // Type 4 needs at least 18 elements, indexes 0–17.
      this.appid = (String) args[0];
      this.version = (String) args[1];
      this.model = (String) args[2];
      this.serverid = (String) args[3];
      this.jiaosePK = (String) args[4];
      this.jiaoseName = (String) args[5];

      this.title = (String) args[6];
      this.productid = (String) args[7];
      this.agent = (String) args[8];
      this.channel = (String) args[9];

      this.os = (String) args[10];
      this.money = (String) args[11];
      this.basePrice = (String) args[12];
      this.num = (String) args[13];
      this.appkey = (String) args[14];
      this.preOrder = (String) args[15];
      extra = (String) args[16];
      order = (String) args[17];

      // money "6" gives a total of 600. A null or non-numeric money throws here.
      float total = Float.parseFloat(money);

      setTotal(Math.round(total * 100));
      // The title doubles as the item name, and preOrder becomes the ext value.
      this.itemName = this.title;
      setExt(preOrder);
      setDesc("购买游戏道具");

    }
  }

  /**
   * Reached only for type 1 with at least 16 elements, so indexes 14 and 15 exist. The first 13
   * fields and the ext values are built exactly as in the short layout.
   */
  private void newPayArgs() {
    payToken = (String) args[0];
    order = (String) args[1];
    productid = (String) args[2];
    price = (String) args[3];
    jiaosePK = (String) args[4];
    jiaoseName = (String) args[5];
    serverid = (String) args[6];
    servername = (String) args[7];
    model = (String) args[8];
    basePrice = (String) args[9];
    num = (String) args[10];
    accName = (String) args[11];
    appkey = (String) args[12];
    int total = Math.round(Float.parseFloat(price) * 100);
    String extString = args[0] + "_"
            + args[2] + "_"
            + args[4] + "_"
            + args[6];
    String ext2String = args[0] + "_"
            + args[2] + "_"
            + args[4] + "_"
            + args[6] + "_"
            + args[11];

    int count = total / 10;
    setTotal(total);
    setItemName("钻石");
    setCount(count);
    setDesc("购买" + count + "钻石");
    setExt(extString);
    setExt2(ext2String);

    // 第三方订单号
    this.thirdOrder = String.valueOf(args[14]);
    // Replaces the accName already taken from element 11.
    this.accName = String.valueOf(args[15]);

    // Overwrites the count-based description set a few lines above.
    setDesc("购买游戏道具");
    setProductName("游戏道具");
  }

  public String getProductName() {
    return productName;
  }

  public void setProductName(String productName) {
    this.productName = productName;
  }

  public String getThirdOrder() {
    return thirdOrder;
  }

  /**
   * Private because only parsing sets the third-party order number.
   */
  private void setThirdOrder(String thirdOrder) {
    this.thirdOrder = thirdOrder;
  }
}
