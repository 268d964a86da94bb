package br.com.renrabex.taxifonecliente;

/**
 * Ids of the data binding variables and bindable properties (what the data binding compiler writes).
 */
public class BR {
    public static final int _all = 0;
    public static final int companySpinnerAdapter = 1;
    public static final int vm = 2;
}
