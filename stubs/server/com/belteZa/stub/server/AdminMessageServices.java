package com.belteZa.stub.server;

import java.util.Map;

/** The school admin's message services (school, class and teacher notices) and school attendance of the school server stand-in (stubs/server). */
final class AdminMessageServices {
    private AdminMessageServices() {}

    static void register(Store st, Map<String, SchoolServer.Service> teacher) {
    }
}
