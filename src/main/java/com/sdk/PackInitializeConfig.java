package com.sdk;

import java.util.ArrayList;

/**
 * Game settings an adapter hands to the game at start: key, type ("Boolean", "Number" or
 * "String") and value triples, which Application's "InitializeConfig" action writes into GsConfig.
 */
public class PackInitializeConfig {
    private final ArrayList<String> args = new ArrayList<String>();

    private void add(String key, String type, String value) {
        args.add(key);
        args.add(type);
        args.add(value);
    }

    public void setAgent(String agent) {
        add("Agent", "Number", agent);
    }

    public void setChannel(String channel) {
        add("Channel", "Number", channel);
    }

    public void useOfficialSDK(boolean use) {
        add("UseOfficialSDK", "Boolean", String.valueOf(use));
    }

    public void AppWillCheckExit(boolean check) {
        add("AppWillCheckExit", "Boolean", String.valueOf(check));
    }

    public void AppNeedPayOrder(boolean need) {
        add("AppNeedPayOrder", "Boolean", String.valueOf(need));
    }

    public void AppNeedVerify(boolean need) {
        add("AppNeedVerify", "Boolean", String.valueOf(need));
    }

    /**
     * Appends triples as they stand, e.g. the "globalvar" resource's list.
     */
    public void addArgsFromArray(String[] array) {
        for (String s : array) {
            args.add(s);
        }
    }

    public String[] toArray() {
        return args.toArray(new String[0]);
    }
}
