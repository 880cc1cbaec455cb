package com.aivhub.data.dao;

import java.util.concurrent.ThreadPoolExecutor;

import org.apache.spark.sql.SparkSession;

/**
 * Process-wide state that the services create lazily on first use: the pool that runs the sources
 * of a request, and the local Spark session.
 */
public class GlobalVar {
    /**
     * Null until first use, then shared by every request in the process.
     */
    public static ThreadPoolExecutor pool;
    public static SparkSession spark;
}
