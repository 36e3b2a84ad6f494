/*
 * Builds SOAP requests for several remote services and runs them all through one shared call path.
 * Each public operation first sets the instance fields mURL, NAMESPACE, METHOD_NAME and
 * SOAP_ACTION. It then fills a ksoap2 SoapObject with named parameters and hands it to
 * performWebServiceCall_String or performWebServiceCall_SoapObject, which both delegate to
 * performWebServiceCall_SoapEnvelope for the network check, transport choice, headers, retries and
 * redirects. Those fields are overwritten on every operation, so one instance must not run two
 * operations at the same time. GetLicense_v1 repeats the call loop inline with its own response
 * mapping, plain HTTP GET helpers fetch XML and PNG content, and static helpers manage the
 * Authorization credentials shared across the app.
 */
package com.evberel.webservice;

import android.graphics.RectF;
import android.net.TrafficStats;
import android.os.Build;
import android.text.TextUtils;

import com.evberel.enums.WebServiceCall;
import com.evberel.handler.SessionTimeOutHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.CheckString;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.Network;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.UrlUtils;
import com.evberel.helper.XmlHandling;
import com.evberel.pdf.exceptions.ArgumentNullException;
import com.evberel.pdf.exceptions.NoInternetException;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.thread.GetFlattenedDocumentContentConfiguration;
import com.evberel.workstepcontroller.ErrorInfo;
import com.evberel.workstepcontroller.signature.AdditionalInformationConfigValues;

import exceptions.NtlmAuthenticationException;
import exceptions.WebServiceSoapFaultException;
import exceptions.WebServiceWrongResultException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Set;

import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.jdom2.Element;
import org.kobjects.base64.Base64;
import org.repackage.ksoap2.HeaderProperty;
import org.repackage.ksoap2.SoapEnvelope;
import org.repackage.ksoap2.SoapFault;
import org.repackage.ksoap2.serialization.KvmSerializable;
import org.repackage.ksoap2.serialization.MarshalBase64;
import org.repackage.ksoap2.serialization.PropertyInfo;
import org.repackage.ksoap2.serialization.SoapObject;
import org.repackage.ksoap2.serialization.SoapPrimitive;
import org.repackage.ksoap2.serialization.SoapSerializationEnvelope;
import org.repackage.ksoap2.transport.HttpResponseException;
import org.repackage.ksoap2.transport.HttpTransportSE;
import org.repackage.ksoap2.transport.NtlmTransport;
import org.repackage.ksoap2.transport.Transport;
import org.repackage.xmlpull.v1.XmlPullParserException;

/**
 * Keeps the server prefix, the target of the current SOAP call, the outgoing HTTP headers, an
 * optional query string and a SOAP header object. The timeout is static, so every instance reads
 * the same value, and any constructor or setTimeout call that changes it changes it for all
 * instances, including ones created earlier.
 */
public class WebService {
    // Protocol Separator, z.B. = "://"
    public static String PROTOCOL_SEPARATOR = "://";
    /**
     * Connect and read timeout in milliseconds. It is given to every SOAP transport and is the
     * fallback in performWebServiceCall_LoadXML when the caller passes zero or less. The field
     * starts at 60000 and is replaced by the resource default whenever doWebserviceSetup reads a
     * positive value.
     */
    private static int mTimeout = 60000; // 60sec default timeout
    private static final int mTimeout_Highspeed = 15000;

    // Authentication unauthorized error
    public static final String AUTHENTICATION_ERROR_CODE = "401";

    /**
     * Header key that addConnectionHeaderProperty searches for. A list that already carries this
     * exact key keeps its own value and gets no second "close" entry.
     */
    public static final String CONNECTION_HEADER_PROPERTY = "Connection";

    // URL of the .asmx relative to server url
    public final static String LICENSESERVICE_WEBSERVICEADDRESS = "/License/LicenseService.asmx";

    /**
     * Lower-case marker searched for in the text of a RuntimeException raised by the transport. A
     * match makes performWebServiceCall_SoapEnvelope throw NtlmAuthenticationException; every
     * other RuntimeException becomes a WebServiceSoapFaultException.
     */
    public static final String NTLM_AUTHENTICATION_CAUSE = "ntlmauthenticationexception";

    // URL Pre des Webservices (Serveradresse)
    private String mURLpre;
    
    /**
     * Parameter name appended last to most Process.asmx requests.
     * requestInformationForSendTransactionCode_v1 and sendTransactionCode_v2 write the same
     * literal directly, so changing the value here would not change what those two methods send.
     */
    protected final String TRANSACTIONINFOMTATION = "transactionInformation";
    protected final String WORKSTEPCONTROLLERRESULT = "workstepControllerResult";
    
    // Webserviceaddresses to different webservices.
    public static final String WEBSERVICEADDRESSpre = "/com.evberel.server.inputinterface.webserviceNative.";
    public static final String WORKSTEP_WEBSERVICEADDRESSpre = "/WorkstepController.";
    
    // NAMESPACE of different webservices
    protected static String NAMESPACE_WORKSTEPCONTROLLER_PROCESS = "http://com.evberel.server.workstepController.Process/";
    /**
     * Namespace for getVersion_v1, getSignTask_V1/V2, getTokenLength_V1, setSignTaskResult_V1/V2
     * and cancelTask_V1. All of those post straight to mURLpre with no service file appended, so
     * the prefix must already be the complete endpoint.
     */
    protected static String NAMESPACE_SignOnPhone = "http://www.evberel.com/SignOnPhoneServer/";
    protected static String NAMESPACE_Reports = "http://tempuri.org/";
    /**
     * Namespace for GetLicense_v1. It serves both as the start of the SOAP action and as the
     * namespace under which GetLicense_v1Response is mapped.
     */
    protected static String NAMESPACE_LicenseService = "http://www.evberel.com/LicenseServer/";

    // URL des Webservices, setzt sich zusammen aus URL Pre (Serveradresse) und
    // bei den Workstep Calls dem Verweis auf den zuständigen asmx
    private String mURL;

    // Debug Parameter, ob Debuginformationen ausgegeben werden sollen oder nicht
    private boolean mDebug = false;

    // Members zum Setzen von HeaderProperties
    private ArrayList<HeaderProperty> mRequestHeaderProperties;
    /**
     * Extra query string, or null for none. performWebServiceCall_SoapEnvelope appends it to mURL
     * with "?" or "&" just before it builds the transport; GetLicense_v1 does not use it.
     */
    private String mCustomQueryParams = null;

    // Name of the NAMESPACE, dependent to which type of webservice is going to be called
    protected String NAMESPACE;

    // Name of the METHOD which will be called on the webservice
    protected String METHOD_NAME;

    // Name of the SOAP_ACTION (NAMESPACE + METHOD_NAME)
    protected String SOAP_ACTION;

    // SoapEnvelopeHeader which is sent as SoapHeader with the calls
    private SoapEnvelopeHeader mSoapHeader;

    /**
     * mURLpre stays null until setURLpre is called. Until then getURLpre throws
     * NullPointerException on trim, and every operation that concatenates the prefix puts the text
     * "null" in front of its service path.
     */
    public WebService() {
        // Standard contructor
        mRequestHeaderProperties = new ArrayList<HeaderProperty>();
        // The list is empty at this point. If the connection-close resource flag is set, the
        // result holds exactly one entry, Connection: close; otherwise it stays empty.
        mRequestHeaderProperties = addConnectionHeaderProperty(mRequestHeaderProperties);
        // Reads the timeout and debug flag from resources and preferences and creates the SOAP
        // header. AppContext's resources and preferences must be initialised before any instance
        // is built through this constructor.
        doWebserviceSetup(null);
    }

    /**
     * Same setup as the default constructor, but the given prefix becomes the base to which the
     * operations append service paths such as "Process.asmx".
     */
    public WebService(String urlPre) {
        mRequestHeaderProperties = new ArrayList<HeaderProperty>();
        mRequestHeaderProperties = addConnectionHeaderProperty(mRequestHeaderProperties);
        doWebserviceSetup(urlPre);
    }

    /**
     * The explicit timeOut is applied after doWebserviceSetup, so it overrides the resource
     * default. Zero or a negative value keeps whatever is there: WebService(prefix, 0) leaves the
     * value read from resources, or the earlier static value if that resource was not positive.
     */
    public WebService(String urlPre, int timeOut) {
        mRequestHeaderProperties = new ArrayList<HeaderProperty>();
        mRequestHeaderProperties = addConnectionHeaderProperty(mRequestHeaderProperties);
        doWebserviceSetup(urlPre);
        if (timeOut > 0) {
            mTimeout = timeOut;
        }
    }

    /**
     * Creates a WebService which sends the given headers with its requests.
     * 
     * @param server the serverURL on which a WebService is called.
     * @param headers the headers that are send to the server.
     * @param customQueryParams custom query parameters appended to the URL.
     */
    public WebService(String server, ArrayList<HeaderProperty> headers, String customQueryParams) {
        // The caller's list is changed in place and kept by reference, so later changes, including
        // getTransport removing Authorization under NTLM, reach the caller's list too. When the
        // connection-close resource flag is set the list must not be null, because
        // addConnectionHeaderProperty iterates it.
        mRequestHeaderProperties = addConnectionHeaderProperty(headers);
        mCustomQueryParams = customQueryParams;
        doWebserviceSetup(server);
    }

    public WebService(String server, HashMap<String, String> headers, String customQueryParams) {
        // The map passes through convertRequestHeaderPropertyHashMap2ArrayList, so an
        // Authorization entry supplied as plain "user:password" is sent Base64-encoded behind the
        // "Basic " prefix.
        mRequestHeaderProperties = addConnectionHeaderProperty(convertRequestHeaderPropertyHashMap2ArrayList(headers));
        mCustomQueryParams = customQueryParams;
        doWebserviceSetup(server);
    }

    // Constructor without the setup from the app resources
    public WebService(String server, HashMap<String, String> headers, String customQueryParams, int timeOut, boolean debug) {
        // doWebserviceSetup is skipped, so mSoapHeader stays null. Calls made with this instance
        // send no SOAP header and never regenerate the security header from the session, and the
        // debug flag comes from the argument instead of the preference.
        mURLpre = server;
        mRequestHeaderProperties = addConnectionHeaderProperty(convertRequestHeaderPropertyHashMap2ArrayList(headers));
        mCustomQueryParams = customQueryParams;
        if (timeOut > 0) {
            mTimeout = timeOut;
        }
        mDebug = debug;
    }

    /**
     * Fills in the prefix, timeout, debug flag and SOAP header shared by all constructors except
     * the resource-free one.
     */
    private void doWebserviceSetup(String server) {
        mURLpre = server;

        // Integer.valueOf parses the string resource, so a non-numeric resource throws
        // NumberFormatException during construction. A value of 0 or less leaves the static
        // timeout as it was.
        int rawInt = Integer.valueOf(AppContext.mResources.getString(R.string.pref_default_network_timeout));
        if (rawInt > 0) {
            mTimeout = rawInt;
        }
        // The preference wins when it is set; otherwise the boolean resource supplies the default.
        mDebug = AppContext.mPreferences.getBoolean(
                AppContext.mResources.getString(R.string.pref_key_enable_debug_log),
                AppContext.mResources.getBoolean(R.bool.pref_default_enable_debug_log));
        // Each setup creates a fresh header object. performWebServiceCall_SoapEnvelope fills it
        // from the current session before every call, and GetLicense_v1 sends it as it is.
        mSoapHeader = new SoapEnvelopeHeader();
    }

    /**
     * Trims surrounding whitespace only on read. The stored field keeps it, and the operations
     * concatenate the untrimmed field when they build mURL.
     */
    public String getURLpre() {
        return mURLpre.trim();
    }

    /**
     * Passes the trimmed prefix to UrlUtils, which extracts the server part.
     */
    public String getServer() {
        return UrlUtils.getServerFromURL(getURLpre());
    }

    public void setURLpre(String urlPre) {
        mURLpre = urlPre;
    }

    /**
     * Holds the complete endpoint of the most recent operation, including any custom query string
     * appended by performWebServiceCall_SoapEnvelope.
     */
    public String getURL() {
        return mURL;
    }

    public void setURL(String URL) {
        mURL = URL;
    }

    public boolean isDebug() {
        return mDebug;
    }

    public void setDebug(boolean debug) {
        mDebug = debug;
    }

    /**
     * Static, so this returns the value last set by any instance or by setTimeout.
     */
    public static int getTimeout() {
        return mTimeout;
    }

    /**
     * Unlike the constructors, this does no range check. Zero or a negative value reaches the SOAP
     * transports unchanged; performWebServiceCall_LoadXML also falls back to it when its own
     * argument is not positive.
     */
    public static void setTimeout(int timeout) {
        mTimeout = timeout;
    }

