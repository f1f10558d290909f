/*
 * Packs a map of collected metric records into one protobuf ClientBeaconBatch and returns its
 * bytes. serialize fills the batch-level device and configuration fields from the shared MPConfig
 * and MPDemographics instances and attaches the current MPSession through serializeSession. It
 * then builds one protobuf record per MPBatchRecord, converting each timer through
 * serializeTimerData. Timer histograms are packed into a compact byte form by
 * histogramIntArrayToBinary, and binaryHistogramToIntArray turns such bytes back into a 122-bucket
 * int array.
 */
package com.dalnonex.mpulse.android.collection;

import com.dalnonex.mpulse.android.MPLog;
import com.dalnonex.mpulse.android.config.MPConfig;
import com.dalnonex.mpulse.android.demographics.MPDemographics;
import com.dalnonex.mpulse.android.session.MPSession;
import com.squareup.wire.ByteString;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class is responsible for batching of collected metrics.
 */

public class MPBatch
{

    // Constants
    private static final String LOG_TAG = "MPBatch";
    /**
     * Written as beacon_type on every record, whatever kind of data the record holds.
     */
    private static final String BEACON_TYPE = "Android";


    // Instance variables
    private Map<String, MPBatchRecord> _records;
    

    /**
     * Initialize with the given records.
     */

    public MPBatch(Map<String, MPBatchRecord> records)
    {
        super();

        // The map is kept by reference, not copied, so changes made to it before serialize show up
        // in the output. Only its values are sent, never its keys, and an empty map gives a batch
        // with no records.
        _records = records;
    }


    /**
     * Serialize the batch and its records into the protobuf byte stream data
     */

