package com.sdk.base.interfaces;

import com.sdk.base.model.NPCUser;

/**
 * Account events of a channel adapter. onLogout gets null from SdkInterface.logout and a code from
 * adapters that have one.
 */
public interface NPCUserListener {
    void onLoginSuccess(NPCUser user, Object extra);

    void onLoginFailed(String code, String msg);

    void onLogout(Object arg);
}