    /**
     * Returns the live list rather than a copy, so changes to it go straight into the headers sent
     * with the next call.
     */
    public ArrayList<HeaderProperty> getRequestHeaderProperties() {
        return mRequestHeaderProperties;
    }

    /**
     * Replaces both the header list and the query string. The new list is changed in place to gain
     * Connection: close when the resource flag is set.
     */
    public void setRequestHeaderPropertiesAndCustomQueryParams(ArrayList<HeaderProperty> postheaderSettings, String customQueryParams) {
        mRequestHeaderProperties = addConnectionHeaderProperty(postheaderSettings);
        mCustomQueryParams = customQueryParams;
    }

    public void setRequestHeaderPropertiesAndCustomQueryParams(HashMap<String, String> postheaderSettings, String customQueryParams) {
        mRequestHeaderProperties = addConnectionHeaderProperty(convertRequestHeaderPropertyHashMap2ArrayList(postheaderSettings));
        mCustomQueryParams = customQueryParams;
    }

    /**
     * Turns a key/value map into the header list used by the transports. Only the Authorization
     * entry is rewritten; every other entry is passed through unchanged.
     */
    ArrayList<HeaderProperty> convertRequestHeaderPropertyHashMap2ArrayList(HashMap<String, String> headers) {
        ArrayList<HeaderProperty> hp = new ArrayList<HeaderProperty>();

        // A null or empty map yields an empty list rather than null, so
        // addConnectionHeaderProperty can still iterate the result.
        if (headers != null && headers.size() > 0) {
            Set<Entry<String, String>> entrySet = headers.entrySet();
            for (Entry<String, String> e : entrySet) {
                HeaderProperty headerProperty;

                // The key match is case-sensitive: a key spelled "authorization" is sent as given,
                // without encoding or the Basic prefix.
                if (e.getKey().equals("Authorization")) {
                    // Encodes the raw value with the platform default charset and prepends "Basic
                    // ". For example, the value "user:pw" becomes "Basic dXNlcjpwdw==". A value
                    // that is already encoded would be encoded a second time.
                    String encodedString = "Basic " + Base64.encode(e.getValue().getBytes());
                    headerProperty = new HeaderProperty(e.getKey(), encodedString);
                } else {
                    headerProperty = new HeaderProperty(e.getKey(), e.getValue());
                }
                hp.add(headerProperty);
            }
        }

        return hp;
    }

    /**
     * Governed only by the boolean resource, not by a user preference. When the resource is false
     * the list is returned untouched. The method returns the same list object it was given, never
     * a copy.
     */
    private ArrayList<HeaderProperty> addConnectionHeaderProperty(ArrayList<HeaderProperty> postheaderSettings) {
        if (AppContext.mResources.getBoolean(R.bool.pref_default_use_connection_close)) {
            boolean containsConnectionHeaderProperty = false;
            for (HeaderProperty hp : postheaderSettings) {
                // Key comparison is case-sensitive, so a header named "connection" does not count
                // and a second header with the exact name would still be added.
                if (hp.getKey().equals(CONNECTION_HEADER_PROPERTY)) {
                    containsConnectionHeaderProperty = true;
                    break; // nothing to do here
                }
            }
            if (!containsConnectionHeaderProperty) {
                // just add the connection header property with the "close" entry
                postheaderSettings.add(new HeaderProperty(CONNECTION_HEADER_PROPERTY, "close"));
            }
        }

        return postheaderSettings;
    }

    // ===============================================================================================
    // 1 WorkstepController Operations
    // ===============================================================================================

    /**
     * Method to get the Information for a Workstep.
     */
    public String GetWorkstepInformation_v2(String workstepID, String transactionInformation)
            throws WebServiceWrongResultException,
            IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException,
            NoInternetException {
        // The four assignments set shared state that performWebServiceCall_SoapEnvelope reads.
        // SOAP_ACTION is the namespace and method name joined with no separator, which works
        // because the namespace constant ends with a slash.
        mURL = mURLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = com.evberel.enums.WebServiceCall.GetWorkstepInformation_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        // Parameters are added in the order the server operation lists them; ksoap2 serialises the
        // properties in insertion order.
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepID);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        // The "Response" name is mapped to GenericWorkstep_v1Response, and the returned string is
        // that object's getGenericWorkstepResult. Any other body type makes
        // performWebServiceCall_String throw WebServiceSoapFaultException.
        return performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                GenericWorkstep_v1Response.class, mDebug);
    }

    /**
     * Activation of different licenses.
     */
    public String UpdateLicenseActiveState_v1(String configuration, String transactionInformation)
            throws WebServiceWrongResultException,
            IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException,
            NoInternetException {
        // Takes the configuration as an already serialised string, unlike the operations that
        // accept a JDOM Element and serialise it here.
        mURL = mURLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = com.evberel.enums.WebServiceCall.UpdateLicenseActiveState_v1.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("updateLicenseActiveStateConfiguration", configuration);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                GenericWorkstep_v1Response.class, mDebug);
    }

    /**
     * Request the information needed for sending a transaction code.
     */
    public String requestInformationForSendTransactionCode_v1(String workstepId, Element configuration,
                                                              String transactionInformation) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        // The Element is serialised before any shared field is touched, so if serialisation
        // throws, mURL, NAMESPACE and the other fields still describe the previous call.
        String configurationXml = XmlHandling.elementToString(configuration);
        mURL = mURLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = com.evberel.enums.WebServiceCall.RequestInformationForSendTransactionCode_v1.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);
        request.addProperty("requestInformationForSendTransactionCodeConfiguration", configurationXml);
        // Uses the literal parameter name rather than the TRANSACTIONINFOMTATION constant; the
        // name sent is the same.
        request.addProperty("transactionInformation", transactionInformation);

        return performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                GenericWorkstep_v1Response.class, mDebug);
    }
    
    /**
     * Send a transaction code for a workstep.
     */
    public String sendTransactionCode_v2(String workstepId, Element configuration,
                                       String transactionInformation) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException,
            NoInternetException {
        // The configuration goes out under the name "prepareSendTransactionCodeConfiguration",
        // which differs from the operation name, so the server matches it by this exact spelling.
        String configurationXml = XmlHandling.elementToString(configuration);
        mURL = mURLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = com.evberel.enums.WebServiceCall.SendTransactionCode_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);
        request.addProperty("prepareSendTransactionCodeConfiguration", configurationXml);
        request.addProperty("transactionInformation", transactionInformation);

        return performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                GenericWorkstep_v1Response.class, mDebug);
    }

    /**
     * Get the license details for a user.
     */
    public String GetLincenseDetailsForUser(String email, String transactionInformation)
            throws WebServiceWrongResultException,
            IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException,
            NoInternetException {
        // The server operation comes from the enum value GetLicenseDetailsForUser_v1, not from
        // this Java method's name.
        mURL = mURLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = com.evberel.enums.WebServiceCall.GetLicenseDetailsForUser_v1.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("email", email);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                GenericWorkstep_v1Response.class, mDebug);
    }

    /**
     * Get the license information of this client.
     */
    public String GetClientLicenseInformation_v1(String transactionInformation)
            throws WebServiceWrongResultException,
            IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException,
            NoInternetException {
        // The only parameter is the transaction information; the client is identified by what
        // travels with the request, such as the headers.
        mURL = mURLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.GetClientLicenseInformation_v1.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                GenericWorkstep_v1Response.class, mDebug);
    }

    /**
     * Get the original workstep configuration.
     */
    public String GetOriginalWorkstepConfiguration_v1(String workstepId, String transactionInformation) throws WebServiceWrongResultException,
            IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException,
            NoInternetException {
        // Returns the configuration text exactly as the server supplies it in the result element;
        // nothing is parsed here.
        mURL = mURLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = com.evberel.enums.WebServiceCall.GetOriginalWorkstepConfiguration_v1.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                GenericWorkstep_v1Response.class, mDebug);
    }
    
///////////////////////////
// operations related to documents and their information
///////////////////////////
    /**
     * Get the images of the workstep document.
     */
    public String GetWorkstepDocumentImages_v2(String workstepId, Element pdf2ImageConfig, String transactionInformation)
            throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException,
            NoInternetException {
        // The image configuration is serialised to text and sent as a plain string property named
        // "pdf2ImageConfig".
        String configurationXml = XmlHandling.elementToString(pdf2ImageConfig);
        mURL = mURLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = com.evberel.enums.WebServiceCall.GetWorkstepDocumentImages_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);
        request.addProperty("pdf2ImageConfig", configurationXml);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                GenericWorkstep_v1Response.class, mDebug);
    }

    /**
     * Get a file by its id.
     */
    public String GetFileWithId_v2(String fileId, String transactionInformation)
            throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException,
            NoInternetException {
        // The whole file comes back inside the single result string, so its size is bounded by
        // memory; the chunked variant below fetches it piece by piece.
        mURL = mURLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = com.evberel.enums.WebServiceCall.GetFileWithId_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("fileId", fileId);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                GenericWorkstep_v1Response.class, mDebug);
    }

    /**
     * Get a part of a file.
     */
    public String GetFileWithIdChunk_v2(String fileId, long startIdx, long length, String transactionInformation)
            throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException,
            NoInternetException {
        mURL = mURLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        // The Java method ends in _v2 but calls the server operation GetFileWithIdChunk_v3 taken
        // from the enum. startIdx and length are long values added as ordinary properties.
        METHOD_NAME = WebServiceCall.GetFileWithIdChunk_v3.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("fileId", fileId);
        request.addProperty("startIdx", startIdx);
        request.addProperty("length", length);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                GenericWorkstep_v1Response.class, mDebug);
    }

    /**
     * Get the information for a file.
     */
    public String GetFileInformation_v2(String fileId, String transactionInformation)
            throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException,
            NoInternetException {
        mURL = mURLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        // Same request shape as GetFileWithId_v2, with fileId and transaction information only;
        // the server returns metadata instead of content.
        METHOD_NAME = WebServiceCall.GetFileInformation_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("fileId", fileId);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                GenericWorkstep_v1Response.class, mDebug);
    }

    /**
     * Get the content information of a part document of the workstep.
     */
    public String GetDocumentContentInformation_v3(String workstepId, int doc, String transactionInformation)
            throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException,
            NoInternetException {
        mURL = mURLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        // docRefNumber selects which part document inside the workstep is described.
        METHOD_NAME = com.evberel.enums.WebServiceCall.GetDocumentContentInformation_v3.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);
        request.addProperty("docRefNumber", doc);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                GenericWorkstep_v1Response.class, mDebug);
    }

    public String GetFlattenedDocumentInformation_v3(String workstepId, GetFlattenedDocumentContentConfiguration configuration,
                                                     String transactionInformation) throws WebServiceWrongResultException, IOException, XmlPullParserException,
            WebServiceSoapFaultException, OutOfMemoryException, ArgumentNullException, NtlmAuthenticationException,
            NoInternetException {
        // Here the shared fields are set before the configuration is serialised, so a failure in
        // toJdomElement or elementToString leaves them pointing at this operation.
        mURL = mURLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.GetFlattenedDocumentInformation_v3.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        // The configuration object builds its own JDOM element, which is then serialised like the
        // Element arguments elsewhere; the method also declares ArgumentNullException.
        String configurationXml = XmlHandling.elementToString(configuration.toJdomElement());

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);
        request.addProperty("configuration", configurationXml);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                GenericWorkstep_v1Response.class, mDebug);
    }

    public String SignWorkstepDocument_v2(String workstepId, Element signatureConfig,
                                        String transactionInformation) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException,
            NoInternetException {
        // The signature configuration travels as XML text under "signatureConfig"; no signature
        // bytes are added separately.
        String configurationXml = XmlHandling.elementToString(signatureConfig);
        mURL = mURLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.SignWorkstepDocument_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);
        request.addProperty("signatureConfig", configurationXml);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                GenericWorkstep_v1Response.class, mDebug);
    }

    /**
     * Add an attachment to the workstep document.
     */
    public String AddAttachmentToWorkstepDocument_v2(String workstepId, byte[] pdfbyte, String attachmentName, String fileId, String transactionInformation)
            throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException,
            NoInternetException {
        mURL = mURLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.AddAttachmentToWorkstepDocument_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);
        // The byte array is wrapped in a PropertyInfo typed MarshalBase64.BYTE_ARRAY_CLASS so it
        // is written as base64 text. This relies on the MarshalBase64 that
        // performWebServiceCall_SoapEnvelope registers on the envelope. The whole array stays in
        // memory, and an OutOfMemoryError during the call is turned into OutOfMemoryException.
        PropertyInfo property = new PropertyInfo();
        property.setName("attachmentContent");
        property.setValue(pdfbyte);
        property.setType(MarshalBase64.BYTE_ARRAY_CLASS);
        request.addProperty(property);

        request.addProperty("attachmentName", attachmentName);
        request.addProperty("attachmentId", fileId);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                GenericWorkstep_v1Response.class, mDebug);
    }

    /**
     * Add an attachment to a part document of the workstep document.
     */
    public String AddAttachmentToWorkstepDocument_v3(String workstepId, byte[] pdfbyte, String attachmentName, String fileId, int docRefNumber,
            String transactionInformation) throws
            WebServiceWrongResultException,
            IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException,
            NoInternetException {
        // Same as the v2 call, plus docRefNumber to choose the part document that receives the
        // attachment.
        mURL = mURLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.AddAttachmentToWorkstepDocument_v3.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);
        PropertyInfo property = new PropertyInfo();
        property.setName("attachmentContent");
        property.setValue(pdfbyte);
        property.setType(MarshalBase64.BYTE_ARRAY_CLASS);
        request.addProperty(property);

        request.addProperty("attachmentName", attachmentName);
        request.addProperty("attachmentId", fileId);
        request.addProperty("docRefNumber", docRefNumber);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                GenericWorkstep_v1Response.class, mDebug);
    }

    /**
     * Unlike v2 and v3, the name, id and placement come inside one configuration string, which is
     * added before the content.
     */
    public String AddAttachmentToWorkstepDocument_v4(String workstepId, byte[] pdfbyte, String addAttachmentConfig,
                                                     String transactionInformation) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
            OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        mURL = mURLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.AddAttachmentToWorkstepDocument_v4.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

        request.addProperty("workstepId", workstepId);
        request.addProperty("addAttachmentConfiguration", addAttachmentConfig);
        PropertyInfo property = new PropertyInfo();
        property.setName("attachmentContent");
        property.setValue(pdfbyte);
        property.setType(MarshalBase64.BYTE_ARRAY_CLASS);
        request.addProperty(property);

        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                GenericWorkstep_v1Response.class, mDebug);
    }

