package com.cyreno.advertising;

/**
 * A weighted source of a tier. weightLimit is the running total of the weights up to and including
 * this source, which findSourceByWeight compares against its random pick.
 */
public class MWTierSource {
    public MWAdNetAdapter adapter;
    public int weight;
    public int weightLimit;

    public MWTierSource(MWAdNetAdapter adapter, int weight, int weightLimit) {
        this.adapter = adapter;
        this.weight = weight;
        this.weightLimit = weightLimit;
    }
}
