/*
 * Holds one dynamically typed script value as a type tag plus two slots: num carries booleans (0
 * or 1), integers and, for arrays, a binding slot, while value carries strings, host objects,
 * element vectors or a referenced ScriptObj. Setters switch the tag and reset the slot the new
 * type does not use. Several array operations quietly turn a non-array into an empty array first.
 * oper_one and oper_two apply the operator codes named in operatorSymbol and write the result into
 * the left operand in place.
 */
package engine7.engine.detail;

import engine7.common.Hasher;
import engine7.common.ObjVector;
import engine7.engine.ErrorCodeException;

public final class ScriptObj
{	public Object value;
	/**
	 * Boolean as 0/1, integer value, or for arrays the stack slot of the bound NameIndex, where -1
	 * means none is bound.
	 */
	public int      num;
	/**
	 * Tags 0x00 to 0x06, in the order named by typeOf.
	 */
	public int      type;

	public int type(){return this.type;}

	/**
	 * Any tag outside 0x00 to 0x06 also reports "object".
	 */
	public String typeOf()
	{	switch(this.type)
		{	case 0x00:return "null";
			case 0x01:return "boolean";
			case 0x02:return "number";
			case 0x03:return "string";
			case 0x04:return "object";
			case 0x05:return "arrays";
			case 0x06:return "refers";
		}
		return "object";
	}

	public ScriptObj(){}

	public ScriptObj(boolean n){this.setBol(n);}

	public ScriptObj(int n){this.setNum(n);}

	public ScriptObj(String s){this.setStr(s);}

	public ScriptObj(ObjVector a){this.setAry(a);}

	public ScriptObj(ScriptObj a){this.set(a);}

	public void clear(){this.type = 0x00;this.num=0;this.value = null;}

	public void setBol(boolean n)
	{	if(this.type!=0x01){this.type = 0x01;this.value    = null;}
		this.num    = n?0x01:0x00;
	}
	/**
	 * Null counts as false, so an unset variable can be tested. Any other non-boolean, even the
	 * number 1, throws code 2.
	 */
	public boolean checkBol()
	{	if(this.type==0x01){return this.num!=0;}
		if(this.type!=0x00)throw new ErrorCodeException(2,"Condition not boolean");
		return false;
	}

	/**
	 * Unlike checkBol this never throws, and any non-boolean gives false.
	 */
	public boolean getBol(){return (this.type == 0x01)&&(this.num != 0);}

	public void setNum(int n)
	{	if(this.type!=0x02){this.type = 0x02;this.value    = null;}
		this.num   = n;
	}
	public int    getNum(){return this.num;}

	public void setStr(String v)
	{	if(v==null){this.clear();return;}
		if(this.type!=0x03){this.type = 0x03;this.num=0;}
		this.value = v;
	}
	public String getStr(){return (String)this.value;}

	public void setObj(Object v)
	{	if(v==null){this.clear();return;}
		if(this.type!=0x04){this.type = 0x04;this.num=0;}
		this.value  = v;
	}
	public Object getObj(){return this.value;}

	public void setAry(ObjVector v)
	{	if(v==null){this.clear();return;}
		if(this.type!=0x05){this.type = 0x05;this.num=-1;}
		this.value = v;
	}

	/**
	 * Reading as an array replaces any other value with a new empty, unbound array. This changes
	 * the object even when the caller only wanted to look.
	 */
	public ObjVector getAry()
	{	if(this.type!=0x05)
		{	this.type  = 0x05;
			this.value = new ObjVector();
			this.num      = -1;
		}
		return (ObjVector)this.value;
	}

	public void setRef(ScriptObj v)
	{	// A reference to a reference is collapsed to its target, so chains stay one level deep.
		// The self check runs after collapsing, so a reference back to this object is also
		// rejected. Both run before the type changes, so v is read as it was given.
		if(v.type  == 0x06)v = (ScriptObj)v.value;
		if(v==this)throw new ErrorCodeException(4,"Self refer error");
		if(this.type!=0x06){this.type = 0x06;this.num   = 0;}
		this.value = v;
	}
	/**
	 * Non-references return themselves, so callers can dereference any value the same way.
	 */
	public ScriptObj getRef()
	{	if(this.type==0x06)return (ScriptObj)this.value;
		return this;
	}

	/**
	 * Only the value reference is copied, so arrays and host objects end up shared between the two
	 * ScriptObjs.
	 */
	public void set(ScriptObj n)
	{	if(n==null)this.clear();
		else
		{	this.type = n.type;
			this.num   = n.num;
			this.value = n.value;
		}
	}

