/*
 * Reports whether the running app is signed with the standard Android debug certificate. It does
 * this by comparing each signing certificate's subject with a fixed debug distinguished name. A
 * null context, or any failure while reading signatures or parsing certificates, yields false.
 */
package br.com.renrabex.taxifonecliente.remote.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public class EnvironmentUtil {

	private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US"); 
	 
	public static boolean isDebuggable(Context ctx)
	{
	    boolean ret = false;
	    
	    if (ctx == null) {
	    	return ret;
	    }
	    
	    //considera depurável o aplicativo assinado com o certificado de depuração do Android
	    try {
	        PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),PackageManager.GET_SIGNATURES);
	        Signature signatures[] = pinfo.signatures;

	        CertificateFactory cf = CertificateFactory.getInstance("X.509");

	        // Stops at the first certificate whose subject matches; otherwise ret holds the
	        // comparison for the last certificate, which is false.
	        for (int i = 0; i < signatures.length;i++)
	        {
	            ByteArrayInputStream stream = new ByteArrayInputStream(signatures[i].toByteArray());
	            X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
	            ret = cert.getSubjectX500Principal().equals(DEBUG_DN);
	            if (ret)
	                break;
	        }
	    }
	    catch (Exception e)
	    {
	        //Assume not-debug case
	    }
	    
	    return ret;
	}
	
}
