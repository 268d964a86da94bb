/*
 * Builds the remote service client from the company code string resource, a 12-second timeout, the
 * app language, the dotless version name and the application context, with request logging turned
 * off.
 */
package br.com.renrabex.taxifonecliente.service;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.remote.service.TaxifoneServiceClient;

public class TaxifoneServiceClientFactory {

	public static TaxifoneServiceClient create() {
		Boolean log = false;
		return TaxifoneServiceClient.create(
				TaxifoneClientApplication
					.getContext()
					.getResources()
					.getString(R.string.company_code), 
					REQUEST_TIMEOUT_IN_MILIS, 
					TaxifoneClientApplication.getLanguage(), 
					TaxifoneClientApplication.getVersionNameWithoutDots(), 
					TaxifoneClientApplication.getContext(),
					log);
	}

	private static final int REQUEST_TIMEOUT_IN_MILIS = 12000;
}
