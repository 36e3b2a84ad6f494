/*
 * Chooses a packet parser from a product id string, with a static flag picking an alternate parser
 * for two ids. applyProductCode sets that flag, so it must run before createParser for the choice
 * to apply. Unknown ids are logged and give null.
 */
package unnamed;

import android.util.Log;

import com.renreria.android.library.RenreriaLibrary;

/**
 * Abstract Factory that creates BasePacketParser Subclasses
 */
public class ParserFactory {

    /**
     * Set by splitProductId; stays false until a product code is applied.
     */
    private static boolean altVariant = false;

    static BasePacketParser createParser(String productId, RenreriaLibrary.RenreriaParserCallback callback ) {
        // productId must be non-null since equals is called on it.
        if (productId.equals("0x320")) {
            return new RenreriaPenParser(callback);

        } else if (productId.equals("0x329")) {

            return new PressureParser(callback);

        } else if (productId.equals("0x328") || productId.equals("0x341")) {
            if (altVariant) {
                return new TasmaniaAltParser(callback);
            }
            return new TasmaniaParser(callback);
        }

        Log.e("ParserFactory", "product id " + productId + " not recognized");
        return null;
    }

    /**
     * Used while connected when no product id was read: decodes the library's own pressure
     * characteristic.
     */
    public static BasePacketParser createDefaultParser(RenreriaLibrary.RenreriaParserCallback callback) {
        return new PressureParser(callback);
    }

    public static void applyProductCode(int productCode) {
        splitProductId(productCode);
    }

    private static int splitProductId(int productCode) {
        int minorVersion =  productCode & 0x000000ff;
        // The low byte is split off and the rest compared, e.g. 0x6712 gives minor 0x12 and
        // remainder 0x6700, so altVariant becomes true; 0x6812 leaves it false.
        altVariant = productCode - minorVersion == 0x6700;

        return minorVersion;
    }
}
