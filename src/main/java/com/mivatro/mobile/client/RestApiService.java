/*
 * Declares the API that CRest turns into a client. Each method is a PUT under /api on the
 * configured endpoint; its named form parameters are written by JsonEntityWriter as one JSON
 * entity, and the JSON reply is read back as a list of model objects.
 */
package com.mivatro.mobile.client;

import com.mivatro.mobile.model.Checkin;
import com.mivatro.mobile.model.Device;
import com.mivatro.mobile.model.Hotspot;
import com.mivatro.mobile.model.Share;
import com.mivatro.mobile.model.User;

import java.util.Collection;
import java.util.List;

import org.codegist.crest.annotate.Consumes;
import org.codegist.crest.annotate.EndPoint;
import org.codegist.crest.annotate.EntityWriter;
import org.codegist.crest.annotate.FormParam;
import org.codegist.crest.annotate.PUT;
import org.codegist.crest.annotate.Path;
import org.codegist.crest.annotate.Produces;

/**
 * Both request and response are JSON; the base URL comes from the placeholder set in
 * CRestBuilderConfig.
 */
@Consumes({"application/json"})
@EndPoint("{mivatro.interface.endpoint}")
@EntityWriter(DefaultServiceFactory.JsonEntityWriter.class)
@Path("/api")
@Produces("application/json")
public interface RestApiService {

    @PUT
    @Path("/shares")
    List<Share> syncShares(
            @FormParam("create") Collection<Share> shares,
            @FormParam("update") Collection<Share> sharesToUpdate);

    // Sends the device, new checkins and a lastSync value together, under form names device,
    // create and last.
    @PUT
    @Path("/checkins")
    List<Checkin> syncCheckins(
            @FormParam("device") Device device,
            @FormParam("create") Collection<Checkin> checkins,
            @FormParam("last") long lastSync);

    @PUT
    @Path("/users")
    List<User> syncUsers(
            @FormParam("self") User user,
            @FormParam("read") Collection<User> users);

    // One call carries four separate hotspot collections, grouped by the form names create, read,
    // update and delete, plus the device.
    @PUT
    @Path("/hotspots")
    List<Hotspot> syncHotspots(
            @FormParam("device") Device device,
            @FormParam("create") Collection<Hotspot> hotspots,
            @FormParam("read") Collection<Hotspot> hotspotsToRead,
            @FormParam("update") Collection<Hotspot> hotspotsToUpdate,
            @FormParam("delete") Collection<Hotspot> hotspotsToDelete);
}
