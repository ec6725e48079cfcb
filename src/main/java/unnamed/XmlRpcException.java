/*
 * Error for XML-RPC failures that carries a numeric code; parser failures are wrapped with code
 * 999 and a prefixed message.
 */
package unnamed;

import org.xmlpull.v1.XmlPullParserException;

public final class XmlRpcException extends Exception {
    public final int errorCode;

    public XmlRpcException(int code, String msg) {
        super(msg);
        this.errorCode = code;
    }

    public XmlRpcException(XmlPullParserException xpe) {
        super("Parse Exception: " + xpe.getMessage());
        this.errorCode = 999;
    }
}
