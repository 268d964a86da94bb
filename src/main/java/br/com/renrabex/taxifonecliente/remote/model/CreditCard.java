package br.com.renrabex.taxifonecliente.remote.model;

import java.io.Serializable;

/** A card as saved by older versions (Java serialized); read only to convert to CreditCardValues. */
public class CreditCard implements Serializable {

    private String alias;
    private String network;
    private String holderName;
    private String number;
    private String expirationDate;
    private String securityCode;

    public String getAlias() {
        return alias;
    }

    public String getNetwork() {
        return network;
    }

    public String getHolderName() {
        return holderName;
    }

    public String getNumber() {
        return number;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public String getSecurityCode() {
        return securityCode;
    }
}
