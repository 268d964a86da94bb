/*
 * Static string helpers: emptiness tests and fallbacks, accent removal and accent-insensitive
 * comparison, zero stripping and left padding, UTF-8 URL encoding and decoding, and a SHA-1 hex
 * digest. None of them keeps state.
 */
package br.com.renrabex.taxifonecliente.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;

public class StringUtils {

    public static boolean isNullOrEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNotNullOrEmpty(CharSequence value) {
        return !isNullOrEmpty(value);
    }

    /**
     * Retorna o valor, ou o alternativo quando ele é nulo ou vazio.
     */
    public static String notEmptyOrElse(String value, String other) {
        return isNullOrEmpty(value) ? other : value;
    }

    public static String stringOrBlank(String value) {
        return value == null ? "" : value;
    }

    public static String removeAccents(String value) {
        if (value == null) {
            return null;
        }
        // NFD splits each accented letter into its base letter and combining marks, and the regex
        // then removes the marks, so "ação" becomes "acao".
        return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    /**
     * Compara ignorando maiúsculas e acentos; dois nulos são iguais.
     */
    public static boolean equalsIgnoreCaseAndAccents(String a, String b) {
        if (a == null || b == null) {
            // Reached when at least one argument is null; the result is true only if both are
            // null.
            return a == b;
        }
        return removeAccents(a).equalsIgnoreCase(removeAccents(b));
    }

    public static String removeLeadingZeroes(String value) {
        // Strips only the leading run of zeroes, so "007" gives "7" and "000" gives the empty
        // string.
        return value == null ? null : value.replaceFirst("^0+", "");
    }

    public static String padLeft(String value, int length, String pad) {
        StringBuilder result = new StringBuilder(value == null ? "" : value);
        // Prepends pad until the length is reached, so "7" padded to 3 with "0" gives "007". A
        // value already that long is returned unchanged.
        while (result.length() < length) {
            result.insert(0, pad);
        }
        return result.toString();
    }

    public static String urlEncode(String value) {
        try {
            // URLEncoder writes a space as "+", not "%20".
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static String urlDecode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * SHA-1 do texto em UTF-8, em hexadecimal minúsculo.
     */
    public static String toSha1Hash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Each byte becomes two hex digits, so the 20-byte SHA-1 digest gives 40
                // characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
