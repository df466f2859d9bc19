package com.jalnolix.gsads.mediators;

import com.jalnolix.gsservices.settings.GSSettings;
import com.jalnolix.gsservices.utils.GSLogger;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlacementFloor {
    public boolean enabled;
    public int floor;
    public String id;
    public JSONObject json;

    public PlacementFloor(int floor, String id) {
        this.floor = floor;
        this.id = id;
        this.enabled = false;
    }

    public void setEnabled(boolean f) {
        this.enabled = f;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Resets floor to the JSON "floor" value first, then uses the value under the given key when
     * present. For example, {"floor":100,"int":150} with key "int" gives 150. On any JSON error
     * the last value assigned stays.
     */
    public void applyFloorOverride(String floor) {
        if (this.json == null) return;
        try {
            this.floor = this.json.getInt("floor");
            if (this.json.has(floor)) {
                this.floor = this.json.getInt(floor);
                GSLogger.d("Changed floor: " + floor + "=" + this.floor);
            }
        } catch (Exception ex) {
        }
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }

    /**
     * Never returns null. Missing settings give an empty list, and a bad entry stops loading but
     * keeps the entries before it.
     */
    public static List<PlacementFloor> loadFloors(GSSettings settings, String adType) {
        List<PlacementFloor> floors = new LinkedList<PlacementFloor>();
        try {
            JSONObject map = settings.GetSettingJSON("floors");

            JSONArray availableFloors = map.getJSONArray(adType);

            for (int j = 0; j < availableFloors.length(); j++) {
                JSONObject obj = availableFloors.getJSONObject(j);
                PlacementFloor p = new PlacementFloor(obj.getInt("floor"), obj.getString("id"));
                p.setJson(obj);
                floors.add(p);
            }
        } catch (Exception e) {
            GSLogger.d("Failed loading floors: " + e.getMessage());
        }
        return floors;
    }

    /**
     * Sorts the given list in place in ascending order, so the highest floor is last. The same
     * list is returned.
     */
    public static List<PlacementFloor> sortFloors(List<PlacementFloor> floors, String adType) {
        for (PlacementFloor f : floors) {
            f.applyFloorOverride(adType);
        }

        Collections.sort(floors, new Comparator<PlacementFloor>() {
            @Override
            public int compare(PlacementFloor a, PlacementFloor b) {
                return a.floor - b.floor;
            }
        });
        if (!floors.isEmpty()) {
            GSLogger.d("Sorted placements for " + adType + " best " + floors.get(floors.size() - 1).floor);
        }
        return floors;
    }
}
