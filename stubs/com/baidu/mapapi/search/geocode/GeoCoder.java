// Stand-in for the Baidu map SDK (not served here): reverse geocoding without the service. It answers with the
// nearest city centre of cities.csv (beside this class: adcode,name,latitude,longitude; public WGS-84 centres, close
// enough to the map's coordinates for choosing a city), on the main thread after the call returns, to the listener
// set at that time.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class GeoCoder {
    private static List<String[]> cities;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    /** Releases the coder: an answer still on its way reaches no listener. */
    public void destroy() {
        listener = null;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        if (option.location == null) return false;
        ReverseGeoCodeResult result = nearestCity(option.location);
        mainHandler.post(() -> {
            if (listener != null) listener.onGetReverseGeoCodeResult(result);
        });
        return true;
    }

    private static ReverseGeoCodeResult nearestCity(LatLng point) {
        String[] nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (String[] city : cities()) {
            double lat = Double.parseDouble(city[2]);
            double lng = Double.parseDouble(city[3]);
            double dx = (lng - point.longitude) * Math.cos(Math.toRadians((lat + point.latitude) / 2));
            double dy = lat - point.latitude;
            double distance = dx * dx + dy * dy;
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = city;
            }
        }
        return new ReverseGeoCodeResult(nearest[1],
                new ReverseGeoCodeResult.AddressComponent(nearest[1], Integer.parseInt(nearest[0])));
    }

    private static synchronized List<String[]> cities() {
        if (cities == null) {
            List<String[]> rows = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    GeoCoder.class.getResourceAsStream("cities.csv"), StandardCharsets.UTF_8))) {
                reader.readLine(); // header
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.trim().isEmpty()) rows.add(line.trim().split(","));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            cities = rows;
        }
        return cities;
    }
}
