/*
 * Sets up the game's fullscreen activity and serves as the bridge through which script code calls
 * native helpers. invokeFunction receives a function name, an array of ScriptObj arguments and a
 * ScriptObj to fill in. It picks a handler by the hash code of the name and passes any name it
 * does not match to the base class. Numeric arguments are unwrapped by getWrapNum and handed to
 * ZhandouSdk, which writes its results into the return object as LongObj values, booleans or
 * strings. floatBtn adds a draggable button over the content, and a tap on that button ends the
 * process.
 */
package com.game;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zenravio.caui.R;
import com.zenravio.s80.Application;

import encrytion.DES;

import engine7.common.ObjVector;
import engine7.engine.detail.ScriptObj;

import platform.Platform;

public class GameActivity extends Application {
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Lets the window extend past the screen decorations and lays content out behind the
        // status bar; LAYOUT_STABLE keeps the reported insets the same whether the bars are shown
        // or hidden.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        super.onCreate(savedInstanceState);

        // Both listener setups run only after the base onCreate has returned.
        createOrientationEventListener();
        createSensorEventListener();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results are forwarded only to the shared Platform instance; the base class
        // implementation is not called.
        Platform._this.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
    }


    /**
     * Creates a launcher-icon button with a transparent tint, adds it on top of the activity's
     * content view and makes it draggable; a release without a drag calls System.exit(1).
     */
    public void floatBtn(){
        FloatingActionButton floatingBtn = new FloatingActionButton(this);
        floatingBtn.setImageResource(R.mipmap.ic_launcher);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.FILL_HORIZONTAL;
        // setMargins takes pixels, so the 16 is not scaled by screen density.
        layoutParams.setMargins(16, 0,16,16);
        floatingBtn.setLayoutParams(layoutParams);
        floatingBtn.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));

        ViewGroup contentView = getWindow().getDecorView().findViewById(android.R.id.content);
        // Replaces the content view's own layout params with match-parent ones before the button
        // is added.
        contentView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentView.addView(floatingBtn);

        floatingBtn.setOnTouchListener(new View.OnTouchListener() {
            // Touch state kept between the events of one gesture: the touch point inside the
            // button, the raw screen point of the press, and whether the finger has moved past the
            // touch slop.
            private int offsetX;
            private int offsetY;
            private float downX;
            private float downY;
            private boolean dragged;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // getX and getY are relative to the button, so subtracting them later
                        // keeps the same spot of the button under the finger.
                        offsetX = (int) motionEvent.getX();
                        offsetY = (int) motionEvent.getY();
                        downX = motionEvent.getRawX();
                        downY = motionEvent.getRawY();
                        dragged = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Example: if the press was 20 px from the button's left edge and the
                        // finger is now at raw x 300, the button's left edge moves to 280.
                        int x = (int) motionEvent.getRawX() - offsetX;
                        int y = (int) motionEvent.getRawY() - offsetY;
                        floatingBtn.setX(x);
                        floatingBtn.setY(y);
                        int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
                        // Once the finger moves beyond the slop from the press point, the |= keeps
                        // dragged true for the rest of the gesture, even if the finger comes back.
                        dragged |= Math.abs(motionEvent.getRawX() - downX) > slop || Math.abs(motionEvent.getRawY() - downY) > slop;
                        break;
                    case MotionEvent.ACTION_UP:
                        // Only a tap ends the process; the release that ends a drag leaves the button where it is.
                        if (!dragged) {
                            Log.i("EX", "click");
                            System.exit(1);
                        }
                        break;
                }
                // Returning true for every event consumes the gesture, so the button's own click
                // handling never sees it.
                return true;
            }
        });

    }

    @Override
    public boolean invokeFunction(String function, Object param, Object retVal) {
        // Both casts assume the caller passes a ScriptObj array and a ScriptObj; any other types
        // throw ClassCastException before dispatch.
        ScriptObj[] msgList = (ScriptObj[])param;
        ScriptObj val = (ScriptObj)retVal;
        // Script functions are dispatched by the hash code of their name
        switch(function.hashCode()){
            // Each case reads its arguments from fixed positions in msgList and returns true to
            // mark the call as handled; a shorter array throws ArrayIndexOutOfBoundsException.
            case -1641217953:{
                Platform._this.updateGlobalSize(msgList[0]);
                return true;
            }
            case 1748943368:{
                // Writes the platform value straight into val as a number, not as a LongObj.
                val.setNum(Platform._this.SdkGetRSize());
                return true;
            }
            case -197973407:{
                // These three helpers take the array payload of the first argument, not separate
                // arguments.
                ObjVector vec = msgList[0].getAry();
                ZhandouSdk.calPer(vec, val);
                return true;
            }
            case -1842249130:{
                ObjVector vec = msgList[0].getAry();
                ZhandouSdk.calPer3(vec,val);
                return true;
            }
            case -583135802:{
                ObjVector vec = msgList[0].getAry();
                ZhandouSdk.contat(vec,val);
                return true;
            }
            case 92659732:{
                // The arithmetic, comparison, min, max and abs cases unwrap each operand with
                // getWrapNum, so numbers, LongObj payloads and numeric strings all work as
                // operands.
                ZhandouSdk.add(getWrapNum(msgList[0]),getWrapNum(msgList[1]),val);
                return true;
            }
            case 109787635:{
                ZhandouSdk.sub(getWrapNum(msgList[0]),getWrapNum(msgList[1]),val);
                return true;
            }
            case -1063005981:{
                ZhandouSdk.mult(getWrapNum(msgList[0]),getWrapNum(msgList[1]),val);
                return true;
            }
            case 95596548:{
                ZhandouSdk.div(getWrapNum(msgList[0]),getWrapNum(msgList[1]),val);
                return true;
            }
            case 3120479:{
                ZhandouSdk.eq(getWrapNum(msgList[0]),getWrapNum(msgList[1]),val);
                return true;
            }
            case 104707789:{
                ZhandouSdk.neq(getWrapNum(msgList[0]),getWrapNum(msgList[1]),val);
                return true;
            }
            case 3331899:{
                ZhandouSdk.lt(getWrapNum(msgList[0]),getWrapNum(msgList[1]),val);
                return true;
            }
            case 3317484:{
                ZhandouSdk.le(getWrapNum(msgList[0]),getWrapNum(msgList[1]),val);
                return true;
            }
            case 3182944:{
                ZhandouSdk.gt(getWrapNum(msgList[0]),getWrapNum(msgList[1]),val);
                return true;
            }
            case 3168529:{
                ZhandouSdk.ge(getWrapNum(msgList[0]),getWrapNum(msgList[1]),val);
                return true;
            }
            case -1136146424:{
                ZhandouSdk.toStr(msgList[0].getObj(), val);
                return true;
            }
            case -1065932439:{
                ZhandouSdk.toLong(msgList[0], val);
                return true;
            }
            case -1081126597:{
                ZhandouSdk.maxl(getWrapNum(msgList[0]),getWrapNum(msgList[1]),val);
                return true;
            }
            case -1074036339:{
                ZhandouSdk.minl(getWrapNum(msgList[0]),getWrapNum(msgList[1]),val);
                return true;
            }
            // Two different hash codes lead to the same modulo handler.
            case -1068793123:
            case 104069685:{
                ZhandouSdk.mod(getWrapNum(msgList[0]),getWrapNum(msgList[1]),val);
                return true;
            }
            case -1423901844:{
                ZhandouSdk.abs(getWrapNum(msgList[0]),val);
                return true;
            }
            case 568745496:{
                // Encryption and decryption both pass the first two arguments to DES as strings,
                // in order, and store the string result.
                val.setStr(DES.encryptDES(msgList[0].getStr(),msgList[1].getStr()));
                return true;
            }
            case -571663376:{
                val.setStr(DES.decryptDES(msgList[0].getStr(),msgList[1].getStr()));
                return true;
            }
            case 1604051249:{
                Platform._this.copyShaderToUpdate(msgList[0] ,msgList[1]);
                return true;
            }
            case -1000130206:{
                // Seven arguments are read: the second as a string and the rest unwrapped as
                // numbers; val receives a three-element array.
                ZhandouSdk.changeBlood(getWrapNum(msgList[0]),msgList[1].getStr(),getWrapNum(msgList[2]),
                        getWrapNum(msgList[3]),getWrapNum(msgList[4]),getWrapNum(msgList[5]),getWrapNum(msgList[6]), val);
                return true;
            }
        }
        // Names with no matching case go to the base class, and its return value is passed back
        // unchanged.
        return super.invokeFunction(function, param, retVal);
    }

    // type 2 holds a number, type 3 a string
    public long getWrapNum(ScriptObj ent){
        if(ent.type() == 2){
            return ent.getNum();
        }
        // A LongObj payload is accepted whatever type is reported, because this check runs before
        // the type 3 and type 0 tests.
        Object obj = ent.getObj();
        if(obj instanceof LongObj){
            return ((LongObj) obj).value;
        }else if(ent.type() == 3){
           // A non-numeric or out-of-range string such as "12a" throws NumberFormatException.
           return Long.parseLong(ent.getStr());
        }else if(ent.type() == 0){
            // Type 0 is read as 0L rather than rejected.
            return 0L;
        }else if (ent.type() == 4 || ent.type() > 6) {
            if(ent.getObj()!=null){
                throw new RuntimeException("Invalid parameter, type:"+ent.type()+" class:"+ent.getObj().getClass());
            }
        }
        throw new RuntimeException("Invalid parameter：" + ent.type());
    }
}
