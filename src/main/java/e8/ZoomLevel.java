package e8;

/** An image of the floor plan for a zoom (1 is the base image). */
public class ZoomLevel {
    public final float zoom;
    public final String imageUrl;

    public ZoomLevel(float zoom, String imageUrl) {
        this.zoom = zoom;
        this.imageUrl = imageUrl;
    }
}
