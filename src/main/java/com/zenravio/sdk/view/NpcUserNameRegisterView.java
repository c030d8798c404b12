/*
 * Builds a username-and-password sign-up form inside a LoginActivity. Text watchers copy the three
 * fields into string fields on every edit and restyle the register button and the lock and eye
 * icons to match. A tap on the button runs do_register, which trims and checks the input locally,
 * shows a popup, fills Http_CA.params, and hands a runnable to runInSysThread. That runnable sends
 * message 2013 through MessageManager, and its callback closes the popup and then either calls
 * loginSuccessSocket or reports an error. Other taps move between views through ViewManager or
 * flip a password's visibility.
 */
package com.zenravio.sdk.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenravio.caui.R;
import com.zenravio.sdk.ViewManager;
import com.zenravio.sdk.caui.Http_CA;
import com.zenravio.sdk.manage.NPCSdkManager;
import com.zenravio.sdk.moudles.CAConstants;
import com.zenravio.sdk.ui.LoginActivity;
import com.zenravio.sdk.utils.LogUtil;
import com.zenravio.sdk.utils.RegUtil;

import platform.network.MessageCallback;
import platform.network.MessageManager;

public class NpcUserNameRegisterView extends FrameLayout implements View.OnClickListener{
	private static final String TAG = "SdkInvoker";
	View clickArea_back, clickArea_login, clickArea_pwd1, clickArea_pwd2, clickArea_register;
	EditText editText_name, editText_pwd1, editText_pwd2;
	Button button_register;
	TextView textView_login;
	ImageView imageView_pwd1, imageView_pwd2, imageView_user, imageView_lock1, imageView_lock2, imageView_close;

	private LoginActivity loginActivity;
	private ViewManager manager;
	/**
	 * Mirrors of the field text, rewritten by the watchers; they start empty so checkButtonState
	 * can run before any typing.
	 */
	String username = "", pwd1 = "", pwd2 = "";
	/**
	 * One visibility flag per password field, flipped by taps on its click area; true means
	 * masked.
	 */
	boolean pwd1_hide = true, pwd2_hide = true;
	TextView textView_mobileReg;
	/**
	 * Read once in init; the value "email" hides the mobile sign-up link and makes its tap a no-op
	 * in onClick.
	 */
	String accType = "";
	public NpcUserNameRegisterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	public NpcUserNameRegisterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public NpcUserNameRegisterView(Context context) {
		super(context);
		init();
	}

