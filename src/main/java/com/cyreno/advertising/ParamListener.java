package com.cyreno.advertising;

/**
 * Told by AdParams2 when the ad params have been loaded or changed.
 */
public interface ParamListener {

    void paramsChanged();

}
