package org.miteto.graphdb.configuration;

import org.miteto.diskstorage.configuration.ConfigOption;
import org.miteto.diskstorage.configuration.Configuration;

public class GraphDatabaseConfiguration {

    /**
     * A vertex with at least this many edges read in one query is a super node.
     */
    public static final ConfigOption<Integer> SUPPRNODE_EDGE_THRESHOLD = new ConfigOption<>("supernode-edge-threshold", 10000);

    /**
     * Start time of an OLAP job, epoch milliseconds.
     */
    public static final ConfigOption<Long> JOB_START_TIME = new ConfigOption<>("job-start-time", null);

    /**
     * One configuration for the whole process, so a set here affects every graph and query.
     */
    private static final Configuration CONF = new Configuration();

    public static Configuration getConf() {
        return CONF;
    }
}