	public void init(){
		// The cast requires this view to be created with a LoginActivity as its context; any other
		// context throws ClassCastException here.
		loginActivity=(LoginActivity)this.getContext();
		manager=ViewManager.getInstance(loginActivity);
		LayoutInflater.from(this.getContext()).inflate(R.layout.npc_sdk_include_user_register, this);
		clickArea_back=this.findViewById(R.id.clickarea_uname_bakc);
		clickArea_login=this.findViewById(R.id.clickarea_uname_login);
		clickArea_register = this.findViewById(R.id.clickarea_uname_mreg);
		clickArea_pwd1=this.findViewById(R.id.clickarea_uname_pwd1);
		clickArea_pwd2=this.findViewById(R.id.clickarea_uname_pwd2);
		editText_name=this.findViewById(R.id.editText_uname_name);
		editText_pwd1=this.findViewById(R.id.editText_uname_pwd1);
		editText_pwd2=this.findViewById(R.id.editText_uname_pwd2);
		button_register=this.findViewById(R.id.button_uname_register);
		textView_login=this.findViewById(R.id.textView_uname_login);
		imageView_pwd1=this.findViewById(R.id.imageView_uanme_pwd1);
		imageView_pwd2=this.findViewById(R.id.imageView_uanme_pwd2);
		imageView_user = findViewById(R.id.imageView_uname_user);
		imageView_lock1 = findViewById(R.id.imageView_uname_lock1);
		imageView_lock2 = findViewById(R.id.imageView_uname_lock2);
		imageView_close = findViewById(R.id.image_ureg_close);
		imageView_close.setOnClickListener(this);
		textView_mobileReg = findViewById(R.id.textView_uname_mobileReg);
		// Both init and onClick test this value against "email", so the link's visibility and its
		// click handling stay in step.
		accType = CAConstants.getString(loginActivity, "reg_type", "string");
		if("email".equals(accType)){
			textView_mobileReg.setVisibility(GONE);
		}
		clickArea_back.setOnClickListener(this);
		clickArea_login.setOnClickListener(this);
		clickArea_register.setOnClickListener(this);
		clickArea_pwd1.setOnClickListener(this);
		clickArea_pwd2.setOnClickListener(this);
		button_register.setOnClickListener(this);
		
		// This drawable is replaced straight away by the checkButtonState call at the end of init.
		button_register.setBackgroundResource(R.drawable.npc_sdk_sdk_bg_btn_enter_disable);
		button_register.setTextColor(Color.parseColor("#FDFDFD"));
		String str_alreadyLogin=CAConstants.getString(loginActivity,"sdk_uname_login", "string");
		SpannableStringBuilder builder=new SpannableStringBuilder(str_alreadyLogin);
		ForegroundColorSpan colorSpan=new ForegroundColorSpan(Color.parseColor("#007AFF"));
		// Colors the characters at indexes 7 to 10 of the resource string, so that string must
		// hold at least 11 characters or setSpan throws.
		builder.setSpan(colorSpan, 7, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView_login.setText(builder);
		
		editText_name.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Reads the EditText rather than the Editable argument; both hold the same text
				// here.
				username = editText_name.getText().toString();
				checkButtonState();
				if(username.length() > 0)
					imageView_user.setImageResource(R.mipmap.username_1_icon);
				else
					imageView_user.setImageResource(R.mipmap.username_2_icon);
			}
		});
		editText_pwd1.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				pwd1 = editText_pwd1.getText().toString();
				checkButtonState();
				// Passes the current pwd1_hide flag, so typing keeps whatever visibility the user
				// last chose.
				checkPwdImageState(pwd1, pwd1_hide, imageView_pwd1, editText_pwd1);
				if(pwd1.length() > 0)
					imageView_lock1.setImageResource(R.mipmap.lock_circle_open_round);
				else
					imageView_lock1.setImageResource(R.mipmap.password_2_icon);
			}
		});
		editText_pwd2.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				pwd2 = editText_pwd2.getText().toString();
				checkButtonState();
				checkPwdImageState(pwd2, pwd2_hide, imageView_pwd2, editText_pwd2);
				if(pwd2.length() > 0)
					imageView_lock2.setImageResource(R.mipmap.lock_circle_open_round);
				else
					imageView_lock2.setImageResource(R.mipmap.password_2_icon);
			}
		});
		// Syncs the button style with the empty fields. The button stays clickable. Only its look
		// changes, and do_register repeats the emptiness check.
		checkButtonState();
	}
	
	/**
	 * Called from init and from each of the three watchers, so the button look always reflects the
	 * latest text.
	 */
	public void checkButtonState(){
		// Uses the untrimmed text, so a field holding only spaces still shows the active style.
		// do_register trims and then rejects it.
		if(pwd1.length() > 0 && pwd2.length() > 0 && username.length() > 0){
			button_register.setBackgroundResource(R.drawable.npc_sdk_btn_selector_v2);
			button_register.setTextColor(Color.parseColor("#FFFFFF"));
		}
		else{
			button_register.setBackgroundResource(R.drawable.npc_sdk_btn_selector_v2_disable);
			button_register.setTextColor(Color.parseColor("#FDFDFD"));
		}
	}
	/**
	 * hidden true means the password is hidden. The input type and the icon are reapplied on
	 * every keystroke and on every toggle, so both always follow the current flag.
	 */
	public void checkPwdImageState(String text, boolean hidden, ImageView img, EditText editText){
		if(hidden)
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		else
			editText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		// Picks one of four icons from two inputs. For example, typed text with hidden false gives
		// password_visable_icon, and empty text with hidden true gives passwoed_invisable_icon.
		if(text.length() > 0){
			if(hidden)
				img.setImageResource(R.mipmap.password_invisable_1_icon);
			else
				img.setImageResource(R.mipmap.password_visable_icon);
		}
		else{
			if(hidden)
				img.setImageResource(R.mipmap.passwoed_invisable_icon);
			else
				img.setImageResource(R.mipmap.password_visable_2_icon);
		}
	}
	@Override
	public void onClick(View v) {

		// Matches by view id, so the back area and the close image both pop the current view.
		if(v.getId() == clickArea_back.getId() || v.getId() == imageView_close.getId()){
			manager.popView();
		}else if(v.getId() == clickArea_login.getId()){
			manager.showView(loginActivity.getLoginView());
		}else if(v.getId() == clickArea_register.getId()){
			// In email mode the link is gone, but a stray tap still returns here without opening
			// the phone form.
			if("email".equals(accType)){
				return;
			}
			manager.showView(loginActivity.getPhoneRegisterView());
		}else if(button_register.getId() == v.getId()){
			do_register(v);
		}else if(clickArea_pwd1.getId() == v.getId()){
			// The flag is flipped before the call so that the input type and icon show the new
			// state at once.
			pwd1_hide = !pwd1_hide;
			checkPwdImageState(pwd1, pwd1_hide, imageView_pwd1, editText_pwd1);
		}else if(clickArea_pwd2.getId() == v.getId()){
			pwd2_hide = !pwd2_hide;
			checkPwdImageState(pwd2, pwd2_hide, imageView_pwd2, editText_pwd2);
		}
	}
	private void do_register(View v) {
		// Trims all three values, so "  bob " is checked and sent as "bob".
		final String username=this.username.trim();
		final String password1=this.pwd1.trim();
		String password2=this.pwd2.trim();
		// Returns with no message, because the button style already signals missing input.
		if(username.length()==0 || password1.length()==0 || password2.length()==0){
			return;
		}
		// Return values 1, 2 and 3 each stop with their own toast; any other value lets the checks
		// go on.
		int usernameError=RegUtil.pattern_account_multi(username);
		if(usernameError==1){
			Toast.makeText(loginActivity, CAConstants.getString(loginActivity, "sdk_tip_login_acc", "string"), Toast.LENGTH_SHORT).show();
			return;
		}else if(usernameError == 2){
			Toast.makeText(loginActivity, CAConstants.getString(loginActivity, "sdk_tip_uname_pureNum", "string"), Toast.LENGTH_SHORT).show();
			return;
		}else if(usernameError == 3){
			Toast.makeText(loginActivity, CAConstants.getString(loginActivity, "sdk_tip_uname_accContain", "string"), Toast.LENGTH_SHORT).show();
			return;
		}
		// Length is measured after trimming. For example, " abc12 " becomes "abc12", which has 5
		// characters, so it is rejected.
		boolean pwdTooShort=(password1.length()<6);
		if(pwdTooShort){
			Toast.makeText(loginActivity, CAConstants.getString(loginActivity, "sdk_tip_login_pwd", "string"), Toast.LENGTH_SHORT).show();
			return;
		}
		boolean pwdValid = RegUtil.pattern_pwd(password1);
		if(!pwdValid){
			Toast.makeText(loginActivity, CAConstants.getString(loginActivity, "sdk_tip_login_pwd_contain", "string"), Toast.LENGTH_SHORT).show();
			return;
		}
		// Compares the trimmed values, so "abc123" and "abc123 " count as a match.
		if(!password1.equals(password2)){
			Toast.makeText(loginActivity, CAConstants.getString(loginActivity, "sdk_tip_uname_repeatPwdError", "string"), Toast.LENGTH_SHORT).show();
			return;
		}
		// The popup stays up until the callback's first step closes it, whatever the result code.
		loginActivity.show_popwindow(v);
		// Expects stackMap to hold a String array under "args"; any other type under that key
		// throws ClassCastException.
		String[] args=(String[])NPCSdkManager.getInstance().stackMap.get("args");
		// Http_CA.params must be filled before the runnable runs, because the runnable reads every
		// value back from it.
		Http_CA.initparams(args,"username",username,"password",password1);
		
		loginActivity.runInSysThread(new Runnable() {
			@Override
			public void run() {
				// These values come from the shared Http_CA.params, not from the local variables,
				// so a later initparams call before this point would change what is sent.
				String appid =Http_CA.params.get("appid");
				String agent=Http_CA.params.get("agent");
				String channel=Http_CA.params.get("channel");
				String username=Http_CA.params.get("username");
				String password=Http_CA.params.get("password");
				// Sends five values in a fixed order: appid, agent, channel, username, password.
				// The callback receives the result code and a payload that is cast to String.
				MessageManager.getInstance().waitMessage(2013, new String[] {appid,agent,channel,username,password}, 
						new MessageCallback() {

							@Override
							public void operate(int event,int resultCode, Object cmd2) {
								loginActivity.close_popwindow();
								switch (resultCode) {
								case 200:
									// On code 200 the payload is passed as a String, along with
									// the credentials, a false flag and the tag "normal".
									loginActivity.loginSuccessSocket(new Object[]{false,username,password,"normal"},(String)cmd2);
									break;
								case -20:
									// socket lost: restart it, then report the error as well
									MessageManager.getInstance().restatSocket();
								default:
									String m = (String) cmd2;
									LogUtil.info(TAG, m);
									// This is a substring test on the reply text. A match shows a
									// fixed toast, and any other text goes to dealError with the
									// message id and the code.
									if (m.contains("username existed")) {
										loginActivity.toastError("账号已经存在");
									} else {
										loginActivity.dealError(2013, resultCode, m);
									}
									
									break;
								}
							}
				});
				
			}
		});
	}
}
