/*
 * Wraps a long for script values; instances come only from create and print as the plain number.
 */
package com.game;

public class LongObj{
    long value;

    public static LongObj create(long val){
        return new LongObj(val);
    }
    private LongObj(long val) {
        this.value = val;
    }

    @Override
    public String toString(){
        return String.valueOf(value);
    }
}
