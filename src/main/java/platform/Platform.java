/*
 * Binds the game to one or two SDK adapters. The constructor sets up the crash handler, account
 * socket, device state and tracking, then builds the adapter array and starts each adapter from
 * last to first, so the front adapter starts last. doAction forwards activity lifecycle events to
 * every adapter and stores role arguments for the role verbs. It then offers the action to each
 * adapter's doAction_cover in order and runs the common verb on sdk, the first adapter, only when
 * none takes it. Listener callbacks write result and state, which are volatile so a script thread
 * can poll them while adapters call back on other threads.
 */
package platform;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.sdk.NPC_impl;
import com.sdk.PackInitializeConfig;
import com.sdk.base.interfaces.NPCAntiAddictionQueryListerner;
import com.sdk.base.interfaces.NPCExitListener;
import com.sdk.base.interfaces.NPCInitSDKListener;
import com.sdk.base.interfaces.NPCPayResultListener;
import com.sdk.base.interfaces.NPCUserListener;
import com.sdk.base.interfaces.SdkInterface;
import com.sdk.base.model.NPCChargeInfo;
import com.sdk.base.model.NPCPayInfo;
import com.sdk.base.model.NPCRoleInfo;
import com.sdk.base.model.NPCUser;

import com.zenravio.sdk.caui.DataTracking;
import com.zenravio.sdk.moudles.CAConstants;

import engine7.adapter.AdaResource;
import engine7.engine.detail.ScriptObj;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import platform.common.DeviceState;
import platform.network.GameSocket;
import platform.network.MessageManager;

/**
 * The game's side of the channel SDK. It creates the adapter named by the string resource
 * "sdk_name" (and NPC_impl in front of it when SdkInterface.checkSdkConfig turns NPC login on),
 * hands the adapters' settings to the game, forwards the activity's lifecycle and runs the
 * scripts' actions. A script calls doAction(name, args), then polls getState until it is
 * STATE_SUCCESS or STATE_FAIL and reads getResult.
 */
