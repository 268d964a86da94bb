/*
 * Callback pair for a service call: onSucess receives the result object and onFailure a message.
 */
package br.com.renrabex.taxifonecliente.remote.service;

public interface OriginalServiceResultHandler {

    void onSucess(Object result);

    void onFailure(String message);
}
