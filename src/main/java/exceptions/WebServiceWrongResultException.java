/*
 * Checked exception for unexpected web service results that can keep the SOAP envelope of the
 * call. When the incoming body is a SoapFault, toString logs that body, the outgoing body and the
 * fault's detail, actor, string and message through SIGNificantLog; otherwise it logs a fixed
 * note. It then returns the standard Throwable text. Nothing is logged when the exception is
 * created, only each time toString runs, for example when it is printed or concatenated.
 */
package exceptions;

import com.evberel.helper.SIGNificantLog;

import org.repackage.ksoap2.SoapFault;
import org.repackage.ksoap2.serialization.SoapSerializationEnvelope;

public class WebServiceWrongResultException extends Exception {

    private static final long serialVersionUID = 4027690473326074358L;
    SoapSerializationEnvelope soapEnvelope = null;

    public WebServiceWrongResultException(String message) {
        super(message);
    }

    public WebServiceWrongResultException(String message, Throwable cause) {
        super(message, cause);
    }

    public WebServiceWrongResultException(Throwable cause) {
        super(cause);
    }

    public WebServiceWrongResultException(SoapSerializationEnvelope envelope) {
        // Storing the envelope logs nothing here; the details appear only once toString is called.
        soapEnvelope = envelope;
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