    public byte[] serialize() throws Exception
    {
            // Get the configuration and demographic information
            // needed for the batch
    
        ClientBeaconBatch.Builder protobufBatchBuilder = new ClientBeaconBatch.Builder();
        // Configuration and device data are read when serialize runs, not when the batch is
        // constructed.
        MPConfig config = MPConfig.sharedInstance();
        
        protobufBatchBuilder.boomerang_version = "0.9.1345648489";
        protobufBatchBuilder.api_key = config.getAPIKey();
        
        MPDemographics demographics = MPDemographics.sharedInstance();
        
        protobufBatchBuilder.manufacturer = demographics.getDeviceManufacturer();
        protobufBatchBuilder.device = demographics.getDeviceModel();
        protobufBatchBuilder.type = demographics.getDeviceType();
        protobufBatchBuilder.os = demographics.getOSVersion();
        
        String carrierName = demographics.getCarrierName();
        
        // isp is set only for a non-null carrier name; otherwise the builder field keeps its
        // default.
        if(carrierName != null)
        {
            protobufBatchBuilder.isp = carrierName;
        }
        
        protobufBatchBuilder.connection_type = demographics.getConnectionType();
        protobufBatchBuilder.site_version = demographics.getApplicationVersion();
        
        float latitude = demographics.getLatitude();
        float longitude = demographics.getLongitude();
        
        // Both coordinates must be non-zero, because 0.0f is treated as "no location". A fix with
        // latitude 12.5 and longitude 0.0 therefore sends neither value.
        if(latitude != 0.0f && longitude != 0.0f)
        {
            protobufBatchBuilder.latitude = latitude;
            protobufBatchBuilder.longitude = longitude;
        }
        
            // Serialize the session (if one exists)
        
        ClientBeaconBatch.SessionInfo protobufSession = serializeSession();
        // Null when no session is active, which leaves the session field unset.
        protobufBatchBuilder.session = protobufSession;
        
            // Serialize the individual records (if any) and add them to the batch
        
        List<ClientBeaconBatch.ClientBeaconBatchRecord> protobufRecords =
            new ArrayList<ClientBeaconBatch.ClientBeaconBatchRecord>();
        
        // Builds one protobuf record per map value, in the map's iteration order.
        for(MPBatchRecord record : _records.values())
        {
            ClientBeaconBatch.ClientBeaconBatchRecord.Builder protobufRecordBuilder =
                new ClientBeaconBatch.ClientBeaconBatchRecord.Builder();
            
            protobufRecordBuilder.timestamp = record.getTimestamp();
            
            // Zero is treated as "no error" and omitted; any other code is narrowed to int by the
            // cast.
            if(record.getNetworkErrorCode() != 0)
            {
                protobufRecordBuilder.network_error_code = (int)record.getNetworkErrorCode();
            }
            
            protobufRecordBuilder.ab_test = record.getAbTest();
            protobufRecordBuilder.page_group = record.getPageGroup();
            protobufRecordBuilder.url = record.getUrl();
            protobufRecordBuilder.custom_dimensions = record.getCustomDimensions();
            protobufRecordBuilder.beacon_type = BEACON_TYPE;
            
                // Copy over the various network timers. The request duration
                // timer is used as the marker to determine whether any of the
                // network timers exist.
            
            if(record.getNetworkRequestTimer() != null)
            {
                // The DNS, TCP, SSL, first-byte and last-byte timers are read only inside this
                // branch. A record that has any of them but no request timer sends none of them.
                ClientBeaconBatch.ClientBeaconBatchRecord.NetworkTimers.Builder protobufNetworkTimersBuilder =
                    new ClientBeaconBatch.ClientBeaconBatchRecord.NetworkTimers.Builder();
                
                ClientBeaconBatch.ClientBeaconBatchRecord.TimerData protobufRequestDurationTimerData =
                    serializeTimerData(record.getNetworkRequestTimer());
                
                protobufNetworkTimersBuilder.request_duration_timer = protobufRequestDurationTimerData;
                
                if(record.getDnsTimer() != null)
                {
                    ClientBeaconBatch.ClientBeaconBatchRecord.TimerData protobufDNSTimerData =
                        serializeTimerData(record.getDnsTimer());
                    
                    protobufNetworkTimersBuilder.dns_timer = protobufDNSTimerData;
                }
                
                if(record.getTcpHandshakeTimer() != null)
                {
                    ClientBeaconBatch.ClientBeaconBatchRecord.TimerData protobufTCPTimerData =
                        serializeTimerData(record.getTcpHandshakeTimer());
                    
                    protobufNetworkTimersBuilder.tcp_timer = protobufTCPTimerData;
                }
                
                if(record.getSslHandshakeTimer() != null)
                {
                    ClientBeaconBatch.ClientBeaconBatchRecord.TimerData protobufSSLTimerData =
                    serializeTimerData(record.getSslHandshakeTimer());
                    
                    protobufNetworkTimersBuilder.ssl_timer = protobufSSLTimerData;
                }
                
                if(record.getTimeToFirstByteTimer() != null)
                {
                    ClientBeaconBatch.ClientBeaconBatchRecord.TimerData protobufTTFBTimerData =
                    serializeTimerData(record.getTimeToFirstByteTimer());
                    
                    protobufNetworkTimersBuilder.time_to_first_byte_timer = protobufTTFBTimerData;
                }
                
                if(record.getTimeToLastByteTimer() != null)
                {
                    ClientBeaconBatch.ClientBeaconBatchRecord.TimerData protobufTTLBTimerData =
                    serializeTimerData(record.getTimeToLastByteTimer());
                    
                    protobufNetworkTimersBuilder.time_to_last_byte_timer = protobufTTLBTimerData;
                }
                
                protobufRecordBuilder.network_timers = protobufNetworkTimersBuilder.build();
            }
            
                // Copy over any custom timers
            
            if(record.hasCustomTimers())
            {
                // The protobuf list keeps the record's timer order, so timer i in the record
                // becomes entry i here.
                List<MPTimerData> customTimers = record.getCustomTimers();
                List<ClientBeaconBatch.ClientBeaconBatchRecord.TimerData> protobufCustomTimers =
                    new ArrayList<ClientBeaconBatch.ClientBeaconBatchRecord.TimerData>();
                
                for(int i = 0; i < customTimers.size(); i++)
                {
                    MPTimerData timerData = customTimers.get(i);
                    
                    ClientBeaconBatch.ClientBeaconBatchRecord.TimerData protobufTimerData =
                        serializeTimerData(timerData);
                    
                    protobufCustomTimers.add(protobufTimerData);
                }
                
                protobufRecordBuilder.custom_timers = protobufCustomTimers;
            }
            
                // Copy over any custom metrics, converting each from
                // integer to long.
            
            if(record.hasCustomMetrics())
            {
                List<Integer> customMetrics = record.getCustomMetrics();
                List<Long> protobufCustomMetrics = new ArrayList<Long>();
                
                for(int i = 0; i < customMetrics.size(); i++)
                {
                    Long metricValue = new Long(customMetrics.get(i));
                    
                    protobufCustomMetrics.add(metricValue);
                }
                
                protobufRecordBuilder.custom_metrics = protobufCustomMetrics;
            }
            
                // Update the record totals
            
            protobufRecordBuilder.beacon_total = record.getTotalBeacons();
            protobufRecordBuilder.crashes_total = record.getTotalCrashes();
            protobufRecordBuilder.installs_total = record.getTotalInstalls();
            
                // The record is complete
            
            protobufRecords.add(protobufRecordBuilder.build());
        }
        
            // The records are now completed
    
        protobufBatchBuilder.records = protobufRecords;
    
            // Build the batch, then serialize it and return the data
        
        ClientBeaconBatch protobufBatch = protobufBatchBuilder.build();
    
        // Exceptions from the shared instances, the builders or the encoding are not caught here;
        // they reach the caller through the throws clause.
        return(protobufBatch.toByteArray());
    }


