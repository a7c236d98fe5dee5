package com.belteZa.stub.server;

import java.util.Map;

/** The school admin's manage-centre services (grades, courses, classes, teachers, Wi-Fi, watch settings) of the school server stand-in (stubs/server). */
final class ManageServices {
    private ManageServices() {}

    static void register(Store st, Map<String, SchoolServer.Service> teacher) {
    }
}
