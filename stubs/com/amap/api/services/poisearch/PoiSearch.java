// Stand-in for AMap's PoiSearch. A search answers, on the main thread, from the stand-in's places
// data file: places matching the query's keyword (name or address), type and city, within the
// bound's radius of its centre (nearest first), cut into the query's pages.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.Places;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PoiSearch {

    private static final int CODE_SUCCESS = 1000;

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }

    public static class Query {
        private final String keyword;
        private final String type;
        private final String city;
        private int pageSize = 20;
        private int pageNum = 1;

        public Query(String keyword, String type, String city) {
            this.keyword = keyword == null ? "" : keyword;
            this.type = type == null ? "" : type;
            this.city = city == null ? "" : city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        /** Pages count from 1. */
        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
    }

    public static class SearchBound {
        private final LatLonPoint center;
        private final int radius;

        public SearchBound(LatLonPoint center, int radius) {
            this.center = center;
            this.radius = radius;
        }
    }

    private final Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void searchPOIAsyn() {
        final PoiResult result = new PoiResult(search());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPoiSearched(result, CODE_SUCCESS);
                }
            }
        });
    }

    private ArrayList<PoiItem> search() {
        List<Places.Place> found = new ArrayList<Places.Place>();
        for (Places.Place place : Places.all()) {
            if (matches(place)) {
                found.add(place);
            }
        }
        if (bound != null) {
            Collections.sort(found, new Comparator<Places.Place>() {
                @Override
                public int compare(Places.Place a, Places.Place b) {
                    return Double.compare(distance(a), distance(b));
                }
            });
        }
        ArrayList<PoiItem> page = new ArrayList<PoiItem>();
        int from = (Math.max(query.pageNum, 1) - 1) * query.pageSize;
        for (int i = from; i < found.size() && i < from + query.pageSize; i++) {
            Places.Place place = found.get(i);
            // Items here carry no id, entrance or distance, and only the district is set as
            // adName; AMap's items can carry these.
            PoiItem item = new PoiItem(null, new LatLonPoint(place.latitude, place.longitude), place.name, place.address);
            item.setAdName(place.district);
            page.add(item);
        }
        return page;
    }

    private boolean matches(Places.Place place) {
        if (!query.keyword.isEmpty() && !place.name.contains(query.keyword) && !place.address.contains(query.keyword)) {
            return false;
        }
        if (!query.type.isEmpty()) {
            boolean typeMatches = false;
            for (String type : query.type.split("\\|")) {
                typeMatches |= !type.isEmpty() && place.type.contains(type);
            }
            if (!typeMatches) {
                return false;
            }
        }
        // The city is matched as text here, either containing the other; AMap also takes a city
        // code or adcode, which matches nothing here.
        if (!query.city.isEmpty() && !place.city.contains(query.city) && !query.city.contains(place.city)) {
            return false;
        }
        return bound == null || distance(place) <= bound.radius;
    }

    private double distance(Places.Place place) {
        return Places.distance(bound.center.getLatitude(), bound.center.getLongitude(), place.latitude, place.longitude);
    }
}
