/*
 * Builds CRest clients for RestApiService. createService calls createCRest, which gives one
 * Jackson mapper (underscore property names, nulls skipped) to both the response deserializer and
 * the JSON form serializer, applies the endpoint placeholder from CRestBuilderConfig, and wraps
 * the HTTP channel factory. Each channel that factory opens gets a User-Agent header and two
 * credential-verification headers carrying the caller's token. Subclasses can change the
 * User-Agent through getUserAgent. RestApiService's entity-writer annotation names the nested
 * JsonEntityWriter.
 */
package com.mivatro.mobile.client;

import com.mivatro.mobile.model.Hotspot;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.codegist.crest.CRest;
import org.codegist.crest.CRestBuilder;
import org.codegist.crest.CRestConfig;
import org.codegist.crest.CRestException;
import org.codegist.crest.config.MethodType;
import org.codegist.crest.entity.SerializingEntityWriter;
import org.codegist.crest.io.http.HttpChannel;
import org.codegist.crest.io.http.HttpChannelFactory;
import org.codegist.crest.io.http.HttpURLConnectionHttpChannelFactory;
import org.codegist.crest.serializer.Serializer;
import org.codegist.crest.serializer.jackson.JacksonDeserializer;
import org.codegist.crest.serializer.jackson.JsonEncodedFormJacksonSerializer;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.PropertyNamingStrategy;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Defines factory for REST client, which defines types of encoders/decoders and HTTP library
 * used for API calls.
 */
public class DefaultServiceFactory implements ServiceFactory {

    /**
     * Sent as the X-Auth-Service-Provider header on every request.
     */
    public static final String verifyUrl = "https://www.googleapis.com/oauth2/v1/tokeninfo";

    @Override
    public RestApiService createService(final String authToken) throws CRestException {
        return createCRest(authToken).build(RestApiService.class);
    }

    protected String getUserAgent() {
        return "CRest Client";
    }

    /**
     * The token is captured by the channel factory below, so each built client is tied to the
     * token it was created with.
     */
    private CRest createCRest(final String authToken) {
        ObjectMapper mapper = new ObjectMapper();
        // Java names map to wire names by this rule, e.g. a property lastSync is written and read
        // as last_sync.
        mapper.setPropertyNamingStrategy(PropertyNamingStrategy.CAMEL_CASE_TO_LOWER_CASE_WITH_UNDERSCORES);
        // Null properties are left out of serialized JSON instead of being sent as null.
        mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);

        CRestBuilder b = new CRestBuilder();
        b.property(JacksonDeserializer.OBJECT_MAPPER_PROP, mapper);
        b.property(JsonEncodedFormJacksonSerializer.OBJECT_MAPPER_PROP, mapper);
        // Adds the mivatro.interface.endpoint placeholder that RestApiService's @EndPoint
        // resolves.
        b = CRestBuilderConfig.configure(b);

        final HttpChannelFactory delegate = new HttpURLConnectionHttpChannelFactory();
        b.setHttpChannelFactory(new HttpChannelFactory() {
            @Override
            public HttpChannel open(MethodType methodType, String url, Charset charset) throws IOException {
                HttpChannel channel = delegate.open(methodType, url, charset);
                // getUserAgent is called for every channel, so a subclass override applies to all
                // requests.
                channel.setHeader("User-Agent", getUserAgent());
                // open may only throw IOException, so any failure while setting the token headers
                // is wrapped in one.
                try {
                    channel.setHeader("X-Verify-Credentials-Authorization", authToken);
                    channel.setHeader("X-Auth-Service-Provider", verifyUrl);
                } catch(Exception e) {
                    throw new IOException(e);
                }
                return channel;
            }
        });
        return b.build();
    }

    /**
     * Uses its own default ObjectMapper, not the configured one, so names and nulls follow
     * Jackson's defaults.
     */
    public static class HotspotSerializerJson implements Serializer<Hotspot> {

        private ObjectMapper mapper = new ObjectMapper();

        @Override
        public void serialize(Hotspot hotspot, Charset charset, OutputStream outputStream) throws Exception {
            mapper.writeValue(outputStream, hotspot);
        }
    }

    /**
     * Writes request entities through JsonEncodedFormJacksonSerializer and labels them
     * application/json; CRest constructs it with the config that carries the mapper set above.
     */
    public static class JsonEntityWriter extends SerializingEntityWriter {

        private static final String CONTENT_TYPE = "application/json";

        public JsonEntityWriter(CRestConfig crestConfig) {
            super(new JsonEncodedFormJacksonSerializer(crestConfig), CONTENT_TYPE);
        }
    }
}
