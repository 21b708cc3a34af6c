// Stand-in for the IM client library (speaks the stand-in IM protocol): the server's kick-out notice.
package net.x52im.mobileimsdk.server.protocal.s;

public class PKickoutInfo {
    private final int code;
    private final String reason;

    public PKickoutInfo(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    public int getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }
}
