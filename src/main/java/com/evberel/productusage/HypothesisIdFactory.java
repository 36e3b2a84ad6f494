package com.evberel.productusage;

import android.content.SharedPreferences;

import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;

import java.util.Random;

/**
 * Wenn diese Klasse instanziiert wird, versucht sie eine zuvor persistierte
 * Hypothese für das Produkt herauszufinden, wenn keine gespeichert ist, wird
 * per Zufallszahl eine Hypothese bestimmt. Eine neu zugeordnete Hypothese wird
 * zusammen mit der Version in den Preferences persistiert.
 */
public class HypothesisIdFactory {

    /**
     * Sobald feststeht welcher Hypothese das Produkt zugeordnet werden soll,
     * wird die ID von der Hypothese in diesem String gespeichert.
     */
    String mProductHypothesisId = null;

    /**
     * Bei fest erzwungener Hypothesenzugehörigkeit durch den License Key
     * wird die Installation als Tester markiert.
     */
    boolean mIsTester = false;

    /**
     * Bei einer laufenden Installation kann die Hypothesenzugehörigkeit auch
     * versionsabhängig zurückgesetzt und neu bestimmt werden.
     */
    String mProductVersion = null;

    /**
     * Diese Variable wird dann gesetzt, wenn eine neue Hypothese zugeordnet
     * wurde
     */
    boolean mNewHypothesisFound = false;

    boolean mIsAppUpdate = true; // ob bereits eine Version in den prefs war

