package br.com.renrabex.taxifonecliente.model;

import java.io.Serializable;

/**
 * Dados do pagador informados antes do cadastro de cartões no PayPal Plus.
 */
public class PaypalPlusUserData implements Serializable {

    public String firstName;
    public String lastName;
    public String cpf;
    public String email;
    public String phone;
}