//////////////////
// operations to finish or reject a workstep on the server
//////////////////
    /**
     * Finish the workstep.
     */
    public String FinishWorkstep_v2(String workstepId, String transactionInformation)
            throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException,
            NoInternetException {
        // Only identifies the workstep; everything the server needs to finish it must already be
        // stored server-side through the earlier operations.
        mURL = mURLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = com.evberel.enums.WebServiceCall.FinishWorkstep_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                GenericWorkstep_v1Response.class, mDebug);
    }

    /**
     * Reject the workstep.
     */
    public String RejectWorkstep_v2(String workstepId, String rejectMessage, String transactionInformation)
            throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException,
            NoInternetException {
        // The reject message is sent as given; null or empty text is not checked here.
        mURL = mURLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = com.evberel.enums.WebServiceCall.RejectWorkstep_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);
        request.addProperty("rejectMessage", rejectMessage);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                GenericWorkstep_v1Response.class, mDebug);
    }

    /**
     * Undo the last action on the workstep.
     */
    public String UndoLastAction_v2(String workstepId, String transactionInformation)
            throws WebServiceWrongResultException, IOException,
            XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException,
            NoInternetException {
        // Takes no description of the action; the server decides which step counts as the last one
        // for this workstep.
        mURL = mURLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = com.evberel.enums.WebServiceCall.UndoLastAction_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                GenericWorkstep_v1Response.class, mDebug);
    }

    //////////////////
    // operations to request the latest workstep document from the server
    //////////////////
        /**
         * Request a full part document from the server.
         */
        public String GetDocumentContent_v3(String workstepId, int docRefNumber, String transactionInformation)
                throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException,
                NoInternetException {
            // Returns the content of one part document, chosen by docRefNumber, inside the result
            // string.
            mURL = mURLpre + "Process.asmx";
            NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
            METHOD_NAME = com.evberel.enums.WebServiceCall.GetDocumentContent_v3.toString();
            SOAP_ACTION = NAMESPACE + METHOD_NAME;

            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("workstepId", workstepId);
            request.addProperty("docRefNumber", docRefNumber);
            request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

            return performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                    GenericWorkstep_v1Response.class, mDebug);
        }

        public String GetFlattenedDocumentContent_v3(String workstepId, GetFlattenedDocumentContentConfiguration configuration,
                                                     String transactionInformation) throws WebServiceWrongResultException, IOException, XmlPullParserException,
                WebServiceSoapFaultException, OutOfMemoryException, ArgumentNullException, NtlmAuthenticationException,
                NoInternetException {
            // Mirrors GetFlattenedDocumentInformation_v3 with the same configuration object, but
            // calls the content operation instead of the information one.
            mURL = mURLpre + "Process.asmx";
            NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
            METHOD_NAME = WebServiceCall.GetFlattenedDocumentContent_v3.toString();
            SOAP_ACTION = NAMESPACE + METHOD_NAME;

            String configurationXml = XmlHandling.elementToString(configuration.toJdomElement());

            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("workstepId", workstepId);
            request.addProperty("configuration", configurationXml);
            request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

            return performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                    GenericWorkstep_v1Response.class, mDebug);
        }

    //////////////////
    // operations for getting a hash of a document in the workstep from the server
    //////////////////
        /**
         * Get the hash of a part document for the document binding.
         */
        public String RetrieveDocumentHashForDocumentBinding_v2(String workstepId, String transactionInformation, int docNumber)
                throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException,
                NoInternetException {
            mURL = mURLpre + "Process.asmx";
            NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
            METHOD_NAME = com.evberel.enums.WebServiceCall.RetrieveDocumentHashForDocumentBinding_v2.toString();
            SOAP_ACTION = NAMESPACE + METHOD_NAME;

            // The hash configuration is built by concatenation with a fixed algorithm. For
            // docNumber 2 the text is <hashAlgorithmIdentifier
            // DocRefNumber="2">Sha256</hashAlgorithmIdentifier>. The parameter order puts
            // transactionInformation before docNumber, unlike most signatures in this class.
            String hashAlgorithmIdentifier = "<hashAlgorithmIdentifier DocRefNumber=\"" + docNumber + "\">Sha256</hashAlgorithmIdentifier>";
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("workstepId", workstepId);
            request.addProperty("hashConfig ", hashAlgorithmIdentifier);
            request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

            return performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                    GenericWorkstep_v1Response.class, mDebug);
        }

    //////////////////
    // operations for getting the modifications of the workstep document back from the server
    //////////////////
        /**
         * Collect the modifications made to the workstep document from the server.
         */
        public String RetrieveWorkstepModifications_v2(String workstepId, String transactionInformation)
                throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException,
                NoInternetException {
            // The modifications come back as the result string of the generic response; nothing is
            // applied locally here.
            mURL = mURLpre + "Process.asmx";
            NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
            METHOD_NAME = com.evberel.enums.WebServiceCall.RetrieveWorkstepModifications_v2.toString();
            SOAP_ACTION = NAMESPACE + METHOD_NAME;

            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("workstepId", workstepId);
            request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

            return performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                    GenericWorkstep_v1Response.class, mDebug);
        }

