package br.com.renrabex.taxifonecliente.util;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;

import java.util.Locale;

public class CurrencyUtil {

    /**
     * Formata o valor para o formato de moeda
     *
     * @return O valor no formato de moeda.
     */
    public static String format(double value, Locale locale) {
        // The currency prefix comes from a resource; the locale decides the decimal separator,
        // e.g. 12.5 with a Brazilian locale gives the prefix followed by "12,50".
        String string = TaxifoneClientApplication
                .getContext().getResources().getString(R.string.RS);
        return String.format(locale, string + " %.2f", value);
    }
}
