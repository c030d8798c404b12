/*
 * Engine application hooks that set GsConfig numbers and hand out the game manager. initMoudle
 * sets Agent and Channel, and getAdaManager sets Quality and OS before building a GameManager.
 * invokeFunction answers named calls by writing a fixed value, or the result of getUniqueID, into
 * a ScriptObj.
 */
package emulator;

import engine7.adapter.AdaApplication;
import engine7.adapter.AdaContext;
import engine7.adapter.AdaManager;
import engine7.engine.GsConfig;
import engine7.engine.detail.ScriptObj;
import engine7.extend.ScriptDataStore;
import engine7.game.GameManager;

import java.util.UUID;

public class Emulator extends AdaApplication 
{
	@Override
	public AdaManager getAdaManager(AdaContext adaContext) 
	{
		GsConfig.setNumber( "Quality", 2 );
		GsConfig.setNumber( "OS", 0 );
		return new GameManager(this,adaContext);
	}
	
	/**
	 * Returns a fresh random UUID, saved under "id", when the select call reports false; otherwise
	 * it loads the store and returns the saved "id" value. Any exception gives an empty string.
	 */
	public String getUniqueID() 
	{
		try
		{
			if(!ScriptDataStore.select("unqueid"))
			{
				String id = UUID.randomUUID().toString();
				ScriptDataStore.setValue("id",new ScriptObj(id));
				ScriptDataStore.save();
				return id;
			}
			ScriptDataStore.load();
			return ScriptDataStore.getValue("id").getStr();
		}
		catch(Exception e)
		{
			return "";
		}
	}

	@Override
	public void initMoudle() 
	{
		GsConfig.setNumber( "Agent", 500 );
		GsConfig.setNumber( "Channel", 1 );		
	}

	@Override
	public boolean invokeFunction(String name,Object args,Object result)
	{
		// result must be a ScriptObj, which receives the value. False means the name was not
		// handled.
		ScriptObj r = (ScriptObj)result;
		// Dispatches on the hash code of the function name only
		switch(name.hashCode())
		{
		case -1626702538:
			r.setNum(2);
			return true;
		case -1257113030:
			r.setNum(2);
			return true;
		case -849777381:
			r.setStr("");
			return true;
		case -542156326:
			r.set(null);
			return true;
		case -65120089:
			break;
		case 44414001:
			r.setNum(999);
			break;
		case 472058909:
			r.setStr("00000000-0000-0000-0000-000000000000");
			return true;
		case 491580797:
			r.setStr(getUniqueID());
			return true;
		case 1958493066:
			r.setStr("00-00-00-00-00-00");
			return true;
		default:
			return false;
		}
		// Only the two cases that break reach this line, and both count as handled: one leaves the
		// result untouched and the other holds 999.
		return true;
	}
}