    /**
     * Serialize the session information for the batch
     */

    private ClientBeaconBatch.SessionInfo serializeSession()
    {
        // Returns null rather than an empty SessionInfo when the session has no ID or has not
        // started; either condition alone is enough. The debug line logs both values so the log
        // shows which case applied.
        MPSession session = MPSession.sharedInstance();
        
        if(session.getID() == null || !session.isStarted())
        {
            MPLog.debug(
                LOG_TAG,
                "No session (ID: " +
                    session.getID() + ", started: " +
                    session.isStarted() + ")");
            
            return(null);
        }
        
        MPLog.debug(
            LOG_TAG,
            "Serializing session (ID: " +
                session.getID() + ", started: " +
                session.isStarted() + ")");
        
        ClientBeaconBatch.SessionInfo.Builder protobufSessionBuilder = new ClientBeaconBatch.SessionInfo.Builder();
            
            // Copy over the interesting information
        
        protobufSessionBuilder.id = session.getID();
        // The start comes from the session's start time and the end from its last beacon time,
        // both as getTime() values, so the span covers the session up to its latest beacon.
        protobufSessionBuilder.start_time = session.getStartTime().getTime();
        protobufSessionBuilder.end_time = session.getLastBeaconTime().getTime();
        protobufSessionBuilder.network_request_count_total = session.getTotalNetworkRequestCount();
        // The duration total is narrowed to long by the cast.
        protobufSessionBuilder.network_request_duration_total = (long)session.getTotalNetworkRequestDuration();
    
        return(protobufSessionBuilder.build());
    }


    /**
     * Serialize the native timer data object into a protobuf timer data object
     */

    private ClientBeaconBatch.ClientBeaconBatchRecord.TimerData serializeTimerData(
        MPTimerData localTimerData)
    {
        ClientBeaconBatch.ClientBeaconBatchRecord.TimerData.Builder protobufTimerDataBuilder =
            new ClientBeaconBatch.ClientBeaconBatchRecord.TimerData.Builder();
        
        // Delegates to the builder overload so field copying lives in one place; the builder is
        // built only after it is filled.
        serializeTimerData(localTimerData, protobufTimerDataBuilder);
        
        return(protobufTimerDataBuilder.build());
    }


