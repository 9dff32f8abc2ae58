package org.codegist.crest.serializer.jackson;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codegist.crest.CRestConfig;
import org.codegist.crest.config.MethodConfig;
import org.codegist.crest.config.ParamConfig;
import org.codegist.crest.config.ParamType;
import org.codegist.crest.io.Request;
import org.codegist.crest.param.Param;
import org.codegist.crest.serializer.Serializer;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Stand-in for CRest's JsonEncodedFormJacksonSerializer (not in CRest 2.0.0-RC1): writes a
 * request's form parameters as one JSON object, each under its name. A parameter the method
 * declares as a collection or an array becomes a JSON array of its values; CRest passes no values
 * at all for an empty or null collection, so that array is then empty. Any other parameter becomes
 * its single value, and is left out when null. The Jackson mapper is the one set under
 * OBJECT_MAPPER_PROP, or a new one when none is set.
 */
public class JsonEncodedFormJacksonSerializer implements Serializer<Request> {

    public static final String OBJECT_MAPPER_PROP = JsonEncodedFormJacksonSerializer.class.getName() + "#user-object-mapper";

    private final ObjectMapper mapper;

    public JsonEncodedFormJacksonSerializer(CRestConfig crestConfig) {
        this.mapper = crestConfig.get(OBJECT_MAPPER_PROP, new ObjectMapper());
    }

    @Override
    public void serialize(Request request, Charset charset, OutputStream outputStream) throws Exception {
        Map<String, Object> form = new LinkedHashMap<String, Object>();
        // CRest unwraps a collection into its elements (ParamConfig.getValueClass() is the element
        // class), so the declared parameter types of the method tell which names are arrays.
        Map<String, List<Object>> arrays = new HashMap<String, List<Object>>();
        MethodConfig method = request.getMethodConfig();
        Class<?>[] declared = method.getMethod().getParameterTypes();
        for (int i = 0; i < method.getParamCount(); i++) {
            ParamConfig config = method.getParamConfig(i);
            if (config.getType() == ParamType.FORM
                    && (Collection.class.isAssignableFrom(declared[i]) || declared[i].isArray())) {
                List<Object> array = new ArrayList<Object>();
                arrays.put(config.getName(), array);
                form.put(config.getName(), array);
            }
        }
        for (Param param : request.getParams(ParamType.FORM)) {
            String name = param.getParamConfig().getName();
            List<Object> array = arrays.get(name);
            if (array != null) {
                array.addAll(param.getValue());
            } else {
                Iterator<Object> values = param.getValue().iterator();
                Object value = values.hasNext() ? values.next() : null;
                if (value != null) {
                    form.put(name, value);
                }
            }
        }
        // The generator is flushed but not closed: the stream belongs to the caller.
        JsonGenerator generator = mapper.getJsonFactory().createJsonGenerator(new OutputStreamWriter(outputStream, charset));
        mapper.writeValue(generator, form);
        generator.flush();
    }
}
