/*
 * Maps Brazilian state names to two-letter codes and back, tells whether a string is a state name
 * or code, and checks the two check digits of a CPF number. The state lookups are chains of
 * case-insensitive comparisons. They fall through to an empty string or false for null or unknown
 * input.
 */
package br.com.renrabex.taxifonecliente.util;

public class BrazilUtils {

    /**
     * The input and each literal both pass through StringUtils.removeAccents before the
     * equalsIgnoreCase test, so both sides are normalized by the same call. Null gives an empty
     * string.
     */
    public static String stateNameToCode(String stateName) {
        String stateCode = "";

        if (stateName == null) {
            return stateCode;
        }

        // The parameter is reassigned to its normalized form; the caller's string is not changed.
        stateName = StringUtils.removeAccents(stateName);

        // Each branch normalizes its literal again on every call.
        if (stateName.equalsIgnoreCase(StringUtils.removeAccents("Acre")))
            stateCode = "AC";
        else if (stateName.equalsIgnoreCase(StringUtils.removeAccents("Alagoas")))
            stateCode = "AL";
        else if (stateName.equalsIgnoreCase(StringUtils.removeAccents("Amapá")))
            stateCode = "AP";
        else if (stateName.equalsIgnoreCase(StringUtils.removeAccents("Amazonas")))
            stateCode = "AM";
        else if (stateName.equalsIgnoreCase(StringUtils.removeAccents("Bahia")))
            stateCode = "BA";
        else if (stateName.equalsIgnoreCase(StringUtils.removeAccents("Ceará")))
            stateCode = "CE";
        else if (stateName.equalsIgnoreCase(StringUtils.removeAccents("Distrito Federal")))
            stateCode = "DF";
        else if (stateName.equalsIgnoreCase(StringUtils.removeAccents("Espírito Santo")))
            stateCode = "ES";
        else if (stateName.equalsIgnoreCase(StringUtils.removeAccents("Goiás")))
            stateCode = "GO";
        else if (stateName.equalsIgnoreCase(StringUtils.removeAccents("Maranhão")))
            stateCode = "MA";
        else if (stateName.equalsIgnoreCase(StringUtils.removeAccents("Mato Grosso")))
            stateCode = "MT";
        else if (stateName.equalsIgnoreCase(StringUtils.removeAccents("Mato Grosso do Sul")))
            stateCode = "MS";
        else if (stateName.equalsIgnoreCase(StringUtils.removeAccents("Minas Gerais")))
            stateCode = "MG";
        else if (stateName.equalsIgnoreCase(StringUtils.removeAccents("Pará")))
            stateCode = "PA";
        else if (stateName.equalsIgnoreCase(StringUtils.removeAccents("Paraíba")))
            stateCode = "PB";
        else if (stateName.equalsIgnoreCase(StringUtils.removeAccents("Paraná")))
            stateCode = "PR";
        else if (stateName.equalsIgnoreCase(StringUtils.removeAccents("Pernambuco")))
            stateCode = "PE";
        else if (stateName.equalsIgnoreCase(StringUtils.removeAccents("Piauí")))
            stateCode = "PI";
        else if (stateName.equalsIgnoreCase(StringUtils.removeAccents("Rio de Janeiro")))
            stateCode = "RJ";
        else if (stateName.equalsIgnoreCase(StringUtils.removeAccents("Rio Grande do Norte")))
            stateCode = "RN";
        else if (stateName.equalsIgnoreCase(StringUtils.removeAccents("Rio Grande do Sul")))
            stateCode = "RS";
        else if (stateName.equalsIgnoreCase(StringUtils.removeAccents("Rondônia")))
            stateCode = "RO";
        else if (stateName.equalsIgnoreCase(StringUtils.removeAccents("Roraima")))
            stateCode = "RR";
        else if (stateName.equalsIgnoreCase(StringUtils.removeAccents("Santa Catarina")))
            stateCode = "SC";
        else if (stateName.equalsIgnoreCase(StringUtils.removeAccents("São Paulo")))
            stateCode = "SP";
        else if (stateName.equalsIgnoreCase(StringUtils.removeAccents("Sergipe")))
            stateCode = "SE";
        else if (stateName.equalsIgnoreCase(StringUtils.removeAccents("Tocantins")))
            stateCode = "TO";

        // Stays empty when nothing matched; a two-letter code is not accepted here.
        return stateCode;
    }