    /**
     * Serialize the native timer data object into a protobuf timer data object
     */

    private void serializeTimerData(
        MPTimerData localTimerData,
        ClientBeaconBatch.ClientBeaconBatchRecord.TimerData.Builder protobufTimerDataBuilder)
    {
        // The count goes to total, and min, max, sum and sum of squares are copied unchanged.
        // Count, sum and sum of squares are enough to derive a mean and a variance without the raw
        // samples.
        protobufTimerDataBuilder.total(localTimerData.getCount());
        protobufTimerDataBuilder.min(localTimerData.getMin());
        protobufTimerDataBuilder.max(localTimerData.getMax());
        protobufTimerDataBuilder.sum(localTimerData.getSum());
        protobufTimerDataBuilder.sum_sq(localTimerData.getSumOfSquares());
        
        if(localTimerData.hasHistogram())
        {
            int[] histogram = localTimerData.getHistogramArray();
            // Format 1 is always used here, so bucket counts above 65535 are capped. The capped
            // value is also written back into the array that getHistogramArray returned.
            byte histogramArrayBinary[] = histogramIntArrayToBinary(histogram, (byte)1);
                
            protobufTimerDataBuilder.histogram(ByteString.of(histogramArrayBinary));
        }
    }

    /**
    * Convert a histogram integer array into its compact binary form.
    * Format 0: one 5-byte slot per bucket, [offset][4-byte value].
    * Format 1: sparse [offset][2-byte value] entries, values capped at 65535.
    * Format 2: sparse [offset][4-byte value] entries, the second byte marking the format.
    * Formats 1 and 2 return null for an all-zero histogram.
    */
    public static final byte[] histogramIntArrayToBinary(int[] serializable, byte format)
    {
        // index_out is the write position, index_out_prev is where the most recent offset byte
        // slot sits, idx_prev is the last non-zero bucket, and index walks the input.
        byte out[] = null;
        int index = 0;
        int index_out = 0;
        int index_out_prev = 0;
        int idx_prev = 0;
        int i;
        
        switch(format)
        {
            // Every bucket takes a five-byte slot starting at 5*i, zero or not, so bucket i's
            // value lands big-endian in bytes 5i+1 to 5i+4. The offset bytes written along the way
            // do not move the values. Example: {3, 0, 4} gives 15 bytes, with 3 in bytes 1-4,
            // zeros in 6-9 and 4 in 11-14.
            case 0: {
                // one 5-byte slot per bucket
                out = new byte[serializable.length * 5];
                
                // "sparse" array
                for(index = 0; index < serializable.length; ++index)
                {
                    if(serializable[index] == 0)
                    {
                        index_out += 5;
                        continue;
                    }
                    
                    out[index_out_prev] = (byte)(index - idx_prev);
                    index_out_prev = index_out++;
                    out[index_out++] = (byte)((serializable[index]) >> 24);
                    out[index_out++] = (byte)((serializable[index]) >> 16);
                    out[index_out++] = (byte)((serializable[index]) >> 8);
                    out[index_out++] = (byte)(serializable[index]);
                    idx_prev = index;
                }
                
                // last one
                out[index_out_prev] = (byte)0xff;
                
                // first byte holds the index of the first non-zero bucket
                for(i = 0; i < serializable.length; i++)
                {
                    // Overwrites byte 0 with the first non-zero bucket index, replacing whatever
                    // the loop left there; with all zeros it stays 0. The high bit is then cleared
                    // so binaryHistogramToIntArray takes its raw branch.
                    if(serializable[i] != 0)
                    {
                        out[0] = (byte) i;
                        break;
                    }
                }
                
                // clear the high bit of [0]
                out[0] = (byte) (out[0] & 0x007f);
                
                break;
            }
                
            // Byte 0 holds the first non-zero bucket index with its high bit set. Each non-zero
            // value follows as two big-endian bytes, preceded by the gap to the next non-zero
            // bucket, and 0 stands before the last value. Example: {0, 0, 5, 0, 70000} gives
            // [0x82, 2, 0x00, 0x05, 0, 0xFF, 0xFF], with 70000 capped to 65535.
            case 1: {
                // 2 bytes per value plus 1 offset byte, and 1 leading byte
                out = new byte[serializable.length * 3 + 1];
                idx_prev = 0;
                // Reserves byte 0. The first non-zero bucket fills it with its own index, since
                // index_out_prev and idx_prev both start at 0.
                index_out++;
                
                // sparse array
                for(index = 0; index < serializable.length; ++index)
                {
                    if(serializable[index] == 0)
                    {
                        continue;
                    }
                    
                    if(serializable[index] > 65535)
                    {
                        MPLog.debug(LOG_TAG,
                                    "Detected histogram element value overflow > 64k. Capping the value at 64k.");
                        // The cap is stored back into the caller's array, not only into the
                        // output.
                        serializable[index] = 65535;
                    }
                    
                    // Fills the slot reserved before the previous value with the distance from
                    // that bucket to this one, then reserves a new slot in front of this value.
                    out[index_out_prev] = (byte)(index - idx_prev);
                    // offset
                    index_out_prev = index_out++;
                    out[index_out++] = (byte)(serializable[index] >> 8);
                    out[index_out++] = (byte)serializable[index];
                    // data
                    idx_prev = index;
                }
                
                // empty histogram
                if(index_out == 1)
                    return null;
                
                // sentinel
                out[index_out_prev] = (byte)0x00;
                
                // set the high bit of [0] to mark the compact format
                out[0] = (byte) (out[0] | 0x0080);
                
                break;
            }
                
            // Uses the same scheme as format 1, but with four-byte values, no cap, and a two-byte
            // header. Example: {0, 300} gives [0x81, 0x81, 0, 0, 0, 0x01, 0x2C]: first index 1
            // with the high bit in byte 0, the marker in byte 1, the sentinel gap 0, then 300.
            case 2: {
                // 4 bytes per value plus 1 offset byte, and 2 leading bytes
                out = new byte[serializable.length * 5 + 2];
                idx_prev = 0;
                index_out++;
                index_out++;
                
                // sparse array
                for(index = 0; index < serializable.length; ++index)
                {
                    if(serializable[index] == 0)
                    {
                        continue;
                    }
                    
                    out[index_out_prev] = (byte)(index - idx_prev);
                    // offset
                    index_out_prev = index_out++;
                    out[index_out++] = (byte)((serializable[index]) >> 24);
                    out[index_out++] = (byte)((serializable[index]) >> 16);
                    out[index_out++] = (byte)((serializable[index]) >> 8);
                    out[index_out++] = (byte)(serializable[index]);
                    // data
                    idx_prev = index;
                }
                
                // empty histogram
                if(index_out == 2)
                    return null;
                
                // sentinel
                out[index_out_prev] = (byte)0x00;
                
                // set the high bit of [0] to mark the compact format, [1] holds the format marker
                out[0] = (byte) (out[0] | 0x0080);
                // The loop never writes byte 1, so it is exactly 0x81, and the decoder reads its
                // low bits, 1, as the four-byte value form.
                out[1] = (byte) (out[1] | 0x0081);
                
                break;
            }
        }
        
        // truncate to the used length
        byte[] exactLenOut = new byte[index_out];
        // Formats 1 and 2 usually fill less than the worst-case allocation, and copying index_out
        // bytes drops the unused tail. For format 0, index_out already equals the full length.
        System.arraycopy(out, 0, exactLenOut, 0, index_out);
        
        return exactLenOut;
    }
    
