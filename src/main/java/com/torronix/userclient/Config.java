package com.torronix.userclient;

import java.io.File;

import org.ini4j.Wini;

public class Config {
    public String dbLoc;
    public String dbName;
    public String dbUser;
    public String dbPassword;
    public String brokers;

    public Config(String iniFileLoc) throws Exception {
        // TODO: Reads from the ini file and stores the options into variables.
        // Needs to throw an error if some option is not present
        Wini ini = new Wini(new File(iniFileLoc));
        // Missing keys come back as null rather than failing; the asserts below only check them
        // when the JVM runs with assertions enabled, and brokers is never checked at all.
        dbLoc = ini.get("common", "dbloc", String.class);
        dbName = ini.get("common", "dbname", String.class);
        dbUser = ini.get("common", "dbuser", String.class);
        dbPassword = ini.get("common", "dbpass", String.class);
        brokers = ini.get("flink", "brokers", String.class);
        assert dbLoc != null;
        assert dbName != null;
        assert dbUser != null;
        assert dbPassword != null;
    }
}
