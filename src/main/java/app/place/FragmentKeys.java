package app.place;

/** Tags of the place screen's child fragments. */
public class FragmentKeys {
    public static final String MAP_TAG = "map";
}
