package com.belteZa.stub.server;

import java.util.Map;

/** The position services (the watch's fix, tracks, position settings) of the school server stand-in (stubs/server). */
final class PositionServices {
    private PositionServices() {}

    static void register(Store st, Map<String, SchoolServer.Service> parent, Map<String, SchoolServer.Service> teacher) {
    }
}
