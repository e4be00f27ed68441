/*
 * Decides by name alone whether a host belongs to a fixed set of exact host names or ends with one
 * of three domain suffixes.
 */
package com.torbetix.was.mvsa.smartendpointclient.proxy.embedded;

import java.util.HashSet;
import java.util.Set;

final class HostFilterer {

    /**
     * Entries under googleapis.com and googleusercontent.com match none of the suffix checks, so
     * only this set catches them.
     */
    private static final Set<String> hostsToFilterFor = new HashSet<>();

    static {
        hostsToFilterFor.add("google.com");
        hostsToFilterFor.add("apis.google.com");
        hostsToFilterFor.add("fonts.gstatic.com");
        hostsToFilterFor.add("adservice.google.com");
        hostsToFilterFor.add("ogs.google.com");
        hostsToFilterFor.add("accounts.google.com");
        hostsToFilterFor.add("www.google.com");
        hostsToFilterFor.add("play.google.com");
        hostsToFilterFor.add("www.gstatic.com");
        hostsToFilterFor.add("update.googleapis.com");
        hostsToFilterFor.add("content-autofill.googleapis.com");
        hostsToFilterFor.add("themes.googleusercontent.com");
        hostsToFilterFor.add("safebrowsing.googleapis.com");
        hostsToFilterFor.add("optimizationguide-pa.googleapis.com");
        hostsToFilterFor.add("clients1.google.com");
        hostsToFilterFor.add("clients2.google.com");
        hostsToFilterFor.add("redirector.gvt1.com");
    }

    /**
     * Suffix checks compare raw text, so "notgoogle.com" matches just as "mail.google.com" does.
     * Matching is case-sensitive, and a null name throws NullPointerException at the first
     * endsWith.
     */
    static boolean shouldHostBeFiltered(String hostName) {
        return hostsToFilterFor.contains(hostName)
            || hostName.endsWith("google.com")
            || hostName.endsWith("gstatic.com")
            || hostName.endsWith("gvt1.com");
    }
}
