/*
 * Request to versions; SessionManager logs the status field of its response.
 */
package com.fenlania.internal.network.request;

import com.fenlania.internal.network.Callback;

public class VersionRequest extends Request {

    public VersionRequest(Callback callback) {
        super("versions", callback);
        mPayload.put("version", "1.3.5-test");
    }
}
