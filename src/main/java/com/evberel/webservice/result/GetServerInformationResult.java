/*
 * Parses the reply of a server-information SOAP call. The SOAP primitive carries an XML string,
 * which is parsed with JDOM, and its baseResult decides which branch fills the fields: the
 * ErrorInfo, or the installed products and server time. All parsing happens once in the
 * constructor, and the getters return the stored values. Fields of the branch not taken stay null,
 * and the product list stays empty. Malformed XML surfaces from the constructor as JDOMException
 * or IOException.
 */
package com.evberel.webservice.result;

import com.evberel.enums.BaseResult;
import com.evberel.helper.SIGNificantLog;
import com.evberel.workstepcontroller.ErrorInfo;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.repackage.ksoap2.serialization.SoapObject;
import org.repackage.ksoap2.serialization.SoapPrimitive;
import org.xml.sax.InputSource;

public class GetServerInformationResult extends AbstractWebServiceResult {
    private static final String GetServerInformation_v1Result = "GetServerInformation_v1Result";
    private static final String BASE_RESULT = "baseResult";
    private static final String ERROR_INFO = "errorInfo";
    private static final String OK_INFO = "okInfo";
    private static final String SERVER_INFORMATION = "ServerInformation";
    private static final String INSTALLED_PRODUCTS = "InstalledProducts";
    private static final String SERVER_TIME_TAG = "ServerTime";
    private static final String PRODUCT_NAME = "Name";
    private static final String PRODUCT_SHORT_NAME = "ShortName";
    private static final String PRODUCT_VERSION = "Version";
    private static final String PRODUCT_INFORMATION = "ProductInformation";
    private static final String SERVER_TIME_ZONE_NAME = "TimeZoneStandardName";
    private static final String SERVER_TIME_UTC = "ServerTimeInUtc";
    private static final String SERVER_TIME_LOCAL = "ServerTimeLocal";

    private BaseResult mBaseResult;
    private ErrorInfo mErrorInfo;
    /**
     * Created at declaration, so getInstalledProducts never returns null; on the error branch it
     * stays empty.
     */
    private ArrayList<ProductInformation> mInstalledProducts = new ArrayList<>();
    private String mServerTimeZoneName;
    private String mServerTimeUtc;
    private String mServerTimeLocal;

    public GetServerInformationResult(SoapObject soapObject) throws JDOMException, IOException {
        fromSoapObject(soapObject);
    }

    private void fromSoapObject(SoapObject result) throws JDOMException, IOException {
        SIGNificantLog.d("Significant", "parsing GetServerInformationResult ... " + result.toString());

        // The cast assumes the result property is a SoapPrimitive, whose toString yields the raw
        // XML text parsed below.
        String resultXml=(((SoapPrimitive) result.getPrimitiveProperty(GetServerInformation_v1Result)).toString());

        SAXBuilder builder = new SAXBuilder();
        // never resolve external entities from the server response
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        Document document = builder.build(new StringReader(resultXml));
        Element rootElement = document.getRootElement();

        // Enum valueOf needs the trimmed text to match a constant name exactly, case included;
        // unknown text throws IllegalArgumentException, and a missing baseResult element gives
        // null and throws NullPointerException.
        mBaseResult = BaseResult.valueOf(rootElement.getChildTextTrim(BASE_RESULT));

        if (mBaseResult != BaseResult.ok) {
            Element errorInfoElement = rootElement.getChild(ERROR_INFO);
            // A missing errorInfo element makes getChild return null, which is passed on to
            // ErrorInfo as is.
            mErrorInfo = new ErrorInfo(errorInfoElement);
        } else {
            Element okInfoElement = rootElement.getChild(OK_INFO);
            // The path okInfo, ServerInformation, then InstalledProducts and ServerTime must all
            // exist, because getChild returns null for a missing child and the next dereference
            // would throw.
            Element serverInformationElement = okInfoElement.getChild(SERVER_INFORMATION);
            Element installedProductsElement = serverInformationElement.getChild(INSTALLED_PRODUCTS);
            Element serverTimeElement = serverInformationElement.getChild(SERVER_TIME_TAG);

            // Every child of InstalledProducts counts as a product, whatever its tag; for example,
            // two children give two list entries in document order.
            for (Element productInformationElement : installedProductsElement.getChildren()) {
                ProductInformation productInformation = new ProductInformation();
                // getChildText is not trimmed and returns null when the child is absent, so a
                // product may carry null fields.
                productInformation.mProductName = productInformationElement.getChildText(PRODUCT_NAME);
                productInformation.mProductShortName = productInformationElement.getChildText(PRODUCT_SHORT_NAME);
                productInformation.mProductVersion = productInformationElement.getChildText(PRODUCT_VERSION);

                mInstalledProducts.add(productInformation);
            }

            // Server times are kept as the raw strings from the XML, not parsed into dates.
            mServerTimeZoneName = serverTimeElement.getChildText(SERVER_TIME_ZONE_NAME);
            mServerTimeUtc = serverTimeElement.getChildText(SERVER_TIME_UTC);
            mServerTimeLocal = serverTimeElement.getChildText(SERVER_TIME_LOCAL);
        }
    }

    public ErrorInfo getErrorInfo() {
        return mErrorInfo;
    }

    public BaseResult getBaseResult() {
        return mBaseResult;
    }

    public ArrayList<ProductInformation> getInstalledProducts() {
        // Returns the internal list itself, so changes made by a caller also change this result.
        return mInstalledProducts;
    }

    public String getServerTimeZoneName() {
        return mServerTimeZoneName;
    }

    public String getServerTimeUtc() {
        return mServerTimeUtc;
    }

    public String getServerTimeLocal() {
        return mServerTimeLocal;
    }

    /**
     * Mutable holder whose public fields are written directly by the parsing loop above.
     */
    public static class ProductInformation {
        public String mProductName;
        public String mProductShortName;
        public String mProductVersion;
    }
}