    /**
     * Convert a binary histogram back into an int array of 122 buckets.
     */
    public static final int[] binaryHistogramToIntArray(byte[] binaryHistogram)
    {
        // Null in gives null out. Otherwise the result always has 122 buckets, whatever length the
        // encoder was given, and buckets the data does not mention stay 0.
        if(binaryHistogram == null)
            return null;
        
        // convert binary data to mphist int array, 122 elements
        int[] histogramIntArrayFromBinary =
            new int[122];
        
        // index is the bucket being written, index_binary is the read position, offset_inner is
        // the running target bucket, and offset_data selects the value width.
        int index = 0;
        int index_binary = 0;
        int offset_inner = 0;
        int offset_data = 0;
        
        // high bit set: compact format
        if((binaryHistogram[index_binary] & 0x0080) == 0x0080)
        {
            // low bits of the first byte hold the first index
            index = binaryHistogram[index_binary++] & 0x007f;
            
            // optional format marker
            if((binaryHistogram[index_binary] & 0x0080) == 0x0080)
            {
                // Low bits of 1, as written by format 2, select four-byte values. Without a
                // marker, offset_data stays 0 and two-byte values are read.
                offset_data = binaryHistogram[index_binary] & 0x007f;
                
                ++index_binary;
            }
            
            // offset_inner runs ahead of index: each entry adds the gap read before its value,
            // which gives the bucket for the next value.
            offset_inner = index;
            
            switch(offset_data)
            {
                // Decoding [0x82, 2, 0x00, 0x05, 0, 0xFF, 0xFF]: index starts at 2, the gap 2
                // moves offset_inner to 4, and bucket 2 gets 5. The gap 0 then keeps it at 4, and
                // bucket 4 gets 65535. The loop ends once all seven bytes are read.
                case 0:
                    // 2-byte values
                    do
                    {
                        // offset
                        offset_inner += binaryHistogram[index_binary++] & 0x007f;
                        // data
                        histogramIntArrayFromBinary[index++] = (int)(((binaryHistogram[index_binary++] & 0x00ff) << 8 |
                                                                      binaryHistogram[index_binary++] & 0x00ff) &
                                                                     0xffff);
                        // The value was stored at the current index; index then jumps to the
                        // bucket named by the gap, which overrides the increment in the store.
                        index = offset_inner;
                    }
                    while(index_binary < binaryHistogram.length);
                    
                    break;
                    
                case 1:
                    // 4-byte values
                    do
                    {
                        offset_inner += binaryHistogram[index_binary++] & 0x007f;
                        // The top byte is not masked, but the 24-bit shift pushes its sign
                        // extension out of the int, so the full 32-bit value is rebuilt.
                        histogramIntArrayFromBinary[index++] = (int)(binaryHistogram[index_binary++] << 24 |
                                                                     (binaryHistogram[index_binary++] & 0x00ff) << 16 |
                                                                    (binaryHistogram[index_binary++] & 0x00ff) << 8 |
                                                                     binaryHistogram[index_binary++] & 0x00ff);
                        index = offset_inner;
                    }
                    while(index_binary < binaryHistogram.length);
                    
                    break;
            }
        }
        else
        { // direct raw format
            // Each five-byte slot maps to the next bucket in turn: the leading offset byte is
            // skipped and the four bytes after it form the value. Format 0 output for {3, 0, 4}
            // therefore decodes back to 3, 0, 4 in buckets 0 to 2.
            do
            {
                // skip the offset byte
                index_binary++;
                histogramIntArrayFromBinary[index++] = (int)(binaryHistogram[index_binary++] << 24 |
                                                             (binaryHistogram[index_binary++] & 0x00ff) << 16 |
                                                             (binaryHistogram[index_binary++] & 0x00ff) << 8 |
                                                             binaryHistogram[index_binary++] & 0x00ff);
            }
            while(index_binary < binaryHistogram.length);
        }
        
        return histogramIntArrayFromBinary;
    }

}
