// Stand-in for Tencent IM SDK's V2TIMOfflinePushInfo: the offline push an invitation asks for.
// The stand-in has no offline push; it only keeps what the caller sets.
package com.tencent.imsdk.v2;

public class V2TIMOfflinePushInfo {

    private boolean disablePush;
    private String title;
    private String desc;
    private byte[] ext;
    private String oppoChannelID;
    private int vivoClassification;

    public void disablePush(boolean disable) {
        this.disablePush = disable;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setExt(byte[] ext) {
        this.ext = ext;
    }

    public void setAndroidOPPOChannelID(String channelID) {
        this.oppoChannelID = channelID;
    }

    public void setAndroidVIVOClassification(int classification) {
        this.vivoClassification = classification;
    }
}
