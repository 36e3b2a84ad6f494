/*
 * Checked exception for web service errors that can keep the SOAP envelope of the failed call.
 * When the envelope's incoming body is a SoapFault, toString logs that body, the outgoing body and
 * the fault's detail, actor, string and message through SIGNificantLog; otherwise it logs a fixed
 * note. In both cases it then returns the standard Throwable text. The envelope constructor calls
 * toString once, so these details are logged when the exception is created.
 */
package exceptions;

import com.evberel.helper.SIGNificantLog;

import org.repackage.ksoap2.SoapFault;
import org.repackage.ksoap2.serialization.SoapSerializationEnvelope;

public class WebServiceSoapFaultException extends Exception {

    private static final long serialVersionUID = -7585996252338357800L;
    /**
     * Stays null for every constructor except the envelope one, so for those toString always takes
     * the else branch.
     */
    SoapSerializationEnvelope soapEnvelope = null;

    public WebServiceSoapFaultException(String message) {
        super(message);
    }

    public WebServiceSoapFaultException(String message, Throwable cause) {
        super(message, cause);
    }

    public WebServiceSoapFaultException(Throwable cause) {
        super(cause);
    }

    public WebServiceSoapFaultException(SoapSerializationEnvelope envelope) {
        soapEnvelope = envelope;
        // The result is discarded; the call runs only to log the envelope details.
        toString();
    }

    @Override
    public String toString() {
        Object call;
        if ((soapEnvelope != null) && ((call = soapEnvelope.bodyIn) instanceof SoapFault)) {
            // bodyIn is treated as a SoapFault; other body types take the else branch.
            SoapFault soapError = (SoapFault) call;
            SIGNificantLog.d("WebService, Soap Fehler: call bodyIn: " + soapEnvelope.bodyIn.toString());
            SIGNificantLog.d("WebService, bodyout: " + soapEnvelope.bodyOut.toString());
            SIGNificantLog.d("WebService, soapfehler: detail: " + soapError.detail + ", faultactor: "
                    + soapError.faultactor + ", faultstring: " + soapError.faultstring + ", message: "
                    + soapError.getLocalizedMessage());
        } else
            SIGNificantLog.d("WebService, Soap Fehler: call bodyIn was NULL or no SoapFault!");

        // With the envelope constructor no message is set, so this returns only the class name.
        return super.toString();
    }
}