    /**
     * A stored version, a stored hypothesis ID or the tester flag decides which branch runs. Only
     * the forced, tester, new-install and hierarchy-change branches call setAndStore. Only the
     * random paths set mNewHypothesisFound.
     */
    public HypothesisIdFactory() {
        // die liste aller möglichen hypothesen
        String[] possibleHypotheses = new String[]{"Android_NO_hypo"};
        // aktuelle versionsnummer holen
        String productVersion = AppContext.getAppVersion();

        String persistedHypothesisId = AppContext.mPreferences.getString(
                AppContext.mResources.getString(R.string.pref_key_hypothesis_id), null);

        String persistedProductVersion = AppContext.mPreferences.getString(
                AppContext.mResources.getString(R.string.pref_key_product_version), null);
        String persistedForcedHypothesisKey = AppContext.mPreferences.getString(
                AppContext.mResources.getString(
                        R.string.pref_key_hypothesis_licenseKey), null);
        boolean persistedIsTester = AppContext.mPreferences.getBoolean(
                AppContext.mResources.getString(R.string.pref_key_hypothesis_tester), false);

        // This is read before any branch writes, so it reflects what the previous run left. It is
        // true whenever a version was stored, even if that version equals the current one.
        mIsAppUpdate = persistedProductVersion != null;

        boolean forcedHypothesisBasedOnLicenseKey = false;
        // The first dot-separated part of the license key must match a possible hypothesis. For
        // example, "Android_NO_hypo.abc" matches "Android_NO_hypo". A key like ".abc" has an empty
        // first part and never matches.
        if (persistedForcedHypothesisKey != null
                && !persistedForcedHypothesisKey.equals("")) {
            String[] temp = persistedForcedHypothesisKey.split("\\.");
            if (temp != null && temp.length > 0) {
                String keyHypo = temp[0];
                // der erste Teil des Keys muss einer der möglichen Hypothesen entsprechen
                for (int count = 0; count < possibleHypotheses.length; count++) {
                    if (keyHypo.equals(possibleHypotheses[count])) {
                        forcedHypothesisBasedOnLicenseKey = true;
                        break;
                    }
                }
            }
        }

        // A forced hypothesis wins over every other branch. It is rewritten on every construction
        // with isTester=true, and mNewHypothesisFound stays false.
        if (forcedHypothesisBasedOnLicenseKey) {
            // es gibt eine feste zuordnung für eine Hypothese!
            String keyHypothesis = persistedForcedHypothesisKey.split("\\.")[0];
            SIGNificantLog.d("HypothesisIdFactory, erzwungene Hypothesenzugehörigkeit durch"
                    + " license key: " + persistedForcedHypothesisKey + ", dadurch hypothese: " + keyHypothesis);

            // schreibe die Hypothese aus dem License Key als Tester
            // in die Preferences
            setAndStore(keyHypothesis, true, productVersion);
        } else if (persistedIsTester) {
            SIGNificantLog.d("HypothesisIdFactory, constructor, die installation "
                    + " war vorher ein tester, und muß nun neu zugeordnet werden!");
            // ein tester kann keine persistierte hypothese mehr haben
            findProductHypothesisId(productVersion, possibleHypotheses);

        } else if (persistedProductVersion == null || persistedHypothesisId == null) {
            SIGNificantLog
                    .d("HypothesisIdFactory, constructor, es war noch keine version oder Hypothese"
                            + " in den preferences! aktuelle version: " + productVersion);
            // es gibt keine ID und/oder Version

            // findet neue HypothesisId, speichert ID + (aktuelle) Version
            findProductHypothesisId(productVersion, possibleHypotheses);
        } else if (persistedProductVersion.equals(productVersion)) {
            SIGNificantLog.d("HypothesisIdFactory, constructor, es war dieselbe version in den "
                    + "preferences! KEINE neue Hypothesenzuordnung! aktuelle version: " + productVersion);
            // installation hat dieselbe version, und muss nicht
            // neu verarbeitet werden. In der Variable wird die
            // Hypothesenzugehörigkeit gespeichert.
            mProductHypothesisId = persistedHypothesisId;
            mIsTester = persistedIsTester;
            mProductVersion = persistedProductVersion;
        } else {
            boolean changeInHierarchy = false;
            // Versionen unterscheiden sich - aber wenn nur die letzte stelle
            // anders ist, so
            // ist es ein bugfix. Daher nicht neu zuweisen!
            String[] persistedVersionPieces = persistedProductVersion.split("\\.");
            String[] versionPieces = productVersion.split("\\.");
            if (versionPieces.length == persistedVersionPieces.length) {
                // die version war vorher vom aufbau her gleich,
                // sonst ist es auf jeden fall anders!
                // wir vergleichen die hierarchien, aber nicht die letzte!
                // da manchmal nur z.B. die 0465 bei 3.1.1.0465
                // steigt - was einem bugfix entspricht
                for (int count = 0; count < versionPieces.length - 1; count++) {
                    SIGNificantLog.d("HypothesisIdFactory, constructor, versionshierarchie "
                            + count + ", version: " + versionPieces[count]);
                    // falls sich eine der hierarchien unterscheidet,
                    // muss neu zugeordnet werden!
                    if (!versionPieces[count].equals(persistedVersionPieces[count])) {
                        SIGNificantLog.d("HypothesisIdFactory, constructor, unterschied in "
                                + "versionshierarchie " + count + " entdeckt: alte version: "
                                + persistedVersionPieces[count] + ", neue version: "
                                + versionPieces[count]);
                        changeInHierarchy = true;
                        break;
                    }
                }
            } else {
                // die Varianten unterscheiden sich auf jeden fall!
                // z.B. 1.2.3.0001 gegen 3.0 oder 3.0.0.0001
                changeInHierarchy = true;
            }

            if (changeInHierarchy) {
                // die hypothese soll neu zugewiesen werden!
                SIGNificantLog
                        .d("HypothesisIdFactory, constructor, es war eine andere version"
                                + " in den preferences! version aus den prefs: "
                                + persistedProductVersion + ", aktuelle version: " + productVersion);
                findProductHypothesisId(productVersion, possibleHypotheses);
            } else {
                SIGNificantLog
                        .d("HypothesisIdFactory, constructor, die versionen unterschieden sich nur "
                                + "an der letzten stelle, also ist es ein bugfix derselben version. KEINE neue Hypothesenzuordnung! version aus den prefs: "
                                + persistedProductVersion + ", aktuelle version: " + productVersion + ".\nIch speichere nur die neue Version.");

                // version ist ein bugfix! jedoch wollen wir die neue
                // version abspeichern, damit beim nächsten Vergleich
                // die aktuelle bugfix version als Basis dient.
                // Index: 0 1 2 3
                // versionshierarchie: 3.1.0.22 letzte vorherige in prefs
                // versionshierarchie: 3.1.0.23 neue version wird gespeichert
                mProductHypothesisId = persistedHypothesisId;
                mIsTester = persistedIsTester;
                mProductVersion = productVersion;
                // dennoch die neue Version speichern
                SharedPreferences.Editor editor = AppContext.mPreferences.edit();
                // speichert die Version
                editor.putString(AppContext.mResources.getString(
                        R.string.pref_key_product_version), productVersion);
                // commit() writes synchronously, so the constructor blocks until the version is
                // stored.
                editor.commit();
            }
        }
    }

