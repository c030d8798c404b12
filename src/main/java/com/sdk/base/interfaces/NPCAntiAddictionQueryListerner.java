/*
 * An empty interface that declares no methods for implementers to provide.
 */
package com.sdk.base.interfaces;

public interface NPCAntiAddictionQueryListerner {
}
