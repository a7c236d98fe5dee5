package com.belteZa.stub.server;

import java.util.Map;

/** The services of the parent's home (menus, the child's records, the personal centre) of the school server stand-in (stubs/server). */
final class HomeServices {
    private HomeServices() {}

    static void register(Store st, Map<String, SchoolServer.Service> parent) {
    }
}
