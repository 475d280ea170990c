package com.cyreno.advertising;

import java.util.HashMap;
import java.util.Map;

/**
 * Optional analytics side of an MWActivity: the controller sends events, ad display data and
 * clicks here when the activity implements it.
 */
public interface MWAdEvents {

    void logAdEvent(String event, HashMap params);

    void logAdData(Map<String, Object> data);

    void adClick(String network, String source, String placement);

}