    /**
     * neue Hypothesenzugehörigkeit per Zufallszahl bestimmen und speichern
     *
     * @param productVersion    aktuelle Versionsnummer der App
     * @param possibleProducts  liste aller möglichen hypothesen, welchen die Installationen statistisch zugeordnet
     *                          werden können
     * @return die neue Hypothesenzugehörigkeit
     */
    String findProductHypothesisId(String productVersion, String[] possibleProducts) {
        // neue Hypothesenzugehörigkeit bestimmen
        int possibleProductId = possibleProducts.length;
        Random random = new Random();
        // nextInt(n) returns a value in 0..n-1. With the single entry here it is always 0. An
        // empty array would make nextInt throw IllegalArgumentException.
        Integer versionId = random.nextInt(possibleProductId);

        SIGNificantLog.d("HypothesisIdFactory, findProductHypothesisId, neue zufallszahl: "
                + versionId + ", dadurch hypothese: " + possibleProducts[versionId]);

        // neue Hypothesenzugehörigkeit abspeichern, nicht als tester
        setAndStore(possibleProducts[versionId], false, productVersion);

        // This is set only on random assignment, never for a forced or retained hypothesis.
        mNewHypothesisFound = true;

        return mProductHypothesisId;
    }

    /**
     * @return die Hypothese, die diesem Produkt zugeteilt wurde.
     */
    public String getProductHypothesisId() {
        return mProductHypothesisId;
    }

    /**
     * @return true, wenn eine neue Hypothese zugeordnet wurde.
     */
    public boolean isNewHypothesisFound() {
        return mNewHypothesisFound;
    }

    /**
     * Die Installation ist als Tester markiert, wenn die Hypothese durch den
     * License Key erzwungen wurde.
     *
     * @return true wenn die Installation ein Tester ist
     */
    public boolean isTester() {
        return mIsTester;
    }

    /**
     * Zurückgeben, ob Installation neu ist, oder ein Update, d.h. ob bereits
     * eine Version in den Preferences gespeichert war.
     *
     * @return true wenn es ein update ist
     */
    public boolean isAppUpdate() {
        return mIsAppUpdate;
    }

    /**
     * All three keys are written in one commit. The license key preference is read only and never
     * changed here.
     */
    void setAndStore(String productHypothesisId, boolean isTester,
                     String productVersion) {
        mProductHypothesisId = productHypothesisId;
        mIsTester = isTester;
        mProductVersion = productVersion;

        SharedPreferences.Editor edit = AppContext.mPreferences.edit();
        edit.putString(AppContext.mResources.getString(
                R.string.pref_key_hypothesis_id), productHypothesisId);
        edit.putString(AppContext.mResources.getString(
                R.string.pref_key_product_version), productVersion);
        edit.putBoolean(AppContext.mResources.getString(
                R.string.pref_key_hypothesis_tester), isTester);
        edit.commit();
    }
}
