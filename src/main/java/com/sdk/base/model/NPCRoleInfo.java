/*
 * Holds the current player-role state that the SDK layer reads. The game reports events as
 * positional Object[] arrays: enter game, register, create role and level up. Each setter stores
 * the raw array and then, depending on Platform.GAME_TYPE, hands it to one of two inner parsers,
 * RoleInfo_80s or RoleInfo_longwen. These are non-static inner classes that write this object's
 * fields directly. Types 1 and 3 use RoleInfo_80s for every event, type 4 only for submit, and
 * type 2 uses RoleInfo_longwen. For other types the setters just keep the array. setBalance
 * separately adds items from a purchase array.
 */
package com.sdk.base.model;

import android.util.Log;

import java.util.Arrays;

import platform.Platform;

public class NPCRoleInfo {

    private String roleId;    //当前登录的玩家角色ID
    private String roleName;    //当前登录的玩家角色名
    private int roleLevel;    //当前登录的玩家角色等级
    private String serverId;    //当前登录的游戏区ID（服务器ID）
    private String serverName;    //当前登录的游戏区服名称
    private String club;    //游戏仙盟名称
    private String gameName;//游戏名称
    /**
     * Starts at 0. updateSubmit overwrites it, and setBalance adds to it.
     */
    private int balance = 0;//游戏币
    private String accName; //游戏账户名
    private String vip;//vip
    private Object[] submitArgs;
    private Object[] registerArgs;
    private Object[] createRoleArgs;
    private Object[] levelupArgs;

    /**
     * Event codes 1–4 for enter game, level up, create role and register.
     */
    public static final int AT_ENTER_GAME = 1;
    public static final int AT_LEVEL_UP = 2;
    public static final int AT_CREATE_ROLE = 3;
    public static final int AT_REGISTER = 4;

    static String TAG = "SdkInvoker";

