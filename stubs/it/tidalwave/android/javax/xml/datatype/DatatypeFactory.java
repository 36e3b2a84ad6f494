/*
 * Stand-in for it.tidalwave.android.javax.xml.datatype (an Android back-port of javax.xml.datatype,
 * not served): hands the work on to the JDK's javax.xml.datatype.DatatypeFactory.
 */
package it.tidalwave.android.javax.xml.datatype;

public class DatatypeFactory {

    private final javax.xml.datatype.DatatypeFactory mFactory;

    private DatatypeFactory(javax.xml.datatype.DatatypeFactory factory) {
        mFactory = factory;
    }

    public static DatatypeFactory newInstance() throws DatatypeConfigurationException {
        try {
            return new DatatypeFactory(javax.xml.datatype.DatatypeFactory.newInstance());
        } catch (javax.xml.datatype.DatatypeConfigurationException e) {
            throw new DatatypeConfigurationException(e);
        }
    }

    /** Parses an XML Schema duration such as "P1Y2M3DT4H5M6S". */
    public Duration newDuration(String lexicalRepresentation) {
        return new Duration(mFactory.newDuration(lexicalRepresentation));
    }
}
