/*
 * Installs a process-wide default SSL socket factory for HttpsURLConnection. The factory is built
 * from up to three sources: a custom TrustManager registered through the static setter, a server
 * certificate keystore bundled as a raw resource, and a client certificate that the user picks
 * from the Android KeyChain. The chosen alias is kept in shared preferences, so the picker appears
 * only when no alias is stored or after resetClientCertificate has cleared it.
 * handleSSLConnections drives the flow. While the picker is open it polls a volatile flag, which
 * the KeyChain callback clears once the client key managers are stored.
 */
package com.evberel.webservice;

import android.content.SharedPreferences;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.widget.Toast;

import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.sdk.ApplicationEventListener;
import com.evberel.sdk.SdkManager;
import com.evberel.signature_sdk.R;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SSLConnectionManager {
    private static final String KEYCHAIN_PREF = "keychain";
    private static final String KEYCHAIN_PREF_ALIAS = "alias";
    /**
     * Written by the KeyChain callback thread and read by the caller of handleSSLConnections,
     * hence volatile.
     */
    private volatile KeyManager[] mKeyManagersWithClientCertificate;
    /**
     * Static, so a trust manager set once applies to every instance and to every later
     * handleSSLConnections call.
     */
    private static TrustManager mCustomTrustManager;
    /**
     * True while the KeyChain picker is open; the waiting loop in handleSSLConnections ends when
     * the callback sets it back to false.
     */
    private volatile boolean mStartFetchingClientCertificate;

    public void handleSSLConnections() {
        boolean _useAndroidKeyChain = false;

        // Only client apps can use a KeyChain client certificate, and only when the resource
        // boolean enables it.
        if (AppContext.isClientApp()) {
            _useAndroidKeyChain = AppContext.mResources.getBoolean(R.bool.pref_default_use_client_certificate_from_keychain_for_ssl_connections);
        } else {
            _useAndroidKeyChain = false;
        }

        SSLServerCertificateData sslServerCertificate = SdkManager.sharedInstance().getSSLServerCertificate();

        // When there is no custom trust manager, no KeyChain use and no bundled server
        // certificate, nothing is done and the existing default socket factory is kept.
        if ((mCustomTrustManager != null || _useAndroidKeyChain) || sslServerCertificate != null) {
            try {
                // Cleared first so that key managers from an earlier call are not reused; the
                // branch at 184 relies on this being null when the KeyChain is not used.
                mKeyManagersWithClientCertificate = null;
                if (_useAndroidKeyChain) {
                    // A stored alias skips the picker and loads the certificate directly.
                    if (getClientCertificateAlias() != null) {
                        setKeyManagersWithClientCertificate();
                    } else {
                        // Set before the picker opens so that the wait loop below cannot miss a
                        // callback that arrives quickly.
                        mStartFetchingClientCertificate = true;
                        SdkManager _sdkManager = SdkManager.sharedInstance();
                        // The alias returned by the SDK client is passed as the preselected entry
                        // of the picker. A null host and a port of -1 leave the choice unfiltered.
                        String _alias = _sdkManager.onPreselectClientCertificateFromKeyChainForSSLConnections();

                        KeyChain.choosePrivateKeyAlias(AppContext.mCurrentActivity, new KeyChainAliasCallback() {
                            @Override
                            public void alias(String alias) {
                                // A null alias is stored as well, which leaves no alias saved, so
                                // the user is asked again on the next call.
                                setClientCertificateAlias(alias);

                                if (alias != null) {
                                    setKeyManagersWithClientCertificate();
                                } else {
                                    String _errorMessage = "handleSSLConnections, User has denied access to any client certificate for SSL connections.";
                                    SIGNificantLog.e("Significant", _errorMessage, null);
                                    SdkManager.sharedInstance().onSDKError(ApplicationEventListener.SDKError.SSLClientCertificateWasDeniedByUser, null, null);
                                }

                                // Cleared only after setKeyManagersWithClientCertificate has
                                // returned, so the waiting thread resumes with
                                // mKeyManagersWithClientCertificate already assigned.
                                mStartFetchingClientCertificate = false;
                            }
                        }, null, null, null, -1, _alias);
                    }
                }

                // wait until we got a response from the user if the SDK client needs a client certificate
                if (mStartFetchingClientCertificate) {
                    // Polls every 200 ms until the callback has run; an interrupt ends the wait
                    // through the catch block below.
                    while (mStartFetchingClientCertificate) {
                        Thread.sleep(200);
                    }
                }

                // handle the server certificated which is bundled to the app
                TrustManager[] _trustManagerArray = null;

                if (sslServerCertificate != null) {
                    KeyStore _trustedAppServerKeystore = KeyStore.getInstance("BKS");//BKS format keystore
                    // Open the resource
                    InputStream _keyInputStream = null;

                    try {
                        _keyInputStream = AppContext.mResources.openRawResource(sslServerCertificate.mCertificateResourceId);
                        // A wrong resource id or password is reported through onSDKError, but the
                        // method carries on and still builds trust managers from this keystore.
                        _trustedAppServerKeystore.load(_keyInputStream, sslServerCertificate.mCertificatePassword.toCharArray());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        String _errorMessage = "handleSSLConnections, SSL server certificate cannot be read in. Have you configured the wrong resource ID or specified the wrong password?";
                        SIGNificantLog.e("Significant", _errorMessage, ex);
                        SdkManager.sharedInstance().onSDKError(ApplicationEventListener.SDKError.SSLServerCertificateCannotBeLoaded, ex, null);
                    } finally {
                        // The resource stream is closed on success and on failure.
                        GeneralUtils.closeQuietly(_keyInputStream);
                    }

                    // Use it to create a TrustManager for your HTTP client to use during the SSL Handshake
                    String _tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                    TrustManagerFactory _tmFactory = TrustManagerFactory.getInstance(_tmfAlgorithm);
                    _tmFactory.init(_trustedAppServerKeystore);
                    _trustManagerArray = _tmFactory.getTrustManagers();
                }

                // share the created keystore and keymanagers with the whole application
                SSLContext _sslContext = SSLContext.getInstance("TLS");

                // A custom trust manager takes precedence over the bundled server certificate.
                // Client key managers are added only when the KeyChain is in use.
                if (mCustomTrustManager != null && _useAndroidKeyChain) {
                    _sslContext.init(mKeyManagersWithClientCertificate, new TrustManager[]{mCustomTrustManager}, new SecureRandom());
                } else if (mCustomTrustManager != null) {
                    _sslContext.init(null, new TrustManager[]{mCustomTrustManager}, new SecureRandom());
                } else if (_useAndroidKeyChain) {
                    // Passing null trust managers to SSLContext.init makes it use the platform's
                    // default trust store, so KeyChain-only setups still validate servers
                    // normally.
                    if (sslServerCertificate != null && _trustManagerArray != null) {
                        _sslContext.init(mKeyManagersWithClientCertificate, _trustManagerArray, new SecureRandom());
                    } else {
                        _sslContext.init(mKeyManagersWithClientCertificate, null, new SecureRandom());
                    }
                } else if ((sslServerCertificate != null && _trustManagerArray != null)) {
                    // Here mKeyManagersWithClientCertificate is still null from the reset above,
                    // so only the bundled server trust is applied.
                    _sslContext.init(mKeyManagersWithClientCertificate, _trustManagerArray, new SecureRandom());
                }

                // Affects every HttpsURLConnection opened after this point in the process, not
                // only the SDK's own.
                HttpsURLConnection.setDefaultSSLSocketFactory(_sslContext.getSocketFactory());
            } catch (Exception ex) {
                ex.printStackTrace();
                if (ex instanceof InterruptedException) {
                    // Restores the interrupt status that Thread.sleep cleared, so callers further
                    // up can still see the interruption.
                    Thread.currentThread().interrupt();
                }
                SIGNificantLog.e("Significant", "handleSSLConnections, SSL connections could not be configured; the default socket factory stays in place.", ex);
            }
        }
    }

    public static void setCustomTrustManager(TrustManager customTrustManager) {
        mCustomTrustManager = customTrustManager;
    }

    // Return the stored alias for the client certificate
    private static String getClientCertificateAlias() {
        // Returns null when no alias has been saved, which makes handleSSLConnections open the
        // picker.
        SharedPreferences _settings = AppContext.mContext.getSharedPreferences(KEYCHAIN_PREF, 0);
        return _settings.getString(KEYCHAIN_PREF_ALIAS, null);
    }

    // Store the chosen alias for the client certificate
    private static void setClientCertificateAlias(String alias) {
        SharedPreferences sharedPref = AppContext.mContext.getSharedPreferences(KEYCHAIN_PREF, 0);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Putting a null value through the editor removes the key, which is how
        // resetClientCertificate clears the alias.
        editor.putString(KEYCHAIN_PREF_ALIAS, alias);
        editor.apply();
    }

    // Reset the client certificate, it will ask the user again for a client certificate after this
    // was called.
    public static void resetClientCertificate() {
        // Remove the alias set previously by the user

        setClientCertificateAlias(null);

        // Only the stored alias is cleared; the socket factory already installed stays in use
        // until handleSSLConnections runs again.
        SIGNificantToast _toast = SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.toast_reset_client_certificate_successful), Toast.LENGTH_SHORT);
        _toast.show();
    }

    private void setKeyManagersWithClientCertificate() {
        String _alias = getClientCertificateAlias();

        if (_alias != null) {
            try {
                // An empty in-memory PKCS12 store (load(null) initialises it) holds just the
                // chosen key and its certificate chain under the alias, with no password.
                KeyStore _androidKeyStore = KeyStore.getInstance("PKCS12");
                _androidKeyStore.load(null);
                X509Certificate[] _certChain = KeyChain.getCertificateChain(AppContext.mContext, _alias);
                PrivateKey _key = KeyChain.getPrivateKey(AppContext.mContext, _alias);
                _androidKeyStore.setKeyEntry(_alias, _key, null, _certChain);

                // create key manager factory
                KeyManagerFactory _keyManagerFactory = KeyManagerFactory.getInstance("X509");
                _keyManagerFactory.init(_androidKeyStore, null);
                // On any failure the field stays null from the reset in handleSSLConnections, and
                // the SSL context is then built without a client certificate.
                mKeyManagersWithClientCertificate = _keyManagerFactory.getKeyManagers();
            } catch (Exception ex) {
                ex.printStackTrace();
                SIGNificantLog.e("Significant", "handleSSLConnections, There was a problem while loading the client certificate from the Android's keychain", ex);
                SdkManager.sharedInstance().onSDKError(ApplicationEventListener.SDKError.SSLClientCertificateCannotBeLoaded, ex, null);
            }
        }
    }
}
