package analytics.agent;

/**
 * A geographic position given to {@link AnalyticsAgent#setLocation(Location)}.
 */
public class Location {
    /**
     * Latitude in degrees.
     */
    public final double latitude;
    /**
     * Longitude in degrees.
     */
    public final double longitude;

    /**
     * @param latitude  latitude in degrees
     * @param longitude longitude in degrees
     */
    public Location(double latitude, double longitude) {
        // Neither value is range-checked. Any double, NaN included, is kept and published as is.
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
