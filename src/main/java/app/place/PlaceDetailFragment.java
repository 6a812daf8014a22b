/*
 * Shows one place record, looked up by the "id" argument, as a detail screen: header text, an
 * images action that opens a gallery, HTML info, a social bar and an embedded map. onCreateView
 * builds the views and adds the nested PlaceMapFragment. Once that fragment's activity is created,
 * it calls back into showPlaceOnMap, which picks a marker bitmap and passes it to addMarker.
 * Tapping the map forwards to the viewMap click set in onViewCreated, which asks for confirmation
 * before opening navigation. The share menu item routes to sharePlace. The place field is shared
 * by every callback and is dereferenced without a null check in onResume and onSaveInstanceState.
 */
package app.place;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aventri.hfsresearch8285.R;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.Gallery;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AppLogger;
import com.melvovio.app.utils.ContentUtils;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.FeatureFlags;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.PreferenceUtils;
import com.melvovio.app.utils.ShareUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.ActionDialog;
import com.melvovio.app.views.AlertDialogs;
import com.melvovio.app.views.Cell;

import localization.Translations;
import database.Database;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

public class PlaceDetailFragment extends BaseFragment {
    /**
     * Record from the "places" table, loaded again in both onCreateOptionsMenu and onCreateView by
     * the argument id.
     */
    DataRecord place;
    /**
     * Comma-joined image URLs with a trailing comma, built in onCreateView and passed to Gallery
     * as the "urls" extra.
     */
    String imageUrls;
    View rootView;
    /**
     * Child map fragment, assigned in onCreateView and used by addMarker for both of its
     * getMapAsync calls.
     */
    private PlaceMapFragment mapFragment;

