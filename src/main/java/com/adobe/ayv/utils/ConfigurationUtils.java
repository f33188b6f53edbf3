package com.adobe.ayv.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

/**
 * The answer is cached in a static after the first call, so later calls ignore their context
 * argument.
 */
public class ConfigurationUtils {
    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");
    /**
     * Null means the answer has not been computed yet.
     */
    private static Boolean _isDevelopmentBuild = null;

    /**
     * Determines if the current build is a development build or not
     *
     * @return True if the current build is a development build or False otherwise
     */
    public static boolean isDevelopmentBuild(Context context) {

        // A build counts as a development build when it has no signatures, when a signature
        // matches a known hash code, or when it is signed with the Android debug certificate.

        if (_isDevelopmentBuild == null) {
            try {
                PackageManager stMgr = context.getPackageManager();
                PackageInfo packageInfo = stMgr.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                Signature[] signatures = packageInfo.signatures;

                // A package with no signatures at all counts as a development build.
                if (signatures == null || signatures.length == 0) {
                    _isDevelopmentBuild = true;
                } else {
                    for (Signature sig : signatures) {
                        // A signature with exactly this hash code marks a development build.
                        if (sig.hashCode() == 348984625) {
                            _isDevelopmentBuild = true;
                            break;
                        }

                        try {
                            CertificateFactory cf = CertificateFactory.getInstance("X.509");
                            // A signature that fails to parse as a certificate is skipped and does
                            // not end the check.
                            X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(sig.toByteArray()));
                            if (cert.getSubjectX500Principal().equals(DEBUG_DN)) {
                                _isDevelopmentBuild = true;
                                break;
                            }
                        } catch (CertificateException e) {}
                    }
                }

                // No signature matched, so the build is treated as a release build.
                if (_isDevelopmentBuild == null) {
                    _isDevelopmentBuild = false;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // If the package lookup fails, the answer is false and is cached like any other.
                _isDevelopmentBuild = false;
            }
        }

        return _isDevelopmentBuild;
    }
}
