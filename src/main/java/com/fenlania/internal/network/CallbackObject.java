/*
 * Wraps a finished HTTP request, reading its body, headers, status code and ok flag once at
 * construction and parsing the body as a JSON object. That object carries a Base64 string under
 * "response_payload"; getResponseObject decrypts it on first use and caches the result. Any
 * exception during construction is logged and marks the object unsuccessful, leaving the fields
 * not yet read unset.
 */
package com.fenlania.internal.network;

import android.support.annotation.Nullable;
import android.util.Base64;

import com.fenlania.internal.network.request.Request;
import com.fenlania.internal.util.Logger;
import com.fenlania.internal.j.AES256JNCryptor;
import com.fenlania.internal.j.CryptorException;
import com.fenlania.internal.j.JNCryptor;
import com.github.kevinsawicki.http.HttpRequest;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallbackObject {

    private static final int CRYPT_INIT = 10000;
    private JSONObject mEncryptedResponseObject;
    private String mBody;
    private Map<String, List<String>> mHeaders;
    private int mStatusCode;
    private boolean mSuccess;

    private JSONObject mResponse;

    private Request mRequest = null;

    /**
     * Fields are filled in order, so a failure stops the rest: for example, a non-JSON body still
     * leaves the body, headers and status set but the encrypted object null and mSuccess false.
     */
    CallbackObject(Request request, HttpRequest httpRequest) {
        try {
            mRequest = request;
            //Get the response body
            mBody = httpRequest.body("utf-8");

            //Load headers
            mHeaders = httpRequest.headers();

            //Status code
            mStatusCode = httpRequest.code();

            //Success
            mSuccess = httpRequest.ok();

            //Convert to JSON objects
            mEncryptedResponseObject = new JSONObject(mBody);

        } catch (Exception e) {
            Logger.e(e.getMessage(), e);
            mSuccess = false;
        }
    }

    /**
     * Returns null when the input is null, the payload key is missing, decryption fails, or the
     * decrypted text is not valid JSON.
     */
    @Nullable
    public static JSONObject decryptResponse(JSONObject encryptedResponseObject, boolean isJSONArray) {
        try {
            String encodedString = encryptedResponseObject.getString("response_payload");
            byte[] encodedEncrypted = Base64.decode(encodedString, Base64.NO_WRAP);
            byte[] original;
            JNCryptor cryptor = new AES256JNCryptor(CRYPT_INIT);
            try {
                original = cryptor.decryptData(encodedEncrypted, "YOUR_CRYPT_PASSWORD".toCharArray());
            } catch (CryptorException e) {
                e.printStackTrace();
                return null;
            }
            // Array responses are wrapped in a new object under "rewards"; a decrypted text of
            // exactly "0" yields null instead.
            if (isJSONArray) {
                // Uses the platform default charset, which is UTF-8 on Android.
                String jsonUnpack = new String(original);
                if (!jsonUnpack.equals("0")) {
                    JSONObject jsonObject = new JSONObject();
                    JSONArray jsonArray = new JSONArray(jsonUnpack);
                    jsonObject.put("rewards", jsonArray);
                    return jsonObject;
                } else {
                    return null;
                }


            } else {
                return new JSONObject(new String(original));                //Return the decrypted json
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }

    public Request getRequest() {
        return mRequest;
    }

    public Map<String, List<String>> getHeaders() {
        return mHeaders;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getBody() {
        return mBody;
    }

    /**
     * Decrypts on first call and reuses the result; a null result is not kept, so decryption is
     * retried on each later call, and mRequest must be non-null.
     */
    public JSONObject getResponseObject() {
        if (mResponse == null) {
            mResponse = decryptResponse(mEncryptedResponseObject, mRequest.isJsonArray());
        }
        return mResponse;
    }

    /**
     * False when the HTTP status was not ok or construction threw.
     */
    public boolean isSuccess() {
        return mSuccess;
    }
}
