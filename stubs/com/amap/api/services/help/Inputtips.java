// Stand-in for AMap's Inputtips. Tips answer, on the main thread, from the stand-in's places data
// file: the places whose name or address contains the typed text, in the query's city if limited.
package com.amap.api.services.help;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.Places;

import java.util.ArrayList;
import java.util.List;

public class Inputtips {

    private static final int CODE_SUCCESS = 1000;

    public interface InputtipsListener {
        void onGetInputtips(List<Tip> tipList, int rCode);
    }

    private final InputtipsQuery query;
    private InputtipsListener listener;

    public Inputtips(Context context, InputtipsQuery query) {
        this.query = query;
    }

    public void setInputtipsListener(InputtipsListener listener) {
        this.listener = listener;
    }

    public void requestInputtipsAsyn() {
        final List<Tip> tips = new ArrayList<Tip>();
        if (!query.keyword.isEmpty()) {
            for (Places.Place place : Places.all()) {
                // Cities are matched as text here, either containing the other; AMap also takes a
                // city code or adcode, which matches nothing here.
                boolean inCity = !query.cityLimit || query.city.isEmpty() || place.city.contains(query.city) || query.city.contains(place.city);
                if (inCity && (place.name.contains(query.keyword) || place.address.contains(query.keyword))) {
                    tips.add(new Tip(place.name, place.address, new LatLonPoint(place.latitude, place.longitude)));
                }
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetInputtips(tips, CODE_SUCCESS);
                }
            }
        });
    }
}
