/*
 * Implements the script-callable helpers as static methods that compute on long values and write
 * the result into the caller's ScriptObj. Arithmetic, min, max, abs and percentage results are
 * stored as LongObj objects, comparisons as booleans, and text conversions as strings. changeBlood
 * applies a damage or healing amount with percentage modifiers. It returns the new value, the
 * applied change and a log line as an array. No method keeps state between calls.
 */
package com.game;

import engine7.common.ObjVector;
import engine7.engine.detail.ScriptObj;

public class ZhandouSdk {
    /**
     * Stores a*b/100 as a LongObj; for example, 250 and 40 give 10000/100 = 100, and the division
     * truncates toward zero.
     */
    public static void calPer(ObjVector vec, ScriptObj val){
        ScriptObj obj1 = (ScriptObj) vec.get(0);
        ScriptObj obj2 = (ScriptObj) vec.get(1);
        long ret = (long)obj1.getNum()*obj2.getNum()/100L;
        val.setObj(LongObj.create(ret));
    }

    /**
     * Works like calPer but divides by the third element: 7, 10 and 3 give 70/3 = 23, and a zero
     * divisor throws ArithmeticException.
     */
    public static void calPer3(ObjVector vec, ScriptObj val){
        ScriptObj obj1 = (ScriptObj) vec.get(0);
        ScriptObj obj2 = (ScriptObj) vec.get(1);
        ScriptObj obj3 = (ScriptObj) vec.get(2);
        long ret = (long)obj1.getNum()*obj2.getNum()/obj3.getNum();
        val.setObj(LongObj.create(ret));
    }

    public static void add(long o1,long o2,ScriptObj val){
        val.setObj(LongObj.create(o1 + o2));
    }

    public static void sub(long o1,long o2,ScriptObj val){
        val.setObj(LongObj.create(o1 - o2));
    }

    public static void mult(long o1,long o2,ScriptObj val){
        // Overflow wraps around without an error.
        val.setObj(LongObj.create(o1 * o2));
    }

    /**
     * A zero divisor is rejected with IllegalArgumentException before the division; results
     * truncate toward zero, so -7 / 2 gives -3.
     */
    public static void div(long o1,long o2,ScriptObj val){
        if (o2 == 0) {
            throw new IllegalArgumentException("Division by zero is not allowed.");
        }
        val.setObj(LongObj.create(o1 / o2));
    }

    public static void eq(long o1,long o2,ScriptObj val){
        val.setBol(o1 == o2);
    }

    public static void neq(long o1,long o2,ScriptObj val){
        val.setBol(o1 != o2);
    }

    public static void lt(long o1,long o2,ScriptObj val){
        val.setBol(o1 < o2);
    }

    public static void le(long o1,long o2,ScriptObj val){
        val.setBol(o1 <= o2);
    }

    public static void gt(long o1,long o2,ScriptObj val){
        val.setBol(o1 > o2);
    }

    public static void ge(long o1,long o2,ScriptObj val){
        val.setBol(o1 >= o2);
    }

    public static void toStr(Object obj, ScriptObj val){
        val.setStr(String.valueOf(obj));
    }

    /**
     * Types 2 and 3 and LongObj payloads are copied into a new LongObj; for any other input, val
     * is left unchanged.
     */
    public static void toLong(ScriptObj obj, ScriptObj val){
        if(obj.type() == 2) {
            val.setObj(LongObj.create(obj.getNum()));
        }else if(obj.type() == 3) {
            val.setObj(LongObj.create(Long.parseLong(obj.getStr())));
        }else if(obj.getObj() instanceof LongObj){
            val.setObj(LongObj.create((((LongObj) obj.getObj()).value)));
        }
    }

    public static void maxl(long obj1, long obj2, ScriptObj val){
        val.setObj(LongObj.create(Math.max(obj1,obj2)));
    }

    public static void minl(long obj1, long obj2, ScriptObj val){
        val.setObj(LongObj.create(Math.min(obj1,obj2)));
    }