//////////////
// operations for different annotations in workstep document on the server
//////////////
        /**
         * Add typewriter annotations to a workstep document.
         */
        public String AddTypewriterAnnotations_v2(String workstepId, Element annotationConfig,
                                                  String transactionInformation) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException,
                NtlmAuthenticationException, NoInternetException {
            // Typewriter and free-hand annotations share the parameter name "annotationConfig" and
            // differ only in the server operation.
            String configurationXml = XmlHandling.elementToString(annotationConfig);
            mURL = mURLpre + "Process.asmx";
            NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
            METHOD_NAME = WebServiceCall.AddTypewriterAnnotations_v2.toString();
            SOAP_ACTION = NAMESPACE + METHOD_NAME;

            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("workstepId", workstepId);
            request.addProperty("annotationConfig", configurationXml);
            request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

            return performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                    GenericWorkstep_v1Response.class, mDebug);
        }

        /**
         * Add free hand annotations to a workstep document.
         */
        public String AddFreeHandAnnotations_v2(String workstepId, Element annotationConfig,
                                                String transactionInformation) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
                OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
            // Same request shape as AddTypewriterAnnotations_v2; only METHOD_NAME changes.
            String configurationXml = XmlHandling.elementToString(annotationConfig);
            mURL = mURLpre + "Process.asmx";
            NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
            METHOD_NAME = WebServiceCall.AddFreeHandAnnotations_v2.toString();
            SOAP_ACTION = NAMESPACE + METHOD_NAME;

            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("workstepId", workstepId);
            request.addProperty("annotationConfig", configurationXml);
            request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

            return performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                    GenericWorkstep_v1Response.class, mDebug);
        }

        /**
         * Add picture annotation to workstep document.
         */
        public String AddPictureAnnotation_v1(String workstepId, Element annotationConfig,
                                              byte[] pixeldata, String transactionInformation) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
                OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
            // The configuration is serialised first; the pixel data is then attached as base64
            // under "annotationContent", and ksoap2 keeps the properties in this order.
            String configurationXml = XmlHandling.elementToString(annotationConfig);

            mURL = mURLpre + "Process.asmx";
            NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
            METHOD_NAME = WebServiceCall.AddPictureAnnotation_v1.toString();
            SOAP_ACTION = NAMESPACE + METHOD_NAME;

            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("workstepId", workstepId);
            request.addProperty("annotationConfig", configurationXml);

            PropertyInfo property = new PropertyInfo();
            property.setName("annotationContent");
            property.setValue(pixeldata);
            property.setType(MarshalBase64.BYTE_ARRAY_CLASS);
            request.addProperty(property);

            request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

            return performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                    GenericWorkstep_v1Response.class, mDebug);
        }

    // =====================
    // operations related to the full worksep document
    // =====================
        public String AppendDocumentToWorkstepDocument_v2(String workstepId, byte[] pdfbyte, String attachmentName, String fileId, String transactionInformation)
                throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException,
                NoInternetException {
            // Sends the document bytes as base64 together with a name and id; v3 adds the position
            // as docRefNumber.
            mURL = mURLpre + "Process.asmx";
            NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
            METHOD_NAME = WebServiceCall.AppendDocumentToWorkstepDocument_v2.toString();
            SOAP_ACTION = NAMESPACE + METHOD_NAME;

            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("workstepId", workstepId);
            PropertyInfo property = new PropertyInfo();
            property.setName("attachmentContent");
            property.setValue(pdfbyte);
            property.setType(MarshalBase64.BYTE_ARRAY_CLASS);
            request.addProperty(property);

            request.addProperty("attachmentName", attachmentName);
            request.addProperty("attachmentId", fileId);
            request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

            return performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                    GenericWorkstep_v1Response.class, mDebug);
        }

        public String AppendDocumentToWorkstepDocument_v3(String workstepId, byte[] pdfbyte, String attachmentName, String fileId, int index,
                String transactionInformation) throws WebServiceWrongResultException, IOException, XmlPullParserException,
                WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException,
                NoInternetException {
            // The Java parameter index is sent under the name "docRefNumber".
            mURL = mURLpre + "Process.asmx";
            NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
            METHOD_NAME = WebServiceCall.AppendDocumentToWorkstepDocument_v3.toString();
            SOAP_ACTION = NAMESPACE + METHOD_NAME;

            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("workstepId", workstepId);
            PropertyInfo property = new PropertyInfo();
            property.setName("attachmentContent");
            property.setValue(pdfbyte);
            property.setType(MarshalBase64.BYTE_ARRAY_CLASS);
            request.addProperty(property);

            request.addProperty("attachmentName", attachmentName);
            request.addProperty("attachmentId", fileId);
            request.addProperty("docRefNumber", index);
            request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

            return performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                    GenericWorkstep_v1Response.class, mDebug);
        }

        public String CreateAdhocWorkstep_v2(String attachmentId, Element createAdhocConfigurationElement,
                                             String transactionInformation) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
                OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
            // Creates a workstep for one uploaded document, referenced by id; the v3 overload
            // takes several ids.
            String createAdhocWorkstepConfiguration = XmlHandling.elementToString(createAdhocConfigurationElement);
            mURL = mURLpre + "Process.asmx";
            NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
            METHOD_NAME = WebServiceCall.CreateAdhocWorkstep_v2.toString();
            SOAP_ACTION = NAMESPACE + METHOD_NAME;

            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("documentId", attachmentId);
            request.addProperty("createAdhocWorkstepConfiguration", createAdhocWorkstepConfiguration);
            request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

            return performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                    GenericWorkstep_v1Response.class, mDebug);
        }

        public String CreateAdhocWorkstep_v3(String[] attachmentIds,
                                             Element createAdhocConfigurationElement,
                                             String transactionInformation) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
                OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
            // Serialisation happens before the shared fields are set, just as in the other
            // Element-based operations.
            String createAdhocWorkstepConfiguration = XmlHandling.elementToString(createAdhocConfigurationElement);

            SoapObject request = null;
            // The ids go into a nested SoapObject with one repeated "string" child per id, the
            // shape a .NET service expects for a string array. A null array gives an empty
            // documentIds element instead of an exception, and each id is logged.
            SoapObject arrayObject = new SoapObject();
            if (attachmentIds != null) {
                for (String attachmentId : attachmentIds) {
                    arrayObject.addProperty("string", attachmentId);
                    SIGNificantLog.d("CreateAdhocWorkstep_v3 ... doc id: " + attachmentId);
                }
            }

            mURL = mURLpre + "Process.asmx";
            NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
            METHOD_NAME = WebServiceCall.CreateAdhocWorkstep_v3.toString();
            SOAP_ACTION = NAMESPACE + METHOD_NAME;

            request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("documentIds", arrayObject);
            request.addProperty("createAdhocWorkstepConfiguration", createAdhocWorkstepConfiguration);
            request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

            return performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                    GenericWorkstep_v1Response.class, mDebug);
        }

    /**
     * Create an Adobe workstep for one document.
     */
    public String CreateWorkstepAdobe_v1(String attachmentId, Element workstepConfigurationElement, String transactionInformation)
            throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
            OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        // Same parameter names as CreateAdhocWorkstep_v2 except that the configuration goes under
        // "workstepConfiguration".
        String workstepConfiguration = XmlHandling.elementToString(workstepConfigurationElement);
        mURL = mURLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.CreateWorkstepAdobe_v1.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("documentId", attachmentId);
        request.addProperty("workstepConfiguration", workstepConfiguration);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                GenericWorkstep_v1Response.class, mDebug);
    }

    /**
     * Create an Adobe workstep for several documents.
     */
    public String CreateWorkstepAdobe_v2(String[] attachmentIds, Element workstepConfigurationElement, String transactionInformation)
            throws WebServiceWrongResultException,IOException, XmlPullParserException, WebServiceSoapFaultException,
            OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        // Builds the same repeated "string" array as CreateAdhocWorkstep_v3; a null id array again
        // yields an empty element.
        String workstepConfiguration = XmlHandling.elementToString(workstepConfigurationElement);
        SoapObject request;
        SoapObject filesArrayObject = new SoapObject();
        if (attachmentIds != null) {
            for (String attachmentId : attachmentIds) {
                filesArrayObject.addProperty("string", attachmentId);
                SIGNificantLog.d("CreateWorkstepAdobe_v2 ... doc id: " + attachmentId);
            }
        }
        mURL = mURLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.CreateWorkstepAdobe_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("documentIds", filesArrayObject);
        request.addProperty("workstepConfiguration", workstepConfiguration);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                GenericWorkstep_v1Response.class, mDebug);
    }

    // ===============================================================================================
    // 2 File Operationen
    // ===============================================================================================
    /**
     * Upload part of a file to the server.
     */
    public String UploadDocumentChunk_v3(String fileId, long offset, String chunk, String transactionInformation)
            throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
            OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        // The chunk travels as a string, so any encoding of the bytes is the caller's job. offset
        // is the long position of this chunk within the file started by StartDocumentUpload_v2.
        mURL = mURLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.UploadDocumentChunk_v3.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("fileId", fileId);
        request.addProperty("offset", offset);
        request.addProperty("chunk", chunk);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                GenericWorkstep_v1Response.class, mDebug);
    }

    /**
     * Upload complete file to the server.
     */
    public String UploadDocument_v2(String base64EncodedString, String fileName, int timeToLiveInSeconds, String transactionInformation)
            throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
            OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        // The entire document goes in one string property, already base64-encoded by the caller.
        // timeToLiveInSeconds is sent under the name "timeToLive".
        mURL = mURLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.UploadDocument_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("document", base64EncodedString);
        request.addProperty("fileName", fileName);
        request.addProperty("timeToLive", timeToLiveInSeconds);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                GenericWorkstep_v1Response.class, mDebug);
    }

    /**
     * Start the upload of a document in chunks.
     */
    public String StartDocumentUpload_v2(String fileName, String documentSize, int timeToLiveInSeconds, String transactionInformation)
            throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
            OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        // documentSize is passed as a string, not a number, and timeToLive is added before it,
        // which is the order the request keeps.
        mURL = mURLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.StartDocumentUpload_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("fileName", fileName);
        request.addProperty("timeToLive", timeToLiveInSeconds);
        request.addProperty("documentSize", documentSize);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                GenericWorkstep_v1Response.class, mDebug);
    }

    /**
     * Check if a file is password protected.
     */
    public String IsPasswordRequired_v2(String fileId, String transactionInformation)
            throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
            OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        // The answer comes back as the generic result string; interpreting it as a yes or no is
        // left to the caller.
        mURL = mURLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.IsPasswordRequired_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("fileId", fileId);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                GenericWorkstep_v1Response.class, mDebug);
    }

    /**
     * Submit the password for a file.
     */
    public String SetPassword_v2(String fileId, String password,
            String transactionInformation)
            throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
            OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        // The password is added as an ordinary string property next to the file id.
        mURL = mURLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.SetPassword_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("fileId", fileId);
        request.addProperty("password", password);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                GenericWorkstep_v1Response.class, mDebug);
    }

    // ===============================================================================================
    // 3 Operations with a Workstep
    // ===============================================================================================
    public String ConfirmReading_v2(String workstepId, String confirmReadingId, String transactionInformation)

            throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
            OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        // confirmReadingId names the reading task being confirmed within the workstep.
        mURL = mURLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = com.evberel.enums.WebServiceCall.ConfirmReading_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);
        request.addProperty("confirmReadingId", confirmReadingId);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                GenericWorkstep_v1Response.class, mDebug);
    }

    /**
     * The workstep id and transaction information are the only parameters; the decline variant
     * adds a reason.
     */
    public String AcceptWorkstepAgreement_v1(String workstepId, String transactionInformation)
            throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
            OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        mURL = mURLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = com.evberel.enums.WebServiceCall.AcceptWorkstepAgreement_v1.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                GenericWorkstep_v1Response.class, mDebug);
    }

    /**
     * The reason text is passed through unchanged under "reason".
     */
    public String DeclineWorkstepAgreement_v1(String workstepId, String reason, String transactionInformation)
            throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
            OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        mURL = mURLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = com.evberel.enums.WebServiceCall.DeclineWorkstepAgreement_v1.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);
        request.addProperty("reason", reason);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                GenericWorkstep_v1Response.class, mDebug);
    }

    /**
     * formsConfig arrives already as a string and is sent without any parsing or serialisation
     * here.
     */
    public String FillFormsGroup_v2(String workstepId, String formsConfig, String transactionInformation)
            throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
            OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        mURL = mURLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.FillFormsGroup_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);
        request.addProperty("formsConfig", formsConfig);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                GenericWorkstep_v1Response.class, mDebug);
    }

    // ===============================================================================================
    // 4 Biometric Part Operationen
    // ===============================================================================================

    // ============= profile enrollment trough the webservice =============
    /**
     * Enroll a signature for a certain user.
     */
    public SoapObject enrollSignatureV3(String bioUserIdCompID, String profileName, boolean continouosRun, String[] sigDataArr)
            throws WebServiceWrongResultException,
            IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException,
            NoInternetException {
        // Biometric operations use their own service file and a namespace literal instead of the
        // Process constants. responseType is null, so no response mapping is registered and the
        // raw SoapObject body is returned.
        mURL = mURLpre + "WebServiceBiometricPart.asmx";
        NAMESPACE = "http://wwww.evberel.com/biometricserver/";
        METHOD_NAME = WebServiceCall.EnrollDynamicProfile_v3.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        // --------------------------------------
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("profileId", bioUserIdCompID);
        request.addProperty("requestId", profileName);

        SoapObject arrayObject = new SoapObject();
        // sigDataArr must not be null, because the loop reads its length directly without the null
        // check the array-building workstep operations have. Each entry becomes one "string"
        // child.
        for (int idx = 0; idx < sigDataArr.length; idx++) {
            arrayObject.addProperty("string", sigDataArr[idx]);
        }
        request.addProperty("signatureDataContainerXmlStrArr", arrayObject);
        // The boolean is sent under the name "continuous".
        request.addProperty("continuous", continouosRun);

        return performWebServiceCall_SoapObject(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                null, mDebug);
    }

    /**
     * Enroll a signature for a certain user.
     */
    public SoapObject enrollSignatureV2(String bioUserIdCompID, boolean continouosRun, String[] sigDataArr)
            throws WebServiceWrongResultException, IOException,
            XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException,
            NoInternetException {
        // The same as V3 without the requestId parameter.
        mURL = mURLpre + "WebServiceBiometricPart.asmx";
        NAMESPACE = "http://wwww.evberel.com/biometricserver/";
        METHOD_NAME = WebServiceCall.EnrollDynamicProfile_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        // --------------------------------------
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("profileId", bioUserIdCompID);

        SoapObject arrayObject = new SoapObject();
        for (int idx = 0; idx < sigDataArr.length; idx++) {
            arrayObject.addProperty("string", sigDataArr[idx]);
        }
        request.addProperty("signatureDataContainerXmlStrArr", arrayObject);
        request.addProperty("continuous", continouosRun);

        return performWebServiceCall_SoapObject(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                null, mDebug);
    }

    /**
     * Enroll a signature for a certain user.
     */
    public SoapObject enrollSignatureV1(String bioUserId, String bioProfileId, boolean continouosRun, String[] sigDataArr)
            throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
            OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        // Identifies the profile by bioUserId plus profileName instead of a single profileId.
        mURL = mURLpre + "WebServiceBiometricPart.asmx";
        NAMESPACE = "http://wwww.evberel.com/biometricserver/";
        METHOD_NAME = WebServiceCall.EnrollDynamicProfile_v1.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        // --------------------------------------
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("bioUserId", bioUserId);
        request.addProperty("profileName", bioProfileId);

        SoapObject arrayObject = new SoapObject();
        for (int idx = 0; idx < sigDataArr.length; idx++) {
            arrayObject.addProperty("string", sigDataArr[idx]);
        }
        request.addProperty("signatureDataContainerXmlStrArr", arrayObject);
        request.addProperty("continuous", continouosRun);

        return performWebServiceCall_SoapObject(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                null, mDebug);
    }

    // ============= profile verification trough the webservice =============

    /**
     * Verify a signature against a profile of a user.
     */
    public SoapObject verifyUserProfileBySignatureDynamicToDynamic_v1(String bioUserId, String bioProfileId,
            String sigDataArr)
            throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
            OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        // A single signature container string, despite the parameter name, is checked against one
        // named profile of the user.
        mURL = mURLpre + "WebServiceBiometricPart.asmx";
        NAMESPACE = "http://wwww.evberel.com/biometricserver/";
        METHOD_NAME = WebServiceCall.VerifyUserProfileBySignatureDynamicToDynamic_v1.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        // --------------------------------------
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("bioUserId", bioUserId);
        request.addProperty("signatureDataContainerXmlStr", sigDataArr);
        request.addProperty("profileName", bioProfileId);

        return performWebServiceCall_SoapObject(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                null, mDebug);
    }

    /**
     * Verify a signature against a user.
     */
    public SoapObject verifyUserBySignatureDynamicToDynamic_v1(String bioUserId, String sigDataArr)
            throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
            OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        // Same as the profile variant without profileName, so the server picks the profile to
        // compare against.
        mURL = mURLpre + "WebServiceBiometricPart.asmx";
        NAMESPACE = "http://wwww.evberel.com/biometricserver/";
        METHOD_NAME = WebServiceCall.VerifyUserBySignatureDynamicToDynamic_v1.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        // --------------------------------------
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("bioUserId", bioUserId);
        request.addProperty("signatureDataContainerXmlStr", sigDataArr);

        return performWebServiceCall_SoapObject(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                null, mDebug);
    }

    /**
     * Get the information of a user.
     */
    public SoapObject user_GetInfo_v1(String bioUserIdByVerifier)
            throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
            OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        // User and profile operations use the WebServiceUserAndProfile.asmx service file instead
        // of the biometric part file.
        mURL = mURLpre + "WebServiceUserAndProfile.asmx";
        NAMESPACE = "http://wwww.evberel.com/biometricserver/";
        METHOD_NAME = WebServiceCall.User_GetInfo_v1.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        // --------------------------------------
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("bioUserId", bioUserIdByVerifier);

        return performWebServiceCall_SoapObject(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                null, mDebug);
    }

    /**
     * Get the configuration information of the server.
     */
    public SoapObject getServerConfigInfo()
            throws WebServiceWrongResultException, IOException,
            XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException,
            NoInternetException {
        // The request carries no parameters. The path literal starts with a slash, unlike the
        // other biometric paths, so the result depends on whether the prefix ends with one.
        mURL = mURLpre + "/WebServiceServerInformation.asmx";
        NAMESPACE = "http://www.evberel.com/biometricserver/";
        METHOD_NAME = WebServiceCall.GetServerConfigInfo.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

        return performWebServiceCall_SoapObject(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                null, mDebug);
    }

    public SoapObject user_Add_v1(String bioUserId, String bioUserDisplayname, boolean bioUserActive)
            throws WebServiceWrongResultException, IOException,
            XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException,
            NoInternetException {
        // Adds a user; the active flag is translated into a status word below.
        mURL = mURLpre + "WebServiceUserAndProfile.asmx";
        NAMESPACE = "http://wwww.evberel.com/biometricserver/";
        METHOD_NAME = WebServiceCall.User_Add_v1.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        // --------------------------------------
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("bioUserId", bioUserId);
        request.addProperty("displayName", bioUserDisplayname);

        // Maps the boolean to the server's words: true sends "Active", false sends "Inactive".
        String userStateString = "";
        if (bioUserActive) {
            userStateString = "Active";
        } else {
            userStateString = "Inactive";
        }

        request.addProperty("bioUserStatus", userStateString);

        return performWebServiceCall_SoapObject(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                null, mDebug);
    }

    public SoapObject profile_Add_v1(String bioUserId, String bioProfileId, boolean dynamicProfile)
            throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
            OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        // Adds a profile; the dynamic flag selects the profile type below.
        mURL = mURLpre + "WebServiceUserAndProfile.asmx";
        NAMESPACE = "http://wwww.evberel.com/biometricserver/";
        METHOD_NAME = WebServiceCall.Profile_Add_v1.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        // --------------------------------------
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("bioUserId", bioUserId);
        request.addProperty("profileName", bioProfileId);

        // true sends "Dynamic" and false sends "Static"; the two GetInfo operations below use the
        // same mapping.
        String profileTypeString = "";
        if (dynamicProfile) {
            profileTypeString = "Dynamic";
        } else {
            profileTypeString = "Static";
        }

        request.addProperty("profileType", profileTypeString);

        return performWebServiceCall_SoapObject(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                null, mDebug);
    }

    public SoapObject profile_GetInfo_v2(String bioUserId, String bioProfileName, boolean dynamicProfile)
            throws WebServiceWrongResultException, IOException,
            XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException,
            NoInternetException {
        // The v2 and v3 lookups send identical parameters and differ only in the server operation
        // name.
        mURL = mURLpre + "WebServiceUserAndProfile.asmx";
        NAMESPACE = "http://wwww.evberel.com/biometricserver/";
        METHOD_NAME = WebServiceCall.Profile_GetInfo_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        // --------------------------------------
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("bioUserId", bioUserId);
        request.addProperty("profileName", bioProfileName);

        String profileTypeString = "";
        if (dynamicProfile) {
            profileTypeString = "Dynamic";
        } else {
            profileTypeString = "Static";
        }

        request.addProperty("profileType", profileTypeString);

        return performWebServiceCall_SoapObject(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                null, mDebug);
    }

    public SoapObject profile_GetInfo_v3(String bioUserId, String bioProfileName, boolean dynamicProfile)
            throws WebServiceWrongResultException,
            IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException,
            NoInternetException {
        // The same request as profile_GetInfo_v2, sent to the v3 operation.
        mURL = mURLpre + "WebServiceUserAndProfile.asmx";
        NAMESPACE = "http://wwww.evberel.com/biometricserver/";
        METHOD_NAME = WebServiceCall.Profile_GetInfo_v3.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        // --------------------------------------
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("bioUserId", bioUserId);
        request.addProperty("profileName", bioProfileName);

        String profileTypeString = "";
        if (dynamicProfile) {
            profileTypeString = "Dynamic";
        } else {
            profileTypeString = "Static";
        }

        request.addProperty("profileType", profileTypeString);

        return performWebServiceCall_SoapObject(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                null, mDebug);
    }

    // ===============================================================================================
    // 5 SignOnPhone Operationen
    // ===============================================================================================

    /**
     * Get the version of the server.
     */
    public SoapObject getVersion_v1()
            throws WebServiceWrongResultException, IOException,
            XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException,
            NoInternetException {
        // Posts directly to mURLpre with no service file appended, so the prefix must already be
        // the complete endpoint. The request is empty.
        mURL = mURLpre;
        NAMESPACE = NAMESPACE_SignOnPhone;
        METHOD_NAME = WebServiceCall.GetVersion_v1.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        // No parameters
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

        return performWebServiceCall_SoapObject(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                null, mDebug);
    }

    public String loadMapping_v1()
            throws IOException {
        // Appends the mapping-file path from the resources to the prefix and fetches it with a
        // plain HTTP GET. No SOAP, no network availability check and no configured headers are
        // involved.
        mURL = mURLpre + AppContext.mResources.getString(R.string.pref_default_signonphone_server_url_mapping_file);

        return performWebServiceCall_LoadXML();
    }

    public byte[] loadMappingLogo_v1(String url, boolean absoluteUrl)
            throws IOException {
        // A true flag uses url exactly as given; otherwise it is resolved below the prefix, so
        // prefix P and "logo.png" give P + "SopMapping/logo.png".
        if (absoluteUrl) {
            mURL = url;
        } else {
            mURL = mURLpre + "SopMapping/" + url;
        }

        return performWebServiceCall_LoadPNG();
    }

    public SoapObject getSignTask_V1(String token, String email, String clientIdentifier, String clientIp,
            boolean returnDescription)
            throws WebServiceWrongResultException,
            IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException,
            NoInternetException {
        // Like getVersion_v1, this posts to the bare prefix. returnDescription is sent as a
        // boolean property.
        mURL = mURLpre;
        NAMESPACE = NAMESPACE_SignOnPhone;
        METHOD_NAME = WebServiceCall.GetSignTask_V1.toString();

        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        // --------------------------------------
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("token", token);
        request.addProperty("email", email);
        request.addProperty("clientIdentifier", clientIdentifier);
        request.addProperty("clientIp", clientIp);
        request.addProperty("returnDescription", returnDescription);

        return performWebServiceCall_SoapObject(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                null, mDebug);
    }

    public SoapObject getSignTask_V2(String token, String email, String clientIdentifier, String clientIp,
            boolean returnDescription)
            throws WebServiceWrongResultException,
            IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException,
            NoInternetException {
        // The same parameters as V1, sent to the V2 server operation.
        mURL = mURLpre;
        NAMESPACE = NAMESPACE_SignOnPhone;
        METHOD_NAME = WebServiceCall.GetSignTask_V2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        // --------------------------------------
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("token", token);
        request.addProperty("email", email);
        request.addProperty("clientIdentifier", clientIdentifier);
        request.addProperty("clientIp", clientIp);
        request.addProperty("returnDescription", returnDescription);

        return performWebServiceCall_SoapObject(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                null, mDebug);
    }

    public SoapObject getTokenLength_V1()
            throws WebServiceWrongResultException, IOException,
            XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException,
            NoInternetException {
        // Takes no parameters; the body of the response is returned unchanged as a SoapObject.
        mURL = mURLpre;
        NAMESPACE = NAMESPACE_SignOnPhone;
        METHOD_NAME = WebServiceCall.GetTokenLength_v1.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        // No parameters
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

        return performWebServiceCall_SoapObject(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                null, mDebug);
    }

    /**
     * Builds the result structure shared by both setSignTaskResult versions and never returns
     * null. Each rectangle value is rounded with Math.rint, which rounds halves to the even
     * neighbour: left 10.5 gives X 10 and left 11.5 gives X 12. Width and Height come from
     * rect.width() and rect.height().
     */
    private SoapObject getBaseSignTaskResult(String xml, String base64Image, RectF rect) {
        SoapObject signTaskResult = new SoapObject();

        signTaskResult.addProperty("EncryptedSignatureDataContainerXml", xml);
        signTaskResult.addProperty("SignatureImage", base64Image);

        SoapObject signatureRectangleObject = new SoapObject();

        signatureRectangleObject.addProperty("X", (int) Math.rint(rect.left));
        signatureRectangleObject.addProperty("Y", (int) Math.rint(rect.top));
        signatureRectangleObject.addProperty("Width", (int) Math.rint(rect.width()));
        signatureRectangleObject.addProperty("Height", (int) Math.rint(rect.height()));

        // Logs the unrounded float values, so they can differ from the integers actually sent.
        SIGNificantLog.d("setSignTaskResult: X: " + rect.left);
        SIGNificantLog.d("setSignTaskResult: Y: " + rect.top);
        SIGNificantLog.d("setSignTaskResult: Width: " + rect.width());
        SIGNificantLog.d("setSignTaskResult: Height: " + rect.height());

            // The rectangle is nested as its own element inside the result under this name.
            signTaskResult.addProperty("SignatureRectangleInPixelsFromUpperLeft", signatureRectangleObject);

        return signTaskResult;
    }

    public SoapObject setSignTaskResult_V1(String token, long creationTicks, String xml, String base64Image,
            RectF rect)
            throws WebServiceWrongResultException, IOException,
            XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException,
            NoInternetException {
        // creationTicks is sent as a long alongside the token that identifies the task.
        mURL = mURLpre;
        NAMESPACE = NAMESPACE_SignOnPhone;
        METHOD_NAME = WebServiceCall.SetSignTaskResult_V1.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("token", token);
        request.addProperty("creationTicks", creationTicks);

        SoapObject signTaskResult = getBaseSignTaskResult(xml, base64Image, rect);
        // The result builder never returns null, so this condition holds on every call and
        // signTaskResult is always added.
        if (signTaskResult != null) {
            request.addProperty("signTaskResult", signTaskResult);
        }

        return performWebServiceCall_SoapObject(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                null, mDebug);
    }

    /**
     * Set the sign task result, including the device information if available.
     */
    public SoapObject setSignTaskResult_V2(String token, long creationTicks, String xml, String base64Image,
            RectF rect, AdditionalInformationConfigValues deviceInformation) throws WebServiceWrongResultException,
            IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException,
            NtlmAuthenticationException, NoInternetException {
        // Same as V1 plus an optional additional-information block.
        mURL = mURLpre;
        NAMESPACE = NAMESPACE_SignOnPhone;
        METHOD_NAME = WebServiceCall.SetSignTaskResult_V2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("token", token);
        request.addProperty("creationTicks", creationTicks);

        SoapObject signTaskResult = getBaseSignTaskResult(xml, base64Image, rect);
        if (signTaskResult != null) {
            // Device information is added only when the object exists and its text is non-empty.
            // It is wrapped as AdditionalInformation, then SerializableKeyValuePairOfStringString,
            // then Key "deviceInformation" with the text as Value.
            if (deviceInformation != null && !TextUtils.isEmpty(deviceInformation.mDeviceInformation)) {
                SoapObject additionalInformation = new SoapObject();

                // key value pair with the device information
                SoapObject keyValuePairObject = new SoapObject();
                keyValuePairObject.addProperty("Key", "deviceInformation");

                keyValuePairObject.addProperty("Value", deviceInformation.mDeviceInformation);

                additionalInformation.addProperty("SerializableKeyValuePairOfStringString", keyValuePairObject);

                signTaskResult.addProperty("AdditionalInformation", additionalInformation);
            }
            request.addProperty("signTaskResult", signTaskResult);
        }

        return performWebServiceCall_SoapObject(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                null, mDebug);
    }

    public SoapObject cancelTask_V1(String token)
            throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
            OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        // Cancels by token only; the empty-parameter pattern of the other bare-prefix calls
        // applies here too.
        mURL = mURLpre;
        NAMESPACE = NAMESPACE_SignOnPhone;
        METHOD_NAME = WebServiceCall.CancelTask_V1.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("token", token);

        return performWebServiceCall_SoapObject(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                null, mDebug);
    }

    /**
     * Cancel a TransactionCode
     */
    public String cancelTransactionCode_v1 (String workstepId, String configuration, String transactionInformation)
            throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
            OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        // Unlike the other operations in this section, this one goes to Process.asmx and returns
        // the generic result string.
        mURL = mURLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.CancelTransactionCode_v1.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);
        request.addProperty("configuration", configuration);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                GenericWorkstep_v1Response.class, mDebug);
    }

    // ===============================================================================================
    // 6 LicenseService Operationen
    // ===============================================================================================
    /**
     * Request a license from the license service.
     * 
     * @param getLicenseRequestModel the get license request model.
     * @return the license response, an {@link ErrorInfo} on a SoapFault, or {@code null}
     */
    public AbstractWebServiceResult GetLicense_v1(GetLicense_v1Request getLicenseRequestModel)
            throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
            OutOfMemoryException, NtlmAuthenticationException {
        // The license path is appended only when the prefix does not already contain it, so the
        // prefix can be the server root or the full license endpoint. Prefix P gives P +
        // "/License/LicenseService.asmx", and a prefix that already has that path is used as is.
        if (!mURLpre.contains(LICENSESERVICE_WEBSERVICEADDRESS)) {
            mURL = mURLpre + LICENSESERVICE_WEBSERVICEADDRESS;
        } else {
            mURL = mURLpre;
        }

        NAMESPACE = NAMESPACE_LicenseService;
        METHOD_NAME = com.evberel.enums.WebServiceCall.GetLicense_v1.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        // --------------------------------------
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("email", getLicenseRequestModel.getEmail());
        request.addProperty("productString", getLicenseRequestModel.getProductString());
        request.addProperty("productVersionString", getLicenseRequestModel.getProductVersionString());
        request.addProperty("productReleaseDate", getLicenseRequestModel.getProductReleaseDate());
        request.addProperty("clientIdentifier", getLicenseRequestModel.getClientIdentifier());
        request.addProperty("ipAddress", getLicenseRequestModel.getIpAddress());
        request.addProperty("allowCreateLicense", getLicenseRequestModel.isCreateLicenseAllowed());
        // - First define envelope class (SoapSerializationEnvelope or SoapEnvelope)
        SoapSerializationEnvelope licenseEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        // Repeats the envelope setup of performWebServiceCall_SoapEnvelope, but without its
        // network check, custom query string, session security header refresh, SSL connection
        // handling or SessionTimeOutHandler updates.
        licenseEnvelope.setAddAdornments(false);
        // - define SoapSerializationEnvelope properties
        licenseEnvelope.dotNet = true;
        licenseEnvelope.implicitTypes = true;
        licenseEnvelope.setOutputSoapObject(request);

        // map the response to the specific response class
        licenseEnvelope.addMapping(NAMESPACE, "GetLicense_v1Response", GetLicense_v1Response.class);

        MarshalBase64 mb = new MarshalBase64();
        mb.register(licenseEnvelope);

        // With NTLM enabled and no credentials available, getTransport throws
        // NtlmAuthenticationException before any request is sent.
        Transport licenseService = getTransport(mURL, mTimeout, mRequestHeaderProperties);
        licenseService.debug = mDebug;

        SIGNificantLog.d("WebService, GetLicense_v1, mache den call!");
        SIGNificantLog.d("WebService URL: " + mURL + ", timeout: " + mTimeout + ", NAMESPACE: " + NAMESPACE + ", SOAP_ACTION: " + SOAP_ACTION);

        // retry on failing ssl connections, follow redirects
        int tryCount = 0;
        // Only an SSLException moves tryCount forward; a followed redirect repeats the call
        // without using up an attempt. After three SSL failures the loop ends and the method
        // returns null.
        while (tryCount < 3) {
            try {
                // if a soap header is defined add it to the envelope
                if (mSoapHeader != null) {
                    // The SOAP header object is attached as it is, without being regenerated from
                    // the session first.
                    licenseEnvelope.headerOut = mSoapHeader.getHeader();
                }
                // if custom httpheaderproperties defined add them to the request
                if (mRequestHeaderProperties != null && mRequestHeaderProperties.size() > 0) {
                    for (HeaderProperty hp : mRequestHeaderProperties) {
                        SIGNificantLog.d("performWebServiceCall, calling " + com.evberel.enums.WebServiceCall.GetLicense_v1.toString() + " with RequestHeaderProperty: "
                                + hp.getKey() + " ==> " + ("Authorization".equals(hp.getKey()) ? "*****" : hp.getValue()));
                    }
                    licenseService.call(SOAP_ACTION, licenseEnvelope, mRequestHeaderProperties);
                } else {
                    SIGNificantLog.d("performWebServiceCall, calling " + com.evberel.enums.WebServiceCall.GetLicense_v1.toString() + " without HeaderProperties.");
                    licenseService.call(SOAP_ACTION, licenseEnvelope);
                }
                SIGNificantLog.d("WebService, " + com.evberel.enums.WebServiceCall.GetLicense_v1.toString() + ", call erfolgt!");

                // debug output
                if (licenseService.debug) {
                    SIGNificantLog.i("Significant", "WebService requestDump: " + licenseService.requestDump + "\n\n\n");
                    SIGNificantLog.i("Significant", "WebService responseDump: " + licenseService.responseDump + "\n\n\n");
                }

                // set the return type to the specific return type of the webservicecall
                if (licenseEnvelope.bodyIn instanceof GetLicense_v1Response) {
                    return (GetLicense_v1Response) licenseEnvelope.bodyIn;
                } else if (licenseEnvelope.bodyIn instanceof SoapFault) {
                    String localizedMessage = ((SoapFault) licenseEnvelope.bodyIn).getLocalizedMessage();
                    SoapFault sf = ((SoapFault) licenseEnvelope.bodyIn);
                    // The error number is the first text of the first child three levels down in
                    // the fault detail. A fault with no detail makes this line throw
                    // NullPointerException, which the catch below turns into
                    // WebServiceSoapFaultException.
                    String errorNumber = ((SoapFault) licenseEnvelope.bodyIn).detail.getElement(0).getElement(0).getElement(0).getText(0);

                    SIGNificantLog.d("WebService, " + com.evberel.enums.WebServiceCall.GetLicense_v1.toString() + ", SoapFault, errorNumber: " + errorNumber + ", LocalizedMessage: "
                            + localizedMessage + ", actor: " + sf.faultactor);
                    // A server fault is returned as an ErrorInfo result rather than thrown, unlike
                    // the generic call path.
                    return new ErrorInfo(errorNumber, localizedMessage);
                } else {
                    // Any other body is logged property by property and null is returned. The
                    // logging helper itself throws WebServiceSoapFaultException when one of the
                    // properties is a SoapFault.
                    showGenericKvmSerializable(licenseEnvelope);
                    return null;
                }
            } catch (javax.net.ssl.SSLException sslex) {
                sslex.printStackTrace();
                if (tryCount < 3) {
                    SIGNificantLog.w("Significant", "WebService, " + com.evberel.enums.WebServiceCall.GetLicense_v1.toString() + ", try " + tryCount
                            + ": javax.net.ssl.SSLException, trying again");
                } else {
                    SIGNificantLog.d("WebService, " + com.evberel.enums.WebServiceCall.GetLicense_v1.toString() + ", javax.net.ssl.SSLException, throwing IOException!");
                    throw new IOException("WebService, " + com.evberel.enums.WebServiceCall.GetLicense_v1.toString()
                            + ", javax.net.ssl.SSLException --> IOException!" + sslex.getLocalizedMessage());
                }
                tryCount++;
            } catch (OutOfMemoryError oome) {
                SIGNificantLog.d("WebService, " + com.evberel.enums.WebServiceCall.GetLicense_v1.toString() + ", OutOfMemoryError!");
                System.gc();
                oome.printStackTrace();
                // The error is turned into the checked OutOfMemoryException after a garbage
                // collection request, so callers handle it like the other declared failures.
                throw new OutOfMemoryException("WebService, " + com.evberel.enums.WebServiceCall.GetLicense_v1.toString() + ", OutOfMemoryError!" + oome.getLocalizedMessage());
            } catch (NullPointerException nex) {
                nex.printStackTrace();
                SIGNificantLog.d("WebService, " + com.evberel.enums.WebServiceCall.GetLicense_v1.toString()
                        + ", NullPointerException, throwing WebServiceSoapFaultException!");
                throw new WebServiceSoapFaultException("WebService, " + com.evberel.enums.WebServiceCall.GetLicense_v1.toString() + ", WebServiceSoapFaultException!"
                        + nex.getLocalizedMessage());
            } catch (HttpResponseException hre) {
                // A redirect changes only the transport's URL; mURL keeps the original address.
                // Any HTTP error that is not a redirect is rethrown.
                String newUrl = getRedirectUrl(hre);
                if (newUrl == null) {
                    hre.printStackTrace();
                    SIGNificantLog.d("Perform GetLicense_v1 call with an HttpResponseException. Exception: " + hre.toString());
                    throw hre;
                } else {
                    SIGNificantLog.i("Perform GetLicense_v1 call which is redirected. Redirect url: " + newUrl);
                    licenseService.setUrl(newUrl);
                }
            }
        }
        // Reached only after three SSLExceptions in a row.
        return null;
    }

    /**
     * Extract the redirect Url of a WebService response, when the response code was a redirect code (301,302,303,307).
     *
     * @param hre the HttpResponseException thrown by the WebService
     * @return The Url to which the WebService from the {@link HttpResponseException} was redirected, otherwise {@code null}
     */
    private String getRedirectUrl(HttpResponseException hre) {
        // Returns the value of the first header whose key is exactly "Location". A 302 carrying
        // Location gives that URL, while a 404, or a redirect without the header, gives null, and
        // the caller then rethrows. The key match is case-sensitive, so a header named "location"
        // is not found.
        String newUrl = null;

        int statusCode = hre.getStatusCode();
        if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY // 301
                || statusCode == HttpStatus.SC_MOVED_TEMPORARILY // 302
                || statusCode == HttpStatus.SC_SEE_OTHER // 303
                || statusCode == HttpStatus.SC_TEMPORARY_REDIRECT) // 307
        {
            SIGNificantLog.i("Perform webservice call which is redirected. Original url: " + mURL);
            List<HeaderProperty> headers = hre.getResponseHeaders();

            for (HeaderProperty hp : headers) {
                // Null entries and null keys are skipped rather than ending the search.
                if (hp != null) {
                    if (hp.getKey() != null) {
                        if (hp.getKey().equals("Location")) {
                            newUrl = hp.getValue();
                            break;
                        }
                    }
                }
            }
        }

        return newUrl;
    }

    /**
     * Calls a custom Webservice Method with the given property names and values.
     * 
     * @param url the url of the webservice
     * @param namespace the namespace of the method to be called
     * @param method the name of the method to be called
     * @param responseElements the names of the properties of the request
     * @param values the values of the properties of the request
     * @return a String representing the result of the WebService, or {@code null} if no properties are given
     */
    public String getCustomDocumentList(String url, String namespace, String method, String[] responseElements, ArrayList<String> values)
            throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException,
            NtlmAuthenticationException, NoInternetException {
        // Returns null without any call when either array is null.
        String resultString = null;
        if (responseElements != null && values != null) {
            mURL = url;
            NAMESPACE = namespace;
            METHOD_NAME = method;
            // Unlike the fixed operations, the action joins namespace and method with "/".
            // Namespace "urn:x" and method "List" give "urn:x/List", so a namespace that already
            // ends in a slash produces a double slash.
            SOAP_ACTION = NAMESPACE + "/" + METHOD_NAME;

            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            // Pairs are matched by position and cut to the shorter list: three names with two
            // values send only the first two properties.
            for (int idx = 0; idx < Math.min(responseElements.length, values.size()); idx++) {
                request.addProperty(responseElements[idx], values.get(idx));
            }

            // The response is mapped to GenericWorkstep_v1Response like the workstep operations,
            // so the result string comes from the same accessor.
            resultString = performWebServiceCall_String(request, method, method + "Response", method + "Result",
                    GenericWorkstep_v1Response.class, mDebug);
        }

        return resultString;
    }

    // ===============================================================================================
    //
    // ===============================================================================================
    private byte[] performWebServiceCall_LoadPNG() throws IOException {
        // Opens the URL with java.net defaults: no timeout from this class and none of the
        // configured headers. Content is copied in 8 KiB blocks, and the stream is closed in
        // finally even when a read fails.
        URL url = new URL(mURL);
        InputStream is = (InputStream)url.getContent();
        byte[] buffer = new byte[8192];
        int count = 0;
        ByteArrayOutputStream pngOut = new ByteArrayOutputStream();
        try {
            while ((count = is.read(buffer)) != -1) {
                pngOut.write(buffer, 0, count);
            }
        } finally {
            is.close();
        }
        return pngOut.toByteArray();
    }

    private String performWebServiceCall_LoadXML() throws IOException {
        // Uses the instance's current mURL and the static timeout, with no credentials.
        return performWebServiceCall_LoadXML(mURL, null, null, mTimeout);
    }

    /**
     * Fetches a URL with Apache HttpClient and returns the body as text. A timeout of zero or less
     * falls back to the static timeout and is used for both connecting and reading.
     */
    public static String performWebServiceCall_LoadXML(String urlString, String user, String password, int timeout)
            throws IOException {
        HttpGet request = new HttpGet(urlString);
        HttpParams httpParameters = new BasicHttpParams();
        int connectionTimeout = timeout;
        if (connectionTimeout <= 0) {
            connectionTimeout = mTimeout;
        }
        HttpConnectionParams.setConnectionTimeout(httpParameters, connectionTimeout);
        HttpConnectionParams.setSoTimeout(httpParameters, connectionTimeout);
        HttpClient client = new DefaultHttpClient(httpParameters);

        // if user and password set
        if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(password)) {
            // add user and password
            ((DefaultHttpClient) client).getCredentialsProvider().setCredentials(new AuthScope(null, -1),
                    new UsernamePasswordCredentials(user, password));
        }

        HttpResponse response = client.execute(request);
        // The body is returned whatever the HTTP status, so an error page comes back as an
        // ordinary string.
        return EntityUtils.toString(response.getEntity());
    }

    /**
     * Calls a Webservice Method. To be used for a Post request, which returns a soap envelope.
     * 
     * @param request the request object
     * @param method the name of the called method, for logging
     * @param responseName the name of the response element
     * @param resultName the name of the result element
     * @param responseType if not {@code null}, the response is mapped to {@link GenericWorkstep_v1Response}
     * @param isDebug whether request and response are dumped
     * @return the envelope of the call
     */
    protected SoapEnvelope performWebServiceCall_SoapEnvelope(SoapObject request, String method, String responseName,
            String resultName, Class<KvmSerializable> responseType, boolean isDebug)
            throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException,
            NtlmAuthenticationException, NoInternetException {
        // Shared engine behind the String and SoapObject wrappers: checks connectivity, builds the
        // envelope and transport, then runs the retry loop.
        SIGNificantLog.d("WebService, performWebServiceCall " + METHOD_NAME);

        // The check runs before anything else, so a device without a connection fails with
        // NoInternetException before mURL gets its query string or any header is built.
        if (!Network.isNetworkAvailable()) {
            SIGNificantLog.d("No connection to the internet is given!");
            throw new NoInternetException("Device has no internet connection.");
        }

        int timeOutValue = mTimeout;

        // - First define envelope class (SoapSerializationEnvelope or SoapEnvelope)
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        envelope.setAddAdornments(false);
        // If mURL is "P/Process.asmx" and the parameters are "a=1", the URL becomes
        // "P/Process.asmx?a=1"; an mURL that already contains "?x=2" gets "&a=1" instead. Each
        // operation rebuilds mURL first, so the parameters are not appended twice across calls.
        if (mCustomQueryParams != null) {
            if (mURL.contains("?")) {
                mURL = mURL + "&" + mCustomQueryParams;
            } else {
                mURL = mURL + "?" + mCustomQueryParams;
            }
        }
        // The transport is built from the final URL. With NTLM enabled, getTransport also removes
        // Authorization from mRequestHeaderProperties, so the list sent below no longer carries
        // it.
        Transport httpTransport = getTransport(mURL, timeOutValue, mRequestHeaderProperties);
        // - define SoapSerializationEnvelope properties
        envelope.dotNet = true;
        envelope.implicitTypes = true;
        envelope.setOutputSoapObject(request);
        // When any response class is given, the mapping always uses GenericWorkstep_v1Response,
        // whichever class was passed, and records resultName under the envelope property "name".
        // With null, bodyIn stays a plain SoapObject.
        if (responseType != null) {
            envelope.addMapping(NAMESPACE, responseName, GenericWorkstep_v1Response.class);
            envelope.properties = new Hashtable<String, String>();
            envelope.properties.put("name", resultName);
        }
        // need MarshalBase register only when using arrays as return type in the WebService
        MarshalBase64 mb = new MarshalBase64();
        // Registering MarshalBase64 lets the byte[] properties added by the attachment and
        // annotation operations be serialised as base64.
        mb.register(envelope);
        httpTransport.debug = isDebug;
        // tag the network traffic of this thread
        TrafficStats.setThreadStatsTag(1);

        SIGNificantLog.d("WebService, " + method + ", make the call!");
        SIGNificantLog.d("WebService URL: " + mURL + ", timeout: " + timeOutValue + ", NAMESPACE: " + NAMESPACE + ", SOAP_ACTION: " + SOAP_ACTION);

        if (mSoapHeader != null) {
            // The security header is regenerated once from the static session before the loop;
            // every retry and redirect reuses that same header.
            mSoapHeader.generateSecurityHeaderFromWebServiceSession(SessionTimeOutHandler.sWebServiceSession);
        }

        new SSLConnectionManager().handleSSLConnections();

        // retry on failing ssl connections, follow redirects
        int tryCount = 0;
        // Only an SSLException moves tryCount forward, and each SSL failure also reports a failed
        // call to SessionTimeOutHandler. Redirects repeat the call without using up an attempt.
        while (tryCount < 3) {
            try {
                try {
                    // if a soap header is defined add it to the envelope
                    if (mSoapHeader != null) {
                        envelope.headerOut = mSoapHeader.getHeader();
                    }
                    // if custom httpheaderproperties defined add them to the request
                    if (mRequestHeaderProperties != null && mRequestHeaderProperties.size() > 0) {
                        for (HeaderProperty hp : mRequestHeaderProperties) {
                            SIGNificantLog
                                    .d("performWebServiceCall, calling " + method + " with RequestHeaderProperty: " + hp.getKey() + " ==> "
                                            + ("Authorization".equals(hp.getKey()) ? "*****" : hp.getValue()));
                        }
                        // The same header list, masked for Authorization in the log, is sent on
                        // every attempt.
                        httpTransport.call(SOAP_ACTION, envelope, mRequestHeaderProperties);
                    } else {
                        SIGNificantLog.d("performWebServiceCall, calling " + method + " without HeaderProperties.");
                        httpTransport.call(SOAP_ACTION, envelope);
                    }
                    SIGNificantLog.d("WebService, " + method + ", make call!");
                    // debug output
                    if (httpTransport.debug) {
                        SIGNificantLog.i("Significant", "WebService requestDump: " + httpTransport.requestDump + "\n\n\n");
                        SIGNificantLog.i("Significant", "WebService responseDump: " + httpTransport.responseDump + "\n\n\n");
                    }
                    // handle call result
                    if (envelope.bodyIn instanceof SoapFault) {
                        SessionTimeOutHandler.handleWebServiceCallResult(false);
                        throw new WebServiceWrongResultException(envelope);
                    } else {
                        SessionTimeOutHandler.handleWebServiceCallResult(true);
                    }

                    return envelope;
                } catch (javax.net.ssl.SSLException sslex) {
                    sslex.printStackTrace();
                    SessionTimeOutHandler.handleWebServiceCallResult(false);
                    if (tryCount < 3) {
                        SIGNificantLog.w("Significant", "WebService, " + method + ", try " + tryCount + ": javax.net.ssl.SSLException, trying again");
                    } else {
                        SIGNificantLog.d("WebService, " + method + ", javax.net.ssl.SSLException, throwing IOException!");
                        throw new IOException("WebService, " + method + ", javax.net.ssl.SSLException --> IOException!" + sslex.getLocalizedMessage());
                    }
                    tryCount++;
                } catch (OutOfMemoryError oome) {
                    SIGNificantLog.d("WebService, " + method + ", OutOfMemoryError!");
                    System.gc();
                    oome.printStackTrace();
                    throw new OutOfMemoryException("WebService, " + method + ", OutOfMemoryError!" + oome.getLocalizedMessage());
                } catch (NullPointerException nex) {
                    nex.printStackTrace();
                    SessionTimeOutHandler.handleWebServiceCallResult(false);
                    SIGNificantLog.d("WebService, " + method + ", NullPointerException, throwing WebServiceSoapFaultException!");
                    throw new WebServiceSoapFaultException("WebService, " + method + ", WebServiceSoapFaultException!"
                            + nex.getLocalizedMessage());
                } catch (java.lang.RuntimeException runtimex) {
                    // NullPointerException is caught above, so this branch sees every other
                    // runtime failure. The text tested is the cause if there is one, otherwise the
                    // message, lower-cased in the display locale on API 24 and later.
                    SIGNificantLog.d(Arrays.toString(runtimex.getStackTrace()));

                    String cause = "";
                    if (runtimex.getCause() != null) {
                        cause =
                                runtimex.getCause().toString().toLowerCase(Build.VERSION.SDK_INT >= 24 ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault());
                    } else {
                        if (runtimex.getLocalizedMessage() != null) {
                            cause =
                                    runtimex.getLocalizedMessage().toLowerCase(Build.VERSION.SDK_INT >= 24 ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault());
                        }
                    }

                    // A cause such as "NtlmAuthenticationException: ..." lower-cases to text
                    // containing the marker and becomes NtlmAuthenticationException. Any other
                    // text becomes WebServiceSoapFaultException.
                    if (cause.contains(NTLM_AUTHENTICATION_CAUSE)) {
                        SIGNificantLog.d("WebService, " + NTLM_AUTHENTICATION_CAUSE + " happened!");
                        throw new NtlmAuthenticationException(runtimex.getLocalizedMessage());
                    } else {
                        throw new WebServiceSoapFaultException("WebService, " + method + ", RuntimeException!" + runtimex.getLocalizedMessage());
                    }
                } catch (HttpResponseException hre) {
                    // Following a redirect changes only the transport URL, and the loop then
                    // repeats the call with the same envelope and headers.
                    String newUrl = getRedirectUrl(hre);
                    if (newUrl == null) {
                        hre.printStackTrace();
                        SIGNificantLog.d("Perform webservice call with an HttpResponseException. Exception: " + hre.toString());
                        throw hre;
                    } else {
                        SIGNificantLog.i("Perform webservice call which is redirected. Redirect url: " + newUrl);
                        httpTransport.setUrl(newUrl);
                    }
                } catch (java.net.UnknownHostException unknownhostex) {
                    // An unknown host is logged and rethrown unchanged, without retry.
                    unknownhostex.printStackTrace();
                    SIGNificantLog.d("Perform webservice call with a unknown host. Exception: " + unknownhostex.toString());
                    throw unknownhostex;
                } catch (Exception e) {
                    e.printStackTrace();
                    SIGNificantLog.d("WebService crash" + "\n" + "Exception: " + e.toString());
                    // Rethrows the caught exception itself. Java's precise rethrow keeps it within
                    // the checked exceptions this method declares.
                    throw e;
                }
            } finally {
                // Runs after every attempt, including the successful return. Only NTLM transports
                // are reset, through both the Transport and the NtlmTransport reset.
                if (httpTransport instanceof NtlmTransport) {
                    httpTransport.reset();
                    ((NtlmTransport) httpTransport).reset();
                }
            }
        }

        // Reached only after three SSLExceptions. The envelope then holds no usable body, so the
        // wrappers below throw WebServiceSoapFaultException.
        return envelope;
    }

    /**
     * Calls a Webservice Method and returns the result string of the {@link GenericWorkstep_v1Response}.
     */
    protected String performWebServiceCall_String(SoapObject request, String method, String responseName,
            String resultName, Class responseType, boolean isDebug) throws WebServiceWrongResultException,
            IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException,
            NtlmAuthenticationException, NoInternetException {
        // The body is a GenericWorkstep_v1Response only when a response class was passed and the
        // server answered with the mapped element. Otherwise the envelope, which this class always
        // creates as a SoapSerializationEnvelope, is wrapped in WebServiceSoapFaultException.
        String result = null;
        SoapEnvelope envelope = performWebServiceCall_SoapEnvelope(request, method, responseName, resultName,
                responseType, isDebug);

        if (envelope.bodyIn instanceof GenericWorkstep_v1Response) {
            result = ((GenericWorkstep_v1Response) envelope.bodyIn).getGenericWorkstepResult();
        } else if (envelope instanceof SoapSerializationEnvelope) {
            throw new WebServiceSoapFaultException(((SoapSerializationEnvelope) envelope));
        } else {
            throw new WebServiceSoapFaultException("error");
        }

        return result;
    }

    /**
     * Calls a Webservice Method and returns the body of the response as {@link SoapObject}.
     */
    protected SoapObject performWebServiceCall_SoapObject(SoapObject request, String method, String responseName,
            String resultName, Class responseType, boolean isDebug) throws WebServiceWrongResultException,
            IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException,
            NtlmAuthenticationException, NoInternetException {
        // Any body that is not a SoapObject, including the empty body left after three SSL
        // failures, is thrown as WebServiceSoapFaultException. The cast succeeds because the
        // engine always builds a SoapSerializationEnvelope.
        SoapObject soapObject = null;
        SoapEnvelope envelope = performWebServiceCall_SoapEnvelope(request, method, responseName, resultName,
                responseType, isDebug);

        if (envelope.bodyIn instanceof SoapObject) {
            soapObject = (SoapObject) envelope.bodyIn;
        } else {
            throw new WebServiceSoapFaultException((SoapSerializationEnvelope) envelope);
        }

        return soapObject;
    }

	protected void showGenericKvmSerializable(SoapSerializationEnvelope envelope) throws WebServiceSoapFaultException
    {
        PropertyInfo property = new PropertyInfo();
        // Requires bodyIn to implement KvmSerializable; the caller reaches this helper only after
        // ruling out its mapped response and a SoapFault body.
        KvmSerializable ks = (KvmSerializable) envelope.bodyIn;
        SIGNificantLog.d("webservice, showGenericKvmSerializable, unbekannter return/response typ, habe " + ks.getPropertyCount() + " einträge bekommen!");
        for (int idx = 0; idx < ks.getPropertyCount(); idx++)
        {
            // Fills the reused PropertyInfo with the name and type of entry idx, so the log shows
            // each entry's declared metadata.
            ks.getPropertyInfo(idx, new Hashtable(), property);
            SIGNificantLog.d("propertyinfo ks.property(" + idx + "): name: " + property.getName() + ", type: " + property.getType());
            SIGNificantLog.d("hole eintrag nummer: " + idx);

            // Nested objects are walked recursively, primitives are logged, and a SoapFault entry
            // stops the walk with WebServiceSoapFaultException.
            if (ks.getProperty(idx) instanceof SoapObject) {
                showGenericSoapObject((SoapObject) ks.getProperty(idx));
            } else if (ks.getProperty(idx) instanceof SoapPrimitive) {
                SIGNificantLog.d("CaptureSignature, showGenericKvmSerializable, SoapPrimitive: " + ks.getProperty(idx).toString());
            } else if (ks.getProperty(idx) instanceof SoapFault) {
                throw new WebServiceSoapFaultException(envelope);
            }

        }
        SIGNificantLog.d("CaptureSignature, showGenericKvmSerializable, call ergebnis 0 : " + envelope.bodyIn.toString());
        // Logs the outgoing body as well, for comparing request and unexpected response.
        SIGNificantLog.d("CaptureSignature, showGenericKvmSerializable, bodyout : " + envelope.bodyOut.toString());

    }

    /**
     * Walks nested SoapObjects depth first and logs only primitive leaves; a SoapFault met here is
     * skipped rather than thrown.
     */
    private void showGenericSoapObject(SoapObject so) {
        for (int idx = 0; idx < so.getPropertyCount(); idx++) {
            if (so.getProperty(idx) instanceof SoapObject) {
                showGenericSoapObject((SoapObject) so.getProperty(idx));
            } else if (so.getProperty(idx) instanceof SoapPrimitive) {
                SIGNificantLog.d("CaptureSignature, showGenericSoapObject, SoapPrimitive: " + so.getProperty(idx).toString());
            }
        }
    }

    // Authentication unauthorized error
    public static boolean check4AuthError(String Message) {
        // Plain substring test: a message such as "HTTP request failed, HTTP status: 401" returns
        // true, but so does any text containing "401" elsewhere. null returns false.
        if (Message != null) {
            return Message.contains(AUTHENTICATION_ERROR_CODE);
        } else {
            return false;
        }
    }

    /**
     * setAuthInRequestHeaderProperties.
     *
     * @param url the url of the server
     * @param username the username to set
     * @param password the password to set
     * @param wsDoc the WorkstepDocument to be updated on changed credentials, otherwise {@code null}
     * @param skipCredentialsLookup skip the lookup for credentials in the settings
     * @return boolean true if auth parameter was modified, false otherwise
     */
    public static boolean setAuthInRequestHeaderProperties(String url, String username, String password, WorkstepDocument wsDoc, boolean skipCredentialsLookup) {
        // Keeps the app-wide Authorization entry in step with the given or stored credentials. It
        // adds or replaces the entry only when none exists or this class put it there, and removes
        // it only under the same condition.
        boolean modifiedCredentials = false;

        // if authentication header property is coming from outside
        if (AppMembers.sRequestHeaderProperties.containsKey("Authorization") && AppMembers.sAuthSetFromMe == false) {
            // An Authorization entry set elsewhere, with sAuthSetFromMe false, is left as it is,
            // and the method returns false.
            SIGNificantLog.i("Significant", "DocumentImage, setAuthInRequestHeaderProperties, breche ab, weil auth ist von aussen gesetzt!");
            // default: don't do anything
        } else {

            // Credentials come from the settings only when lookup is allowed, the url's server
            // matches the configured server, and the caller gave neither a username nor a
            // password.
            if (!skipCredentialsLookup) {
                String serverUrl = AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_server_url), AppContext.mResources.getString(R.string.pref_default_server4_url));
                String settingsUsername = AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_server_username), null);
                String settingsPassword = AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_server_password), null);

                if (CheckString.compareServerFromUrls(serverUrl, url)) {
                    // Preference Server
                    if (TextUtils.isEmpty(username) && TextUtils.isEmpty(password)) {
                        // No credentials specified. use the credentials in the settings
                        Credentials credentials = GeneralUtils.getCredentials(settingsUsername, settingsPassword, true);
                        // The stored values are passed through GeneralUtils.getCredentials before
                        // use.
                        username = credentials.getUsername();
                        password = credentials.getPassword();
                    }
                }
            }

            // only add the Authentication property with an existing pair (user/password)
            if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                // trim String to ensure there is no leading and trailing whitespace
                username = username.trim();
                // Both values are trimmed, so " alice " and "alice" count as the same username in
                // the comparison below.
                password = password.trim();

                // The document is compared by username only: a new password with the same username
                // leaves the document unchanged and unsaved.
                if (wsDoc != null) {
                    // if new credentials, update and save the document
                    if (!username.equals(wsDoc.mServerUsername)) {
                        wsDoc.mServerUsername = username;
                        wsDoc.mServerPassword = password;

                        // Identity comparison with the open document. For the open one, the
                        // current view item is turned into document and page numbers and saved
                        // from the view; any other document is written straight to file.
                        if (wsDoc == WorkstepDocumentHandler.mWorkstepDocument) {
                            // get document reference info
                            SIGNificantDataPair<Integer, Integer> docRefAndPageNumber = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView
                                    .getCurrentItem());
                            WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(WorkstepDocumentHandler.mWorkstepDocument, docRefAndPageNumber.getValue(), docRefAndPageNumber.getKey());
                        } else {
                            WorkstepDocumentHandler.saveWorkstepDocument2File(wsDoc, false);
                        }
                    }
                }

                // Stores the raw "username:password" text;
                // convertRequestHeaderPropertyHashMap2ArrayList later encodes it as Basic. The
                // method reports a change even when the same value is stored again.
                if (!AppMembers.sRequestHeaderProperties.containsKey("Authorization") || AppMembers.sAuthSetFromMe == true) {
                    modifiedCredentials = true;

                    AppMembers.sRequestHeaderProperties.put("Authorization", username + ":" + password);

                    // mark the auth as added here, so that it can be removed automatically
                    AppMembers.sAuthSetFromMe = true;
                }
            } else {
                // no credentials given so remove auth if auth was added by me
                if (AppMembers.sRequestHeaderProperties.containsKey("Authorization") && AppMembers.sAuthSetFromMe == true) {
                    // Only an entry this class added is removed, and the flag is cleared so that a
                    // later caller may add one again.
                    modifiedCredentials = true;

                    AppMembers.sRequestHeaderProperties.remove("Authorization");

                    AppMembers.sAuthSetFromMe = false;
                }
            }
        }

        return modifiedCredentials;
    }

	/**
	 * Get the server information.
	 */
	public SoapObject getServerInformation_v1() throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException,
			NtlmAuthenticationException, NoInternetException {
		// Takes no parameters and returns the raw response body, since no response class is
		// passed.
		mURL = mURLpre + "Process.asmx";
		NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
		METHOD_NAME = WebServiceCall.GetServerInformation_v1.toString();
		SOAP_ACTION = NAMESPACE + METHOD_NAME;

		// No parameters
		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

		return performWebServiceCall_SoapObject(request, METHOD_NAME, METHOD_NAME + "Response",
				METHOD_NAME + "Result", null, mDebug);
	}

	/**
	 * Chooses the transport from the NTLM preference. With NTLM, credentials come from the request
	 * headers, except in the two app types checked here, and otherwise from the settings for the
	 * app type. Missing credentials raise NtlmAuthenticationException. Without NTLM a plain
	 * HttpTransportSE is returned, and the settings read at the start go unused.
	 */
	public Transport getTransport(String url, int timeOutValue, ArrayList<HeaderProperty> headerProperties) throws NtlmAuthenticationException {
		String user;
		String password;
		String domain = "";

		// The two app types checked here read a separate pair of username and password
		// preferences.
		if (AppContext.isSignOnPhoneApp() || AppContext.isESAWApp()) {
			user = AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_signonphone_server_username), null);
			password = AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_signonphone_server_password), null);
		} else {
			user = AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_server_username), null);
			password = AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_server_password), null);
		}

		Transport transport;
		if (AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_use_ntlm_authentication),
				AppContext.mResources.getBoolean(R.bool.pref_default_use_ntlm_authentication))) {

			transport = new NtlmTransport(url, timeOutValue);
			SIGNificantLog.d("Using NTLM authentication");

			Credentials credentials;
			// For these app types the header credentials are ignored and an empty Credentials
			// object forces the fallback to settings below.
			if (AppContext.isSignOnPhoneApp() || AppContext.isESAWApp()) {
				credentials = new Credentials();
			} else {
				credentials = GeneralUtils.getCredentialsFromRequestHeaderProperties();
			}

			// remove http basic authentication
			for (HeaderProperty hp : headerProperties) {
				// Removes only the first Authorization entry, from the list the caller passed,
				// which is normally the instance's own header list. The break also ends the loop
				// before the iterator can detect the change and throw
				// ConcurrentModificationException.
				if (hp.getKey().equals("Authorization")) {
					headerProperties.remove(hp);
					break;
				}
			}

			// If authentication data not provided within request header properties, set authentication
			// from settings.
			if (TextUtils.isEmpty(credentials.getUsername()) || TextUtils.isEmpty(credentials.getPassword())) {
				// Settings fill in only when the username or the password is missing, and then
				// both are replaced together.
				credentials.setUsername(user);
				credentials.setPassword(password);
			}

			// if still not provided throw error
			if (TextUtils.isEmpty(credentials.getUsername()) || TextUtils.isEmpty(credentials.getPassword())) {
				String errorMsg = AppContext.mResources.getString(R.string.error_ntlm_credentials_missing);
				throw new NtlmAuthenticationException(errorMsg);
			}

			// The password is masked in the log; only the username is written in clear.
			SIGNificantLog.d("Set NTLM username to: " + credentials.getUsername() + " and password to: " + "*****");

			((NtlmTransport) transport).setCredentials(credentials.getUsername(), credentials.getPassword(), "", domain);

		}
		else {
			// Without NTLM, Basic authentication reaches the server only through the Authorization
			// header in the request header list.
			transport = new HttpTransportSE(url, timeOutValue);
		}

		return transport;
	}

	public String RotateWorkstepDocumentPages_v1(String workstepId, Element configuration,
			String transactionInformation) throws OutOfMemoryException, XmlPullParserException,
			WebServiceSoapFaultException, WebServiceWrongResultException, IOException,
			NtlmAuthenticationException, NoInternetException  {
		// Page rotation follows the same pattern as the other Element-based operations: the XML is
		// serialised first and sent as "rotationConfiguration".
		String configurationXml = XmlHandling.elementToString(configuration);
		mURL = mURLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
		METHOD_NAME = WebServiceCall.RotateWorkstepDocumentPages_v1.toString();
		SOAP_ACTION = NAMESPACE + METHOD_NAME;

		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
		request.addProperty("workstepId", workstepId);
		request.addProperty("rotationConfiguration", configurationXml);
		request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

		return performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
				GenericWorkstep_v1Response.class, mDebug);
	}
}
