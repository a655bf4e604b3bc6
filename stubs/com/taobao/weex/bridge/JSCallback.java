// Stand-in for the Weex host's JSCallback: the answer channel from a plugin method to the script.
package com.taobao.weex.bridge;

public interface JSCallback {

    /** Answers once; the host releases the callback afterwards. */
    void invoke(Object data);

    /** Answers and keeps the callback usable for later answers. */
    void invokeAndKeepAlive(Object data);
}