    /**
     * A null position returns without a marker. An empty "navigationMarker" translation uses the
     * bundled marker_premium drawable directly; otherwise the URL is loaded asynchronously.
     */
    public void showPlaceOnMap(final LatLng position, final String title) {
        if (position == null) return;

        final String markerUrl = Translations.get("navigationMarker");
        if (StringUtils.isEmpty(markerUrl)) {
            Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.marker_premium)).getBitmap();
            addMarker(position, title, bitmap);
        } else {
            ImageLoader.load(markerUrl, new ImageLoader.ImageCallback() {
                @Override
                public void onImageLoaded(Bitmap loaded) {
                    // A failed load (null bitmap) falls back to the same bundled drawable, so a
                    // marker is placed in every non-null-position case.
                    if (loaded == null) {
                        Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.marker_premium)).getBitmap();
                        addMarker(position, title, bitmap);
                    } else {
                        Bitmap bitmap = loaded;
                        addMarker(position, title, bitmap);
                    }
                }
            });
        }
    }

    /**
     * Issues two independent getMapAsync requests: one adds the marker and the click listener, the
     * other, posted through the map view, moves the camera to the position at zoom 12.
     */
    private void addMarker(final LatLng position, final String title, Bitmap bitmap) {
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Hides the map toolbar, and strips HTML markup from the title before it is shown
                // in the marker's info window.
                googleMap.getUiSettings().setMapToolbarEnabled(false);
                googleMap.addMarker(new MarkerOptions()
                        .position(position)
                        .title(Html.fromHtml(title).toString())
                        .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));

                // Map taps are forwarded to the viewMap view's click handler, so they show the
                // same navigation dialog. The getView check covers a fragment whose view is
                // already gone.
                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng point) {
                        if (PlaceDetailFragment.this.getView() != null)
                            PlaceDetailFragment.this.getView().findViewById(R.id.viewMap).performClick();
                    }
                });
            }
        });

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(position)
                .zoom(50)
                .build();

        // Posting to the map view's queue runs the camera move on a later main-thread pass instead
        // of immediately.
        rootView.findViewById(R.id.map).post(new Runnable() {
            @Override
            public void run() {
                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 12));
                    }
                });
            }
        });
    }

    @Override
    public void onCreate(Bundle inState) {
        // Enabling the options menu makes the framework call onCreateOptionsMenu for this
        // fragment.
        setHasOptionsMenu(true);
        super.onCreate(inState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The share action depends on feature "54" being enabled for the event id stored on the
        // place.
        place = Database.findRecord("places", "id", getArguments().getString("id"));
        // The share action is only offered when feature "54" is enabled for the place's event
        if (FeatureFlags.isEnabled("54", place.getString("eventid"))) {
            // Id 5782 is the value that onOptionsItemSelected checks to call sharePlace.
            MenuItem item = menu.add(0, 5782, 0, Translations.getText("place_action_share"));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            item.setIcon(ViewUtils.getTintedDrawable(getActivity(), R.drawable.icon_share, Translations.getColor("navigationColor")));
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inState) {
        // Inflated without attaching; the container only supplies layout parameters.
        rootView = inflater.inflate(R.layout.infovenue, container, false);

        place = Database.findRecord("places", "id", getArguments().getString("id"));
        // Loads content of kind "54"/"detail" keyed by this place's id.
        ContentUtils.setContent(this, ContentUtils.getContent("54", "detail", place.getString("id")));


        // Falls back to the "id" written by onSaveInstanceState only when the argument id found no
        // record.
        if (inState != null && place == null) {
            place = Database.findRecord("places", "id", inState.getString("id"));
        }

        // The icon view is always hidden on this screen.
        ImageView imageView = (ImageView) rootView.findViewById(R.id.icon);
        imageView.setVisibility(View.GONE);

        ViewUtils.setText(R.id.naamEvent, place.getString("title", ""), rootView);
        ViewUtils.setText(R.id.address, place.getString("addr", ""), rootView);
        rootView.findViewById(R.id.header).setBackgroundColor(Translations.getColor("titleBackgroundColor"));
        TextView title = (TextView) rootView.findViewById(R.id.naamEvent);
        title.setTextColor(Translations.getColor("titleFontColor"));
        TextView address = (TextView) rootView.findViewById(R.id.address);
        address.setTextColor(Translations.getColor("titleFontColor"));


        // Comma-separated list of the place's own image and its gallery images
        imageUrls = "";
        // Collects the place's own image, then every metavalues image row whose parent is this
        // place. For example, imageurl "a.jpg" plus rows "b.jpg" and "c.jpg" gives
        // "a.jpg,b.jpg,c.jpg,".
        if (place.hasValue("imageurl")) imageUrls += place.getString("imageurl") + ",";
        for (DataRecord image : Database.query("SELECT value FROM metavalues WHERE type == 'image' AND  parentType == 'place' AND parentId == '"
                + place.getString("id") + "'")) {
            imageUrls += image.getString("value") + ",";
        }

        // Each append adds at least a comma, so a non-empty string means at least one entry was
        // found.
        if (imageUrls.length() > 0) {
            ViewUtils.addActionCell(rootView, Translations.getText("place_action_images"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), Gallery.class);
                    intent.putExtra("urls", imageUrls);
                    startActivity(intent);
                    // The analytics event is recorded on each tap, after the gallery is started.
                    Analytics.track("photos", "place", place.getString("id"));
                }
            }, ViewUtils.getTintedDrawable(getActivity(), R.drawable.icon_images, Translations.getColor("actionImageOverlayColor")))
                    .setBackgroundDrawable(ViewUtils.defaultBackground());
        }

        if (place.hasValue("info")) {
            Cell cell = ViewUtils.addInfoCell(rootView, Html.fromHtml(place.getString("info", false)));
            ViewUtils.setHtmlText(cell.textView, place.getString("info", false));
            // Links inside the info HTML are drawn in blue.
            cell.textView.setLinkTextColor(Color.BLUE);
        }
        ViewUtils.addSocialBar(this, "place", place.getString("id"), rootView);

        // A map fragment found by tag in this fragment's child manager is reused. Otherwise a new one is
        // added to this fragment's child manager. lat and lng must parse as doubles, or
        // Double.parseDouble throws.
        mapFragment = (PlaceMapFragment) getChildFragmentManager().findFragmentByTag(FragmentKeys.MAP_TAG);
        // A map fragment with the tag is reused. setRetainInstance keeps that object, with its
        // position, title and owner fields, across configuration changes, so it can be found again
        // by tag. Otherwise a new one is built from the parsed lat and lng.
        if (mapFragment == null) {
            mapFragment = PlaceMapFragment.newInstance(this,
                    new LatLng(Double.parseDouble(place.getString("lat")), Double.parseDouble(place.getString("lng"))),
                    place.getString("title"));
            mapFragment.setRetainInstance(true);
            // The commit is asynchronous; the marker appears only after the map fragment reaches
            // onActivityCreated and calls showPlaceOnMap.
            getChildFragmentManager().beginTransaction().add(R.id.map, mapFragment, FragmentKeys.MAP_TAG).commit();
        }

        return rootView;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is still returned for the share item, so this method does not
        // itself report the item as handled.
        if (item.getItemId() == 5782) {
            sharePlace();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A view event is tracked on every resume, not only the first display.
        Analytics.instance.trackView("place", place.getString("id"));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the id is saved; onCreateView uses it to reload the record.
        outState.putString("id", place.getString("id"));
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getHostView returns the owner's view. When it or the map fragment is null, no viewMap
        // click listener is set, so map taps forwarded from addMarker do nothing.
        if (mapFragment == null || mapFragment.getHostView() == null) {
            AppLogger.LogWriter.log("Place Detail", "Failed to set map click listener");
            return;
        }
        // Tapping the map asks whether to start navigation to the place's address
        view.findViewById(R.id.viewMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionDialog.ActionDialogListener listener = new ActionDialog.ActionDialogListener() {
                    @Override
                    public void onActionClick(View view, ActionDialog dialog) {
                        dialog.dismiss();
                        // The opened-link preference is set before the chooser starts the
                        // google.navigation intent for the raw address string.
                        PreferenceUtils.Links.setExternalLinkOpened(true);
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse("google.navigation:q=" + place.getString("addr")));
                        startActivity(Intent.createChooser(intent, Translations.getText("place_alert_message_open_with_maps")));
                    }
                };
                String title = "";
                String message = Translations.getText("place_alert_message_open_with_maps");
                String yesString = Translations.getText("general_alert_button_yes");
                String noString = Translations.getText("general_alert_button_no");

                // The confirm dialog uses an empty title; only the yes action has a listener here.
                AlertDialogs.showConfirmDialog(getActivity(), false, title, message, yesString, noString, listener, null);
            }
        });
    }

    /**
     * The shared text is the title, a newline, then a Google Maps directions URL whose destination
     * is the address. ShareUtils receives the HTML-stripped title and the URL separately.
     */
    public void sharePlace() {
        String title = place.getString("title", "");
        String navigationUrl = "https://www.google.com/maps/dir/?api=1&destination=" + place.getString("addr");
        String text = title + "\n" + navigationUrl;

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, EventSession.getInstance().getEventTitle(getActivity()));
        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

        ShareUtils.shareText(getActivity(), Translations.getText("place_action_share"), Html.fromHtml(title).toString(), navigationUrl);
        // The share is tracked after ShareUtils.shareText returns.
        Analytics.track("share", "place", place.getString("id"));
    }

    /**
     * Map fragment that receives its owner, position and title through newInstance fields rather
     * than an arguments bundle.
     */
    public static class PlaceMapFragment extends SupportMapFragment {
        PlaceDetailFragment owner;
        LatLng position;
        String title;

        public static PlaceMapFragment newInstance(PlaceDetailFragment owner, final LatLng position, final String title) {
            PlaceMapFragment mapFragment = new PlaceMapFragment();
            mapFragment.owner = owner;
            mapFragment.position = position;
            mapFragment.title = title;
            return mapFragment;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Let the owning detail screen place its marker on this map
            if (owner != null) {
                // Hands marker placement back to the owning detail fragment once the activity
                // exists. Without an owner, no marker is added.
                owner.showPlaceOnMap(position, title);
            }
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
        }

        /**
         * Returns null when no owner was set, which onViewCreated treats as a failure to attach
         * the click listener.
         */
        public View getHostView() {
            return owner == null ? null : owner.getView();
        }
    }
}
