package com.belteZa.stub.server;

import java.util.Map;

/** The watch's settings, remote commands, web pages and payment services of the school server stand-in (stubs/server). */
final class WatchServices {
    private WatchServices() {}

    static void register(Store st, Map<String, SchoolServer.Service> parent) {
    }
}
