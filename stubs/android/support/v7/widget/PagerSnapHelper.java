// Stand-in for the recyclerview library's PagerSnapHelper (served only as an AAR); the code only
// checks that it can be made.
package android.support.v7.widget;

public class PagerSnapHelper {
}