	// op: operator code, as mapped in operatorSymbol
	public void oper_one(int op)
	{	switch(op)
		{	case 10:
			{	if(this.type==0x01){this.num = (this.num!=0)?0x00:0x01;return;}
				if(this.type==0x00){this.type = 0x01;this.num = 0x01;return;}
				break;
			}
			case 15:if(this.type==0x02){this.num = -this.num;return;}
		}
		throw new ErrorCodeException(3,"Invalid operation "+operatorSymbol(op));
	}

	// op: operator code, as mapped in operatorSymbol
	public void oper_two(ScriptObj b,int op)
	{	int P;
		if(this.type==0x01&&b.type==0x01)
		{	switch(op)
			{	case 8:{this.num = ((this.num!=0x00)||(b.num!=0x00))?1:0;return;}
				case 9:{this.num = ((this.num!=0x00)&&(b.num!=0x00))?1:0;return;}
			}
		}
		if(this.type==0x02&&b.type==0x02)
		{	switch(op)
			{	case 2:{this.type = 0x01;this.num  = (this.num > b.num)?1:0;return;}
				case 3:{this.type = 0x01;this.num  = (this.num < b.num)?1:0;return;}
				case 5:{this.type = 0x01;this.num  = (this.num <=b.num)?1:0;return;}
				case 6:{this.type = 0x01;this.num  = (this.num >=b.num)?1:0;return;}
				case 11:{this.num += b.num;return;}
				case 12:{this.num -= b.num;return;}
				case 13:{this.num *= b.num;return;}
				case 14:{this.num /= b.num;return;}
				case 16:{this.num %= b.num;return;}
				case 17:{this.num |= b.num;return;}
				case 18:{this.num &= b.num;return;}
				case 19:{this.num <<= b.num;return;}
				case 20:{this.num >>= b.num;return;}
			}
		}
		// Equality needs matching tags, so the number 3 == "3" gives false. Two nulls are equal.
		// Strings, objects and arrays compare with value.equals.
		if(op==4||op==7)
		{	if(this.type==b.type)
			{	if(this.type!=0x00)
				{	if((this.type==0x01)||(this.type==0x02))
					{	P = (this.num==b.num)?1:0;
					}
					else
					{	P = this.value.equals(b.value)?1:0;
					}
				}
				else
				{	P = 1;
				}
			}
			else
			{	P = 0;
			}
			if(op==7)P = 0x01-P;
			this.type = 0x01;
			this.num  = P;
			return;
		}
		// With null on the left, arithmetic and || take the right operand as is, so null + 5 gives
		// 5. Comparisons and && give false.
		if(this.type==0x00)
		{	switch(op)
			{	case 8:
				case 11:
				case 12:
				case 13:
				case 14:
				case 16:this.set(b);return;
				case 2:
				case 3:
				case 5:
				case 6:
				case 9:this.setBol(false);return;
			}
		}
		// With null on the right, comparisons and && give false. Every other code leaves this
		// unchanged, so 5 + null stays 5.
		if(b.type==0x00)
		{	switch(op)
			{	case 2:
				case 3:
				case 5:
				case 6:
				case 9:this.setBol(false);return;
			}
			return;
		}
		else if(op==11){this.setStr(this.toString()+b.toString());return;}
		throw new ErrorCodeException(3,"Invalid operation: "+typeOf()+" "+operatorSymbol(op)+" "+b.typeOf());
	}

	/**
	 * Strings give their character count and arrays their element count. Numbers go through
	 * Hasher.lengthOf, and every other type gives 0.
	 */
	public int length()
	{	int R;
		switch(this.type)
		{	case 0x03:R = ((String)this.value).length();break;
			case 0x02:R = Hasher.lengthOf(this.num);break;
			case 0x05:R = ((ObjVector)this.value).size();break;
			default :R = 0;
		}
		return R;
	}

	/**
	 * Elements are joined with commas and no spaces. Nested arrays recurse through toString.
	 */
	public final String arrayString()
	{	StringBuffer sb = new StringBuffer();
		sb.append('[');
		ObjVector a = (ObjVector)this.value;
		int len = a.size();
		for(int n=0;n<len;n++)
		{	sb.append(a.get(n).toString());
			if(n<(len-1))sb.append(',');
		}
		sb.append(']');
		return sb.toString();
	}

