package com.sdk.base.model;

/**
 * Base of an order: the role it is for, its description and the extra strings handed to the SDK.
 */
public class NPCOrderInfo {
    private NPCRoleInfo roleInfo;
    private String desc;
    private String ext;
    private String ext2;

    public NPCRoleInfo getRoleInfo() {
        return roleInfo;
    }

    public void setRoleInfo(NPCRoleInfo roleInfo) {
        this.roleInfo = roleInfo;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public void setExt2(String ext2) {
        this.ext2 = ext2;
    }
}
