/*
 * Reports whether the installed app was signed with the default Android debug certificate by
 * parsing each signing certificate and inspecting its subject name. A null context or any failure
 * along the way counts as not debuggable.
 */
package br.com.renrabex.taxifonecliente.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

public class EnvironmentUtil {

    private static final List<String> DEBUG_DN_COMPONENTS = Arrays.asList(
            "C=US", "O=Android", "CN=Android Debug");

    public static boolean isDebuggable(Context context) {
        if (context == null) {
            return false;
        }
        boolean debuggable = false;
        try {
            Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            for (int i = 0; i < signatures.length; i++) {
                final X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(signatures[i].toByteArray()));
                // The RFC 2253 name is split on commas and the debug components are matched
                // regardless of order; the first matching signature ends the search.
                final List<String> dn = Arrays.asList(cert.getSubjectX500Principal().getName().split(","));
                if (dn.containsAll(DEBUG_DN_COMPONENTS)) {
                    debuggable = true;
                    break;
                }
            }
        } catch (Exception e) {
        }
        return debuggable;
    }
}