	@Override
	public String toString()
	{	String R=null;
		switch(this.type)
		{	case 0x00:R = "jsnull";break;
			case 0x01:R = (this.num==0)?"false":"true";break;
			case 0x02:R = String.valueOf(this.num);break;
			case 0x05:R = arrayString();break;
			// Strings, host objects and references print value.toString(), so a reference prints
			// its target.
			default :R = this.value.toString();
		}
		return R;
	}

	/**
	 * A copy of n is stored at index a.num, but n itself is returned, not the stored copy.
	 */
	public ScriptObj insert(ScriptObj a,ScriptObj n)
	{	if(this.type!=0x05)
		{	this.type = 0x05;
			this.num   = -1;
			this.value = new ObjVector();
		}
		((ObjVector)this.value).insert(a.num,new ScriptObj(n));
		return n;
	}

	public ScriptObj append(ScriptObj n)
	{	if(this.type!=0x05)
		{	this.type = 0x05;
			this.num   = -1;
			this.value = new ObjVector();
		}
		((ObjVector)this.value).append(new ScriptObj(n));
		return n;
	}

	public ScriptObj remove(ScriptObj a)
	{	if(this.type==0x05)return (ScriptObj)((ObjVector)this.value).remove(a.num);
		return null;
	}

	/**
	 * Writing past the end first pads with null entries. With size 2 and a.num 4, the loop runs
	 * for i = 2, 1, 0, giving size 5 so index 4 exists. With a.num 1 it does not run.
	 */
	public void setAry(ScriptObj a,ScriptObj n)
	{	if(this.type!=0x05)
		{	this.type   = 0x05;
			this.num   = -1;
			this.value = new ObjVector();
		}
		ObjVector ary = (ObjVector)this.value;
		for(int i=a.num-ary.size();i>=0;i--)ary.append(new ScriptObj());
		((ScriptObj)(ary.get(a.num))).set(n);
	}

	/**
	 * A string key is mapped to an index by name. Any other key uses its num. Non-arrays and
	 * indexes at or past the end give null.
	 */
	public ScriptObj getAry(ScriptObj n,ObjVector stack)
	{	if(this.type!=0x05)return null;
		ObjVector   ary = (ObjVector)this.value;
		int  R = 0;
		// A string key is looked up by name in the NameIndex bound through bindMap. A num of
		// -1 means no struct is bound, so name lookup throws.
		if(n.type==0x03)
		{	if(this.num<0)throw new ErrorCodeException(4,"No yet bind struct :"+n.getStr());
			R = ((NameIndex)stack.get(this.num)).findIndex((String)n.value);
		}
		else R = n.num;
		if(R>=ary.size())return null;
		return (ScriptObj)ary.get(R);
	}

	/**
	 * Stores the NameIndex slot even when the value is already an array, so the existing elements
	 * keep their positions.
	 */
	public void bindMap(int n)
	{	if(this.type!=0x05)
		{	this.type = 0x05;
			this.value= new ObjVector();
		}
		this.num= n;
	}

	/**
	 * Matches equals: booleans and numbers hash their num, and other non-null types hash value.
	 */
	@Override
	public int hashCode()
	{	int hash;
		switch(this.type)
		{	case 0x00: hash = 0x00;break;
			case 0x01: hash = this.num;break;
			case 0x02: hash = this.num;break;
			default  : hash = this.value.hashCode();
		}
		return hash;
	}

	@Override
	public boolean equals(Object o)
	{	if(this == o)return true;
		if(!(o instanceof ScriptObj))return false;
		ScriptObj a = (ScriptObj)o;
		if(this.type!=a.type)return false;
		switch(this.type)
		{	case 0x00:return true;
			case 0x01:
			case 0x02:return this.num == a.num;
			default :return this.value.equals(a.value);
		}
	}

	/**
	 * Codes 12 and 15 both print "-": 12 is binary subtraction in oper_two and 15 is negation in
	 * oper_one.
	 */
	public static String operatorSymbol(int op)
	{	String R;
		switch(op)
		{	case 10 :R = "!";break;
			case 12 :
			case 15 :R = "-";break;
			case 2 :R = ">";break;
			case 3 :R = "<";break;
			case 5 :R = "<=";break;
			case 6 :R = ">=";break;
			case 9 :R = "&&";break;
			case 8 :R = "||";break;
			case 11:R = "+";break;
			case 13 :R = "*";break;
			case 14 :R = "/";break;
			case 16 :R = "%";break;
			case 18 :R = "&";break;
			case 17 :R = "|";break;
			case 4:R = "==";break;
			case 7:R = "!=";break;
			case 19:R = "<<";break;
			case 20:R = ">>";break;
			default:R = "unknow";break;
		}
		return R;
	}
}
