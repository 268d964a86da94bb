/*
 * Read-only pair of customerId and cpf. There are no setters and no constructor, so only
 * reflective parsing fills it.
 */
package br.com.renrabex.taxifonecliente.valueobject;

public class PaypalIpagUserData {

    private String customerId;
    private String cpf;

    public String getCustomerId() {
        return customerId;
    }

    public String getCpf() {
        return cpf;
    }
}