    /**
     * Reverse of stateNameToCode: returns the accented full name for a code. The code is compared
     * ignoring case but without trimming, so "sp" gives São Paulo, while " SP" or null gives an
     * empty string.
     */
    public static String stateCodeToName(String stateCode) {
        String stateName = "";

        if (stateCode == null) {
            return stateName;
        }

        // The codes are unique, so the order of the branches does not change the result.
        if (stateCode.equalsIgnoreCase("AC"))
            stateName = "Acre";
        else if (stateCode.equalsIgnoreCase("AL"))
            stateName = "Alagoas";
        else if (stateCode.equalsIgnoreCase("AP"))
            stateName = "Amapá";
        else if (stateCode.equalsIgnoreCase("AM"))
            stateName = "Amazonas";
        else if (stateCode.equalsIgnoreCase("BA"))
            stateName = "Bahia";
        else if (stateCode.equalsIgnoreCase("CE"))
            stateName = "Ceará";
        else if (stateCode.equalsIgnoreCase("DF"))
            stateName = "Distrito Federal";
        else if (stateCode.equalsIgnoreCase("ES"))
            stateName = "Espírito Santo";
        else if (stateCode.equalsIgnoreCase("GO"))
            stateName = "Goiás";
        else if (stateCode.equalsIgnoreCase("MA"))
            stateName = "Maranhão";
        else if (stateCode.equalsIgnoreCase("MT"))
            stateName = "Mato Grosso";
        else if (stateCode.equalsIgnoreCase("MS"))
            stateName = "Mato Grosso do Sul";
        else if (stateCode.equalsIgnoreCase("MG"))
            stateName = "Minas Gerais";
        else if (stateCode.equalsIgnoreCase("PA"))
            stateName = "Pará";
        else if (stateCode.equalsIgnoreCase("PB"))
            stateName = "Paraíba";
        else if (stateCode.equalsIgnoreCase("PR"))
            stateName = "Paraná";
        else if (stateCode.equalsIgnoreCase("PE"))
            stateName = "Pernambuco";
        else if (stateCode.equalsIgnoreCase("PI"))
            stateName = "Piauí";
        else if (stateCode.equalsIgnoreCase("RJ"))
            stateName = "Rio de Janeiro";
        else if (stateCode.equalsIgnoreCase("RN"))
            stateName = "Rio Grande do Norte";
        else if (stateCode.equalsIgnoreCase("RS"))
            stateName = "Rio Grande do Sul";
        else if (stateCode.equalsIgnoreCase("RO"))
            stateName = "Rondônia";
        else if (stateCode.equalsIgnoreCase("RR"))
            stateName = "Roraima";
        else if (stateCode.equalsIgnoreCase("SC"))
            stateName = "Santa Catarina";
        else if (stateCode.equalsIgnoreCase("SP"))
            stateName = "São Paulo";
        else if (stateCode.equalsIgnoreCase("SE"))
            stateName = "Sergipe";
        else if (stateCode.equalsIgnoreCase("TO"))
            stateName = "Tocantins";

        return stateName;
    }