    /**
     * Both parsers are created up front. Each one writes this object's fields, not its own.
     */
    private RoleInfo_80s roleInfo_80s = new RoleInfo_80s();
    private RoleInfo_longwen roleInfo_longwen = new RoleInfo_longwen();

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public int getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(int roleLevel) {
        this.roleLevel = roleLevel;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getClub() {
        return club;
    }

    public void setClub(String club) {
        this.club = club;
    }

    public String getGameName() {
        return gameName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public int getBalance() {
        return balance;
    }

    /**
     * Reads the purchase price at index 3, as in NPCPayInfo's layout, and adds price × 100 / 10 to
     * balance. Price "2" adds 20. The cast truncates rather than rounds. Only types 1 and 3 change
     * the balance.
     */
    public void setBalance(Object[] args) {
        if (Platform.GAME_TYPE == 1 || Platform.GAME_TYPE == 3) {
            int total = (int) (Float.parseFloat((String) args[3]) * 100);
            int count = total / 10;
            balance += count;
        }
    }

    public String getAccName() {
        return accName;
    }

    public void setAccName(String accName) {
        this.accName = accName;
    }

    public String getVip() {
        return vip;
    }

    public void setVip(String vip) {
        this.vip = vip;
    }

    public RoleInfo_80s getRoleInfo_80s() {
        return roleInfo_80s;
    }

    public void setRoleInfo_80s(RoleInfo_80s roleInfo_80s) {
        this.roleInfo_80s = roleInfo_80s;
    }

    /**
     * Type 4 is parsed only for submit. Its register, create-role and level-up arrays are stored
     * but not parsed.
     */
    public void setSubmitArgs(Object[] args) {
        this.submitArgs = args;

        if (Platform.GAME_TYPE == 1 || Platform.GAME_TYPE == 3
                || Platform.GAME_TYPE == 4) {
            roleInfo_80s.updateSubmit(args);
        }
        if (Platform.GAME_TYPE == 2) {
            roleInfo_longwen.updateSubmit(args);
        }
    }

    public void setRegisterArgs(Object[] args) {
        this.registerArgs = args;

        if (Platform.GAME_TYPE == 1 || Platform.GAME_TYPE == 3) {
            roleInfo_80s.updateRegister(args);
        }
        if (Platform.GAME_TYPE == 2) {
            roleInfo_longwen.updateRegister(args);
        }
    }

    public void setCreateRoleArgs(Object[] args) {
        this.createRoleArgs = args;

        if (Platform.GAME_TYPE == 1 || Platform.GAME_TYPE == 3) {
            roleInfo_80s.updateCreateRole(args);
        }

        if (Platform.GAME_TYPE == 2) {
            roleInfo_longwen.updateCreateRole(args);
        }
    }

    public void setLevelupArgs(Object[] args) {

        levelupArgs = args;
        if (Platform.GAME_TYPE == 1 || Platform.GAME_TYPE == 3) {
            roleInfo_80s.updateLevelUp(levelupArgs);
        }

        if (Platform.GAME_TYPE == 2) {
            roleInfo_longwen.updateLevelUp(levelupArgs);
        }
    }

    public Object[] getSubmitArgs() {
        return submitArgs;
    }

    public Object[] getRegisterArgs() {
        return registerArgs;
    }

    public Object[] getCreateRoleArgs() {
        return createRoleArgs;
    }

    public Object[] getLevelupArgs() {
        return levelupArgs;
    }

    /**
     * The enter-game layout for types 1, 3 and 4 has 10 elements: id, name, level, server id,
     * server name, club, game name, balance, account, vip. The level and balance must be numeric
     * strings.
     */
    class RoleInfo_80s {
        public void updateSubmit(Object[] args) {
            roleId = (String) args[0];
            roleName = (String) args[1];
            roleLevel = Integer.parseInt((String) args[2]);
            serverId = (String) args[3];
            serverName = (String) args[4];
            club = (String) args[5];
            gameName = (String) args[6];
            balance = Integer.parseInt((String) args[7]);
            accName = (String) args[8];
            vip = (String) args[9];
        }

        public void updateRegister(Object[] args) {
            accName = (String) args[0];
        }

        /**
         * Uses the submit indexes but skips 0, 2, 5, 7 and 9. Role id, level, club, balance and
         * vip keep their previous values.
         */
        public void updateCreateRole(Object[] args) {
            Log.i(TAG, Arrays.toString(args));
            roleName = (String) args[1];
            serverId = (String) args[3];
            serverName = (String) args[4];
            gameName = (String) args[6];
            accName = (String) args[8];
        }

        /**
         * Stores the reported level plus one, so "9" becomes 10.
         */
        public void updateLevelUp(Object[] args) {
            roleLevel = Integer.parseInt((String) args[0]) + 1;
        }
    }

    /**
     * The type 2 submit layout is id, name, level, server id, server name, then account at index
     * 6. Index 5 is not read.
     */
    class RoleInfo_longwen {
        public void updateSubmit(Object[] args) {
            roleId = (String) args[0];
            roleName = (String) args[1];
            roleLevel = Integer.parseInt((String) args[2]);
            serverId = (String) args[3];
            serverName = (String) args[4];
            accName = (String) args[6];
        }

        public void updateRegister(Object[] args) {
            accName = (String) args[0];
        }

        public void updateCreateRole(Object[] args) {
            Log.i(TAG, Arrays.toString(args));
            roleName = (String) args[1];
            serverId = (String) args[3];
            serverName = (String) args[4];
            accName = (String) args[6];
        }

        public void updateLevelUp(Object[] args) {
            // A one-element array carries the level at index 0. Any other length reads index 2.
            // Either way the level stored is that value plus one.
            if (args.length == 1) {
                roleLevel = Integer.parseInt((String) args[0]) + 1;
            } else {
                roleLevel = Integer.parseInt((String) args[2]) + 1;
            }
        }
    }

}
