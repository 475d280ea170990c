// Stand-in for IronSource's Placement, the placement a rewarded video event is about.
package com.ironsource.mediationsdk.model;

public class Placement {
}
