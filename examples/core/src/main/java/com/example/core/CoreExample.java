package com.example.core;

import com.dalnonex.mpulse.core.MPulse;
import com.dalnonex.mpulse.stubs.CollectorStub;


/**
 * Starts the core library against the stand-in service, sends a dimension, a timer, a metric and
 * an action, shuts down, and prints what the stand-in received.
 */
public class CoreExample {
    public static void main(String[] args) throws Exception {
        CollectorStub collector = new CollectorStub(0, CoreExample.class.getResourceAsStream("/sites.json"));

        MPulse mpulse = MPulse.initializeWithAPIKey("EXAMPLE-KEY", collector.configURL(), null);
        mpulse.setDimension("Plan", "Gold");
        mpulse.sendTimer("Checkout", 420);
        mpulse.sendMetric("Orders", 1);
        Thread.sleep(1000);   // the config arrives in the background; the beacons above wait for it
        mpulse.startAction("Pay");
        mpulse.sendMetric("Orders", 2);
        Thread.sleep(100);
        mpulse.stopAction();
        collector.awaitRecords(3, 15000);
        MPulse.shutdown();

        System.out.println("The stand-in received " + collector.records().size() + " record(s) in "
                + collector.batches().size() + " batch(es).");
        collector.stop();
    }
}
