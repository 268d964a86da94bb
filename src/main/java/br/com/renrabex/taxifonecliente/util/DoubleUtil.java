package br.com.renrabex.taxifonecliente.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DoubleUtil {

    public static double round(double value, int decimalPlaces) {
        return new BigDecimal(Double.toString(value)).setScale(decimalPlaces, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Converte o texto em número (aceita vírgula decimal), ou devolve o alternativo quando não dá.
     */
    public static Double toDouble(String value, Double other) {
        if (StringUtils.isNullOrEmpty(value)) {
            return other;
        }
        try {
            return Double.valueOf(value.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return other;
        }
    }
}
