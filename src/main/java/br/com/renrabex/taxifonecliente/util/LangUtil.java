/*
 * Null-tolerant helpers: an emptiness test across texts, collections and maps, a fallback for
 * null, and an equality check in which two nulls are equal.
 */
package br.com.renrabex.taxifonecliente.util;

import java.util.Collection;
import java.util.Map;

public class LangUtil {

    /**
     * Nulo, texto vazio, coleção ou mapa vazio.
     */
    public static boolean isNullOrEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        // Any other type, such as an array or a number, is never treated as empty here.
        return false;
    }

    public static <T> T valueOrElse(T value, T other) {
        return value != null ? value : other;
    }

    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
