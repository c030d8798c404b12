// Stand-in for the view stack of the maker's NPC account SDK's login screen (com.zenravio.sdk.ViewManager), which
// is not in the tree and no registry serves: showView puts a view on top and shows it, popView goes back to the one
// below (or closes the screen when none is left).
package com.zenravio.sdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ViewManager {
    private static ViewManager instance;
    private final Activity activity;
    private final List<View> stack = new ArrayList<View>();

    private ViewManager(Activity activity) {
        this.activity = activity;
    }

    /** one stack per screen: a new screen gets a new one */
    public static ViewManager getInstance(Context context) {
        if (instance == null || instance.activity != context) {
            instance = new ViewManager((Activity) context);
        }
        return instance;
    }

    public void showView(View view) {
        stack.add(view);
        activity.setContentView(view);
    }

    public void popView() {
        stack.remove(stack.size() - 1);
        if (stack.isEmpty()) {
            activity.finish();
        } else {
            activity.setContentView(stack.get(stack.size() - 1));
        }
    }
}
