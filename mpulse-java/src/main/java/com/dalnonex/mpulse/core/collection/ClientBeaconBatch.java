/*
 * Describes a beacon batch as a tree of immutable protocol buffer messages for the Wire library.
 * ClientBeaconBatch sits at the root and holds device and site strings, an optional SessionInfo,
 * and two record lists whose elements nest timers, payloads, error reports and events further
 * down. Every message type is paired with a nested Builder: callers fill its public fields or
 * chained setters, then build() hands the builder to a private constructor that assigns scalars
 * and messages directly and passes lists through immutableCopyOf. Builder(message) copies a built
 * message back into a builder so it can be edited and rebuilt. equals compares every field, and
 * hashCode folds the fields with a multiplier of 37 and caches the result in the inherited
 * hashCode field.
 */
package com.dalnonex.mpulse.core.collection;

import com.squareup.wire.ByteString;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoEnum;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

import static com.squareup.wire.Message.Datatype.BOOL;
import static com.squareup.wire.Message.Datatype.BYTES;
import static com.squareup.wire.Message.Datatype.ENUM;
import static com.squareup.wire.Message.Datatype.FLOAT;
import static com.squareup.wire.Message.Datatype.INT32;
import static com.squareup.wire.Message.Datatype.INT64;
import static com.squareup.wire.Message.Datatype.STRING;
import static com.squareup.wire.Message.Label.REPEATED;

/**
 * A batch of beacons. It holds device and site fields shared by the whole batch, an optional
 * session, and two independent lists: records holds ClientBeaconBatchRecord and beacon_records
 * holds ClientBeaconRecord. Every field is final, and nothing requires either list to be
 * non-empty.
 */
public final class ClientBeaconBatch extends Message {

    /**
     * The constructor copies builder fields as they are and never applies these DEFAULT_
     * constants. An unset field reads as null, so readers fall back to the matching DEFAULT_ value
     * themselves.
     */
    public static final String DEFAULT_BOOMERANG_VERSION = "";
    /**
     * An empty string and null add the same 0 to hashCode, because String.hashCode of "" is 0, yet
     * equals keeps them apart. A domain set to DEFAULT_DOMAIN and a domain left unset therefore
     * give equal hashes but unequal messages. The same holds for every String field and its
     * empty-string default throughout this file.
     */
    public static final String DEFAULT_DOMAIN = "";
    public static final String DEFAULT_API_KEY = "";
    public static final String DEFAULT_DEVICE = "";
    public static final String DEFAULT_MANUFACTURER = "";
    public static final String DEFAULT_TYPE = "";
    public static final String DEFAULT_OS = "";
    public static final String DEFAULT_ISP = "";
    public static final String DEFAULT_CONNECTION_TYPE = "";
    public static final String DEFAULT_SITE_VERSION = "";
    /**
     * 0F autoboxes to a Float holding 0.0. Because 0.0 is also a real coordinate, a reader that
     * substitutes this default can no longer tell a missing position from one on the equator or
     * the prime meridian. Test the field for null first if that difference matters.
     */
    public static final Float DEFAULT_LATITUDE = 0F;
    public static final Float DEFAULT_LONGITUDE = 0F;

    /**
     * Collections.emptyList() is immutable and shared by every caller. Adding to it throws
     * UnsupportedOperationException.
     */
    public static final List<ClientBeaconBatchRecord> DEFAULT_RECORDS = Collections.emptyList();
    /**
     * List.equals depends only on the elements, so an empty ArrayList and this constant are equal
     * and both hash to 1. Replacing one with the other in a list field therefore changes neither
     * equals nor hashCode on the enclosing message.
     */
    public static final List<ClientBeaconRecord> DEFAULT_BEACON_RECORDS = Collections.emptyList();

    /**
     * Tag numbers, not field names or declaration order, identify each field in encoded data.
     * Changing or reusing a tag breaks decoding of data written earlier. Tags only need to be
     * unique within one message type.
     */
    @ProtoField(tag = 1, type = STRING)
    public final String boomerang_version;

    @ProtoField(tag = 2, type = STRING)
    public final String domain;

    @ProtoField(tag = 3, type = STRING)
    public final String api_key;

    @ProtoField(tag = 4, type = STRING)
    public final String device;

    @ProtoField(tag = 5, type = STRING)
    public final String manufacturer;

    @ProtoField(tag = 6, type = STRING)
    public final String type;

    @ProtoField(tag = 7, type = STRING)
    public final String os;

    @ProtoField(tag = 8, type = STRING)
    public final String isp;

    @ProtoField(tag = 9, type = STRING)
    public final String connection_type;

    @ProtoField(tag = 10, type = STRING)
    public final String site_version;

    /**
     * FLOAT is a fixed 32-bit value on the wire. Between 32 and 64 degrees the step between
     * adjacent floats is 2^-18, about 0.0000038 degrees. Between 128 and 180 degrees it is 2^-16,
     * about 0.000015 degrees.
     */
    @ProtoField(tag = 11, type = FLOAT)
    public final Float latitude;

    /**
     * latitude and longitude are independent optional fields, so one can be set without the other.
     * Nothing checks that latitude lies within -90 to 90 or longitude within -180 to 180, and NaN
     * or infinite values are stored and compared like any other float.
     */
    @ProtoField(tag = 12, type = FLOAT)
    public final Float longitude;

    /**
     * This field has no type attribute, unlike the scalar fields. Every field in this file that
     * holds a Message subclass, alone or in a list, is declared the same way, and its Java type
     * names the nested message.
     */
    @ProtoField(tag = 13)
    public final SessionInfo session;

    /**
     * Element order is part of equality, because List.equals compares position by position. The
     * same records in another order make unequal batches with different hashes.
     */
    @ProtoField(tag = 14, label = REPEATED)
    public final List<ClientBeaconBatchRecord> records;

    /**
     * Nothing links an entry in this list to an entry in records by position or count. The two
     * lists may differ in length, and either may have no entries at all, with no effect on the
     * other.
     */
    @ProtoField(tag = 15, label = REPEATED)
    public final List<ClientBeaconRecord> beacon_records;

    /**
     * Only Builder.build() can reach this private constructor. No field is required or checked, so
     * an empty Builder yields a message whose scalars and nested messages are all null. Scalars
     * and nested messages are assigned by reference. Their fields are final, so neither holder can
     * change what the other sees.
     */
    private ClientBeaconBatch(Builder builder) {
        super(builder);
        this.boomerang_version = builder.boomerang_version;
        this.domain = builder.domain;
        this.api_key = builder.api_key;
        this.device = builder.device;
        this.manufacturer = builder.manufacturer;
        this.type = builder.type;
        this.os = builder.os;
        this.isp = builder.isp;
        this.connection_type = builder.connection_type;
        this.site_version = builder.site_version;
        this.latitude = builder.latitude;
        this.longitude = builder.longitude;
        this.session = builder.session;
        // The list fields are the only ones passed through immutableCopyOf. String, boxed numbers,
        // enums and these messages cannot change after construction, so they need no such step. A
        // new list field must take the same path.
        this.records = immutableCopyOf(builder.records);
        this.beacon_records = immutableCopyOf(builder.beacon_records);
    }

    @Override
    public boolean equals(Object other) {
        // The class is final, so instanceof accepts exactly this type. The identity check skips
        // the field-by-field walk. equals and hashCode must cover the same fields, so keep the two
        // lists in step.
        if (other == this) return true;
        if (!(other instanceof ClientBeaconBatch)) return false;
        ClientBeaconBatch o = (ClientBeaconBatch)other;
        // The two-argument equals is an inherited helper and not a recursive call to this method,
        // because Java picks the overload by argument count. The && chain stops at the first field
        // that differs. Nested messages and lists compare through their own equals, so the two
        // record lists are walked element by element only after every scalar and the session
        // already match.
        return equals(boomerang_version, o.boomerang_version)
            && equals(domain, o.domain)
            && equals(api_key, o.api_key)
            && equals(device, o.device)
            && equals(manufacturer, o.manufacturer)
            && equals(type, o.type)
            && equals(os, o.os)
            && equals(isp, o.isp)
            && equals(connection_type, o.connection_type)
            && equals(site_version, o.site_version)
            && equals(latitude, o.latitude)
            && equals(longitude, o.longitude)
            && equals(session, o.session)
            && equals(records, o.records)
            && equals(beacon_records, o.beacon_records);
    }

    @Override
    public int hashCode() {
        // Zero in the inherited hashCode field means "not yet computed". A message whose real hash
        // is 0 is recomputed on every call, for example a type with no list fields and every field
        // null. The result never changes because every field is final. Two threads racing here can
        // only store the same int, and Java int writes are atomic.
        int result = hashCode;
        if (result == 0) {
            result = boomerang_version != null ? boomerang_version.hashCode() : 0;
            // Each multiplication by 37 shifts the earlier terms. Swapping the values of two
            // fields of the same type, such as domain and device, therefore usually changes the
            // hash, even though the set of field hashes stays the same.
            result = result * 37 + (domain != null ? domain.hashCode() : 0);
            result = result * 37 + (api_key != null ? api_key.hashCode() : 0);
            result = result * 37 + (device != null ? device.hashCode() : 0);
            result = result * 37 + (manufacturer != null ? manufacturer.hashCode() : 0);
            result = result * 37 + (type != null ? type.hashCode() : 0);
            result = result * 37 + (os != null ? os.hashCode() : 0);
            result = result * 37 + (isp != null ? isp.hashCode() : 0);
            result = result * 37 + (connection_type != null ? connection_type.hashCode() : 0);
            result = result * 37 + (site_version != null ? site_version.hashCode() : 0);
            // Float.hashCode works on the float's bit pattern, and so does Float.equals. 0.0f and
            // -0.0f therefore hash differently, and NaN matches NaN.
            result = result * 37 + (latitude != null ? latitude.hashCode() : 0);
            result = result * 37 + (longitude != null ? longitude.hashCode() : 0);
            result = result * 37 + (session != null ? session.hashCode() : 0);
            // A null list adds 1, while a null scalar or message adds 0. Java's List.hashCode for
            // an empty list is also 1, so a null list and an empty list hash alike even though
            // equals may tell them apart. Equal hashes for unequal values are allowed.
            result = result * 37 + (records != null ? records.hashCode() : 1);
            // Traced for a batch built from an empty Builder: the thirteen scalar and message
            // terms leave 0, and records adds 1 whether it holds null or an empty list. This line
            // then gives 1*37+1 = 38. The stored value is non-zero, so the cache takes effect for
            // such a batch.
            result = result * 37 + (beacon_records != null ? beacon_records.hashCode() : 1);
            // Storing the result lets later calls skip the walk. A nested message reached here
            // caches its own hash the same way, so hashing a second batch that shares the same
            // record objects finds their hashes already stored.
            hashCode = result;
        }
        return result;
    }

    /**
     * Fields are public and can be set without the setters, and each setter returns this for
     * chaining. A new field needs the message field, a builder field of the same name, a line in
     * both constructors, and a term in equals and hashCode.
     */
    public static final class Builder extends Message.Builder<ClientBeaconBatch> {

        /**
         * These public fields start null and are read only when build() runs. A builder can be
         * reused, and any field left untouched between two build() calls carries the same value
         * into the second message.
         */
        public String boomerang_version;
        public String domain;
        public String api_key;
        public String device;
        public String manufacturer;
        public String type;
        public String os;
        public String isp;
        public String connection_type;
        public String site_version;
        public Float latitude;
        public Float longitude;
        public SessionInfo session;
        public List<ClientBeaconBatchRecord> records;
        public List<ClientBeaconRecord> beacon_records;

        public Builder() {
        }

        /**
         * A null message gives an empty builder, the same as Builder(). super(message) runs first
         * because Java requires it. The builder then shares the message's nested messages, and
         * assigning new ones to the builder leaves the original message untouched.
         */
        public Builder(ClientBeaconBatch message) {
            super(message);
            if (message == null) return;
            this.boomerang_version = message.boomerang_version;
            this.domain = message.domain;
            this.api_key = message.api_key;
            this.device = message.device;
            this.manufacturer = message.manufacturer;
            this.type = message.type;
            this.os = message.os;
            this.isp = message.isp;
            this.connection_type = message.connection_type;
            this.site_version = message.site_version;
            this.latitude = message.latitude;
            this.longitude = message.longitude;
            this.session = message.session;
            // Lists take the copyOf path and scalars take plain assignment. A new list field must
            // follow the same split here and in the message constructor.
            this.records = copyOf(message.records);
            this.beacon_records = copyOf(message.beacon_records);
        }

