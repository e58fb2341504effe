/*
 * Answers telephony queries with constants, keeping no state and needing no call order. Device ID,
 * IMEI and MEID share one fixed string, and the network and SIM operator getters share another.
 * Slot, subscription and account-handle arguments are ignored, and the create methods return the
 * same instance, so every view gives identical answers. Network and call queries report UMTS, an
 * idle call state and a disconnected data link.
 */
package android.telephony;

import android.telecom.PhoneAccountHandle;

import java.util.Collections;
import java.util.List;

/**
 * Stub telephony manager that reports a ready GSM SIM with fixed
 * placeholder identifiers and no active call or data connection.
 */
public class TelephonyManager {
    /**
     * Data activity codes; getDataActivity returns only DATA_ACTIVITY_NONE (0), so the other three
     * are never produced here.
     */
    public static final int DATA_ACTIVITY_NONE = 0;
    public static final int  DATA_ACTIVITY_IN = 1;
    public static final int DATA_ACTIVITY_OUT = 2;
    public static final int  DATA_ACTIVITY_INOUT = 3;
    /**
     * Data state codes run 0 disconnected, 1 connecting, 2 connected, 3 suspended; getDataState
     * returns only 0.
     */
    public static final int DATA_CONNECTED = 2;
    public static final int DATA_CONNECTING = 1;
    public static final int DATA_DISCONNECTED = 0;
    public static final int DATA_SUSPENDED = 3;
    /**
     * Network type codes; getNetworkType, getDataNetworkType and getVoiceNetworkType all return
     * NETWORK_TYPE_UMTS (3).
     */
    public static final int  NETWORK_TYPE_CDMA = 4;
    public static final int NETWORK_TYPE_EDGE = 2;
    public static final int NETWORK_TYPE_EVDO_0 = 5;
    public static final int NETWORK_TYPE_EVDO_A = 6;
    public static final int NETWORK_TYPE_GPRS = 1;
    public static final int NETWORK_TYPE_HSDPA = 8;
    public static final int NETWORK_TYPE_HSPA = 10;
    public static final int NETWORK_TYPE_HSUPA = 9;
    public static final int NETWORK_TYPE_1xRTT = 7;
    public static final int NETWORK_TYPE_UMTS = 3;
    public static final int  NETWORK_TYPE_UNKNOWN = 0;
    public static final int NETWORK_TYPE_LTE = 13;

    /** Phone is GSM */
    public static final int PHONE_TYPE_GSM   = 1;
    /** Phone is CDMA */
    public static final int PHONE_TYPE_CDMA  = 2;
    /** Phone is SIP */
    public static final int PHONE_TYPE_SIP = 3;

    /** Phone is neither GSM nor CDMA */
    public static final int PHONE_TYPE_NONE  = 0;

    /**
     * SIM state codes; getSimState reports SIM_STATE_READY (5) for any slot, matching hasIccCard
     * returning true.
     */
    public static final int SIM_STATE_UNKNOWN = 0;
    public static final int SIM_STATE_ABSENT = 1;
    public static final int SIM_STATE_PIN_REQUIRED = 2;
    public static final int SIM_STATE_PUK_REQUIRED = 3;
    public static final int SIM_STATE_NETWORK_LOCKED = 4;
    public static final int SIM_STATE_READY = 5;
    public static final int SIM_STATE_NOT_READY = 6;

    public static final int CALL_STATE_IDLE = 0;
    
    /**
     * Used by both getNetworkOperator and getSimOperator, so the two values match.
     */
    private static final String OPERATOR = "00101";
    private static final String SIM_SERIAL = "89000000000000000000";
    private static final String SUBSCRIBER_ID = "001010000000000";
    /**
     * Returned for device ID, IMEI and MEID alike, with or without a slot index.
     */
    private static final String DEVICE_ID = "000000000000000";

    public String getDeviceId() {
        return DEVICE_ID;
    }

    /**
     * slotIndex is not read, so any value, even a negative one, yields DEVICE_ID.
     */
    public String getDeviceId(int slotIndex) {
        return DEVICE_ID;
    }

    public String getImei() {
        return DEVICE_ID;
    }

    public String getImei(int slotIndex) {
        return DEVICE_ID;
    }

    public String getMeid() {
        return DEVICE_ID;
    }

    public String getMeid(int slotIndex) {
        return DEVICE_ID;
    }

