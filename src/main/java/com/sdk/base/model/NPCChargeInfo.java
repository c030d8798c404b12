package com.sdk.base.model;

/**
 * A charge order for SdkInterface.charge.
 */
public class NPCChargeInfo extends NPCOrderInfo {
}