        /**
         * Each setter stores its argument unchecked, null included, and returns this. Calls such
         * as new Builder().domain(d).os(o).build() can therefore chain the setters in any order,
         * and the last call for a field wins.
         */
        public Builder boomerang_version(String boomerang_version) {
            this.boomerang_version = boomerang_version;
            return this;
        }

        public Builder domain(String domain) {
            this.domain = domain;
            return this;
        }

        public Builder api_key(String api_key) {
            this.api_key = api_key;
            return this;
        }

        public Builder device(String device) {
            this.device = device;
            return this;
        }

        public Builder manufacturer(String manufacturer) {
            this.manufacturer = manufacturer;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder os(String os) {
            this.os = os;
            return this;
        }

        public Builder isp(String isp) {
            this.isp = isp;
            return this;
        }

        public Builder connection_type(String connection_type) {
            this.connection_type = connection_type;
            return this;
        }

        public Builder site_version(String site_version) {
            this.site_version = site_version;
            return this;
        }

        /**
         * The parameter is a boxed Float. Java does not box a double to Float, so a literal such
         * as 51.5 needs an f suffix or a cast. A double computed at run time has to be narrowed
         * first, which rounds it to float precision.
         */
        public Builder latitude(Float latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder longitude(Float longitude) {
            this.longitude = longitude;
            return this;
        }

        /**
         * Passing null removes a session copied in by Builder(message), and the rebuilt batch then
         * has no session. The SessionInfo is stored as given and is not rebuilt or checked here.
         */
        public Builder session(SessionInfo session) {
            this.session = session;
            return this;
        }

        public Builder records(List<ClientBeaconBatchRecord> records) {
            // The setter passes the list through checkForNulls. The Builder fields are public, so
            // assigning one directly skips that step.
            this.records = checkForNulls(records);
            return this;
        }

        public Builder beacon_records(List<ClientBeaconRecord> beacon_records) {
            this.beacon_records = checkForNulls(beacon_records);
            return this;
        }

        @Override
        public ClientBeaconBatch build() {
            // Each call constructs a new message from the builder's current field values. One
            // builder can therefore yield several messages, and changing a scalar field between
            // calls affects only the messages built afterwards.
            return new ClientBeaconBatch(this);
        }
    }

    /**
     * The number passed to each constant is what goes on the wire, not ordinal(). Reordering
     * constants is harmless, but renumbering one changes how data already encoded will decode.
     * Numbers run 0 to 15 with no gaps, so a new constant needs a number not used yet.
     */
    public enum BeaconType implements ProtoEnum {
        /**
         * BeaconType is the only enum in this file that starts at 0. AppEventType,
         * AppEventNetworkMethodType, AppEventLogSeverityType, AppErrorSourceType and
         * AppErrorViaType all start at 1.
         */
        PAGE_VIEW(0),
        MANUAL(1),
        SPA(2),
        SPA_HARD(3),
        XHR(4),
        CLICK(5),
        API(6),
        API_NETWORK_REQUEST(7),
        API_CUSTOM_METRIC(8),
        API_CUSTOM_TIMER(9),
        APP_LAUNCH(10),
        APP_INACTIVE(11),
        APP_ERROR(12),
        BATCH(13),
        AMP(14),
        /**
         * For every constant here, ordinal() and getValue() happen to be equal. Code that wrongly
         * uses ordinal() would go unnoticed until a constant is added out of order.
         */
        APP_ACTION(15);

        private final int value;

        /**
         * Enum constructors are implicitly private in Java, so the explicit modifier changes
         * nothing. Each constant's number is fixed once, when the enum class is initialised.
         */
        private BeaconType(int value) {
            this.value = value;
        }

        @Override
        public int getValue() {
            // ProtoEnum requires this method. It returns the number given in the constant's
            // declaration, and the order of BeaconType.values() plays no part in the result.
            return value;
        }
    }

    /**
     * One record in a batch. It holds page-level strings, a timestamp, optional network_timers,
     * and lists of custom timers, metrics and dimensions. Counts such as beacon_total are Integer
     * and nothing here limits their sign.
     */
    public static final class ClientBeaconBatchRecord extends Message {

        /**
         * Defaults for the scalar, string and list fields. The constructor leaves unset fields
         * null.
         */
        public static final String DEFAULT_PAGE_GROUP = "";
        public static final String DEFAULT_AB_TEST = "";
        public static final String DEFAULT_URL = "";
        /**
         * Once a reader substitutes this 0, an absent code and a code of 0 look the same. Only the
         * raw field, null versus 0, tells them apart.
         */
        public static final Integer DEFAULT_NETWORK_ERROR_CODE = 0;
        public static final Long DEFAULT_TIMESTAMP = 0L;

        public static final List<TimerData> DEFAULT_CUSTOM_TIMERS = Collections.emptyList();
        public static final List<Long> DEFAULT_CUSTOM_METRICS = Collections.emptyList();
        public static final Integer DEFAULT_BEACON_TOTAL = 0;
        public static final Integer DEFAULT_CRASHES_TOTAL = 0;
        public static final Integer DEFAULT_INSTALLS_TOTAL = 0;
        public static final List<String> DEFAULT_CUSTOM_DIMENSIONS = Collections.emptyList();

        /**
         * This constant has the same name as ClientBeaconRecord.DEFAULT_BEACON_TYPE but is a
         * String, not a BeaconType. Any reference from outside must be qualified with its class,
         * and the two values cannot be assigned to each other.
         */
        public static final String DEFAULT_BEACON_TYPE = "";

        @ProtoField(tag = 1, type = STRING)
        public final String page_group;

        @ProtoField(tag = 2, type = STRING)
        public final String ab_test;

        @ProtoField(tag = 3, type = STRING)
        public final String url;

        /**
         * INT32 is a varint on the wire. Protobuf sign-extends a negative int32 to 64 bits, so -1
         * takes ten bytes while 404 takes two.
         */
        @ProtoField(tag = 4, type = INT32)
        public final Integer network_error_code;

        /**
         * An INT64 Long whose unit this class does not fix. Nothing compares it with the session's
         * start_time or end_time, or with the timestamps of neighbouring records.
         */
        @ProtoField(tag = 5, type = INT64)
        public final Long timestamp;

        /**
         * Each record has at most one NetworkTimers. A null here and a NetworkTimers whose slots
         * are all null are different values under equals, yet both add 0 to this record's hash.
         */
        @ProtoField(tag = 6)
        public final NetworkTimers network_timers;

        /**
         * TimerData is the same nested type that NetworkTimers uses. One class therefore serves
         * both the six fixed network slots and this list, which can hold any number of entries.
         */
        @ProtoField(tag = 7, label = REPEATED)
        public final List<TimerData> custom_timers;

        /**
         * The label is REPEATED, not PACKED, so each element carries its own tag on the wire.
         */
        @ProtoField(tag = 8, type = INT64, label = REPEATED)
        public final List<Long> custom_metrics;

        @ProtoField(tag = 9, type = INT32)
        public final Integer beacon_total;

        @ProtoField(tag = 10, type = INT32)
        public final Integer crashes_total;

        @ProtoField(tag = 11, type = INT32)
        public final Integer installs_total;

        /**
         * A list of plain strings compared in order. Nothing ties its length to custom_metrics or
         * custom_timers, and positions carry meaning only to callers.
         */
        @ProtoField(tag = 12, type = STRING, label = REPEATED)
        public final List<String> custom_dimensions;

        /**
         * Here beacon_type is a free-form String, so no BeaconType value check applies. The
         * enum-typed beacon_type lives on ClientBeaconRecord.
         */
        @ProtoField(tag = 13, type = STRING)
        public final String beacon_type;

        /**
         * Three list fields go through immutableCopyOf, and the other ten are assigned as they
         * are. network_timers is shared by reference with the builder and with any other record
         * built from the same builder.
         */
        private ClientBeaconBatchRecord(Builder builder) {
            super(builder);
            this.page_group = builder.page_group;
            this.ab_test = builder.ab_test;
            this.url = builder.url;
            this.network_error_code = builder.network_error_code;
            this.timestamp = builder.timestamp;
            this.network_timers = builder.network_timers;
            this.custom_timers = immutableCopyOf(builder.custom_timers);
            this.custom_metrics = immutableCopyOf(builder.custom_metrics);
            this.beacon_total = builder.beacon_total;
            this.crashes_total = builder.crashes_total;
            this.installs_total = builder.installs_total;
            this.custom_dimensions = immutableCopyOf(builder.custom_dimensions);
            this.beacon_type = builder.beacon_type;
        }

        @Override
        public boolean equals(Object other) {
            if (other == this) return true;
            if (!(other instanceof ClientBeaconBatchRecord)) return false;
            ClientBeaconBatchRecord o = (ClientBeaconBatchRecord) other;
            // List fields compare position by position, so custom_metrics of [1, 2] and of [2, 1]
            // make two records unequal. The Long elements are compared with Long.equals, so equal
            // values in distinct Long objects still match.
            return equals(page_group, o.page_group)
                    && equals(ab_test, o.ab_test)
                    && equals(url, o.url)
                    && equals(network_error_code, o.network_error_code)
                    && equals(timestamp, o.timestamp)
                    && equals(network_timers, o.network_timers)
                    && equals(custom_timers, o.custom_timers)
                    && equals(custom_metrics, o.custom_metrics)
                    && equals(beacon_total, o.beacon_total)
                    && equals(crashes_total, o.crashes_total)
                    && equals(installs_total, o.installs_total)
                    && equals(custom_dimensions, o.custom_dimensions)
                    && equals(beacon_type, o.beacon_type);
        }

        @Override
        public int hashCode() {
            int result = hashCode;
            if (result == 0) {
                result = page_group != null ? page_group.hashCode() : 0;
                result = result * 37 + (ab_test != null ? ab_test.hashCode() : 0);
                result = result * 37 + (url != null ? url.hashCode() : 0);
                result = result * 37 + (network_error_code != null ? network_error_code.hashCode() : 0);
                result = result * 37 + (timestamp != null ? timestamp.hashCode() : 0);
                result = result * 37 + (network_timers != null ? network_timers.hashCode() : 0);
                // Null lists add 1 here too. A record with only null fields still ends with a
                // non-zero hash, because three list terms each add 1 along the way.
                result = result * 37 + (custom_timers != null ? custom_timers.hashCode() : 1);
                result = result * 37 + (custom_metrics != null ? custom_metrics.hashCode() : 1);
                result = result * 37 + (beacon_total != null ? beacon_total.hashCode() : 0);
                result = result * 37 + (crashes_total != null ? crashes_total.hashCode() : 0);
                result = result * 37 + (installs_total != null ? installs_total.hashCode() : 0);
                result = result * 37 + (custom_dimensions != null ? custom_dimensions.hashCode() : 1);
                // Traced for a record whose fields are all null: the three list terms each add 1,
                // moving the running value through 1, 38, 1406, 52022, 1924814 and 71218119. This
                // last step gives 2635070403, which wraps past the int maximum to -1659896893.
                // Overflow is silent, and the wrapped value is cached like any other.
                result = result * 37 + (beacon_type != null ? beacon_type.hashCode() : 0);
                hashCode = result;
            }
            return result;
        }

        /**
         * Holds thirteen public slots that match the record's fields. The three lists take copyOf
         * in Builder(message) and immutableCopyOf in the record constructor, and the other ten
         * move by plain assignment in both directions.
         */
        public static final class Builder extends Message.Builder<ClientBeaconBatchRecord> {

            public String page_group;
            public String ab_test;
            public String url;
            public Integer network_error_code;
            public Long timestamp;
            public NetworkTimers network_timers;
            public List<TimerData> custom_timers;
            public List<Long> custom_metrics;
            public Integer beacon_total;
            public Integer crashes_total;
            public Integer installs_total;
            public List<String> custom_dimensions;
            public String beacon_type;

            public Builder() {
            }

            /**
             * Copies a built record into a new builder. The lists go through copyOf and
             * network_timers is shared, so replacing network_timers on the builder yields a
             * different record and leaves the original untouched.
             */
            public Builder(ClientBeaconBatchRecord message) {
                super(message);
                if (message == null) return;
                this.page_group = message.page_group;
                this.ab_test = message.ab_test;
                this.url = message.url;
                this.network_error_code = message.network_error_code;
                this.timestamp = message.timestamp;
                this.network_timers = message.network_timers;
                this.custom_timers = copyOf(message.custom_timers);
                this.custom_metrics = copyOf(message.custom_metrics);
                this.beacon_total = message.beacon_total;
                this.crashes_total = message.crashes_total;
                this.installs_total = message.installs_total;
                this.custom_dimensions = copyOf(message.custom_dimensions);
                this.beacon_type = message.beacon_type;
            }

            public Builder page_group(String page_group) {
                this.page_group = page_group;
                return this;
            }

            public Builder ab_test(String ab_test) {
                this.ab_test = ab_test;
                return this;
            }

            public Builder url(String url) {
                this.url = url;
                return this;
            }

            public Builder network_error_code(Integer network_error_code) {
                this.network_error_code = network_error_code;
                return this;
            }

            public Builder timestamp(Long timestamp) {
                this.timestamp = timestamp;
                return this;
            }

            public Builder network_timers(NetworkTimers network_timers) {
                this.network_timers = network_timers;
                return this;
            }

            /**
             * The list passes through checkForNulls. Direct assignment to the public field does
             * not.
             */
            public Builder custom_timers(List<TimerData> custom_timers) {
                this.custom_timers = checkForNulls(custom_timers);
                return this;
            }

            public Builder custom_metrics(List<Long> custom_metrics) {
                this.custom_metrics = checkForNulls(custom_metrics);
                return this;
            }

            public Builder beacon_total(Integer beacon_total) {
                this.beacon_total = beacon_total;
                return this;
            }

            public Builder crashes_total(Integer crashes_total) {
                this.crashes_total = crashes_total;
                return this;
            }

            public Builder installs_total(Integer installs_total) {
                this.installs_total = installs_total;
                return this;
            }

            /**
             * The list passes through checkForNulls. Direct assignment to the public field does
             * not.
             */
            public Builder custom_dimensions(List<String> custom_dimensions) {
                this.custom_dimensions = checkForNulls(custom_dimensions);
                return this;
            }

            /**
             * Accepts any String, including one that matches no BeaconType name or is empty. The
             * record keeps the value exactly as given.
             */
            public Builder beacon_type(String beacon_type) {
                this.beacon_type = beacon_type;
                return this;
            }

            @Override
            public ClientBeaconBatchRecord build() {
                return new ClientBeaconBatchRecord(this);
            }
        }

        /**
         * Six optional TimerData slots. A null slot and a TimerData with every field null are
         * unequal, though both hash to 0.
         */
        public static final class NetworkTimers extends Message {

            /**
             * NetworkTimers declares no DEFAULT_ constants, because all six fields are messages.
             * Each slot must be checked for null before it is read.
             */
            @ProtoField(tag = 1)
            public final TimerData request_duration_timer;

            @ProtoField(tag = 2)
            public final TimerData dns_timer;

            @ProtoField(tag = 3)
            public final TimerData tcp_timer;

            @ProtoField(tag = 4)
            public final TimerData ssl_timer;

            @ProtoField(tag = 5)
            public final TimerData time_to_first_byte_timer;

            @ProtoField(tag = 6)
            public final TimerData time_to_last_byte_timer;

            /**
             * All six slots are assigned by reference, and any of them may be null. The same
             * TimerData instance may fill several slots, since nothing here compares them.
             */
            private NetworkTimers(Builder builder) {
                super(builder);
                this.request_duration_timer = builder.request_duration_timer;
                this.dns_timer = builder.dns_timer;
                this.tcp_timer = builder.tcp_timer;
                this.ssl_timer = builder.ssl_timer;
                this.time_to_first_byte_timer = builder.time_to_first_byte_timer;
                this.time_to_last_byte_timer = builder.time_to_last_byte_timer;
            }

            @Override
            public boolean equals(Object other) {
                if (other == this) return true;
                if (!(other instanceof NetworkTimers)) return false;
                NetworkTimers o = (NetworkTimers) other;
                // Slots are matched only by name. A dns_timer and a tcp_timer that hold equal
                // TimerData values are not interchangeable, because each is compared only with the
                // same slot of the other object.
                return equals(request_duration_timer, o.request_duration_timer)
                        && equals(dns_timer, o.dns_timer)
                        && equals(tcp_timer, o.tcp_timer)
                        && equals(ssl_timer, o.ssl_timer)
                        && equals(time_to_first_byte_timer, o.time_to_first_byte_timer)
                        && equals(time_to_last_byte_timer, o.time_to_last_byte_timer);
            }

            @Override
            public int hashCode() {
                int result = hashCode;
                if (result == 0) {
                    // A missing timer adds 0, and so does a TimerData whose fields are all null.
                    // The two hash alike, but equals keeps them apart.
                    result = request_duration_timer != null ? request_duration_timer.hashCode() : 0;
                    result = result * 37 + (dns_timer != null ? dns_timer.hashCode() : 0);
                    result = result * 37 + (tcp_timer != null ? tcp_timer.hashCode() : 0);
                    result = result * 37 + (ssl_timer != null ? ssl_timer.hashCode() : 0);
                    result = result * 37 + (time_to_first_byte_timer != null ? time_to_first_byte_timer.hashCode() : 0);
                    result = result * 37 + (time_to_last_byte_timer != null ? time_to_last_byte_timer.hashCode() : 0);
                    // An empty NetworkTimers ends at 0 here, which is the same as the "not
                    // computed" marker. The six-term walk therefore repeats on every call for such
                    // a value.
                    hashCode = result;
                }
                return result;
            }

            public static final class Builder extends Message.Builder<NetworkTimers> {

                public TimerData request_duration_timer;
                public TimerData dns_timer;
                public TimerData tcp_timer;
                public TimerData ssl_timer;
                public TimerData time_to_first_byte_timer;
                public TimerData time_to_last_byte_timer;

                public Builder() {
                }

                public Builder(NetworkTimers message) {
                    super(message);
                    if (message == null) return;
                    this.request_duration_timer = message.request_duration_timer;
                    this.dns_timer = message.dns_timer;
                    this.tcp_timer = message.tcp_timer;
                    this.ssl_timer = message.ssl_timer;
                    this.time_to_first_byte_timer = message.time_to_first_byte_timer;
                    this.time_to_last_byte_timer = message.time_to_last_byte_timer;
                }

                public Builder request_duration_timer(TimerData request_duration_timer) {
                    this.request_duration_timer = request_duration_timer;
                    return this;
                }

                public Builder dns_timer(TimerData dns_timer) {
                    this.dns_timer = dns_timer;
                    return this;
                }

                public Builder tcp_timer(TimerData tcp_timer) {
                    this.tcp_timer = tcp_timer;
                    return this;
                }

                public Builder ssl_timer(TimerData ssl_timer) {
                    this.ssl_timer = ssl_timer;
                    return this;
                }

                public Builder time_to_first_byte_timer(TimerData time_to_first_byte_timer) {
                    this.time_to_first_byte_timer = time_to_first_byte_timer;
                    return this;
                }

                public Builder time_to_last_byte_timer(TimerData time_to_last_byte_timer) {
                    this.time_to_last_byte_timer = time_to_last_byte_timer;
                    return this;
                }

                @Override
                public NetworkTimers build() {
                    return new NetworkTimers(this);
                }
            }
        }

        /**
         * Six optional values: total, min, max and the two Long sums are numbers, and histogram is
         * raw bytes. Nothing here checks that min is at most max or that the values agree with
         * each other.
         */
        public static final class TimerData extends Message {

            /**
             * Defaults for the numeric fields and the histogram. The constructor leaves unset
             * fields null.
             */
            public static final Integer DEFAULT_TOTAL = 0;
            public static final Integer DEFAULT_MIN = 0;
            public static final Integer DEFAULT_MAX = 0;
            public static final Long DEFAULT_SUM = 0L;
            public static final Long DEFAULT_SUM_SQ = 0L;
            public static final ByteString DEFAULT_HISTOGRAM = ByteString.EMPTY;

            @ProtoField(tag = 1, type = INT32)
            public final Integer total;

            @ProtoField(tag = 2, type = INT32)
            public final Integer min;

            @ProtoField(tag = 3, type = INT32)
            public final Integer max;

            /**
             * sum and sum_sq are Long, while total, min and max are Integer. A Long holds up to
             * 9,223,372,036,854,775,807, and an Integer wraps past 2,147,483,647.
             */
            @ProtoField(tag = 4, type = INT64)
            public final Long sum;

            @ProtoField(tag = 5, type = INT64)
            public final Long sum_sq;

            /**
             * ByteString compares and hashes by content, so two histograms with the same bytes are
             * equal. DEFAULT_HISTOGRAM is ByteString.EMPTY.
             */
            @ProtoField(tag = 6, type = BYTES)
            public final ByteString histogram;

            private TimerData(Builder builder) {
                super(builder);
                this.total = builder.total;
                this.min = builder.min;
                this.max = builder.max;
                this.sum = builder.sum;
                this.sum_sq = builder.sum_sq;
                this.histogram = builder.histogram;
            }

            @Override
            public boolean equals(Object other) {
                if (other == this) return true;
                if (!(other instanceof TimerData)) return false;
                TimerData o = (TimerData) other;
                // histogram is compared last, so the byte comparison runs only for TimerData
                // values whose five numeric fields already match.
                return equals(total, o.total)
                        && equals(min, o.min)
                        && equals(max, o.max)
                        && equals(sum, o.sum)
                        && equals(sum_sq, o.sum_sq)
                        && equals(histogram, o.histogram);
            }

            @Override
            public int hashCode() {
                int result = hashCode;
                if (result == 0) {
                    result = total != null ? total.hashCode() : 0;
                    result = result * 37 + (min != null ? min.hashCode() : 0);
                    result = result * 37 + (max != null ? max.hashCode() : 0);
                    // Long.hashCode folds the high 32 bits into the low 32 bits with XOR. For sum
                    // = -1 both halves are all ones, so the result is 0, and a sum of -1 adds the
                    // same 0 as a null sum. equals still tells the two apart.
                    result = result * 37 + (sum != null ? sum.hashCode() : 0);
                    result = result * 37 + (sum_sq != null ? sum_sq.hashCode() : 0);
                    result = result * 37 + (histogram != null ? histogram.hashCode() : 0);
                    // A TimerData whose only set field is sum = -1 also ends at 0 here. Its hash
                    // is recomputed on every call, just as for the all-null case.
                    hashCode = result;
                }
                return result;
            }

            public static final class Builder extends Message.Builder<TimerData> {

                public Integer total;
                public Integer min;
                public Integer max;
                public Long sum;
                public Long sum_sq;
                public ByteString histogram;

                public Builder() {
                }

                public Builder(TimerData message) {
                    super(message);
                    if (message == null) return;
                    this.total = message.total;
                    this.min = message.min;
                    this.max = message.max;
                    this.sum = message.sum;
                    this.sum_sq = message.sum_sq;
                    this.histogram = message.histogram;
                }

                public Builder total(Integer total) {
                    this.total = total;
                    return this;
                }

                public Builder min(Integer min) {
                    this.min = min;
                    return this;
                }

                public Builder max(Integer max) {
                    this.max = max;
                    return this;
                }

                public Builder sum(Long sum) {
                    this.sum = sum;
                    return this;
                }

                public Builder sum_sq(Long sum_sq) {
                    this.sum_sq = sum_sq;
                    return this;
                }

                /**
                 * Stores the ByteString as given. An empty histogram set here is equal to
                 * DEFAULT_HISTOGRAM, but it differs from an unset histogram, which stays null.
                 */
                public Builder histogram(ByteString histogram) {
                    this.histogram = histogram;
                    return this;
                }

                @Override
                public TimerData build() {
                    return new TimerData(this);
                }
            }
        }
    }

    /**
     * One beacon. Nothing ties beacon_type to the payload fields: a record typed API_CUSTOM_TIMER
     * with app_error_data set, or with no payload at all, builds without complaint. Callers decide
     * which payload to read from beacon_type.
     */
    public static final class ClientBeaconRecord extends Message {

        public static final Long DEFAULT_TIMESTAMP = 0L;
        /**
         * PAGE_VIEW is the value-0 constant of BeaconType. The constructor never applies this
         * default: an unset beacon_type stays null.
         */
        public static final BeaconType DEFAULT_BEACON_TYPE = BeaconType.PAGE_VIEW;
        public static final String DEFAULT_PAGE_GROUP = "";
        public static final String DEFAULT_AB_TEST = "";
        public static final List<String> DEFAULT_CUSTOM_DIMENSIONS = Collections.emptyList();
        public static final Integer DEFAULT_SESSION_LENGTH = 0;

        @ProtoField(tag = 1, type = INT64)
        public final Long timestamp;

        /**
         * Only the sixteen BeaconType constants or null fit here, because both this field and its
         * builder setter are typed as BeaconType. An unknown value cannot be held in a built
         * record.
         */
        @ProtoField(tag = 2, type = ENUM)
        public final BeaconType beacon_type;

        @ProtoField(tag = 3, type = STRING)
        public final String page_group;

        @ProtoField(tag = 4, type = STRING)
        public final String ab_test;

        @ProtoField(tag = 5, type = STRING, label = REPEATED)
        public final List<String> custom_dimensions;

        /**
         * Each payload field is optional and independent. Any number of them may be set on one
         * record.
         */
        @ProtoField(tag = 6)
        public final ApiNetworkRequestData api_network_request_data;

        @ProtoField(tag = 7)
        public final ApiCustomTimerData api_custom_timer_data;

        @ProtoField(tag = 8)
        public final ApiCustomMetricData api_custom_metric_data;

        @ProtoField(tag = 9)
        public final AppLaunchData app_launch_data;

        @ProtoField(tag = 10)
        public final AppInactiveData app_inactive_data;

        @ProtoField(tag = 11)
        public final AppErrorData app_error_data;

        /**
         * Tag numbers do not follow field meaning. session_length sits at 12, after payload tags 6
         * to 11, and app_action_data takes 13. A new field must use a number no field here has
         * used, such as 14.
         */
        @ProtoField(tag = 12, type = INT32)
        public final Integer session_length;

        /**
         * Holds an AppActionData, whose lists in turn hold ClientBeaconRecord values, so a record
         * can contain records. Each inner record must be built before the one that contains it, so
         * the nesting is fixed one build at a time.
         */
        @ProtoField(tag = 13)
        public final AppActionData app_action_data;

        /**
         * custom_dimensions is the only list field and the only one passed through
         * immutableCopyOf. The payload messages are shared by reference.
         */
        private ClientBeaconRecord(Builder builder) {
            super(builder);
            this.timestamp = builder.timestamp;
            this.beacon_type = builder.beacon_type;
            this.page_group = builder.page_group;
            this.ab_test = builder.ab_test;
            this.custom_dimensions = immutableCopyOf(builder.custom_dimensions);
            this.api_network_request_data = builder.api_network_request_data;
            this.api_custom_timer_data = builder.api_custom_timer_data;
            this.api_custom_metric_data = builder.api_custom_metric_data;
            this.app_launch_data = builder.app_launch_data;
            this.app_inactive_data = builder.app_inactive_data;
            this.app_error_data = builder.app_error_data;
            this.session_length = builder.session_length;
            this.app_action_data = builder.app_action_data;
        }

        @Override
        public boolean equals(Object other) {
            if (other == this) return true;
            if (!(other instanceof ClientBeaconRecord)) return false;
            ClientBeaconRecord o = (ClientBeaconRecord) other;
            // beacon_type compares by enum constant. Two records that differ only in beacon_type
            // are unequal even when they carry the same payload message.
            return equals(timestamp, o.timestamp)
                    && equals(beacon_type, o.beacon_type)
                    && equals(page_group, o.page_group)
                    && equals(ab_test, o.ab_test)
                    && equals(custom_dimensions, o.custom_dimensions)
                    && equals(api_network_request_data, o.api_network_request_data)
                    && equals(api_custom_timer_data, o.api_custom_timer_data)
                    && equals(api_custom_metric_data, o.api_custom_metric_data)
                    && equals(app_launch_data, o.app_launch_data)
                    && equals(app_inactive_data, o.app_inactive_data)
                    && equals(app_error_data, o.app_error_data)
                    && equals(session_length, o.session_length)
                    && equals(app_action_data, o.app_action_data);
        }

        @Override
        public int hashCode() {
            int result = hashCode;
            if (result == 0) {
                result = timestamp != null ? timestamp.hashCode() : 0;
                // Enum.hashCode is the constant's identity hash, which can differ from one JVM run
                // to the next. Any message holding an enum, directly or through nested messages,
                // can therefore hash differently between runs, so these hash values are unsuited
                // to storage or transmission.
                result = result * 37 + (beacon_type != null ? beacon_type.hashCode() : 0);
                result = result * 37 + (page_group != null ? page_group.hashCode() : 0);
                result = result * 37 + (ab_test != null ? ab_test.hashCode() : 0);
                // For a record whose other fields are all null, the running value is 0 until this
                // term makes it 1. The eight later terms then multiply by 37 eight times, giving
                // 37^8 wrapped to an int, which is -803794207.
                result = result * 37 + (custom_dimensions != null ? custom_dimensions.hashCode() : 1);
                result = result * 37 + (api_network_request_data != null ? api_network_request_data.hashCode() : 0);
                result = result * 37 + (api_custom_timer_data != null ? api_custom_timer_data.hashCode() : 0);
                result = result * 37 + (api_custom_metric_data != null ? api_custom_metric_data.hashCode() : 0);
                result = result * 37 + (app_launch_data != null ? app_launch_data.hashCode() : 0);
                // An AppInactiveData always hashes to 0. A record holding one and an otherwise
                // identical record without it therefore get equal hashes, and only equals tells
                // them apart.
                result = result * 37 + (app_inactive_data != null ? app_inactive_data.hashCode() : 0);
                result = result * 37 + (app_error_data != null ? app_error_data.hashCode() : 0);
                result = result * 37 + (session_length != null ? session_length.hashCode() : 0);
                result = result * 37 + (app_action_data != null ? app_action_data.hashCode() : 0);
                hashCode = result;
            }
            return result;
        }

        public static final class Builder extends Message.Builder<ClientBeaconRecord> {

            public Long timestamp;
            public BeaconType beacon_type;
            public String page_group;
            public String ab_test;
            public List<String> custom_dimensions;
            public ApiNetworkRequestData api_network_request_data;
            public ApiCustomTimerData api_custom_timer_data;
            public ApiCustomMetricData api_custom_metric_data;
            public AppLaunchData app_launch_data;
            public AppInactiveData app_inactive_data;
            public AppErrorData app_error_data;
            public Integer session_length;
            public AppActionData app_action_data;

            public Builder() {
            }

            /**
             * A null message gives an empty builder. The payload messages are shared with the
             * original, and only custom_dimensions takes copyOf.
             */
            public Builder(ClientBeaconRecord message) {
                super(message);
                if (message == null) return;
                this.timestamp = message.timestamp;
                this.beacon_type = message.beacon_type;
                this.page_group = message.page_group;
                this.ab_test = message.ab_test;
                this.custom_dimensions = copyOf(message.custom_dimensions);
                this.api_network_request_data = message.api_network_request_data;
                this.api_custom_timer_data = message.api_custom_timer_data;
                this.api_custom_metric_data = message.api_custom_metric_data;
                this.app_launch_data = message.app_launch_data;
                this.app_inactive_data = message.app_inactive_data;
                this.app_error_data = message.app_error_data;
                this.session_length = message.session_length;
                this.app_action_data = message.app_action_data;
            }

            public Builder timestamp(Long timestamp) {
                this.timestamp = timestamp;
                return this;
            }

            public Builder beacon_type(BeaconType beacon_type) {
                this.beacon_type = beacon_type;
                return this;
            }

            public Builder page_group(String page_group) {
                this.page_group = page_group;
                return this;
            }

            public Builder ab_test(String ab_test) {
                this.ab_test = ab_test;
                return this;
            }

            /**
             * checkForNulls runs only through this setter, not when the public field is assigned
             * directly.
             */
            public Builder custom_dimensions(List<String> custom_dimensions) {
                this.custom_dimensions = checkForNulls(custom_dimensions);
                return this;
            }

            public Builder api_network_request_data(ApiNetworkRequestData api_network_request_data) {
                this.api_network_request_data = api_network_request_data;
                return this;
            }

            public Builder api_custom_timer_data(ApiCustomTimerData api_custom_timer_data) {
                this.api_custom_timer_data = api_custom_timer_data;
                return this;
            }

            public Builder api_custom_metric_data(ApiCustomMetricData api_custom_metric_data) {
                this.api_custom_metric_data = api_custom_metric_data;
                return this;
            }

            public Builder app_launch_data(AppLaunchData app_launch_data) {
                this.app_launch_data = app_launch_data;
                return this;
            }

            public Builder app_inactive_data(AppInactiveData app_inactive_data) {
                this.app_inactive_data = app_inactive_data;
                return this;
            }

            /**
             * A builder made from an existing record keeps every payload it copied, and setting a
             * new payload does not clear the others. To drop an unwanted payload, pass null to its
             * setter before building.
             */
            public Builder app_error_data(AppErrorData app_error_data) {
                this.app_error_data = app_error_data;
                return this;
            }

            public Builder session_length(Integer session_length) {
                this.session_length = session_length;
                return this;
            }

            public Builder app_action_data(AppActionData app_action_data) {
                this.app_action_data = app_action_data;
                return this;
            }

            @Override
            public ClientBeaconRecord build() {
                return new ClientBeaconRecord(this);
            }
        }

        /**
         * Network request figures as Integer values plus the url. Nothing here checks that they
         * are non-negative or consistent with duration.
         */
        public static final class ApiNetworkRequestData extends Message {

            /**
             * Integer defaults are boxed 0 and DEFAULT_URL is a String. The constructor applies
             * neither.
             */
            public static final Integer DEFAULT_DURATION = 0;
            public static final String DEFAULT_URL = "";
            public static final Integer DEFAULT_NETWORK_ERROR_CODE = 0;
            public static final Integer DEFAULT_DNS = 0;
            public static final Integer DEFAULT_TCP = 0;
            public static final Integer DEFAULT_SSL = 0;
            public static final Integer DEFAULT_TTFB = 0;

            @ProtoField(tag = 1, type = INT32)
            public final Integer duration;

            @ProtoField(tag = 2, type = STRING)
            public final String url;

            /**
             * This field shares its name and INT32 type with
             * ClientBeaconBatchRecord.network_error_code, but the two belong to unrelated
             * messages. Nothing here copies or compares one against the other.
             */
            @ProtoField(tag = 3, type = INT32)
            public final Integer network_error_code;

            @ProtoField(tag = 4, type = INT32)
            public final Integer dns;

            @ProtoField(tag = 5, type = INT32)
            public final Integer tcp;

            @ProtoField(tag = 6, type = INT32)
            public final Integer ssl;

            @ProtoField(tag = 7, type = INT32)
            public final Integer ttfb;

            private ApiNetworkRequestData(Builder builder) {
                super(builder);
                this.duration = builder.duration;
                this.url = builder.url;
                this.network_error_code = builder.network_error_code;
                this.dns = builder.dns;
                this.tcp = builder.tcp;
                this.ssl = builder.ssl;
                this.ttfb = builder.ttfb;
            }

            @Override
            public boolean equals(Object other) {
                // All seven fields take part in equality, and a null field only matches null.
                if (other == this) return true;
                if (!(other instanceof ApiNetworkRequestData)) return false;
                ApiNetworkRequestData o = (ApiNetworkRequestData) other;
                return equals(duration, o.duration)
                        && equals(url, o.url)
                        && equals(network_error_code, o.network_error_code)
                        && equals(dns, o.dns)
                        && equals(tcp, o.tcp)
                        && equals(ssl, o.ssl)
                        && equals(ttfb, o.ttfb);
            }

            @Override
            public int hashCode() {
                int result = hashCode;
                if (result == 0) {
                    result = duration != null ? duration.hashCode() : 0;
                    result = result * 37 + (url != null ? url.hashCode() : 0);
                    result = result * 37 + (network_error_code != null ? network_error_code.hashCode() : 0);
                    result = result * 37 + (dns != null ? dns.hashCode() : 0);
                    result = result * 37 + (tcp != null ? tcp.hashCode() : 0);
                    result = result * 37 + (ssl != null ? ssl.hashCode() : 0);
                    result = result * 37 + (ttfb != null ? ttfb.hashCode() : 0);
                    hashCode = result;
                }
                return result;
            }

            public static final class Builder extends Message.Builder<ApiNetworkRequestData> {

                public Integer duration;
                public String url;
                public Integer network_error_code;
                public Integer dns;
                public Integer tcp;
                public Integer ssl;
                public Integer ttfb;

                public Builder() {
                }

                public Builder(ApiNetworkRequestData message) {
                    super(message);
                    if (message == null) return;
                    this.duration = message.duration;
                    this.url = message.url;
                    this.network_error_code = message.network_error_code;
                    this.dns = message.dns;
                    this.tcp = message.tcp;
                    this.ssl = message.ssl;
                    this.ttfb = message.ttfb;
                }

                public Builder duration(Integer duration) {
                    this.duration = duration;
                    return this;
                }

                public Builder url(String url) {
                    this.url = url;
                    return this;
                }

                public Builder network_error_code(Integer network_error_code) {
                    this.network_error_code = network_error_code;
                    return this;
                }

                public Builder dns(Integer dns) {
                    this.dns = dns;
                    return this;
                }

                public Builder tcp(Integer tcp) {
                    this.tcp = tcp;
                    return this;
                }

                public Builder ssl(Integer ssl) {
                    this.ssl = ssl;
                    return this;
                }

                public Builder ttfb(Integer ttfb) {
                    this.ttfb = ttfb;
                    return this;
                }

                @Override
                public ApiNetworkRequestData build() {
                    return new ApiNetworkRequestData(this);
                }
            }
        }

        /**
         * A single custom timer value with its index. Both are Integer and unchecked.
         */
        public static final class ApiCustomTimerData extends Message {

            public static final Integer DEFAULT_TIMER_VALUE = 0;
            public static final Integer DEFAULT_TIMER_INDEX = 0;

            @ProtoField(tag = 1, type = INT32)
            public final Integer timer_value;

            /**
             * The index is stored with its value and is not checked against any list length. It is
             * also not checked against custom_timers on ClientBeaconBatchRecord or against other
             * ApiCustomTimerData values in the same AppActionData.
             */
            @ProtoField(tag = 2, type = INT32)
            public final Integer timer_index;

            private ApiCustomTimerData(Builder builder) {
                super(builder);
                this.timer_value = builder.timer_value;
                this.timer_index = builder.timer_index;
            }

            @Override
            public boolean equals(Object other) {
                // Both fields must match; the identity check short-cuts the common case.
                if (other == this) return true;
                if (!(other instanceof ApiCustomTimerData)) return false;
                ApiCustomTimerData o = (ApiCustomTimerData) other;
                return equals(timer_value, o.timer_value)
                        && equals(timer_index, o.timer_index);
            }

            @Override
            public int hashCode() {
                int result = hashCode;
                if (result == 0) {
                    // Field order matters to the hash. timer_value 5 with timer_index 2 gives
                    // 5*37+2 = 187, while the swapped pair gives 2*37+5 = 79. Reordering these
                    // lines changes every hash without changing equals.
                    result = timer_value != null ? timer_value.hashCode() : 0;
                    result = result * 37 + (timer_index != null ? timer_index.hashCode() : 0);
                    hashCode = result;
                }
                return result;
            }

            public static final class Builder extends Message.Builder<ApiCustomTimerData> {

                public Integer timer_value;
                public Integer timer_index;

                public Builder() {
                }

                public Builder(ApiCustomTimerData message) {
                    super(message);
                    if (message == null) return;
                    this.timer_value = message.timer_value;
                    this.timer_index = message.timer_index;
                }

                public Builder timer_value(Integer timer_value) {
                    this.timer_value = timer_value;
                    return this;
                }

                public Builder timer_index(Integer timer_index) {
                    this.timer_index = timer_index;
                    return this;
                }

                @Override
                public ApiCustomTimerData build() {
                    return new ApiCustomTimerData(this);
                }
            }
        }

        /**
         * A single custom metric value with its index, laid out like ApiCustomTimerData but a
         * distinct type: equals never matches across the two.
         */
        public static final class ApiCustomMetricData extends Message {

            public static final Integer DEFAULT_METRIC_VALUE = 0;
            public static final Integer DEFAULT_METRIC_INDEX = 0;

            @ProtoField(tag = 1, type = INT32)
            public final Integer metric_value;

            @ProtoField(tag = 2, type = INT32)
            public final Integer metric_index;

            private ApiCustomMetricData(Builder builder) {
                super(builder);
                this.metric_value = builder.metric_value;
                this.metric_index = builder.metric_index;
            }

            @Override
            public boolean equals(Object other) {
                if (other == this) return true;
                if (!(other instanceof ApiCustomMetricData)) return false;
                ApiCustomMetricData o = (ApiCustomMetricData) other;
                return equals(metric_value, o.metric_value)
                        && equals(metric_index, o.metric_index);
            }

            @Override
            public int hashCode() {
                int result = hashCode;
                if (result == 0) {
                    result = metric_value != null ? metric_value.hashCode() : 0;
                    // This is the same value * 37 + index formula that ApiCustomTimerData uses, so
                    // value 5 with index 2 gives 187 in both types. Such pairs collide in a shared
                    // hash table, but equals checks the type and keeps them apart.
                    result = result * 37 + (metric_index != null ? metric_index.hashCode() : 0);
                    hashCode = result;
                }
                return result;
            }

            public static final class Builder extends Message.Builder<ApiCustomMetricData> {

                public Integer metric_value;
                public Integer metric_index;

                public Builder() {
                }

                public Builder(ApiCustomMetricData message) {
                    super(message);
                    if (message == null) return;
                    this.metric_value = message.metric_value;
                    this.metric_index = message.metric_index;
                }

                public Builder metric_value(Integer metric_value) {
                    this.metric_value = metric_value;
                    return this;
                }

                public Builder metric_index(Integer metric_index) {
                    this.metric_index = metric_index;
                    return this;
                }

                @Override
                public ApiCustomMetricData build() {
                    return new ApiCustomMetricData(this);
                }
            }
        }

        /**
         * A single optional flag. A null flag is not equal to false, even though
         * DEFAULT_IS_FIRST_INSTALL is false.
         */
        public static final class AppLaunchData extends Message {

            /**
             * This default applies only where a reader substitutes it. A built message keeps null.
             */
            public static final Boolean DEFAULT_IS_FIRST_INSTALL = false;

            @ProtoField(tag = 1, type = BOOL)
            public final Boolean is_first_install;

            private AppLaunchData(Builder builder) {
                super(builder);
                this.is_first_install = builder.is_first_install;
            }

            @Override
            public boolean equals(Object other) {
                if (other == this) return true;
                if (!(other instanceof AppLaunchData)) return false;
                // Three values can be told apart: null, false and true. An untouched builder
                // yields null, which is unequal to an AppLaunchData built with
                // is_first_install(false).
                return equals(is_first_install, ((AppLaunchData) other).is_first_install);
            }

            @Override
            public int hashCode() {
                int result = hashCode;
                if (result == 0) {
                    // Boolean.hashCode is 1231 for true and 1237 for false, so only a null flag
                    // hashes to the uncached 0.
                    result = is_first_install != null ? is_first_install.hashCode() : 0;
                    hashCode = result;
                }
                return result;
            }

            public static final class Builder extends Message.Builder<AppLaunchData> {

                public Boolean is_first_install;

                public Builder() {
                }

                public Builder(AppLaunchData message) {
                    super(message);
                    if (message == null) return;
                    this.is_first_install = message.is_first_install;
                }

                public Builder is_first_install(Boolean is_first_install) {
                    this.is_first_install = is_first_install;
                    return this;
                }

                @Override
                public AppLaunchData build() {
                    return new AppLaunchData(this);
                }
            }
        }

        /**
         * Declares no fields, defaults or setters, so its Builder offers only the two constructors
         * and build().
         */
        public static final class AppInactiveData extends Message {

            /**
             * There are no fields to copy, so construction only hands the builder to Message.
             */
            private AppInactiveData(Builder builder) {
                super(builder);
            }

            @Override
            public boolean equals(Object other) {
                // AppInactiveData has no fields, so any two instances are equal. The only thing it
                // carries is whether a ClientBeaconRecord has one at all, so null and an empty
                // instance must stay distinct for callers.
                return other instanceof AppInactiveData;
            }

            @Override
            public int hashCode() {
                // The constant zero stays consistent with equals, which treats every instance
                // alike. Nothing is cached here because there is nothing to compute.
                return 0;
            }

            public static final class Builder extends Message.Builder<AppInactiveData> {

                /**
                 * Nothing can be set on this builder, so new Builder().build() is enough to get an
                 * instance to attach to a ClientBeaconRecord.
                 */
                public Builder() {
                }

                /**
                 * There are no fields to copy, so only super(message) runs.
                 */
                public Builder(AppInactiveData message) {
                    super(message);
                }

                @Override
                public AppInactiveData build() {
                    // Each call returns a new instance. Because equals accepts any AppInactiveData
                    // and hashCode is constant, all instances behave alike in sets and maps.
                    return new AppInactiveData(this);
                }
            }
        }

        /**
         * Values start at 1 and no constant has 0. The DEFAULT_ constants for these enums name the
         * value-1 constant.
         */
        public enum AppEventType implements ProtoEnum {
            EVENT_CLICK(1),
            EVENT_NETWORK(2),
            EVENT_LOG(3);

            private final int value;

            private AppEventType(int value) {
                this.value = value;
            }

            @Override
            public int getValue() {
                return value;
            }
        }

        /**
         * Click details. x and y are Integer, and nothing restricts their sign or range.
         */
        public static final class AppEventClickData extends Message {

            /**
             * Defaults for the click fields, none applied by the constructor.
             */
            public static final String DEFAULT_ID = "";
            public static final String DEFAULT_NAME = "";
            public static final String DEFAULT_TAG_NAME = "";
            public static final Integer DEFAULT_X = 0;
            public static final Integer DEFAULT_Y = 0;

            @ProtoField(tag = 1, type = STRING)
            public final String id;

            @ProtoField(tag = 2, type = STRING)
            public final String name;

            @ProtoField(tag = 3, type = STRING)
            public final String tag_name;

            @ProtoField(tag = 4, type = INT32)
            public final Integer x;

            @ProtoField(tag = 5, type = INT32)
            public final Integer y;

            private AppEventClickData(Builder builder) {
                super(builder);
                this.id = builder.id;
                this.name = builder.name;
                this.tag_name = builder.tag_name;
                this.x = builder.x;
                this.y = builder.y;
            }

            @Override
            public boolean equals(Object other) {
                if (other == this) return true;
                if (!(other instanceof AppEventClickData)) return false;
                AppEventClickData o = (AppEventClickData) other;
                return equals(id, o.id)
                        && equals(name, o.name)
                        && equals(tag_name, o.tag_name)
                        && equals(x, o.x)
                        && equals(y, o.y);
            }

            @Override
            public int hashCode() {
                int result = hashCode;
                if (result == 0) {
                    result = id != null ? id.hashCode() : 0;
                    result = result * 37 + (name != null ? name.hashCode() : 0);
                    result = result * 37 + (tag_name != null ? tag_name.hashCode() : 0);
                    result = result * 37 + (x != null ? x.hashCode() : 0);
                    result = result * 37 + (y != null ? y.hashCode() : 0);
                    hashCode = result;
                }
                return result;
            }

            public static final class Builder extends Message.Builder<AppEventClickData> {

                public String id;
                public String name;
                public String tag_name;
                public Integer x;
                public Integer y;

                public Builder() {
                }

                public Builder(AppEventClickData message) {
                    super(message);
                    if (message == null) return;
                    this.id = message.id;
                    this.name = message.name;
                    this.tag_name = message.tag_name;
                    this.x = message.x;
                    this.y = message.y;
                }

                public Builder id(String id) {
                    this.id = id;
                    return this;
                }

                public Builder name(String name) {
                    this.name = name;
                    return this;
                }

                public Builder tag_name(String tag_name) {
                    this.tag_name = tag_name;
                    return this;
                }

                public Builder x(Integer x) {
                    this.x = x;
                    return this;
                }

                public Builder y(Integer y) {
                    this.y = y;
                    return this;
                }

                @Override
                public AppEventClickData build() {
                    return new AppEventClickData(this);
                }
            }
        }

        /**
         * METHOD_GET is 1 and is the constant DEFAULT_METHOD names. No constant is 0.
         */
        public enum AppEventNetworkMethodType implements ProtoEnum {
            METHOD_GET(1),
            METHOD_HEAD(2),
            METHOD_POST(3),
            METHOD_PUT(4),
            METHOD_DELETE(5),
            METHOD_TRACE(6),
            METHOD_OPTIONS(7);

            private final int value;

            private AppEventNetworkMethodType(int value) {
                this.value = value;
            }

            @Override
            public int getValue() {
                return value;
            }
        }

        /**
         * url, method and result are all optional. A null method is not treated as DEFAULT_METHOD
         * by equals or hashCode.
         */
        public static final class AppEventNetworkData extends Message {

            public static final String DEFAULT_URL = "";
            public static final AppEventNetworkMethodType DEFAULT_METHOD = AppEventNetworkMethodType.METHOD_GET;
            public static final Integer DEFAULT_RESULT = 0;

            @ProtoField(tag = 1, type = STRING)
            public final String url;

            /**
             * Only the seven method constants or null fit here. A null method and METHOD_GET are
             * unequal, even though a reader that applies DEFAULT_METHOD would treat them the same.
             */
            @ProtoField(tag = 2, type = ENUM)
            public final AppEventNetworkMethodType method;

            /**
             * The result is an Integer whose meaning this class does not fix. Its sign and range
             * are unchecked, and DEFAULT_RESULT gives 0 only to readers that apply it.
             */
            @ProtoField(tag = 3, type = INT32)
            public final Integer result;

            private AppEventNetworkData(Builder builder) {
                super(builder);
                this.url = builder.url;
                this.method = builder.method;
                this.result = builder.result;
            }

            @Override
            public boolean equals(Object other) {
                if (other == this) return true;
                if (!(other instanceof AppEventNetworkData)) return false;
                AppEventNetworkData o = (AppEventNetworkData) other;
                return equals(url, o.url)
                        && equals(method, o.method)
                        && equals(result, o.result);
            }

            @Override
            public int hashCode() {
                int result = hashCode;
                if (result == 0) {
                    result = url != null ? url.hashCode() : 0;
                    result = result * 37 + (method != null ? method.hashCode() : 0);
                    // The local variable result shadows the field of the same name, so the field
                    // has to be read as this.result. Without the prefix this line would fold the
                    // running hash into itself and ignore the field's value. equals above has no
                    // local called result, so there the bare name means the field.
                    result = result * 37 + (this.result != null ? this.result.hashCode() : 0);
                    hashCode = result;
                }
                return result;
            }

            public static final class Builder extends Message.Builder<AppEventNetworkData> {

                public String url;
                public AppEventNetworkMethodType method;
                public Integer result;

                public Builder() {
                }

                public Builder(AppEventNetworkData message) {
                    super(message);
                    if (message == null) return;
                    this.url = message.url;
                    this.method = message.method;
                    this.result = message.result;
                }

                public Builder url(String url) {
                    this.url = url;
                    return this;
                }

                public Builder method(AppEventNetworkMethodType method) {
                    this.method = method;
                    return this;
                }

                public Builder result(Integer result) {
                    this.result = result;
                    return this;
                }

                @Override
                public AppEventNetworkData build() {
                    return new AppEventNetworkData(this);
                }
            }
        }

        /**
         * Numbers rise in declaration order from SEVERITY_DEBUG at 1 to SEVERITY_CRITICAL at 5, so
         * getValue() is ordinal()+1 for now. Code should use getValue(), because the two drift
         * apart once a constant is inserted anywhere but at the end.
         */
        public enum AppEventLogSeverityType implements ProtoEnum {
            SEVERITY_DEBUG(1),
            SEVERITY_INFO(2),
            SEVERITY_WARN(3),
            SEVERITY_ERROR(4),
            SEVERITY_CRITICAL(5);

            private final int value;

            private AppEventLogSeverityType(int value) {
                this.value = value;
            }

            @Override
            public int getValue() {
                return value;
            }
        }

        /**
         * The severity enum and the message text are independent, and either may be null.
         */
        public static final class AppEventLogData extends Message {

            public static final String DEFAULT_MESSAGE = "";
            /**
             * Severity 1, the lowest number of the five levels. A reader that applies this default
             * turns an unset severity into SEVERITY_DEBUG, which equals and hashCode never do.
             */
            public static final AppEventLogSeverityType DEFAULT_SEVERITY = AppEventLogSeverityType.SEVERITY_DEBUG;

            @ProtoField(tag = 1, type = STRING)
            public final String message;

            @ProtoField(tag = 2, type = ENUM)
            public final AppEventLogSeverityType severity;

            private AppEventLogData(Builder builder) {
                super(builder);
                this.message = builder.message;
                this.severity = builder.severity;
            }

            @Override
            public boolean equals(Object other) {
                if (other == this) return true;
                if (!(other instanceof AppEventLogData)) return false;
                AppEventLogData o = (AppEventLogData) other;
                return equals(message, o.message)
                        && equals(severity, o.severity);
            }

            @Override
            public int hashCode() {
                int result = hashCode;
                if (result == 0) {
                    result = message != null ? message.hashCode() : 0;
                    result = result * 37 + (severity != null ? severity.hashCode() : 0);
                    hashCode = result;
                }
                return result;
            }

            public static final class Builder extends Message.Builder<AppEventLogData> {

                public String message;
                public AppEventLogSeverityType severity;

                public Builder() {
                }

                public Builder(AppEventLogData message) {
                    super(message);
                    if (message == null) return;
                    // The parameter and the builder's String field are both named message.
                    // message.message reads the parameter's field and this.message writes the
                    // builder's own field, so neither qualifier can be dropped or swapped.
                    this.message = message.message;
                    this.severity = message.severity;
                }

                public Builder message(String message) {
                    this.message = message;
                    return this;
                }

                public Builder severity(AppEventLogSeverityType severity) {
                    this.severity = severity;
                    return this;
                }

                @Override
                public AppEventLogData build() {
                    return new AppEventLogData(this);
                }
            }
        }

        /**
         * Nothing ties type to which of click_data, network_data and log_data is set. All three or
         * none may be present, and callers must pick the payload by type.
         */
        public static final class AppEventData extends Message {

            public static final Long DEFAULT_TIMESTAMP = 0L;
            /**
             * EVENT_CLICK is value 1, the first constant of AppEventType. An unset type stays null
             * in the message and does not pick click_data as the payload.
             */
            public static final AppEventType DEFAULT_TYPE = AppEventType.EVENT_CLICK;

            @ProtoField(tag = 1, type = INT64)
            public final Long timestamp;

            @ProtoField(tag = 2, type = ENUM)
            public final AppEventType type;

            @ProtoField(tag = 3)
            public final AppEventClickData click_data;

            @ProtoField(tag = 4)
            public final AppEventNetworkData network_data;

            @ProtoField(tag = 5)
            public final AppEventLogData log_data;

            /**
             * All five fields are assigned as they are. A null type is kept as null, not replaced
             * by DEFAULT_TYPE.
             */
            private AppEventData(Builder builder) {
                super(builder);
                this.timestamp = builder.timestamp;
                this.type = builder.type;
                this.click_data = builder.click_data;
                this.network_data = builder.network_data;
                this.log_data = builder.log_data;
            }

            @Override
            public boolean equals(Object other) {
                if (other == this) return true;
                if (!(other instanceof AppEventData)) return false;
                AppEventData o = (AppEventData) other;
                return equals(timestamp, o.timestamp)
                        && equals(type, o.type)
                        && equals(click_data, o.click_data)
                        && equals(network_data, o.network_data)
                        && equals(log_data, o.log_data);
            }

            @Override
            public int hashCode() {
                int result = hashCode;
                if (result == 0) {
                    result = timestamp != null ? timestamp.hashCode() : 0;
                    result = result * 37 + (type != null ? type.hashCode() : 0);
                    result = result * 37 + (click_data != null ? click_data.hashCode() : 0);
                    result = result * 37 + (network_data != null ? network_data.hashCode() : 0);
                    // click_data, network_data and log_data each add their own cached hash. An
                    // event carrying an AppEventLogData with message and severity both null adds 0
                    // for it, the same as an event with no log_data at all.
                    result = result * 37 + (log_data != null ? log_data.hashCode() : 0);
                    hashCode = result;
                }
                return result;
            }

            public static final class Builder extends Message.Builder<AppEventData> {

                public Long timestamp;
                public AppEventType type;
                public AppEventClickData click_data;
                public AppEventNetworkData network_data;
                public AppEventLogData log_data;

                public Builder() {
                }

                public Builder(AppEventData message) {
                    super(message);
                    if (message == null) return;
                    this.timestamp = message.timestamp;
                    this.type = message.type;
                    this.click_data = message.click_data;
                    this.network_data = message.network_data;
                    this.log_data = message.log_data;
                }

                public Builder timestamp(Long timestamp) {
                    this.timestamp = timestamp;
                    return this;
                }

                public Builder type(AppEventType type) {
                    this.type = type;
                    return this;
                }

                public Builder click_data(AppEventClickData click_data) {
                    this.click_data = click_data;
                    return this;
                }

                public Builder network_data(AppEventNetworkData network_data) {
                    this.network_data = network_data;
                    return this;
                }

                public Builder log_data(AppEventLogData log_data) {
                    this.log_data = log_data;
                    return this;
                }

                @Override
                public AppEventData build() {
                    return new AppEventData(this);
                }
            }
        }

        /**
         * One stack frame. Every field is optional, and frames are kept in list order inside
         * AppErrorData.
         */
        public static final class AppErrorFrameData extends Message {

            /**
             * Defaults for the frame fields, none applied by the constructor.
             */
            public static final String DEFAULT_FUNCTIONNAME = "";
            public static final String DEFAULT_FILENAME = "";
            public static final Integer DEFAULT_LINENUMBER = 0;
            public static final Integer DEFAULT_COLUMNNUMBER = 0;
            /**
             * The frame's source is a String that defaults to "", while
             * AppErrorData.DEFAULT_SOURCE is an AppErrorSourceType. The shared name does not make
             * the two fields related or convertible.
             */
            public static final String DEFAULT_SOURCE = "";
            public static final String DEFAULT_CLASSNAME = "";

            /**
             * These field names use camelCase, while most fields elsewhere in this file use
             * underscores. The builder fields and setters keep the same spelling, so callers must
             * write functionName and not function_name.
             */
            @ProtoField(tag = 1, type = STRING)
            public final String functionName;

            @ProtoField(tag = 2, type = STRING)
            public final String fileName;

            @ProtoField(tag = 3, type = INT32)
            public final Integer lineNumber;

            @ProtoField(tag = 4, type = INT32)
            public final Integer columnNumber;

            @ProtoField(tag = 5, type = STRING)
            public final String source;

            @ProtoField(tag = 6, type = STRING)
            public final String className;

            private AppErrorFrameData(Builder builder) {
                super(builder);
                this.functionName = builder.functionName;
                this.fileName = builder.fileName;
                this.lineNumber = builder.lineNumber;
                this.columnNumber = builder.columnNumber;
                this.source = builder.source;
                this.className = builder.className;
            }

            @Override
            public boolean equals(Object other) {
                if (other == this) return true;
                if (!(other instanceof AppErrorFrameData)) return false;
                AppErrorFrameData o = (AppErrorFrameData) other;
                return equals(functionName, o.functionName)
                        && equals(fileName, o.fileName)
                        && equals(lineNumber, o.lineNumber)
                        && equals(columnNumber, o.columnNumber)
                        && equals(source, o.source)
                        && equals(className, o.className);
            }

            @Override
            public int hashCode() {
                int result = hashCode;
                if (result == 0) {
                    result = functionName != null ? functionName.hashCode() : 0;
                    result = result * 37 + (fileName != null ? fileName.hashCode() : 0);
                    result = result * 37 + (lineNumber != null ? lineNumber.hashCode() : 0);
                    result = result * 37 + (columnNumber != null ? columnNumber.hashCode() : 0);
                    result = result * 37 + (source != null ? source.hashCode() : 0);
                    result = result * 37 + (className != null ? className.hashCode() : 0);
                    hashCode = result;
                }
                return result;
            }

            public static final class Builder extends Message.Builder<AppErrorFrameData> {

                public String functionName;
                public String fileName;
                public Integer lineNumber;
                public Integer columnNumber;
                public String source;
                public String className;

                public Builder() {
                }

                public Builder(AppErrorFrameData message) {
                    super(message);
                    if (message == null) return;
                    this.functionName = message.functionName;
                    this.fileName = message.fileName;
                    this.lineNumber = message.lineNumber;
                    this.columnNumber = message.columnNumber;
                    this.source = message.source;
                    this.className = message.className;
                }

                public Builder functionName(String functionName) {
                    this.functionName = functionName;
                    return this;
                }

                public Builder fileName(String fileName) {
                    this.fileName = fileName;
                    return this;
                }

                public Builder lineNumber(Integer lineNumber) {
                    this.lineNumber = lineNumber;
                    return this;
                }

                public Builder columnNumber(Integer columnNumber) {
                    this.columnNumber = columnNumber;
                    return this;
                }

                public Builder source(String source) {
                    this.source = source;
                    return this;
                }

                public Builder className(String className) {
                    this.className = className;
                    return this;
                }

                @Override
                public AppErrorFrameData build() {
                    return new AppErrorFrameData(this);
                }
            }
        }

        /**
         * SOURCE_APP is 1 and is the constant DEFAULT_SOURCE names. The wire number, not the
         * position, identifies each constant.
         */
        public enum AppErrorSourceType implements ProtoEnum {
            SOURCE_APP(1),
            SOURCE_BOOMERANG(2);

            private final int value;

            private AppErrorSourceType(int value) {
                this.value = value;
            }

            @Override
            public int getValue() {
                return value;
            }
        }

        /**
         * VIA_APP is 1 and is the constant DEFAULT_VIA names. New constants need an unused number.
         */
        public enum AppErrorViaType implements ProtoEnum {
            VIA_APP(1),
            VIA_GLOBAL_EXCEPTION_HANDLER(2),
            VIA_NETWORK(3),
            VIA_CONSOLE(4),
            VIA_EVENTHANDLER(5),
            VIA_TIMEOUT(6);

            private final int value;

            private AppErrorViaType(int value) {
                this.value = value;
            }

            @Override
            public int getValue() {
                return value;
            }
        }

        /**
         * An error report. It carries top-level location fields and also lists of events and
         * frames. The two sources of location are not cross-checked, and events and frames compare
         * in order.
         */
        public static final class AppErrorData extends Message {

            /**
             * The defaults mirror each field's type, including the enum constants for source and
             * via. Readers must apply them themselves.
             */
            public static final Integer DEFAULT_COUNT = 0;
            public static final Long DEFAULT_TIMESTAMP = 0L;
            public static final Integer DEFAULT_CODE = 0;
            public static final String DEFAULT_MESSAGE = "";
            public static final String DEFAULT_FUNCTIONNAME = "";
            public static final String DEFAULT_FILENAME = "";
            public static final Integer DEFAULT_LINENUMBER = 0;
            public static final Integer DEFAULT_COLUMNNUMBER = 0;
            public static final String DEFAULT_CLASSNAME = "";
            public static final String DEFAULT_STACK = "";
            public static final String DEFAULT_TYPE = "";
            public static final String DEFAULT_EXTRA = "";
            /**
             * Both enum defaults are the value-1 constants. Like the other defaults, they are
             * never filled in by the constructor.
             */
            public static final AppErrorSourceType DEFAULT_SOURCE = AppErrorSourceType.SOURCE_APP;
            public static final AppErrorViaType DEFAULT_VIA = AppErrorViaType.VIA_APP;
            public static final List<AppEventData> DEFAULT_EVENTS = Collections.emptyList();
            public static final List<AppErrorFrameData> DEFAULT_FRAMES = Collections.emptyList();

            @ProtoField(tag = 1, type = INT32)
            public final Integer count;

            @ProtoField(tag = 2, type = INT64)
            public final Long timestamp;

            @ProtoField(tag = 3, type = INT32)
            public final Integer code;

            @ProtoField(tag = 4, type = STRING)
            public final String message;

            @ProtoField(tag = 5, type = STRING)
            public final String functionName;

            @ProtoField(tag = 6, type = STRING)
            public final String fileName;

            @ProtoField(tag = 7, type = INT32)
            public final Integer lineNumber;

            @ProtoField(tag = 8, type = INT32)
            public final Integer columnNumber;

            @ProtoField(tag = 9, type = STRING)
            public final String className;

            @ProtoField(tag = 10, type = STRING)
            public final String stack;

            /**
             * type is a free-form String here, unlike AppEventData.type, which is an AppEventType
             * enum. The two are unrelated despite the shared name, and nothing checks this one
             * against a fixed set of values.
             */
            @ProtoField(tag = 11, type = STRING)
            public final String type;

            @ProtoField(tag = 12, type = STRING)
            public final String extra;

            @ProtoField(tag = 13, type = ENUM)
            public final AppErrorSourceType source;

            @ProtoField(tag = 14, type = ENUM)
            public final AppErrorViaType via;

            /**
             * Each event is an AppEventData that may carry click, network and log payloads.
             * Comparing or hashing two AppErrorData values can therefore walk every nested message
             * of every event.
             */
            @ProtoField(tag = 15, label = REPEATED)
            public final List<AppEventData> events;

            /**
             * Frames compare in list order, so the same frames in reverse order make two reports
             * unequal. Nothing checks that a frame matches the top-level functionName, fileName or
             * lineNumber.
             */
            @ProtoField(tag = 16, label = REPEATED)
            public final List<AppErrorFrameData> frames;

            /**
             * Scalars and enums are assigned by reference. Only events and frames take the
             * immutableCopyOf path.
             */
            private AppErrorData(Builder builder) {
                super(builder);
                this.count = builder.count;
                this.timestamp = builder.timestamp;
                this.code = builder.code;
                this.message = builder.message;
                this.functionName = builder.functionName;
                this.fileName = builder.fileName;
                this.lineNumber = builder.lineNumber;
                this.columnNumber = builder.columnNumber;
                this.className = builder.className;
                this.stack = builder.stack;
                this.type = builder.type;
                this.extra = builder.extra;
                this.source = builder.source;
                this.via = builder.via;
                this.events = immutableCopyOf(builder.events);
                this.frames = immutableCopyOf(builder.frames);
            }

            @Override
            public boolean equals(Object other) {
                if (other == this) return true;
                if (!(other instanceof AppErrorData)) return false;
                AppErrorData o = (AppErrorData) other;
                // Sixteen terms in declaration order. stack is compared in full, so two reports
                // with long, identical traces pay for a full string comparison before events and
                // frames are reached.
                return equals(count, o.count)
                        && equals(timestamp, o.timestamp)
                        && equals(code, o.code)
                        && equals(message, o.message)
                        && equals(functionName, o.functionName)
                        && equals(fileName, o.fileName)
                        && equals(lineNumber, o.lineNumber)
                        && equals(columnNumber, o.columnNumber)
                        && equals(className, o.className)
                        && equals(stack, o.stack)
                        && equals(type, o.type)
                        && equals(extra, o.extra)
                        && equals(source, o.source)
                        && equals(via, o.via)
                        && equals(events, o.events)
                        && equals(frames, o.frames);
            }

            @Override
            public int hashCode() {
                int result = hashCode;
                if (result == 0) {
                    result = count != null ? count.hashCode() : 0;
                    result = result * 37 + (timestamp != null ? timestamp.hashCode() : 0);
                    result = result * 37 + (code != null ? code.hashCode() : 0);
                    result = result * 37 + (message != null ? message.hashCode() : 0);
                    result = result * 37 + (functionName != null ? functionName.hashCode() : 0);
                    result = result * 37 + (fileName != null ? fileName.hashCode() : 0);
                    result = result * 37 + (lineNumber != null ? lineNumber.hashCode() : 0);
                    result = result * 37 + (columnNumber != null ? columnNumber.hashCode() : 0);
                    result = result * 37 + (className != null ? className.hashCode() : 0);
                    result = result * 37 + (stack != null ? stack.hashCode() : 0);
                    result = result * 37 + (type != null ? type.hashCode() : 0);
                    result = result * 37 + (extra != null ? extra.hashCode() : 0);
                    result = result * 37 + (source != null ? source.hashCode() : 0);
                    result = result * 37 + (via != null ? via.hashCode() : 0);
                    result = result * 37 + (events != null ? events.hashCode() : 1);
                    // With every field null, fourteen terms leave 0, events adds 1, and frames
                    // gives 1*37+1 = 38. An empty AppErrorData therefore hashes to 38, the same as
                    // an empty ClientBeaconBatch, which is allowed because equals never matches
                    // across types.
                    result = result * 37 + (frames != null ? frames.hashCode() : 1);
                    hashCode = result;
                }
                return result;
            }

            public static final class Builder extends Message.Builder<AppErrorData> {

                public Integer count;
                public Long timestamp;
                public Integer code;
                public String message;
                public String functionName;
                public String fileName;
                public Integer lineNumber;
                public Integer columnNumber;
                public String className;
                public String stack;
                public String type;
                public String extra;
                public AppErrorSourceType source;
                public AppErrorViaType via;
                public List<AppEventData> events;
                public List<AppErrorFrameData> frames;

                public Builder() {
                }

                /**
                 * A null message leaves every builder field null. The events and frames lists take
                 * the copyOf path like other list fields.
                 */
                public Builder(AppErrorData message) {
                    super(message);
                    if (message == null) return;
                    this.count = message.count;
                    this.timestamp = message.timestamp;
                    this.code = message.code;
                    // The parameter message shadows the builder's String field message. The
                    // right-hand side reads the parameter's field and this.message is the builder
                    // field. Renaming the parameter would be the only way to drop the qualifier.
                    this.message = message.message;
                    this.functionName = message.functionName;
                    this.fileName = message.fileName;
                    this.lineNumber = message.lineNumber;
                    this.columnNumber = message.columnNumber;
                    this.className = message.className;
                    this.stack = message.stack;
                    this.type = message.type;
                    this.extra = message.extra;
                    this.source = message.source;
                    this.via = message.via;
                    this.events = copyOf(message.events);
                    this.frames = copyOf(message.frames);
                }

                public Builder count(Integer count) {
                    this.count = count;
                    return this;
                }

                public Builder timestamp(Long timestamp) {
                    this.timestamp = timestamp;
                    return this;
                }

                public Builder code(Integer code) {
                    this.code = code;
                    return this;
                }

                public Builder message(String message) {
                    this.message = message;
                    return this;
                }

                public Builder functionName(String functionName) {
                    this.functionName = functionName;
                    return this;
                }

                public Builder fileName(String fileName) {
                    this.fileName = fileName;
                    return this;
                }

                public Builder lineNumber(Integer lineNumber) {
                    this.lineNumber = lineNumber;
                    return this;
                }

                public Builder columnNumber(Integer columnNumber) {
                    this.columnNumber = columnNumber;
                    return this;
                }

                public Builder className(String className) {
                    this.className = className;
                    return this;
                }

                public Builder stack(String stack) {
                    this.stack = stack;
                    return this;
                }

                public Builder type(String type) {
                    this.type = type;
                    return this;
                }

                public Builder extra(String extra) {
                    this.extra = extra;
                    return this;
                }

                public Builder source(AppErrorSourceType source) {
                    this.source = source;
                    return this;
                }

                public Builder via(AppErrorViaType via) {
                    this.via = via;
                    return this;
                }

                /**
                 * The list passes through checkForNulls. Direct assignment to the public field
                 * does not.
                 */
                public Builder events(List<AppEventData> events) {
                    this.events = checkForNulls(events);
                    return this;
                }

                public Builder frames(List<AppErrorFrameData> frames) {
                    this.frames = checkForNulls(frames);
                    return this;
                }

                @Override
                public AppErrorData build() {
                    return new AppErrorData(this);
                }
            }
        }

        /**
         * Holds lists of ClientBeaconRecord, and ClientBeaconRecord can hold an AppActionData.
         * equals and hashCode recurse through every level, so their cost grows with the whole
         * tree.
         */
        public static final class AppActionData extends Message {

            /**
             * Defaults for the scalar fields plus empty lists for all four repeated ones, none
             * applied by the constructor.
             */
            public static final Integer DEFAULT_DURATION = 0;
            /**
             * aborted null and aborted false are unequal, and because a false Boolean has a
             * non-zero hash they also hash differently. A reader that applies this default merges
             * the two cases.
             */
            public static final Boolean DEFAULT_ABORTED = false;
            public static final String DEFAULT_ACTION_NAME = "";
            public static final List<ClientBeaconRecord> DEFAULT_API_NETWORK_REQUESTS = Collections.emptyList();
            public static final List<ClientBeaconRecord> DEFAULT_API_UNFINISHED_REQUESTS = Collections.emptyList();
            public static final List<ApiCustomTimerData> DEFAULT_API_CUSTOM_TIMER_DATA = Collections.emptyList();
            public static final List<ApiCustomMetricData> DEFAULT_API_CUSTOM_METRIC_DATA = Collections.emptyList();

            @ProtoField(tag = 1, type = INT32)
            public final Integer duration;

            @ProtoField(tag = 2, type = BOOL)
            public final Boolean aborted;

            @ProtoField(tag = 3, type = STRING)
            public final String action_name;

            /**
             * Both request lists hold full ClientBeaconRecord values, so any beacon_type and
             * payload may appear in them. The code does not restrict either list to
             * network-request records.
             */
            @ProtoField(tag = 4, label = REPEATED)
            public final List<ClientBeaconRecord> api_network_requests;

            @ProtoField(tag = 5, label = REPEATED)
            public final List<ClientBeaconRecord> api_unfinished_requests;

            /**
             * The same ApiCustomTimerData type that ClientBeaconRecord holds singly, here as a
             * list. Nothing checks that timer_index values within it are distinct, so duplicates
             * are kept in their original order.
             */
            @ProtoField(tag = 6, label = REPEATED)
            public final List<ApiCustomTimerData> api_custom_timer_data;

            @ProtoField(tag = 7, label = REPEATED)
            public final List<ApiCustomMetricData> api_custom_metric_data;

            /**
             * The four list fields take immutableCopyOf, and duration, aborted and action_name are
             * assigned directly.
             */
            private AppActionData(Builder builder) {
                super(builder);
                this.duration = builder.duration;
                this.aborted = builder.aborted;
                this.action_name = builder.action_name;
                // The elements are ClientBeaconRecord messages that are already built, so any
                // nesting they carry is fixed before this AppActionData exists.
                this.api_network_requests = immutableCopyOf(builder.api_network_requests);
                this.api_unfinished_requests = immutableCopyOf(builder.api_unfinished_requests);
                this.api_custom_timer_data = immutableCopyOf(builder.api_custom_timer_data);
                this.api_custom_metric_data = immutableCopyOf(builder.api_custom_metric_data);
            }

            @Override
            public boolean equals(Object other) {
                if (other == this) return true;
                if (!(other instanceof AppActionData)) return false;
                AppActionData o = (AppActionData) other;
                return equals(duration, o.duration)
                        && equals(aborted, o.aborted)
                        && equals(action_name, o.action_name)
                        && equals(api_network_requests, o.api_network_requests)
                        && equals(api_unfinished_requests, o.api_unfinished_requests)
                        && equals(api_custom_timer_data, o.api_custom_timer_data)
                        && equals(api_custom_metric_data, o.api_custom_metric_data);
            }

            @Override
            public int hashCode() {
                int result = hashCode;
                if (result == 0) {
                    // Example with every field null: the scalars give 0, 0 and 0. The four null
                    // lists then give 0*37+1 = 1, then 1*37+1 = 38, then 38*37+1 = 1407, then
                    // 1407*37+1 = 52060. So an empty AppActionData hashes to 52060 and the cache
                    // holds.
                    result = duration != null ? duration.hashCode() : 0;
                    result = result * 37 + (aborted != null ? aborted.hashCode() : 0);
                    result = result * 37 + (action_name != null ? action_name.hashCode() : 0);
                    result = result * 37 + (api_network_requests != null ? api_network_requests.hashCode() : 1);
                    result = result * 37 + (api_unfinished_requests != null ? api_unfinished_requests.hashCode() : 1);
                    result = result * 37 + (api_custom_timer_data != null ? api_custom_timer_data.hashCode() : 1);
                    result = result * 37 + (api_custom_metric_data != null ? api_custom_metric_data.hashCode() : 1);
                    hashCode = result;
                }
                return result;
            }

            public static final class Builder extends Message.Builder<AppActionData> {

                public Integer duration;
                public Boolean aborted;
                public String action_name;
                public List<ClientBeaconRecord> api_network_requests;
                public List<ClientBeaconRecord> api_unfinished_requests;
                public List<ApiCustomTimerData> api_custom_timer_data;
                public List<ApiCustomMetricData> api_custom_metric_data;

                public Builder() {
                }

                /**
                 * A null message gives an empty builder. The lists take copyOf, and the scalars
                 * take plain assignment.
                 */
                public Builder(AppActionData message) {
                    super(message);
                    if (message == null) return;
                    this.duration = message.duration;
                    this.aborted = message.aborted;
                    this.action_name = message.action_name;
                    this.api_network_requests = copyOf(message.api_network_requests);
                    this.api_unfinished_requests = copyOf(message.api_unfinished_requests);
                    this.api_custom_timer_data = copyOf(message.api_custom_timer_data);
                    this.api_custom_metric_data = copyOf(message.api_custom_metric_data);
                }

                public Builder duration(Integer duration) {
                    this.duration = duration;
                    return this;
                }

                public Builder aborted(Boolean aborted) {
                    this.aborted = aborted;
                    return this;
                }

                public Builder action_name(String action_name) {
                    this.action_name = action_name;
                    return this;
                }

                /**
                 * The list passes through checkForNulls. Direct assignment to the public field
                 * does not.
                 */
                public Builder api_network_requests(List<ClientBeaconRecord> api_network_requests) {
                    this.api_network_requests = checkForNulls(api_network_requests);
                    return this;
                }

                public Builder api_unfinished_requests(List<ClientBeaconRecord> api_unfinished_requests) {
                    this.api_unfinished_requests = checkForNulls(api_unfinished_requests);
                    return this;
                }

                public Builder api_custom_timer_data(List<ApiCustomTimerData> api_custom_timer_data) {
                    this.api_custom_timer_data = checkForNulls(api_custom_timer_data);
                    return this;
                }

                public Builder api_custom_metric_data(List<ApiCustomMetricData> api_custom_metric_data) {
                    this.api_custom_metric_data = checkForNulls(api_custom_metric_data);
                    return this;
                }

                @Override
                public AppActionData build() {
                    return new AppActionData(this);
                }
            }
        }
    }

    /**
     * Session totals. Nothing checks that end_time is at least start_time or that the totals are
     * non-negative. The request count is Integer, while the duration total is Long.
     */
    public static final class SessionInfo extends Message {

        public static final String DEFAULT_ID = "";
        /**
         * start_time and end_time default to 0 only for readers that apply these constants. The
         * message itself keeps null.
         */
        public static final Long DEFAULT_START_TIME = 0L;
        public static final Long DEFAULT_END_TIME = 0L;
        /**
         * The count default is an Integer and the duration default is a Long, matching the INT32
         * and INT64 field types.
         */
        public static final Integer DEFAULT_NETWORK_REQUEST_COUNT_TOTAL = 0;
        public static final Long DEFAULT_NETWORK_REQUEST_DURATION_TOTAL = 0L;

        @ProtoField(tag = 1, type = STRING)
        public final String id;

        @ProtoField(tag = 2, type = INT64)
        public final Long start_time;

        @ProtoField(tag = 3, type = INT64)
        public final Long end_time;

        @ProtoField(tag = 4, type = INT32)
        public final Integer network_request_count_total;

        @ProtoField(tag = 5, type = INT64)
        public final Long network_request_duration_total;

        private SessionInfo(Builder builder) {
            super(builder);
            this.id = builder.id;
            this.start_time = builder.start_time;
            this.end_time = builder.end_time;
            this.network_request_count_total = builder.network_request_count_total;
            this.network_request_duration_total = builder.network_request_duration_total;
        }

        @Override
        public boolean equals(Object other) {
            if (other == this) return true;
            if (!(other instanceof SessionInfo)) return false;
            SessionInfo o = (SessionInfo) other;
            // A session compares by value, not by identity. Two batches built with separate
            // SessionInfo objects whose fields are equal still match in their session term.
            return equals(id, o.id)
                && equals(start_time, o.start_time)
                && equals(end_time, o.end_time)
                && equals(network_request_count_total, o.network_request_count_total)
                && equals(network_request_duration_total, o.network_request_duration_total);
        }

        @Override
        public int hashCode() {
            int result = hashCode;
            if (result == 0) {
                // Each step multiplies by 37 and adds the next field's hash, and the int wraps
                // silently on overflow. Example with id null, start_time 1, end_time 2, count 3
                // and duration 4: 0, then 0*37+1 = 1, then 1*37+2 = 39, then 39*37+3 = 1446, then
                // 1446*37+4 = 53506. Long.hashCode and Integer.hashCode return the value itself
                // for small positive numbers.
                result = id != null ? id.hashCode() : 0;
                result = result * 37 + (start_time != null ? start_time.hashCode() : 0);
                result = result * 37 + (end_time != null ? end_time.hashCode() : 0);
                result = result * 37 + (network_request_count_total != null ? network_request_count_total.hashCode() : 0);
                result = result * 37 + (network_request_duration_total != null ? network_request_duration_total.hashCode() : 0);
                hashCode = result;
            }
            return result;
        }

        public static final class Builder extends Message.Builder<SessionInfo> {

            public String id;
            public Long start_time;
            public Long end_time;
            public Integer network_request_count_total;
            public Long network_request_duration_total;

            public Builder() {
            }

            public Builder(SessionInfo message) {
                super(message);
                if (message == null) return;
                this.id = message.id;
                this.start_time = message.start_time;
                this.end_time = message.end_time;
                this.network_request_count_total = message.network_request_count_total;
                this.network_request_duration_total = message.network_request_duration_total;
            }

            public Builder id(String id) {
                this.id = id;
                return this;
            }

            public Builder start_time(Long start_time) {
                this.start_time = start_time;
                return this;
            }

            public Builder end_time(Long end_time) {
                this.end_time = end_time;
                return this;
            }

            public Builder network_request_count_total(Integer network_request_count_total) {
                this.network_request_count_total = network_request_count_total;
                return this;
            }

            public Builder network_request_duration_total(Long network_request_duration_total) {
                this.network_request_duration_total = network_request_duration_total;
                return this;
            }

            @Override
            public SessionInfo build() {
                // Ends the chain for a SessionInfo. The result is passed to
                // ClientBeaconBatch.Builder.session(), which in this file is the only place that
                // takes a SessionInfo.
                return new SessionInfo(this);
            }
        }
    }

}