    /**
     * True for any state name or two-letter code, ignoring case. Only the input is run through
     * removeAccents here, and the literals are written without accents, unlike in stateNameToCode.
     */
    public static boolean stateExists(String stateName) {
        if (stateName == null) {
            return false;
        }

        stateName = StringUtils.removeAccents(stateName);

        if (
           (stateName.equalsIgnoreCase("Acre")) ||
           (stateName.equalsIgnoreCase("AC")) ||
           (stateName.equalsIgnoreCase("Alagoas")) ||
           (stateName.equalsIgnoreCase("AL")) ||
           (stateName.equalsIgnoreCase("Amapa")) ||
           (stateName.equalsIgnoreCase("AP")) ||
           (stateName.equalsIgnoreCase("Amazonas")) ||
           (stateName.equalsIgnoreCase("AM")) ||
           (stateName.equalsIgnoreCase("Bahia")) ||
           (stateName.equalsIgnoreCase("BA")) ||
           (stateName.equalsIgnoreCase("Ceara")) ||
           (stateName.equalsIgnoreCase("CE")) ||
           (stateName.equalsIgnoreCase("Distrito Federal")) ||
           (stateName.equalsIgnoreCase("DF")) ||
           (stateName.equalsIgnoreCase("Espirito Santo")) ||
           (stateName.equalsIgnoreCase("ES")) ||
           (stateName.equalsIgnoreCase("Goias")) ||
           (stateName.equalsIgnoreCase("GO")) ||
           (stateName.equalsIgnoreCase("Maranhao")) ||
           (stateName.equalsIgnoreCase("MA")) ||
           (stateName.equalsIgnoreCase("Mato Grosso")) ||
           (stateName.equalsIgnoreCase("MT")) ||
           (stateName.equalsIgnoreCase("Mato Grosso do Sul")) ||
           (stateName.equalsIgnoreCase("MS")) ||
           (stateName.equalsIgnoreCase("Minas Gerais")) ||
           (stateName.equalsIgnoreCase("MG")) ||
           (stateName.equalsIgnoreCase("Para")) ||
           (stateName.equalsIgnoreCase("PA")) ||
           (stateName.equalsIgnoreCase("Paraiba")) ||
           (stateName.equalsIgnoreCase("PB")) ||
           (stateName.equalsIgnoreCase("Parana")) ||
           (stateName.equalsIgnoreCase("PR")) ||
           (stateName.equalsIgnoreCase("Pernambuco")) ||
           (stateName.equalsIgnoreCase("PE")) ||
           (stateName.equalsIgnoreCase("Piaui")) ||
           (stateName.equalsIgnoreCase("PI")) ||
           (stateName.equalsIgnoreCase("Rio de Janeiro")) ||
           (stateName.equalsIgnoreCase("RJ")) ||
           (stateName.equalsIgnoreCase("Rio Grande do Norte")) ||
           (stateName.equalsIgnoreCase("RN")) ||
           (stateName.equalsIgnoreCase("Rio Grande do Sul")) ||
           (stateName.equalsIgnoreCase("RS")) ||
           (stateName.equalsIgnoreCase("Rondonia")) ||
           (stateName.equalsIgnoreCase("RO")) ||
           (stateName.equalsIgnoreCase("Roraima")) ||
           (stateName.equalsIgnoreCase("RR")) ||
           (stateName.equalsIgnoreCase("Santa Catarina")) ||
           (stateName.equalsIgnoreCase("SC")) ||
           (stateName.equalsIgnoreCase("Sao Paulo")) ||
           (stateName.equalsIgnoreCase("SP")) ||
           (stateName.equalsIgnoreCase("Sergipe")) ||
           (stateName.equalsIgnoreCase("SE")) ||
           (stateName.equalsIgnoreCase("Tocantins")) ||
           (stateName.equalsIgnoreCase("TO"))
        ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Validates a CPF given with or without punctuation. All non-digits are stripped and exactly
     * 11 digits must remain. Runs of one repeated digit are rejected, and both check digits are
     * recomputed from the digits before them. A null argument throws NullPointerException from
     * trim rather than returning false.
     */
    public static boolean isCPF(String CPF) {
        CPF = CPF.trim();
        // For example, "123.456.789-09" becomes "12345678909".
        CPF = CPF.replaceAll("\\D", "");

        // Checked after stripping, so ten digits, or twelve, fail here.
        if (CPF == null || CPF.length() != 11)
            return false;

        // CPF cannot be all number equal
        if (CPF.matches("^(0{11}|1{11}|2{11}|3{11}|4{11}|5{11}|6{11}|7{11}|8{11}|9{11})$"))
            return false;

        // Any exception during the digit arithmetic is reported as an invalid number.
        try {

            int sum = 0;

            // First check digit: the first nine digits are weighted 10 down to 2. For 123456789
            // the sum is 10+18+24+28+30+30+28+24+18 = 210.
            for (int i = 0, weight = 10; i < 9; i++, weight--) {
                // Subtracting 48, the code of '0', turns a digit character into its value.
                int digit = CPF.charAt(i) - 48;
                int mult = digit * weight;
                sum += mult;
            }

            // For 210, 210 % 11 is 1, so the remainder is 10 and the digit becomes '0'. Results of
            // 10 or 11 map to '0', and 1 to 9 map to that digit's character.
            int remainder = 11 - (sum % 11);
            char firstDigit;

            if (remainder == 10 || remainder == 11)
                firstDigit = '0';
            else
                firstDigit = (char) (remainder + 48);


            sum = 0;
            int weight = 11;

            // Second check digit: the first ten digits, including the given first check digit, are
            // weighted 11 down to 2. For 1234567890 the sum is 255, 255 % 11 is 2, and 11 - 2
            // gives 9.
            for (int i = 0; i < 10; i++, weight--) {
                int digit = CPF.charAt(i) - 48;
                int mult = digit * weight;
                sum += mult;
            }

            remainder = 11 - (sum % 11);
            char secondDigit;

            if (remainder == 10 || remainder == 11)
                secondDigit = '0';
            else
                secondDigit = (char) (remainder + 48);

            // Both computed digits must equal the characters at indexes 9 and 10, so
            // "123.456.789-09" is accepted.
            return (firstDigit == CPF.charAt(9) && secondDigit == CPF.charAt(10));

        } catch (Exception e) {
            return false;
        }
    }
}
