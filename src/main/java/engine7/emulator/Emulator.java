/*
 * Supplies the engine's platform hooks for an emulated device. It sets a few config globals,
 * builds the GameManager, and keeps an install ID in the script data store. It also answers a
 * fixed set of script function calls, keyed by name hash, with constant values.
 */
package engine7.emulator;

import engine7.adapter.AdaApplication;
import engine7.adapter.AdaContext;
import engine7.adapter.AdaManager;
import engine7.engine.GsConfig;
import engine7.engine.detail.ScriptObj;
import engine7.extend.ScriptDataStore;
import engine7.game.GameManager;

import java.util.UUID;

public class Emulator extends AdaApplication {
  @Override
  public AdaManager getAdaManager(AdaContext context) {
    GsConfig.setNumber("Quality", 2);
    GsConfig.setNumber("OS", 0);
    return new GameManager(this, context);
  }

  /**
   * On first use a random UUID is made, stored under id and saved, then returned. On later calls
   * the store is loaded and id is read back. Any exception yields an empty string.
   */
  public String getUniqueID() {
    try {
      if (!ScriptDataStore.select("unqueid")) {
        String id = UUID.randomUUID().toString();
        ScriptDataStore.setValue("id", new ScriptObj(id));
        ScriptDataStore.save();
        return id;
      }
      ScriptDataStore.load();
      return ScriptDataStore.getValue("id").getStr();
    } catch (Exception x) {
      return "";
    }
  }

  /**
   * A case that ends in break still falls to the final return true, so it counts as handled.
   */
  @Override
  public boolean invokeFunction(String funcName, Object args, Object result) {
    // result must be a ScriptObj; the value is written into it. A false return means the name is
    // not handled here.
    ScriptObj ret = (ScriptObj)result;
    // cases are hash codes of script function names
    switch(funcName.hashCode()) {
      case -1626702538:
        ret.setNum(2);
        return true;
      case -1257113030:
        ret.setNum(2);
        return true;
      case -849777381:
        ret.setStr("");
        return true;
      case -542156326:
        ret.set(null);
        return true;
      // This case leaves result untouched but still reports the call as handled.
      case -65120089:
        break;
      // Sets 999, then falls to the final return true like the case above.
      case 44414001:
        ret.setNum(999);
        break;
      case 472058909:
        ret.setStr("00000000-0000-0000-0000-000000000000");
        return true;
      case 491580797:
        ret.setStr(getUniqueID());
        return true;
      case 1958493066:
        ret.setStr("00-00-00-00-00-00");
        return true;
      default:
        return false;
    }
    return true;
  }

  @Override
  public void initMoudle() {
    // Agent and Channel are set when the module initialises, separately from the values set in
    // getAdaManager.
    GsConfig.setNumber("Agent", 500);
    GsConfig.setNumber("Channel", 1);
  }
}
