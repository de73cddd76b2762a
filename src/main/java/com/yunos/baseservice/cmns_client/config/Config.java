package com.yunos.baseservice.cmns_client.config;

/** Settings of the push client. */
public class Config {
    /** Host of the push address lookup (asked on port 80); the manifest meta-data "test_ip" overrides it. */
    public static String HostName = System.getProperty("Config.HostName", "push-guide.example");
}
