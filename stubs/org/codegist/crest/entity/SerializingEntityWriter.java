package org.codegist.crest.entity;

import java.io.OutputStream;

import org.codegist.crest.io.Request;
import org.codegist.crest.serializer.Serializer;

/**
 * Stand-in for CRest's SerializingEntityWriter (not in CRest 2.0.0-RC1): writes the entity by
 * handing the whole request (its method and form parameters) to the given serializer, in the
 * method's charset.
 */
public class SerializingEntityWriter implements EntityWriter {

    private final Serializer<Request> serializer;
    private final String contentType;

    public SerializingEntityWriter(Serializer<Request> serializer, String contentType) {
        this.serializer = serializer;
        this.contentType = contentType;
    }

    @Override
    public String getContentType(Request request) {
        return contentType + "; charset=" + request.getMethodConfig().getCharset().name();
    }

    /**
     * Unknown before writing.
     */
    @Override
    public int getContentLength(Request request) {
        return -1;
    }

    @Override
    public void writeTo(Request request, OutputStream outputStream) throws Exception {
        serializer.serialize(request, request.getMethodConfig().getCharset(), outputStream);
    }
}
