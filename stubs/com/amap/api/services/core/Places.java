// Part of the AMap search stand-in (not an AMap class): the places it answers searches from, read
// from the data file places.tsv shipped beside this class, and the distance between two points.
package com.amap.api.services.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Places {

    public static final class Place {
        public final String name;
        public final String address;
        public final String city;
        public final String district;
        public final String type;
        public final double latitude;
        public final double longitude;

        Place(String[] fields) {
            name = fields[0];
            address = fields[1];
            city = fields[2];
            district = fields[3];
            type = fields[4];
            latitude = Double.parseDouble(fields[5]);
            longitude = Double.parseDouble(fields[6]);
        }
    }

    private static List<Place> places;

    private Places() {
    }

    public static synchronized List<Place> all() {
        if (places == null) {
            List<Place> loaded = new ArrayList<Place>();
            try (InputStream in = Places.class.getResourceAsStream("places.tsv")) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                for (String line; (line = reader.readLine()) != null; ) {
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        loaded.add(new Place(line.split("\t")));
                    }
                }
            } catch (IOException | NullPointerException e) {
                throw new IllegalStateException("Cannot read the places data file places.tsv", e);
            }
            places = Collections.unmodifiableList(loaded);
        }
        return places;
    }

    /** Great-circle distance in metres. */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** The place nearest to the point within radius metres, or null. */
    public static Place nearest(double latitude, double longitude, double radius) {
        Place best = null;
        double bestDistance = radius;
        for (Place place : all()) {
            double d = distance(latitude, longitude, place.latitude, place.longitude);
            if (d <= bestDistance) {
                best = place;
                bestDistance = d;
            }
        }
        return best;
    }
}