public class Platform implements NPCUserListener, NPCInitSDKListener, NPCPayResultListener,
        NPCExitListener, NPCAntiAddictionQueryListerner {
    static final String TAG = "SdkInvoker";

    // Actions from the activity
    public static final String START = "Start";
    public static final String RESUME = "Resume";
    public static final String PAUSE = "Pause";
    public static final String STOP = "Stop";
    public static final String DESTROY = "Destroy";
    public static final String INTENT = "Intent";
    public static final String RESULT = "Result";
    public static final String EXIT = "Exit";
    // Actions from the scripts that every adapter takes (after the adapters' own, doAction_cover)
    public static final String LOGIN = "Login";
    public static final String LOGOUT = "Logout";
    public static final String PAY = "Pay";
    public static final String LOGIN_SUBMIT = "LoginSubmit";
    public static final String REGISTER = "Register";
    public static final String CREATE_ROLE = "CreateRole";
    public static final String LEVEL_UP = "LevelUp";
    public static final String USER_CENTER = "UserCenter";
    public static final String ANTI_ADDICTION_QUERY = "AntiAddictionQuery";
    public static final String CHARGE = "Charge";
    public static final String SWITCH_GAME = "SwitchGame";
    // Actions for the game (Actionable)
    public static final String INITIALIZE_CONFIG = "InitializeConfig";
    public static final String RESTART_GAME = "RestartGame";

    public static final int STATE_NONE = 0;
    public static final int STATE_DOING = 1;
    public static final int STATE_SUCCESS = 2;
    public static final int STATE_FAIL = 3;

    /**
     * Both are static and set by the constructor, so the latest Platform built replaces them.
     */
    public static Platform _this;
    public static Activity activity;
    /**
     * The argument layouts of NPCPayInfo and NPCRoleInfo: 1 is this game's ("80s").
     */
    public static int GAME_TYPE = 1;
    /**
     * Looked up under "devid" for every tracking call; get returns null while that key is absent.
     */
    public static Map<String, String> deviceInfo = new HashMap<String, String>();

    public String oaid = "", aaid = "", vaid = "";
    public String gameBaseDir;
    public String agent, channel;
    public Actionable actionable;
    /**
     * The adapter the SDK verbs go to; sdks holds every adapter in the order they cover actions.
     */
    public SdkInterface sdk;
    public SdkInterface[] sdks;
    public NPCRoleInfo roleInfo = new NPCRoleInfo();
    public NPCPayInfo payInfo;
    public int globalSize;

    /**
     * Volatile so that a write made by a callback on one thread is seen by a poll on another.
     */
    public volatile int state = STATE_NONE;
    /**
     * Starts as an empty array, so a script reading before any action gets zero results.
     */
    public volatile Object[] result = new String[0];

    public Platform(Activity activity, Actionable actionable) {
        _this = this;
        Platform.activity = activity;
        this.actionable = actionable;
        gameBaseDir = AdaResource.getBaseDirectory();
        agent = CAConstants.getString(activity, "agent", "string");
        channel = CAConstants.getString(activity, "channel", "string");
        // modules started with the platform
        Thread.setDefaultUncaughtExceptionHandler(npc.sdk.crasher.CrashExceptionHandler.get(activity));
        // The crash upload host comes from the string resource URL_listenCrash.
        npc.sdk.crasher.conf.NetConfig.host = CAConstants.getString(activity, "URL_listenCrash", "string");
        // getInstance also registers the manager with GameSocket, so the socket has somewhere to
        // deliver replies before it is initialised on the next line.
        MessageManager.getInstance();
        GameSocket.getInstance().InitializeSocket(activity, new Object[]{CAConstants.getString(activity, "socket_host", "string"),
                CAConstants.getString(activity, "socket_port", "string")});
        new DeviceState().initState(activity);
        CAConstants.load(activity);
        DataTracking.init(activity, activity.getFilesDir().getPath());
        // The activation event is sent only when DataTracking has no record of having sent it for
        // this agent and channel.
        if (!DataTracking.hadSendActive(activity, agent, channel)) {
            DataTracking.data_active(activity, agent, channel, deviceInfo.get("devid"));
        }
        DataTracking.checkFailedReportedData();

        String sdkName = CAConstants.getString(activity, "sdk_name", "string");
        SdkInterface channelSdk;
        try {
            // The adapter class is loaded by the full name in sdk_name and built with its
            // no-argument constructor; a missing or wrong class stops the start with a
            // RuntimeException that names it.
            channelSdk = (SdkInterface) Class.forName(sdkName).newInstance();
        } catch (Exception e) {
            throw new RuntimeException("sdk_name " + sdkName, e);
        }
        // When checkSdkConfig is true, NPC_impl goes in front, so it becomes sdk and gets the
        // first chance at every covered action.
        if (SdkInterface.checkSdkConfig(activity, agent, sdkName)) {
            sdks = new SdkInterface[]{new NPC_impl(), channelSdk};
        } else {
            sdks = new SdkInterface[]{channelSdk};
        }
        sdk = sdks[0];
        // Counting down means the channel adapter is set up before NPC_impl, and each start posts
        // its own InitializeConfig action.
        for (int i = sdks.length - 1; i >= 0; i--) {
            start(sdks[i]);
        }
    }

    /**
     * The adapter's start in the order SdkInterface asks; its settings reach GsConfig before the
     * game's next frame.
     */
    private void start(SdkInterface s) {
        s.appAttachBaseContext(activity);
        s.appOnCreate(this);
        s.setUserListener(this);
        s.onCreate();
        // The config is a flat string array passed behind the action name; the test's action
        // {"InitializeConfig", "FromTest", "String", "drained"} sets GsConfig's FromTest to
        // "drained".
        String[] config = s.getGlobalVarStr(new PackInitializeConfig(), agent, channel);
        // One extra slot holds the action name, so a config of three strings gives an action of
        // four elements.
        Object[] action = new Object[config.length + 1];
        action[0] = INITIALIZE_CONFIG;
        System.arraycopy(config, 0, action, 1, config.length);
        actionable.putAction(action);
        // Initialize comes after the settings are posted; its listener is this object, so
        // onInitFinish sets state and result.
        s.Initialize(false, true, this);
    }

    public void doAction(String action, Object[] params) {
        Log.i(TAG, "doAction:" + action);
        // Lifecycle actions go to every adapter in array order and return at once, so they never
        // reach doAction_cover or the verbs below.
        switch (action) {
            case START:
                for (SdkInterface s : sdks) s.onStart();
                return;
            case RESUME:
                for (SdkInterface s : sdks) s.onResume();
                return;
            case PAUSE:
                for (SdkInterface s : sdks) s.onPause();
                return;
            case STOP:
                for (SdkInterface s : sdks) s.onStop();
                return;
            case DESTROY:
                for (SdkInterface s : sdks) s.onDestroy();
                return;
            case INTENT:
                for (SdkInterface s : sdks) s.onNewIntent((Intent) params[0]);
                return;
            case RESULT:
                for (SdkInterface s : sdks) s.onActivityResult((Integer) params[0], (Integer) params[1], (Intent) params[2]);
                return;
            // The role verbs only store their arguments in roleInfo and break. They still go
            // through doAction_cover and then the second switch, which uses the stored roleInfo.
            case LOGIN_SUBMIT:
                roleInfo.setSubmitArgs(params);
                break;
            case REGISTER:
                roleInfo.setRegisterArgs(params);
                break;
            case CREATE_ROLE:
                roleInfo.setCreateRoleArgs(params);
                break;
            case LEVEL_UP:
                roleInfo.setLevelupArgs(params);
                break;
        }
        // The first adapter whose doAction_cover returns true ends the action, and the later
        // adapters and the common verbs below are skipped.
        for (SdkInterface s : sdks) {
            if (s.doAction_cover(action, params)) {
                return;
            }
        }
        switch (action) {
            case EXIT:
                sdk.exit(this);
                break;
            case LOGIN:
                // LOGIN and PAY clear state and result before calling the adapter, so the result
                // of an earlier action is not read as this one's; the other verbs leave state as
                // it was.
                setStateDoing();
                sdk.login();
                break;
            case LOGOUT:
                sdk.logout();
                break;
            case PAY:
                setStateDoing();
                // payInfo is kept so that onPayResult can report the product, count and price of a
                // successful payment.
                sdk.pay(payInfo = new NPCPayInfo(roleInfo, params), this);
                break;
            case LOGIN_SUBMIT:
                // LOGIN_SUBMIT reports the stored role with the AT_ENTER_GAME moment.
                sdk.submitGameInfo(NPCRoleInfo.AT_ENTER_GAME, roleInfo);
                break;
            case REGISTER:
                sdk.onRegister(roleInfo);
                DataTracking.data_register(activity, agent, channel, deviceInfo.get("devid"), roleInfo.getAccName());
                break;
            case CREATE_ROLE:
                sdk.onCreateRole(roleInfo);
                DataTracking.data_createRole(activity, agent, channel, deviceInfo.get("devid"), roleInfo.getRoleId(), roleInfo.getRoleName(), roleInfo.getServerId(), roleInfo.getAccName());
                break;
            case LEVEL_UP:
                sdk.onLevelUP(roleInfo);
                DataTracking.data_levelup(activity, new String[]{agent, channel, deviceInfo.get("devid"), roleInfo.getRoleId(), roleInfo.getRoleName(),
                        roleInfo.getServerId(), roleInfo.getAccName(), "" + roleInfo.getRoleLevel(), roleInfo.getVip()});
                break;
            case USER_CENTER:
                sdk.enterUserCenter();
                break;
            case ANTI_ADDICTION_QUERY:
                sdk.doAntiAddictionQuery(this);
                break;
            case CHARGE:
                NPCChargeInfo chargeInfo = new NPCChargeInfo();
                chargeInfo.setRoleInfo(roleInfo);
                sdk.charge(chargeInfo, this);
                break;
            case SWITCH_GAME:
                sdk.SwitchGame((String) params[0]);
                break;
            // Any other action name, including unknown ones, goes to sdk.doAction, so a new
            // adapter verb needs no case here.
            default:
                sdk.doAction(action, params);
        }
    }

    public int getState() {
        return state;
    }

    public Object[] getResult() {
        return result;
    }

    /**
     * A new action: the last result is dropped.
     */
    public void setStateDoing() {
        // Both fields are replaced, so a poll after this call sees STATE_DOING and no results
        // until a callback writes new ones.
        result = new String[0];
        state = STATE_DOING;
    }

    public void setStateSuccess() {
        state = STATE_SUCCESS;
    }

    public void setStateFail() {
        state = STATE_FAIL;
    }

    public void setStateResult(Object[] result) {
        this.result = result;
    }

    public void restartGame() {
        // Posted to the game like InitializeConfig, so the restart is handled on the game's side
        // before its next frame.
        actionable.putAction(new Object[]{RESTART_GAME});
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (SdkInterface s : sdks) s.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void runInSysThread(Runnable runnable) {
        // Each call starts a new thread; nothing here waits for it or limits how many run.
        new Thread(runnable).start();
    }

    /**
     * The script's total size, which SdkGetRSize gives back.
     */
    public void updateGlobalSize(ScriptObj size) {
        globalSize = size.getNum();
    }

    public int SdkGetRSize() {
        return globalSize;
    }

    /**
     * Copies the shader resource `name` into the update folder as `target`, where AdaResource
     * finds it before the shipped one.
     */
    public void copyShaderToUpdate(ScriptObj name, ScriptObj target) {
        try {
            InputStream in = AdaResource.getResourceContent(name.getStr());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop; the whole resource is
            // buffered in memory before the single write.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            AdaResource.setFileContent("update/" + target.getStr(), out.toByteArray(), false);
        } catch (Exception e) {
            // Any failure, from a missing resource to a failed write, is only printed, so the
            // caller gets no signal.
            e.printStackTrace();
        }
    }

    @Override
    public void onInitFinish(int code, String msg) {
        // Code 0 is success and any other code is a failure; for example, code 5 gives ["5", msg]
        // and STATE_FAIL. String.valueOf turns a null msg into the text "null".
        result = new String[]{String.valueOf(code), String.valueOf(msg)};
        state = code == 0 ? STATE_SUCCESS : STATE_FAIL;
    }

    /**
     * The result is the user's parameters when the adapter gave them, else uid, token, extra and
     * type.
     */
    @Override
    public void onLoginSuccess(NPCUser user, Object extra) {
        String[] params = user.getAllParams();
        // A null from getAllParams falls back to the four fixed fields, so the script always gets
        // an array.
        result = params != null ? params : new String[]{user.getUid(), user.getToken(), user.getExtra(), user.getType()};
        state = STATE_SUCCESS;
        // Tracking runs after state is set, so a poller may see success before the login event is
        // sent.
        DataTracking.data_login(activity, agent, channel, deviceInfo.get("devid"), user.getUid());
    }

    @Override
    public void onLoginFailed(String code, String msg) {
        result = new String[]{code, msg};
        state = STATE_FAIL;
    }

    @Override
    public void onLogout(Object arg) {
        // A logout from any adapter restarts the game and leaves state and result untouched.
        restartGame();
    }

    /**
     * code 0 is paid.
     */
    @Override
    public void onPayResult(int code, Object data) {
        result = new String[]{String.valueOf(code)};
        state = code == 0 ? STATE_SUCCESS : STATE_FAIL;
        // Only a paid result with a stored payInfo is tracked; a pay callback without an earlier
        // PAY through this class sets state but tracks nothing.
        if (code == 0 && payInfo != null) {
            DataTracking.data_recharge(activity, new String[]{agent, channel, deviceInfo.get("devid"), roleInfo.getRoleId(), roleInfo.getRoleName(),
                    roleInfo.getServerId(), roleInfo.getAccName(), roleInfo.getVip(), "" + roleInfo.getRoleLevel(), "" + roleInfo.getBalance(),
                    "" + payInfo.getCount(), payInfo.getProductid(), payInfo.getNum(), payInfo.getPrice()});
        }
    }
}
