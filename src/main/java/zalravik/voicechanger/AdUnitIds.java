/*
 * Holds the ad unit identifier as a public, mutable static string.
 */
package zalravik.voicechanger;

public class AdUnitIds {
	public static String adUnitId = "ca-app-pub-0000000000000000/0000000000";
}
