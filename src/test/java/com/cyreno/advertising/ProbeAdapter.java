package com.cyreno.advertising;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A network for tests ("class": "ProbeAdapter"): it starts, takes each request and never answers by
 * itself (the test reports a failure, or the dead-man timer does), and records the lifecycle calls.
 */
public class ProbeAdapter extends MWAdNetAdapter {
    public final List<String> lifecycle = new ArrayList<>();

    @Override
    public void adapterInit(JSONObject params) {
        netName = "Probe";
    }

    @Override
    public boolean startNet() {
        return true;
    }

    @Override
    public boolean request() {
        return true;
    }

    @Override
    public void onPause() {
        lifecycle.add("pause");
    }

    @Override
    public void onResume() {
        lifecycle.add("resume");
    }

    @Override
    public void onStart() {
        lifecycle.add("start");
    }

    @Override
    public void onStop() {
        lifecycle.add("stop");
    }
}
