/*
 * Stand-in for it.tidalwave.android.javax.xml.datatype (an Android back-port of javax.xml.datatype,
 * not served): hands the work on to the JDK's javax.xml.datatype. Only the members WorkstepCounter
 * calls.
 */
package it.tidalwave.android.javax.xml.datatype;

public class DatatypeConfigurationException extends Exception {

    public DatatypeConfigurationException(Throwable cause) {
        super(cause);
    }
}
