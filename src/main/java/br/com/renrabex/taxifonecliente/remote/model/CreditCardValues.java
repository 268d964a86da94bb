/*
 * Holds one saved card as plain strings: holder identity, number, expiry, a token and a billing
 * address. Every field has a bare getter and setter with no checks, so any of them may be null or
 * empty. Equality and hashing read alias alone. Two values that share an alias but differ in
 * number or token therefore match in List.contains and collapse into one entry in a HashSet.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import java.io.Serializable;

/**
 * A saved card (stored with Gson). The alias ("BRAND last4") names the card: two values with the
 * same alias are the same card.
 */
public class CreditCardValues implements Serializable {

    /**
     * The only field equals and hashCode read, so it alone decides which saved card an instance
     * stands for.
     */
    private String alias;
    private String network;
    private String holderName;
    private String holderCpf;
    private String holderPassport;
    private String holderPhone;
    private String holderBirthDate;
    private String number;
    /**
     * Kept apart from expirationMonth and expirationYear; nothing in this class keeps the three in
     * step.
     */
    private String expirationDate;
    private String expirationMonth;
    private String expirationYear;
    private String securityCode;
    private String ipagToken;
    private String address;
    private String addressNumber;
    private String addressComplement;
    private String addressNeighborhood;
    private String addressCity;
    private String addressState;
    private String addressPostalCode;

    public String getAlias() {
        return alias;
    }

    /**
     * Changing alias changes both equality and hash, so a value already in a HashSet or used as a
     * HashMap key is no longer found under its new alias.
     */
    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getHolderName() {
        return holderName;
    }

    public void setHolderName(String holderName) {
        this.holderName = holderName;
    }

    public String getHolderCpf() {
        return holderCpf;
    }

    public void setHolderCpf(String holderCpf) {
        this.holderCpf = holderCpf;
    }

    public String getHolderPassport() {
        return holderPassport;
    }

    public void setHolderPassport(String holderPassport) {
        this.holderPassport = holderPassport;
    }

    public String getHolderPhone() {
        return holderPhone;
    }

    public void setHolderPhone(String holderPhone) {
        this.holderPhone = holderPhone;
    }

    public String getHolderBirthDate() {
        return holderBirthDate;
    }

    public void setHolderBirthDate(String holderBirthDate) {
        this.holderBirthDate = holderBirthDate;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getExpirationMonth() {
        return expirationMonth;
    }

    public void setExpirationMonth(String expirationMonth) {
        this.expirationMonth = expirationMonth;
    }

    public String getExpirationYear() {
        return expirationYear;
    }

    public void setExpirationYear(String expirationYear) {
        this.expirationYear = expirationYear;
    }

    public String getSecurityCode() {
        return securityCode;
    }

    public void setSecurityCode(String securityCode) {
        this.securityCode = securityCode;
    }

    public String getIpagToken() {
        return ipagToken;
    }

    public void setIpagToken(String ipagToken) {
        this.ipagToken = ipagToken;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddressNumber() {
        return addressNumber;
    }

    public void setAddressNumber(String addressNumber) {
        this.addressNumber = addressNumber;
    }

    public String getAddressComplement() {
        return addressComplement;
    }

    public void setAddressComplement(String addressComplement) {
        this.addressComplement = addressComplement;
    }

    public String getAddressNeighborhood() {
        return addressNeighborhood;
    }

    public void setAddressNeighborhood(String addressNeighborhood) {
        this.addressNeighborhood = addressNeighborhood;
    }

    public String getAddressCity() {
        return addressCity;
    }

    public void setAddressCity(String addressCity) {
        this.addressCity = addressCity;
    }

    public String getAddressState() {
        return addressState;
    }

    public void setAddressState(String addressState) {
        this.addressState = addressState;
    }

    public String getAddressPostalCode() {
        return addressPostalCode;
    }

    public void setAddressPostalCode(String addressPostalCode) {
        this.addressPostalCode = addressPostalCode;
    }

    @Override
    public boolean equals(Object o) {
        // Same reference returns true before any field is read.
        if (this == o) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false; it is true for subclasses
        // too.
        if (!(o instanceof CreditCardValues)) {
            return false;
        }
        String otherAlias = ((CreditCardValues) o).alias;
        // Null-safe comparison: two null aliases are equal. For example, two values with alias
        // "VISA 1234" are equal whatever their numbers or holders.
        return alias == null ? otherAlias == null : alias.equals(otherAlias);
    }

    @Override
    public int hashCode() {
        // Matches equals: a null alias hashes to 0, and equal aliases share String.hashCode, so
        // equal values always hash alike.
        return alias != null ? alias.hashCode() : 0;
    }
}
