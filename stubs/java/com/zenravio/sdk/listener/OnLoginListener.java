// Stand-in for the login listener of the maker's NPC account SDK (see NPCSdkManager), which is not in the tree.
package com.zenravio.sdk.listener;

import com.sdk.base.model.NPCUser;
import com.zenravio.sdk.domain.LoginErrorMsg;
import com.zenravio.sdk.domain.LogincallBack;

public interface OnLoginListener {
    void loginSuccess(LogincallBack logincallback);

    void onLoginSuccessSocket(NPCUser user, Object obj);

    void loginError(LoginErrorMsg loginerrormsg);
}
