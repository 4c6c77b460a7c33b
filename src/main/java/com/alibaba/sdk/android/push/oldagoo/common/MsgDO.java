/*
 * A plain mutable holder filled field by field; MessageReceiver sets only id, source, extData and
 * status and leaves the rest null or false.
 */
package com.alibaba.sdk.android.push.oldagoo.common;

/** One message report (ack, tap, dismissal) as NotifManager sends it. */
public class MsgDO {
    public String msgIds;
    public String extData;
    public String messageSource;
    public String msgStatus;
    public String reportStr;
    public String fromPkg;
    public String fromAppkey;
    public boolean isStartProc;
    public String notifyEnable;
    public String errorCode;
    public String type;
    public String removePacks;
    public boolean agooFlag;
}
