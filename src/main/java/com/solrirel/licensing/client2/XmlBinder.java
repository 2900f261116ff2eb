/*
 * Reads and writes objects as XML with Simple XML. Each call builds a fresh Persister that uses
 * AnnotationStrategy, so @Convert annotations on the bound classes choose their converters.
 */
package com.solrirel.licensing.client2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;

public class XmlBinder {

  public static <E> E readXml(InputStream inputStream, Class<E> cls) throws Exception {
        Serializer serializer = createSerializer();
        try {
            return serializer.read(cls, inputStream);
        } finally {
            // The stream is closed even when parsing fails, so the caller gives up ownership of
            // it.
            inputStream.close();
        }
    }

    private static Serializer createSerializer() throws Exception {
        org.simpleframework.xml.strategy.Strategy strategy = new AnnotationStrategy();
        Serializer serializer = new Persister(strategy);
        return serializer;
    }

    public static byte[] writeXml(Object serializedObj) throws Exception {
        Serializer serializer = createSerializer();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        serializer.write(serializedObj, outputStream);
        byte[] bytes = outputStream.toByteArray();
        // Closing a ByteArrayOutputStream has no effect; the bytes were already copied out by
        // toByteArray.
        outputStream.close();
        return bytes;
    }
}
