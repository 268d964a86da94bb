/*
 * Strips and applies formatting masks: unmask removes the given symbol characters, and mask fills
 * each '#' in a pattern with the next character of the text.
 */
package br.com.renrabex.taxifonecliente.util;

import java.util.Set;

class Utils {
    public static String unmask(String s, Set<String> symbols) {
        String result = s;
        for (String symbol : symbols) {
            // Each symbol becomes a regex character class, so every character in it is removed:
            // symbols {".", "-"} turn "123.456-78" into "12345678".
            result = result.replaceAll("[" + symbol + "]", "");
        }
        return result;
    }

    public static String mask(String mask, String text) {
        char[] maskArray = mask.toCharArray();
        String formatted = "";

        int i = 0;

        for (char c : maskArray) {
            // Literal mask characters are copied only while text remains. Once text runs out,
            // charAt throws and the partial result is returned, so mask "###.###-##" gives "123.4"
            // for "1234" and "123" with no trailing dot for "123". Extra text beyond the mask is
            // dropped.
            if (c == '#' || i + 1 > text.length()) {
                try {
                    formatted += text.charAt(i);
                    i++;
                } catch (Exception e) {
                    return formatted;
                }
            } else {
                formatted += c;
            }
        }

        return formatted;
    }
}
