/*
 * Builds JSON request bodies as strings from plain arguments. Each method fills a new JSONObject
 * and returns its text. If org.json throws a JSONException, the method prints the stack trace and
 * returns null. The methods share no state and can be called in any order; getVersion_V1 builds
 * nothing and returns null.
 */
package com.evberel.signonphone.json;

import android.graphics.RectF;
import android.text.TextUtils;

import com.evberel.helper.AppContext;
import com.evberel.workstepcontroller.signature.AdditionalInformationConfigValues;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SOPJsonBuilder
{
  public static String getVersion_V1()
  {
    return null;
  }

  public static String cancelTask_V1(String token)
  {
    try
    {
      JSONObject jsonObject = new JSONObject();
      // org.json drops a key whose value is a Java null, so a null token gives the body {}.
      jsonObject.put("token", token);
      return jsonObject.toString();
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
    return null;
  }

    public static String getSignTaskWithToken_V1(String token, String email, String clientIdentifier, String clientIP, boolean returnDescription) {
        try {
            JSONObject jsonObject = new JSONObject();
            // These keys use lower camel case, with "clientIp" spelled this way. The result
            // builder below uses capitalised keys.
            jsonObject.put("returnDescription", returnDescription);
            jsonObject.put("token", token);
            jsonObject.put("email", email);
            jsonObject.put("clientIdentifier", clientIdentifier);
            jsonObject.put("clientIp", clientIP);

            return jsonObject.toString();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String setSignTaskResultWithToken(String token, long creationTicks, String xml, String signatureImage, RectF sig, AdditionalInformationConfigValues values) {
        try {
            JSONObject signatureRectangle = new JSONObject();
            {
                // Math.rint rounds halves to the even neighbour, so a left of 10.5 gives 10 and
                // 11.5 gives 12. Width and height come from the RectF's right minus left and
                // bottom minus top.
                signatureRectangle.put("X", (int)Math.rint(sig.left));
                signatureRectangle.put("Y", (int)Math.rint(sig.top));
                signatureRectangle.put("Width", (int)Math.rint(sig.width()));
                signatureRectangle.put("Height", (int)Math.rint(sig.height()));
            }

            // replaceAll takes a regex, but these patterns hold no special characters and so match
            // literally. "&lt;Sig&gt;" becomes "<Sig>", while other entities such as &amp; stay as
            // they are.
            xml = xml.replaceAll("&lt;", "<");
            xml = xml.replaceAll("&gt;", ">");

            JSONObject signTaskResult = new JSONObject();

            signTaskResult.put("EncryptedSignatureDataContainerXml", xml);
            signTaskResult.put("SignatureImage", signatureImage);
            signTaskResult.put("SignatureRectangleInPixelsFromUpperLeft", signatureRectangle);

            // add additional information for signature device identification
            if(values != null && !TextUtils.isEmpty(values.mDeviceInformation)) {

                // The result is a one-element array: [{"Key":"deviceInformation","Value":...}].
                JSONArray additionalInformationArray = new JSONArray();
                {
                    JSONObject additionalInformation = new JSONObject();
                    {
                        additionalInformation.put("Key", "deviceInformation");
                        additionalInformation.put("Value", values.mDeviceInformation);
                    }
                    additionalInformationArray.put(additionalInformation);
                }
                signTaskResult.put("AdditionalInformation", additionalInformationArray);
            }

            // For the enrollment app the body is just {"signTaskResult":{...}}.
            JSONObject jsonObject = new JSONObject();
            // JSONObject.NULL keeps an explicit "token": null in the body, where put with a Java
            // null would remove the key.
            if(!AppContext.isEnrollmentApp()) {
                // put "token" and "creationTicks" only
                // when it is no "EnrollmentApp"
                jsonObject.put("token", token != null ? token : JSONObject.NULL);
                jsonObject.put("creationTicks", creationTicks);
            }
            jsonObject.put("signTaskResult", signTaskResult);

            return jsonObject.toString();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