    public String getSubscriberId() {
        return SUBSCRIBER_ID;
    }

    public String getSimSerialNumber() {
        return SIM_SERIAL;
    }

    /**
     * Some text getters return "" and others return null (getLine1Number, getVoiceMailNumber), so
     * callers must handle both.
     */
    public String getVoiceMailAlphaTag() {
        return "";
    }

    public String getNetworkOperator() {
        return OPERATOR;
    }  
    
    public String getNetworkOperatorName() {
        return "";
    }
    
    public String getNetworkCountryIso() {
        return "";
    }
    
    /**
     * subId is ignored; the result is "" for any subscription.
     */
    public String getNetworkCountryIso(int subId) {
        return "";
    }

    public String getSimOperator() {
        return OPERATOR;
    }
    
    public String getSimOperatorName() {
        return "";
    }
    
    public String getSimCountryIso() {
        return "";
    }

    public String getMmsUserAgent() {
        return "";
    }

    public String getMmsUAProfUrl() {
        return "";
    }

    /**
     * Collections.emptyList is immutable, so callers that add to the result get
     * UnsupportedOperationException.
     */
    public List<CellInfo> getAllCellInfo() {
        return Collections.emptyList();
    }

    /**
     * The handle is ignored and the same instance is returned, so per-account views share every
     * answer.
     */
    public TelephonyManager createForPhoneAccountHandle(PhoneAccountHandle handle) {
        return this;
    }

    /**
     * The subId is ignored; the same instance is returned, as with the account-handle variant.
     */
    public TelephonyManager createForSubscriptionId(int subId) {
        return this;
    }

    public int getCallState() {
        return CALL_STATE_IDLE;
    }

    public int getCallStateForSubscription() {
        return CALL_STATE_IDLE;
    }

    /**
     * Returns null rather than an empty location, so callers must check before use, as for
     * getSignalStrength and getDeviceSoftwareVersion.
     */
    public CellLocation getCellLocation() {
        return null;
    }

    public int getDataActivity() {
        return DATA_ACTIVITY_NONE;
    }

    public int getDataNetworkType() {
        return NETWORK_TYPE_UMTS;
    }

    public int getDataState() {
        return DATA_DISCONNECTED;
    }

    public String getDeviceSoftwareVersion() {
        return null;
    }

    public String getGroupIdLevel1() {
        return null;
    }

    public String getLine1Number() {
        return null;
    }

    public int getNetworkSelectionMode() {
        return 0;
    }

    public String getNetworkSpecifier() {
        return null;
    }

    public int getNetworkType() {
        return NETWORK_TYPE_UMTS;
    }

    public int getPhoneType() {
        return PHONE_TYPE_GSM;
    }

    public SignalStrength getSignalStrength() {
        return null;
    }

    /**
     * Returns -1 here while getSimCarrierIdName returns null.
     */
    public int getSimCarrierId() {
        return -1;
    }

    public String getSimCarrierIdName() {
        return null;
    }

    public int getSimState() {
        return SIM_STATE_READY;
    }

    public int getSimState(int slotIndex) {
        return SIM_STATE_READY;
    }

    /**
     * Returns 1 for every call, and the account-handle overload ignores its argument.
     */
    public int getSubscriptionId() {
        return 1;
    }

    public int getSubscriptionId(PhoneAccountHandle accountHandle) {
        return 1;
    }

    public String getVoiceMailNumber() {
        return null;
    }

    public int getVoiceNetworkType() {
        return NETWORK_TYPE_UMTS;
    }

    public boolean hasIccCard() {
        return true;
    }

    /**
     * The body is empty: the listener is not stored and no callbacks fire, whatever eventMask
     * holds.
     */
    public void listen(PhoneStateListener listener, int eventMask) {
    }

    /**
     * Data is reported as disabled, in line with getDataState giving DATA_DISCONNECTED and
     * getDataActivity giving DATA_ACTIVITY_NONE.
     */
    public boolean isDataEnabled() {
        return false;
    }

    /**
     * reason is not read; the result is false for every value.
     */
    public boolean isDataEnabledForReason(int reason) {
        return false;
    }

    public boolean isNetworkRoaming() {
        return false;
    }

    /**
     * SMS and voice are reported as supported even though getCallState always reports
     * CALL_STATE_IDLE.
     */
    public boolean isSmsCapable() {
        return true;
    }

    public boolean isVoiceCapable() {
        return true;
    }
}
