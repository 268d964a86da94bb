/*
 * Classifies a card number into a brand by its leading digits and records the brand name, the
 * expected CVV length and the maximum number length for that brand. The constructor only stores
 * the number; validate() does the classification. It must run before the getters or
 * validateCardFlag, which otherwise see a null type and zeros. The brand checks are private
 * predicates over the stored number, tried in a fixed order where the first match wins, and
 * runAllTests reports sample checks through the log.
 */
package br.com.renrabex.taxifonecliente.util;

import android.util.Log;

import java.util.List;

public class CreditCardValidator {

    private static final String TAG = CreditCardValidator.class.getSimpleName();

    /**
     * Empty string when the number is unrecognized or not all digits; null until validate runs.
     */
    private String type;
    private int cvvLength;
    private int numberMaxLength;
    private String number;

    public CreditCardValidator(String cardNumber) {
        number = cardNumber;
    }

    /**
     * Order matters because prefixes overlap: Elo is tested before Visa since prefixes like 4011
     * start with 4, and before Discover and Aura for its 65 and 50 ranges; Hipercard's 384100
     * precedes Diners' 38. Example: 5078601870000127 fails the MasterCard, Elo, Amex, Hipercard,
     * Discover and Diners tests and matches Aura by its 50 prefix.
     */
    public void validate() {
        // Null, empty, or anything with spaces, dashes or other non-digits resets the results;
        // this check also keeps the later parseInt calls from failing.
        if (number == null || !number.matches("\\d+")) {
            type = "";
            cvvLength = 0;
            numberMaxLength = 0;
            return;
        }
        if (isNumberMasterCard()) {
            type = "MasterCard";
            cvvLength = 3;
            numberMaxLength = 16;
        } else if (isNumberElo()) {
            type = "Elo";
            cvvLength = 3;
            numberMaxLength = 16;
        } else if (isNumberAmex()) {
            type = "Amex";
            cvvLength = 4;
            numberMaxLength = 15;
        } else if (isNumberHiperCard()) {
            type = "Hipercard";
            cvvLength = 3;
            numberMaxLength = 19;
        } else if (isNumberDiscover()) {
            type = "Discover";
            cvvLength = 4;
            numberMaxLength = 16;
        } else if (isNumberDinners()) {
            type = "Diners";
            cvvLength = 3;
            numberMaxLength = 16;
        } else if (isNumberAura()) {
            type = "Aura";
            cvvLength = 3;
            numberMaxLength = 16;
        } else if (isNumberJcb()) {
            type = "JCB";
            cvvLength = 3;
            numberMaxLength = 16;
        } else if (isNumberVisa()) {
            type = "Visa";
            cvvLength = 3;
            numberMaxLength = 16;
        } else {
            type = "";
            cvvLength = 0;
            numberMaxLength = 0;
        }
    }

    private boolean isNumberMasterCard() {
        // MasterCard covers the 51–55 range and the 2221–2720 range, compared on the first six
        // digits.
        return firstNNumbersAreBetween(6, 510000, 559999) ||
                firstNNumbersAreBetween(6, 222100, 272099);
    }

    private boolean isNumberElo() {
        return number.startsWith("4011") ||
                number.startsWith("431274") ||
                number.startsWith("438935") ||
                number.startsWith("451416") ||
                number.startsWith("457393") ||
                number.startsWith("4576") ||
                number.startsWith("457631") ||
                number.startsWith("457632") ||
                number.startsWith("504175") ||
                firstNNumbersAreBetween(6, 506699, 506778) ||
                firstNNumbersAreBetween(6, 509000, 509999) ||
                number.startsWith("627780") ||
                number.startsWith("636297") ||
                number.startsWith("636368") ||
                number.startsWith("636369") ||
                firstNNumbersAreBetween(6, 650031, 650033) ||
                firstNNumbersAreBetween(6, 650035, 650051) ||
                firstNNumbersAreBetween(6, 650405, 650439) ||
                firstNNumbersAreBetween(6, 650485, 650538) ||
                firstNNumbersAreBetween(6, 650541, 650598) ||
                firstNNumbersAreBetween(6, 650700, 650718) ||
                firstNNumbersAreBetween(6, 650720, 650727) ||
                firstNNumbersAreBetween(6, 650901, 650920) ||
                firstNNumbersAreBetween(6, 651652, 651679) ||
                firstNNumbersAreBetween(6, 655000, 655019) ||
                firstNNumbersAreBetween(6, 655021, 655058);
    }

    private boolean isNumberAmex() {
        return firstNNumbersAreBetween(6, 340000, 349999) ||
                firstNNumbersAreBetween(6, 370000, 379999);
    }

    private boolean isNumberHiperCard() {
        return number.startsWith("384100") ||
                number.startsWith("384140") ||
                number.startsWith("384160") ||
                number.startsWith("606282") ||
                number.startsWith("637095") ||
                number.startsWith("637568") ||
                number.startsWith("637599") ||
                number.startsWith("637609") ||
                number.startsWith("637612");
    }

    private boolean isNumberDiscover() {
        return number.startsWith("6011") ||
                number.startsWith("622") ||
                number.startsWith("64") ||
                number.startsWith("65");
    }

    private boolean isNumberDinners() {
        return number.startsWith("301") ||
                number.startsWith("305") ||
                number.startsWith("36") ||
                number.startsWith("38");
    }

    private boolean isNumberAura() {
        return number.startsWith("50");
    }

    private boolean isNumberJcb() {
        return number.startsWith("35");
    }

    private boolean isNumberVisa() {
        return number.startsWith("4");
    }

    /**
     * Compares the first n digits as an integer, inclusive at both ends; numbers shorter than n
     * never match. Example: for 376449047333005 with n = 6, the prefix 376449 lies within
     * 370000–379999, so Amex matches. Six digits always fit in an int.
     */
    private boolean firstNNumbersAreBetween(int n, int firstNumber, int lastNumber) {
        if (number.length() < n)
            return false;
        int nNumbers = Integer.parseInt(number.substring(0, n));
        return nNumbers >= firstNumber && nNumbers <= lastNumber;
    }

    /**
     * Passes when both the brand and the CVV length derived from the sample match; the result is
     * only logged, never thrown.
     */
    private static void testCardNumber(String cardNumber, String cvv, String type) {
        CreditCardValidator creditCardValidator = new CreditCardValidator(cardNumber);
        creditCardValidator.validate();
        boolean success = creditCardValidator.getType().equals(type) &&
                creditCardValidator.getCvvLength() == cvv.length();
        Log.i(TAG, "número " + cardNumber + " e cvv " + cvv + " é da bandeira " + type + ": " + (success ? "SIM" : "NÃO"));
    }

    public static void runAllTests() {
        testCardNumber("5453010000066167", "123", "MasterCard");
        testCardNumber("4012001037141112", "123", "Visa");
        testCardNumber("376449047333005", "1234", "Amex");
        testCardNumber("6362970000457013", "123", "Elo");
        testCardNumber("5078601870000127", "123", "Aura");
        testCardNumber("3841001111222233334", "123", "Hipercard");
    }

    public String getType() {
        return type;
    }

    public int getCvvLength() {
        return cvvLength;
    }

    public int getNumberMaxLength() {
        return numberMaxLength;
    }

    /**
     * Exact, case-sensitive match of the brand name against the accepted list, so its spellings
     * must match those set in validate; an unrecognized card checks for an empty string.
     */
    public boolean validateCardFlag(List<String> listaBandeiras) {
        return listaBandeiras.contains(type);
    }
}
