/*
 * Checked exception raised by saveExternalParam when validation fails. Its message carries the raw
 * query.
 */
package br.com.renrabex.taxifonecliente.usecase.deeplink;

public class InvalidEncodedQueryString extends Exception {

    public InvalidEncodedQueryString(String encodedQuery) {
        super("Neither query does not include all required params or one of them are is double: " + encodedQuery);
    }

}
