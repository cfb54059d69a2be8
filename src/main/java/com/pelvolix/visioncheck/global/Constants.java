package com.pelvolix.visioncheck.global;

import java.util.UUID;

public class Constants {
    /**
     * The PD result server. The system property visioncheck.server changes it; by default it is
     * this machine, where stubs/PdResultServer.java stands in for the real server.
     */
    public static final String SERVER_BASE_URL =
            System.getProperty("visioncheck.server", "http://localhost:8186");
    public static final String UrluploadPdResult = SERVER_BASE_URL + "/pd/result";

    /**
     * The remote's characteristic: button notifications arrive on it and commands are written to
     * it. It belongs to SingletonDataHolder.serviceUuid[0].
     */
    public static final UUID char1Uuid = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
}
