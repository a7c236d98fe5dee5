package com.belteZa.stub.server;

import java.util.Map;

/** The message services of parents and teachers (notices, homework, reviews, leave requests, messages to and from teachers) of the school server stand-in (stubs/server). */
final class MessageServices {
    private MessageServices() {}

    static void register(Store st, Map<String, SchoolServer.Service> parent, Map<String, SchoolServer.Service> teacher) {
    }
}
