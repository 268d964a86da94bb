/*
 * Converts objects to bytes with Java object serialization and back, and layers Base64 text over
 * those bytes. toString and fromString are inverses built on toByteArray and fromByteArray.
 */
package br.com.renrabex.taxifonecliente.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializationUtils {
    public static byte[] toByteArray(Object object) throws IOException {

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(byteArrayOutputStream);
        oos.writeObject(object);
        // Closing before toByteArray flushes the stream's buffered data, so the returned array
        // holds the complete object.
        oos.close();

        return byteArrayOutputStream.toByteArray();

    }

    public static Object fromByteArray(byte[] bytes) throws IOException, ClassNotFoundException {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
        // The object's class must be loadable here, or readObject throws ClassNotFoundException.
        ObjectInputStream ois = new ObjectInputStream(byteArrayInputStream);

        Object object = ois.readObject();
        ois.close();

        return object;
    }

    public static String toString(Serializable object) throws IOException {
        // Base64.DEFAULT wraps long output with line breaks; fromString decodes with the same
        // flag, so the round trip holds.
        return Base64.encodeToString(toByteArray(object), Base64.DEFAULT);
    }

    public static Object fromString(String string) throws IOException, ClassNotFoundException {
        return fromByteArray(Base64.decode(string, Base64.DEFAULT));
    }
}