    /**
     * A zero divisor throws ArithmeticException from %; the result takes the sign of the dividend,
     * so -7 % 3 gives -1.
     */
    public static void mod(long obj1, long obj2, ScriptObj val){
        val.setObj(LongObj.create(obj1%obj2));
    }

    public static void abs(long obj, ScriptObj val){
        val.setObj(LongObj.create(Math.abs(obj)));
    }

    /**
     * Types 2 and 3 append their number or string, and types 4 and above 6 append their object's
     * text; other types add nothing, so 1, "a" and a type 0 value give "1a".
     */
    public static void contat(ObjVector list,ScriptObj val){
        StringBuilder sb = new StringBuilder();
        for(int i=0; i<list.size(); i++){
            ScriptObj obj = (ScriptObj) list.get(i);
            int vt = obj.type();
            if(vt == 2){
                sb.append(obj.getNum());
            }else if(vt == 3){
                sb.append(obj.getStr());
            }else if(vt == 4 || vt > 6) {
                sb.append(String.valueOf(obj.getObj()));
            }
        }
        val.setStr(sb.toString());
    }

    /**
     * isAlive is used as the current value and totalHurt as the signed change, negative for
     * damage; defPer, jinliaoBuff and valueZhiliao are hundredths of a percent, so 2000 means 20%.
     */
    public static void changeBlood(long isAlive,String curuLog,long totalHurt,long defPer,long jinliaoBuff
            ,long valueZhiliao,long maxBlood, ScriptObj val){
        StringBuilder sb = new StringBuilder();
        sb.append("【"+curuLog+"】当前血量："+isAlive);
        long ret;
        if(totalHurt < 0) {
            sb.append(",掉血"+totalHurt);
            // Below -10,000,000 the amount is divided by 100 before the multiply, which keeps the
            // product in range; smaller amounts are divided by 10 twice, which keeps one more
            // digit.
            if(totalHurt < -10000000L){
                ret = (totalHurt/100L)*(100L+(defPer/100L));
                if(ret > 0){
                    ret = totalHurt;//避免越过临界点
                }
            }else{
                // Example: totalHurt -1000 and defPer 2000 give (-100*120)/10 = -1200; with
                // isAlive 5000 the new value is 3800, and it never drops below 0.
                ret = ((totalHurt/10L)*(100L+(defPer/100L)))/10L;
            }
            totalHurt = ret;
            ret = Math.max(0,isAlive+ret);
        }else{
            sb.append(",恢复"+totalHurt);
            if(totalHurt > 10000000L){
                // The healing factor is 100 minus the buff percent, floored at 0, so a jinliaoBuff
                // of 10000 or more blocks all healing.
                ret =(totalHurt/100L)*Math.max(100L-(jinliaoBuff/100L),0);
            }else{
                ret = ((totalHurt/10L)*Math.max(100L-(jinliaoBuff/100L),0))/10L;
            }

            // Example: a heal of 1000 with jinliaoBuff 3000 gives (100*70)/10 = 700, then
            // valueZhiliao 5000 gives (70*150)/10 = 1050, which is then capped at maxBlood; heals
            // under 10 round down to 0.
            ret = ((ret/10L)*(100L+(valueZhiliao/100L)))/10L;
            if(jinliaoBuff > 0){
                sb.append("。触发禁疗buff,buff总数值"+jinliaoBuff+",实际恢复："+ret);
            }

            totalHurt = ret;
            ret = Math.min(maxBlood, isAlive+ret);
        }

        // The array holds the new value, the applied change and the log text, in that order.
        ObjVector objVector = new ObjVector();
        ScriptObj ret1 = new ScriptObj();
        ret1.setObj(LongObj.create(ret));

        objVector.append(ret1);

        ScriptObj ret2 =  new ScriptObj();
        ret2.setObj(LongObj.create(totalHurt));
        objVector.append(ret2);

        objVector.append(new ScriptObj(sb.toString()));

        val.setAry(objVector);
    }
}
