/*
 * Maps the sign-in reply: profile fields, PIN, account type, the companies JSON, default ids for
 * the corporate hierarchy and PayPal Plus data, all read as optional text elements. Each getter of
 * the five id defaults turns its text into a Long through toLong, which yields null for missing,
 * blank or non-numeric text instead of throwing. The status helpers extend GenericResponse's codes
 * with the PIN-not-validated one.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import br.com.renrabex.taxifonecliente.util.StringUtils;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Reply to sign-in and sign-up; also kept on the device (Preferences.user). Status "1" is success,
 * "2" an account whose PIN has not been validated yet.
 */
@Root(name = "response", strict = false)
public class LoginResponse extends GenericResponse {

    public static final String STATUS_PIN_NOT_VALIDATED = "2";
    public static final String ACCOUNT_TYPE_CORPORATE = "corporate";

    @Element(name = "name", required = false)
    private String name;

    @Element(name = "email", required = false)
    private String email;

    @Element(name = "mobile", required = false)
    private String mobile;

    @Element(name = "gender", required = false)
    private String gender;

    @Element(name = "cpf", required = false)
    private String cpf;

    @Element(name = "companyid", required = false)
    private String companyid;

    @Element(name = "re", required = false)
    private String re;

    /** PIN sent to the user's mobile while the account is not validated. */
    @Element(name = "pin", required = false)
    private String pin;

    /** "corporate" for an employee of a client company. */
    @Element(name = "account_type", required = false)
    private String accountType;

    /** The user's companies with their levels and cost centres (JSON). */
    @Element(name = "empresas", required = false)
    private String empresas;

    @Element(name = "empresa_id_default", required = false)
    private String empresaIdDefault;

    @Element(name = "nivel1_id_default", required = false)
    private String nivel1IdDefault;

    @Element(name = "nivel2_id_default", required = false)
    private String nivel2IdDefault;

    @Element(name = "unidade_id_default", required = false)
    private String unidadeIdDefault;

    @Element(name = "departamento_id_default", required = false)
    private String departamentoIdDefault;

    @Element(name = "centro_custo_default", required = false)
    private String centroCustoDefault;

    @Element(name = "paypal_plus_balance", required = false)
    private String paypalPlusBalance;

    /** Cards PayPal Plus remembers for the user (JSON). */
    @Element(name = "paypal_plus_remcard", required = false)
    private String paypalPlusRememberedCards;

    /**
     * Separate from isStatusSuccess: status "2" makes this true and isStatusSuccess false, so a
     * check of success alone sees such a reply as unsuccessful.
     */
    public boolean isStatusPinNotValidated() {
        return STATUS_PIN_NOT_VALIDATED.equals(getStatus());
    }

    /**
     * Case-insensitive, so "Corporate" and "CORPORATE" match as well; a null accountType gives
     * false because the constant is the receiver.
     */
    public boolean isAccountTypeCorporate() {
        return ACCOUNT_TYPE_CORPORATE.equalsIgnoreCase(accountType);
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getMobile() {
        return mobile;
    }

    public String getGender() {
        return gender;
    }

    public String getCpf() {
        return cpf;
    }

    public String getCompanyid() {
        return companyid;
    }

    public String getRe() {
        return re;
    }

    public String getPin() {
        return pin;
    }

    public String getEmpresas() {
        return empresas;
    }

    /**
     * Parsed again on every call. For example, " 42 " yields 42L, while "" or "abc" yields null.
     */
    public Long getEmpresaIdDefault() {
        return toLong(empresaIdDefault);
    }

    public Long getNivel1IdDefault() {
        return toLong(nivel1IdDefault);
    }

    public Long getNivel2IdDefault() {
        return toLong(nivel2IdDefault);
    }

    public Long getUnidadeIdDefault() {
        return toLong(unidadeIdDefault);
    }

    public Long getDepartamentoIdDefault() {
        return toLong(departamentoIdDefault);
    }

    /**
     * Unlike the other defaults, returned as raw text with no numeric conversion.
     */
    public String getCentroCustoDefault() {
        return centroCustoDefault;
    }

    public String getPaypalPlusBalance() {
        return paypalPlusBalance;
    }

    public String getPaypalPlusRememberedCards() {
        return paypalPlusRememberedCards;
    }

    /**
     * The only setter, so remembered cards are the one field that can be replaced after parsing.
     */
    public void setPaypalPlusRememberedCards(String paypalPlusRememberedCards) {
        this.paypalPlusRememberedCards = paypalPlusRememberedCards;
    }

    /**
     * Never throws for bad input: null or empty returns null at once, and anything Long.valueOf
     * rejects is caught and also becomes null.
     */
    private static Long toLong(String value) {
        if (StringUtils.isNullOrEmpty(value)) {
            return null;
        }
        try {
            // trim strips surrounding whitespace, so "7\n" gives 7. A whitespace-only value trims
            // to "" and fails into the catch.
            return Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            // Values outside the long range, such as "99999999999999999999", also land here and
            // give null.
            return null;
        }
    }
}
