/*
 * Turns a list of beacons into one wire payload. It fills a batch builder with the library version
 * and API key from the shared config, device details from the shared demographics instance, and
 * session info, then adds one record per beacon through MPBeacon.serialize and returns the built
 * batch as bytes. These shared instances are read when serialize() runs, so the batch header
 * reflects state at send time, not at beacon creation.
 */
package com.dalnonex.mpulse.core.collection;

import com.dalnonex.mpulse.core.BuildConfig;
import com.dalnonex.mpulse.core.MPLog;
import com.dalnonex.mpulse.core.beacons.MPBeacon;
import com.dalnonex.mpulse.core.config.MPConfig;
import com.dalnonex.mpulse.core.demographics.MPDemographicsBase;
import com.dalnonex.mpulse.core.session.MPSession;

import java.util.ArrayList;
import java.util.List;

public class MPBatch {
    // The log tag for this class
    private static final String LOG_TAG = "MPBatch";

    private List<MPBeacon> _beacons; // Beacons in this batch

    /**
     * Stores the caller's list reference rather than a copy, so beacons added to or removed from
     * that list before serialize() runs are included or dropped.
     */
    public MPBatch(List<MPBeacon> beacons) {
        _beacons = beacons;
    }

    /**
     * Serialize a batch with all the dimensions and everything
     * necessary to process beacons independently on the server.
     *
     * @return The serialized batch object
     */
    public byte[] serialize() throws Exception {
        ClientBeaconBatch.Builder protobufBatchBuilder = new ClientBeaconBatch.Builder();
        // serialize() needs MPConfig.sharedInstance() to return an instance, because its API key
        // is read without a null check.
        MPConfig config = MPConfig.sharedInstance();

        protobufBatchBuilder.boomerang_version = BuildConfig.VERSION;
        protobufBatchBuilder.api_key = config.getAPIKey();

        MPDemographicsBase demographics = MPDemographicsBase.sharedInstance();
        // With no demographics instance, manufacturer, device, type, OS, carrier, connection, site
        // version and location are all left unset on the builder.
        if (demographics != null) {
            protobufBatchBuilder.manufacturer = demographics.getDeviceManufacturer();
            protobufBatchBuilder.device = demographics.getDeviceModel();
            protobufBatchBuilder.type = demographics.getDeviceType();
            protobufBatchBuilder.os = demographics.getOSVersion();

            String carrierName = demographics.getCarrierName();
            if (carrierName != null) {
                protobufBatchBuilder.isp = carrierName;
            }

            // A SecurityException from reading the connection type is logged and ignored, so the
            // batch is still built, just without connection_type.
            try {
                protobufBatchBuilder.connection_type = demographics.getConnectionType();
            } catch (SecurityException ex) {
                MPLog.debug(LOG_TAG, "Connection state could not be fetched, please enable ACCESS_NETWORK_STATE permissions");
            }

            protobufBatchBuilder.site_version = demographics.getApplicationVersion();

            float latitude = demographics.getLatitude();
            float longitude = demographics.getLongitude();
            // Coordinates are sent only as a pair and only when both are nonzero; for example
            // latitude 0 with longitude 12.5 sends neither value.
            if (latitude != 0 && longitude != 0) {
                protobufBatchBuilder.latitude = latitude;
                protobufBatchBuilder.longitude = longitude;
            }
        }

        protobufBatchBuilder.session = serializeSession();

        protobufBatchBuilder.beacon_records = new ArrayList<ClientBeaconBatch.ClientBeaconRecord>();
        // A new record builder per beacon keeps one beacon's fields from carrying into the next,
        // and the records keep the list's order.
        for (MPBeacon beacon : _beacons) {
            ClientBeaconBatch.ClientBeaconRecord.Builder protobufBeaconBuilder = new ClientBeaconBatch.ClientBeaconRecord.Builder();

            beacon.serialize(protobufBeaconBuilder);
            protobufBatchBuilder.beacon_records.add(protobufBeaconBuilder.build());
        }

        // build the object into a serialized set of bytes to send via network connection
        return protobufBatchBuilder.build().toByteArray();
    }

    /**
     * Returns null, so the batch carries no session, unless the shared session has an ID and has
     * started.
     */
    private ClientBeaconBatch.SessionInfo serializeSession() {
        MPSession session = MPSession.sharedInstance();

        /**
         * Session ID might be null or the session not yet started if a beacon
         * is flushed before the session is initialized; in that case no
         * session info is attached.
         * */
        ClientBeaconBatch.SessionInfo protobufSession = null;
        if (session.getID() != null && session.isStarted()) {
            MPLog.debug(LOG_TAG, "Serializing session (ID: " + session.getID() + ", started: " + session.isStarted() + ")");
            ClientBeaconBatch.SessionInfo.Builder protobufSessionBuilder = new ClientBeaconBatch.SessionInfo.Builder();

            protobufSessionBuilder.id = session.getID();

            if (session.getStartTime() != null) {
                protobufSessionBuilder.start_time = session.getStartTime().getTime();
            }
            if (session.getLastBeaconTime() != null) {
                protobufSessionBuilder.end_time = session.getLastBeaconTime().getTime();
            }

            protobufSessionBuilder.network_request_count_total = session.getTotalNetworkRequestCount();
            // If the duration total has a fractional part, the cast drops it, for example 1234.9
            // becomes 1234.
            protobufSessionBuilder.network_request_duration_total = (long) session.getTotalNetworkRequestDuration();
            protobufSession = protobufSessionBuilder.build();
        } else {
            MPLog.debug(LOG_TAG, "No session (ID: " + session.getID() + ", started: " + session.isStarted() + ")");
        }

        return protobufSession;
    }
}
