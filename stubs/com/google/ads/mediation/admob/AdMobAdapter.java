// Stand-in for AdMob's own mediation adapter class, which names the network extras of a request.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
