/*
 * Shows a floor plan image in a zoomable view and lays markers, group counts and an indoor route
 * over it. onActivityCreated reads the event and map, wires the views, starts a Router and loads
 * the base image. onImageLoaded then fixes mapScale and baseImageHeight, loads the overlays in the
 * background and places any exhibitor, session or group markers named in the arguments. Every
 * transform change passes through onMatrixChanged, which rescales it into base image pixels for
 * the path drawer and the four marker containers, while loadImage swaps zoom level images with
 * pendingRedraw holding updates off. Start and end points return from the location picker through
 * onActivityResult with request codes 101 and 102, and startNavigation draws the route between
 * them.
 */
package app.floorplan;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLES10;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.TCActivity;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.ContentUtils;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.TranslatedTexts;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.LauncherHelper;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.DisplayUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.views.ActionDialog;
import com.melvovio.app.views.PathDrawer;
import com.melvovio.app.views.imageviewtouch.ImageViewTouch;
import com.melvovio.app.views.imageviewtouch.ImageViewTouchBase;
import com.melvovio.app.views.AlertDialogs;

import e8.Router;
import e8.MapOverlay;
import e8.GroupOverlay;
import e8.CountOverlay;
import e8.ZoomLevel;
import e8.SessionOverlay;
import e8.ExhibitorOverlay;
import e8.OverlayLoader;
import e8.RouteSegment;

import database.Database;
import localization.Translations;
import t9.ActionBarBackground;
import y9.BitmapWrapper;

import java.util.ArrayList;
import java.util.List;

/** Fragment showing a floor plan with markers and indoor routes. **/
public class FloorPlanFragment extends BaseFragment
		implements ImageLoader.ImageCallback, ImageViewTouchBase.OnMatrixChangedListener,
		View.OnClickListener, Router.Callback, ImageViewTouchBase.OnZoomChangedListener {
	/**
	 * Transform from base image pixels to view pixels, shared with the path drawer and every
	 * marker; rebuilt in onMatrixChanged and read lazily by getMatrixValue.
	 */
	private Matrix imageMatrix;
    private ImageViewTouch floorPlanView;
    private PathDrawer pathDrawer;
    /**
     * markersContainer holds the single selected marker, groupContainer the group markers and
     * count badges, and the two route containers the start and end of a drawn route.
     */
    private ViewGroup markersContainer;
    private ViewGroup groupContainer;
    private ViewGroup routeAContainer;
    private ViewGroup routeBContainer;
    private View routePicker;
    private TextView startText;
    private TextView endText;
    /**
     * Record of the shown map, whose height, width and imageurl fields feed scaling, the location
     * picker and the base image.
     */
    private DataRecord currentMap;
    private Bitmap markerBitmap;
    private Bitmap pinABitmap;
    private Bitmap pinBBitmap;
    private Bitmap arrowBitmap;
    private Router router;
    /**
     * Pin for the chosen start, built only when that location lies on the shown map; when null the
     * route start is shown as an arrow segment instead.
     */
    private MapOverlay startMarker;
    private MapOverlay endMarker;
    /**
     * Id of the chosen start record, passed on to route segments and to a map screen opened for
     * the route.
     */
    private String startId;
    private String endId;

    /**
     * Overlays that a tap chooses from; the whole list is replaced when OverlayLoader reports.
     */
    private ArrayList<MapOverlay> overlays = new ArrayList<MapOverlay>();

    /**
     * Routing point nearest to the chosen start, which may lie on another map; null until a start
     * is picked or when that map has no routing points.
     */
    private Router.Node startPoint;
    private Router.Node endPoint;

    /**
     * Zoom level images in ascending order, with the base image first at zoom 1.
     */
    private ArrayList<ZoomLevel> zoomLevels = new ArrayList<ZoomLevel>();
    private ZoomLevel currentZoomLevel;
    
    private String mapId;
    private String eventId;
	/**
	 * True while the location picker is open, so onPause keeps the image and onResume does not
	 * reload it.
	 */
	private boolean pickingEndpoint = false;
    /** Ratio of the map height to the loaded image height. **/
    private float mapScale = -1;
    /** Height of the base image, in whose pixels the markers and the route are placed. **/
    private int baseImageHeight;
    /** Pixels of the shown zoom level's image per base image pixel. **/
    private float imageScale = 1;
	/**
	 * Set when start and end came in through the arguments, which lets startNavigation draw even
	 * when neither pin lies on this map.
	 */
	private boolean routeRequested;
	/**
	 * Once true, isLowMemoryDevice returns it at once without asking the system again.
	 */
	private boolean lowMemory;
	/**
	 * Image size used on low memory devices before the 1.5 factor, so such devices request 900
	 * pixels.
	 */
	private int lowMemoryImageSize = 600;

    /** A pending redraw indicates that we are waiting for the new image to load;
     * matrix changes are ignored meanwhile. **/
	private boolean pendingRedraw = false;
	/**
	 * Group records to mark once the next zoom level image arrives; loadImage consumes the list
	 * and sets it back to null.
	 */
	private List<DataRecord> pendingGroups;
	/**
	 * Group ids whose markers and counts are shown; set by showGroupCounts and handed to group
	 * overlays when tapped.
	 */
	private ArrayList<String> selectedGroupIds;

	/**
	 * Keeps one inflated root view across recreation so loaded content survives; when it is
	 * detached from an old parent, viewReused tells onActivityCreated to skip setup.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

        if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_map,
					container, false);
		} else { // If the root view is recreated but our content is already
					// loaded, remove it from the
					// previous parent view. (Persistence)
			if (rootView.getParent() != null) {
				((ViewGroup) rootView.getParent()).removeView(rootView);
				viewReused = true;
			}
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		// The launcher title goes into the arguments before super.onActivityCreated, so the base
		// class sees it as the title.
		String launcherName = LauncherHelper.getTitle(getActivity());
        if (!launcherName.isEmpty())
        	getArguments().putString("title", launcherName);

        super.onActivityCreated(savedInstanceState);

        ContentUtils.setContent(this, ContentUtils.getContent("72", "detail", null));

		// A reused view already holds the map, markers and listeners, so setup stops after the
		// content and title are refreshed.
		if (viewReused)
			return;

        TranslatedTexts.setTranslatedText(getView(), R.id.fromTxt, "floorplan_label_from");
        TranslatedTexts.setTranslatedText(getView(), R.id.toTxt, "floorplan_label_to");
        TranslatedTexts.setTranslatedText(getView(), R.id.openSearch, "floorplan_action_categories");

		// Read the event id and map id from the arguments.
		eventId = getArguments().getString("eventid");

		mapId = getArguments().getString("mapid");
		
		// Unless the caller asked to keep it, the stored multiple choice selection is emptied so
		// groups from an earlier visit are not marked again; commit writes it synchronously.
		boolean doNotRemoveSelection = getActivity().getIntent().hasExtra("doNotRemoveSelection");

    	if (!doNotRemoveSelection){
    		getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE).edit().putString("selecteditems", "").commit();
    	}
    	
		// Without a map id, the first map for the event with parentId '0' is shown and its id
		// becomes mapId for every later query.
		if (mapId == null) {
			/** If an eventId but no mapId was selected, show the parent map **/
			currentMap = Database.findFirst("map", "parentId == '0' AND eventid",
					eventId);
			mapId = currentMap.getString("id");
		} else {
			currentMap = Database.findFirst("map", "id", mapId);
		}


        floorPlanView = (ImageViewTouch) getView().findViewById(R.id.floorplan);
        // tapListener always returns false, so the view still receives every event for panning and
        // pinching.
        floorPlanView.setOnTouchListener(tapListener);
		floorPlanView.setOnMatrixChangedListener(this);
        floorPlanView.setOnZoomChangedListener(this);
        floorPlanView.setFitToScreen(true);
        floorPlanView.setContentDescription(getFragmentTitle() + " " + Translations.get("general_label_image"));

		pathDrawer = (PathDrawer)getView().findViewById(R.id.pathdrawer);
		markersContainer = (ViewGroup)getView().findViewById(R.id.markerscontainer);
		groupContainer = (ViewGroup)getView().findViewById(R.id.groupcontainer);
		routeAContainer = (ViewGroup)getView().findViewById(R.id.routeacontainer);
		routeBContainer = (ViewGroup)getView().findViewById(R.id.routebcontainer);
		routePicker = getView().findViewById(R.id.routepicker);
		startText = (TextView) getView().findViewById(R.id.start);
		endText = (TextView) getView().findViewById(R.id.end);

		getView().findViewById(R.id.from).setOnClickListener(this);
		getView().findViewById(R.id.to).setOnClickListener(this);
		getView().findViewById(R.id.clearStart).setOnClickListener(this);
		getView().findViewById(R.id.clearEnd).setOnClickListener(this);
		getView().findViewById(R.id.navigate).setOnClickListener(this);

		getView().findViewById(R.id.bottombar)
				.setBackgroundColor(Translations.getColor("actionbarBackgroundColor"));
		
		TextView searchButton = (TextView) getView().findViewById(R.id.openSearch);
		searchButton.setTextColor(Translations.getColor("actionbarContentColor"));
		searchButton.setOnClickListener(this);

		TextView clearFilter = (TextView) getView().findViewById(R.id.clearFilter);
		clearFilter.setTextColor(Translations.getColor("actionbarContentColor"));
		clearFilter.setOnClickListener(this);
		TranslatedTexts.setTranslatedText(getView(), R.id.clearFilter, "general_alert_button_cancel");
		
        // A configured marker image loads asynchronously and markerBitmap stays null until it
        // arrives; setMarkerBitmap falls back to the bundled marker when the load yields no
        // bitmap.
        String markerimageurl = Translations.get("navigationMarker");
        if (StringUtils.isNullOrEmpty(markerimageurl)) 
			markerBitmap = scaleMarker(((BitmapDrawable)getResources().getDrawable(R.drawable.floorplanmarker)).getBitmap());
		else
			ImageLoader.load(markerimageurl, bitmap -> setMarkerBitmap(bitmap));
        
        

        // Pins are scaled to fit 30 by 20 dp and the arrow to 40 by 40 dp, each keeping its aspect
        // ratio.
        pinABitmap = scaleMarker(((BitmapDrawable)getResources().getDrawable(R.drawable.pin_a)).getBitmap());
        pinBBitmap = scaleMarker(((BitmapDrawable)getResources().getDrawable(R.drawable.pin_b)).getBitmap());
        arrowBitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.floorplan_arrow)).getBitmap();
        arrowBitmap = scaleBitmapTo(arrowBitmap, 40, 40);
		
		// The router gets this fragment as its callback, and onMapReady runs once its data is
		// ready.
		router = new Router(mapId, eventId);
		router.init(getActivity(), this);
		
		// Show a searchButton in the action bar if the event has categories to search for.
		List<DataRecord> filters = Database.rawQuery("SELECT name FROM groups WHERE id IN (SELECT groupid FROM groupitems INNER JOIN bravano ON groupitems.itemid == bravano.id WHERE itemtable == 'exhibitor' AND x1 != '0' AND y1 != '0' AND bravano.eventid == "+ sqlLiteral(eventId) + " AND bravano.mapid != '0') ORDER BY name COLLATE NOCASE");
        // The category button stays only when some group holds an exhibitor of this event that has
        // nonzero x1 and y1 and a map id other than '0'.
        if (filters.size() == 0)
        	getView().findViewById(R.id.openSearch).setVisibility(View.GONE);

        // If the pathfinding database has no data, do not try to find a path.
		if (Database.selectAll("indoor_routing_paths").size() == 0)
			getView().findViewById(R.id.openNavigate).setVisibility(View.GONE);
		else
			ViewUtils.addActionButton(this, R.id.openNavigate, R.drawable.navigate,
            Translations.get("floorplan_action_navigate"), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleRoutePicker();
				}
			});
		
		// loadZoomLevels also sets currentZoomLevel, which onResume and onZoomChanged read.
		loadZoomLevels();
		loadFloorPlanImage();

		/**Checks the multiple choice filters on the fragment + multiple choice settings **/
		if (!launcherName.isEmpty()){
    		SharedPreferences sharedPreferences = getActivity().getSharedPreferences("multiplechoice", 0);

    		// The stored selection is turned into group ids: ",group:5,group:9" loses its leading
    		// comma, then becomes "5,9" and then "'5','9'"; splitting on commas and removing the
    		// quotes gives 5 and 9. An empty selection splits into one empty part.
    		String grouped = sharedPreferences.getString("selecteditems", "");
    		if(grouped.startsWith(","))
    			grouped = grouped.replaceFirst(",", "");

    		if(!grouped.equals("")){
    			grouped = grouped.replaceAll("group:", "");
    			grouped = grouped.replaceAll(",", "','");
    			grouped = "'" + grouped + "'";
    		}
    		
    		List<String> selection = new ArrayList<String>();

    		for(final String part : grouped.split("[,]")){
    			// Each group is marked 300 ms later through a Handler on the calling thread's
    			// looper, not at once.
    			new Handler().postDelayed(new Runnable() {
    				public void run() {
    					showGroupMarkers(part.replaceAll("'", ""));
    				}
    			}, 300);
    			selection.add(part.replaceAll("'", ""));
    		}
    		
    		pendingGroups = null;
    	}
    }
	
	/**
	 * The base image is zoom 1; each mapv2 row stores its zoom in percent, so 150 becomes 1.5, and
	 * adding 0 makes SQLite sort the values numerically rather than as text.
	 */
	private void loadZoomLevels() {
        zoomLevels.add(new ZoomLevel(1f, currentMap.getString("imageurl")));
        currentZoomLevel = zoomLevels.get(0);
        List<DataRecord> alternativeZoomLevels = Database.query("mapv2","mapid", currentMap.getString("id"), "zoomlevel +0 ASC");
        for (DataRecord zoomLevel : alternativeZoomLevels){
            float zoom = Float.valueOf(zoomLevel.getString("zoomlevel"));
            zoomLevels.add(new ZoomLevel(zoom / 100f, zoomLevel.getString("imageurl")));
        }
    }

	/**
	 * Opens the search screen on the children of this event's group named "exhibitorcategories",
	 * passing the shown map id along.
	 */
	private void openSearch(){
		Intent intent = new Intent();
		intent.putExtra("eventid", eventId);
		intent.putExtra("callerClazz", Navigator.MAP_SCREEN);

		intent.putExtra("type", "parentid");
		// Searching on the 'categories' level.
		intent.putExtra("typeid", Database.findFirst("groups", "eventid == " + sqlLiteral(eventId) + " AND name", "exhibitorcategories").getString("id"));
		// Pass the currently shown map id to the search screen.
        intent.putExtra("mapid", mapId);
        
        String title = Translations.get("floorplan_action_categories");
        Navigator.open(getActivity(), intent, Navigator.SEARCH_SCREEN, title);
	}

	private void toggleRoutePicker() {
		if(routePicker.getVisibility() == View.VISIBLE)
			hideRoutePicker();
		else
			showRoutePicker();
	}

	/**
	 * Slides the picker down by its own height before hiding it and moves the navigate button back
	 * to its resting place.
	 */
	private void hideRoutePicker() {
		if(routePicker.getVisibility() == View.VISIBLE){
			int height = routePicker.getMeasuredHeight();
			Animation anim = new TranslateAnimation(0, 0, 0, height);
			anim.setDuration(200);
			routePicker.startAnimation(anim);
			routePicker.setVisibility(View.GONE);
			rootView.findViewById(R.id.openNavigate).animate().translationY(0).setDuration(200);
		}
	}

	/**
	 * A GONE picker has no measured height, so it is measured at the markers container's width
	 * with unbounded height; it then slides up from that offset while the navigate button rises by
	 * the same height to stay above it.
	 */
	private void showRoutePicker() {
		if(routePicker.getVisibility() == View.GONE){
			int widthSpec = View.MeasureSpec.makeMeasureSpec(markersContainer.getMeasuredWidth(), View.MeasureSpec.EXACTLY);
			int heightSpec = View.MeasureSpec.makeMeasureSpec(0 /* any */, View.MeasureSpec.UNSPECIFIED);
			routePicker.measure(widthSpec, heightSpec);
			int height = routePicker.getMeasuredHeight();
			Animation anim = new TranslateAnimation(0, 0, height, 0);
			anim.setDuration(200);
			routePicker.setVisibility(View.VISIBLE);
			routePicker.startAnimation(anim);
			rootView.findViewById(R.id.openNavigate).animate().translationY(-height).setDuration(200);
		}
	}

	/**
	 * Recycles the MapOverlay tagged on each child before removing all views; children without
	 * such a tag are simply removed.
	 */
	private void clearContainer(ViewGroup container){
		int count = container.getChildCount();
		for(int i = 0; i < count; i++){
			View v = container.getChildAt(i);
			if(v != null && v.getTag() != null && v.getTag() instanceof MapOverlay)
				((MapOverlay) v.getTag()).recycle();
		}

		container.removeAllViews();
	}

	/**
	 * Replays the ids from the arguments through onActivityResult as if the picker had returned
	 * them, -1 being Activity.RESULT_OK; one Intent is reused and its id extra is overwritten
	 * between the two calls. routeRequested is set first so startNavigation draws here instead of
	 * offering another map.
	 */
	private void startRouteFromArguments(){
		Bundle arguments = getArguments();

			if (arguments.containsKey("startId") && arguments.containsKey("endId")) {
				routeRequested = true;
				Intent data = new Intent();
				data.putExtra("id", arguments.getString("startId"));
				onActivityResult(101, -1, data);
				data.putExtra("id", arguments.getString("endId"));
				onActivityResult(102, -1, data);

				showRoutePicker();
				startNavigation();
			}
	}

	/**
	 * A route from the arguments needs both the router and mapScale; whichever of onMapReady and
	 * onImageLoaded comes second starts it, and -1 means the base image has not loaded yet.
	 */
	@Override
	public void onMapReady() {
		if (mapScale != -1)
			startRouteFromArguments();
	}

	@Override
    public void onResume() {
		super.onResume();
		Analytics.tracker.setDimension("launcher",getArguments().getString("launcherid", null));

		// After a pause the current zoom level image is reloaded, except on return from the
		// location picker, where onPause left the image in place.
		if (pendingRedraw && !pickingEndpoint)
			loadImage(currentZoomLevel.imageUrl);

		pickingEndpoint = false;
		
    	String launcherName = LauncherHelper.getTitle(getActivity());
    	// With a launcher title, the stored group selection is parsed as in onActivityCreated,
    	// marked at once and counted, and the clear button is shown; otherwise the title comes
    	// from the map or launcher record and markers are cleared.
    	if(!launcherName.isEmpty()){
    		ActionBar bar = ((TCActivity) getActivity()).getSupportActionBar();
    		bar.setTitle(launcherName);
            bar.setDisplayHomeAsUpEnabled(true);
    		
    		ActionBarBackground actionBarBackground = new ActionBarBackground();
    		bar.setBackgroundDrawable(new BitmapDrawable(getResources(), actionBarBackground.getBitmap(getActivity())));
    		
    		//Initialize the MultipleChoiceFilterSetting
    		selectedGroupIds = null;
    		String grouped = getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE).getString("selecteditems", "");
    		if(grouped.startsWith(","))
    			grouped = grouped.replaceFirst(",", "");
    		if(!grouped.equals("")) {
    			grouped = grouped.replaceAll("group:", "");
    			grouped = grouped.replaceAll(",", "','");
    			grouped = "'" + grouped + "'";
    		}
    		ArrayList<String> selectedItems = new ArrayList<String>();
    		for(String groupid : grouped.split("[,]")) {
    			showGroupMarkers(groupid.replaceAll("'", ""));
    			selectedItems.add(groupid.replaceAll("'", ""));
    		}
    		
    		rootView.findViewById(R.id.clearFilter).setVisibility(View.VISIBLE);
    		showGroupCounts(selectedItems);
    		pendingGroups = null;
    		
    	}
    	else {
    		rootView.findViewById(R.id.clearFilter).setVisibility(View.GONE);
    		String title = "";
    		// Without a map id the title comes from the first launcher record whose moduletypeid
    		// is 72.
    		if (mapId == null) {
    			DataRecord record = Database.findFirst("launchers",
    					"moduletypeid", "72");
    			title = record.getString("title", "");
    		} else {
    			currentMap = Database.findFirst("map", "id", mapId);
    			title = currentMap.getString("title", "");
    		}
    		
    		clearContainer(markersContainer);
    		clearContainer(groupContainer);
    		
    		ActionBar bar = ((TCActivity) getActivity()).getSupportActionBar();
    		bar.setTitle(title);
            bar.setDisplayHomeAsUpEnabled(true);
    		
    		ActionBarBackground actionBarBackground = new ActionBarBackground();
    		bar.setBackgroundDrawable(new BitmapDrawable(getResources(), actionBarBackground.getBitmap(getActivity())));
    	}        
	}

	/**
	 * Leaving for anything but the location picker sets pendingRedraw, so matrix changes are
	 * ignored and onResume reloads the image; one second later, if the fragment is still not
	 * resumed, the view drops its image but keeps imageMatrix.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (!pickingEndpoint) {
			pendingRedraw = true;
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (!isResumed()) floorPlanView.setImageDrawableWithMatrix(null, false, imageMatrix, -1);
				}
			},1000);
		}
	}

    /**
     * Requests the base image at half the GL maximum texture size. If that query gives 0, the size
     * is the larger of screen height less 45 dp (less 100 more when the event has ads) and screen
     * width less 120, or 300 in landscape. Example: height 1920 at density 3 gives 1785, with ads
     * 1685; portrait width 1080 gives 960, so 1685 stays.
     */
    private void loadFloorPlanImage() {
		int maxTextureSize[] = new int[1];
		GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
		int size = maxTextureSize[0] / 2;

		// Without a known texture size, fall back to a size based on the screen.
		if (size == 0) {
			size = getActivity().getWindowManager().getDefaultDisplay().getHeight() - DisplayUtils.dpToPx(45, getActivity()); 
			if (Database.count("ad", "eventid", EventSession.getInstance().getEventId()) > 0)
				size -= 100;

			int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				width -= 300;
			else
				width -= 120;
			if (size <= width)
				size = width;
		}

		/**
		 * On low memory devices, scale down the images.
		 */
		if (isLowMemoryDevice())
			size = lowMemoryImageSize;

		String url = currentMap.getString("imageurl");
    	// The compound assignment truncates to int, so 1685 becomes 2527 and the low memory 600
    	// becomes 900.
    	size *= 1.5;
        ImageLoader.load(url, size, size, FloorPlanFragment.this);
    }

	/**
	 * Reads one of the nine matrix entries, falling back to the view's image matrix when none has
	 * been recorded yet.
	 */
	private float getMatrixValue(int matrixIndex) {
		float[] values = new float[9];
		if (imageMatrix == null)
			imageMatrix = floorPlanView.getImageMatrix();
		imageMatrix.getValues(values);
		return values[matrixIndex];
	}

    /**
     * Only children tagged with a MapOverlay are moved; other children keep their position.
     */
    private void updateMarkerMatrix(ViewGroup container) {
		int count = container.getChildCount();
		for (int i = 0; i < count; ++i) {
			View v = container.getChildAt(i);
			if (v != null && v.getTag() != null
					&& v.getTag() instanceof MapOverlay)
				((MapOverlay) v.getTag()).updateMatrix(imageMatrix);
		}
	}

	/**
	 * Request codes 101 and 102 first clear the selected marker, the drawn route and both route
	 * ends. The nearest routing point on the exhibitor's map is found by squared distance: for an
	 * exhibitor at 100,50, a point at 103,54 scores 9+16=25 and one at 90,50 scores 100, so the
	 * first wins.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 101 || requestCode == 102) {

				clearContainer(markersContainer);
				pathDrawer.setPath(null, null);
				clearContainer(routeAContainer);
				clearContainer(routeBContainer);
				DataRecord exhibitor = Database.findFirst("bravano", "id", data.getExtras().getString("id"));
				
				List<DataRecord> nearestRoutePoints = Database.rawQuery(String.format("SELECT *, " +
						"(%1$s - x) * (%1$s - x) + (%2$s - y) * (%2$s - y) AS distance " + 
						"FROM indoor_routing_points WHERE mapid == %3$s " + 
						"ORDER BY distance ASC LIMIT 1", 
						sqlLiteral(exhibitor.getString("x1")), sqlLiteral(exhibitor.getString("y1")), 
						sqlLiteral(exhibitor.getString("mapid"))));
								
				// Stays null when the exhibitor's map has no routing points, which later makes
				// startNavigation report that no route was found.
				Router.Node nearestPoint = null;
				if (nearestRoutePoints.size() > 0) {
					DataRecord point = nearestRoutePoints.get(0);
					nearestPoint = new Router.Node(point.getString("id"), point.getString("mapid"),point.getString("x"),point.getString("y"));
				}
				
				if (requestCode == 101) {
					startText.setText(exhibitor.getString("name"));
					startPoint = nearestPoint;
					startMarker = null;
					startId = exhibitor.getString("id");
					// A pin is built only for a location on the shown map; otherwise the marker
					// stays null and startNavigation uses an arrow segment.
					if(exhibitor.getString("mapid").equals(mapId))
						startMarker = new MapOverlay(this, exhibitor, "x1", "y1", "name", mapScale);
				} else {
					endText.setText(exhibitor.getString("name"));
					endPoint = nearestPoint;
					endMarker = null;
					endId = exhibitor.getString("id");
					if(exhibitor.getString("mapid").equals(mapId))
						endMarker = new MapOverlay(this, exhibitor, "x1", "y1", "name", mapScale);
				}
			}
		}
	}

	/**
	 * Draws a route between the picked points, or explains why it cannot.
	 */
	public void startNavigation() {
		if(startPoint == null || endPoint == null){
			AlertDialogs.show(getActivity(), false, Translations.get("floorplan_alert_title_route_calculation"), Translations.get("floorplan_alert_message_route_could_not_be_calculated"));
			return;
		}

    	// When neither endpoint lies on this map and the route was not passed in, a confirm dialog
    	// offers to open the start point's map with both ids in its arguments, where
    	// startRouteFromArguments draws it; doNotRemoveSelection keeps the group selection.
    	if(!routeRequested && startMarker == null && endMarker == null){
    		ActionDialog.ActionDialogListener listener = new ActionDialog.ActionDialogListener() {
				@Override
				public void onActionClick(View button, ActionDialog dialog) {
					dialog.dismiss();
					pickingEndpoint = false;
					floorPlanView.setImageDrawable(null);
					Intent intent = new Intent();
					intent.putExtra("eventid", eventId);
					intent.putExtra("mapid", startPoint.mapId);
					intent.putExtra("startId", startId);
					intent.putExtra("endId", endId);
					intent.putExtra("doNotRemoveSelection", true);
					String title = Database.findFirst("map", "id", startPoint.mapId).getString("title");
					Navigator.open(getActivity(), intent, Navigator.MAP_SCREEN, title);
				}
			};
			AlertDialogs.showConfirmDialog(getActivity(), false, "", String.format(Translations.get("floorplan_alert_message_go_to_android"), Database.findFirst("map", "id", startPoint.mapId).getString("title")), 
					Translations.get("general_alert_button_ok"), Translations.get("general_alert_button_cancel"), listener, null);
    		return;
    	}

    	Analytics.tracker.track("navigateonfloorplan", "launcher", getArguments().getString("launcherid", ""), startId + ";" + endId);
		clearContainer(routeAContainer);
    	clearContainer(routeBContainer);

		// findRoute returns the nodes from start to end, possibly across maps, or null when no
		// path joins them.
		router.setStart(startPoint);

		List<Router.Node> path = router.findRoute(endPoint);
		if (path == null) {
			AlertDialogs.show(getActivity(), false, Translations.get("floorplan_alert_title_route_calculation"), Translations.get("floorplan_alert_message_route_could_not_be_calculated"));
			return;
		}
		// Pins on this map extend the route to the exhibitor's own position, converting the pin
		// back to map units by mapScale: with mapScale 2, a pin at x 150 becomes "300", truncated
		// to an int string.
		if (startMarker != null)
			path.add(0, new Router.Node(startId, mapId, "" + (int)(startMarker.x * mapScale), "" + (int)(startMarker.y * mapScale)));
		if (endMarker != null)
			path.add(new Router.Node(endId, mapId, "" + (int)(endMarker.x * mapScale), "" + (int)(endMarker.y * mapScale)));

		pathDrawer.setPath(path, mapId);

		// Without a start pin, the first route node on this map gets an arrow segment naming the
		// map the route arrives from, which is the previous node's map.
		if (startMarker == null) {
			for (int i = 0, l = path.size(); i < l; ++i) {
				Router.Node current = path.get(i);
				if (current.mapId.equals(mapId)) {
					RouteSegment from = new RouteSegment(this, current.x,
							current.y, mapScale, path.get(i - 1).mapId, eventId, startId, endId);
					from.addTo(routeAContainer, arrowBitmap, imageMatrix);
					break;
				}
			}
		} else
			startMarker.addTo(routeAContainer, pinABitmap, imageMatrix);
		
		// Without an end pin, the last route node on this map gets an arrow segment naming the map
		// the route continues to, which is the next node's map.
		if (endMarker == null) {
			for (int i = path.size() - 1; i >= 0; --i) {
				Router.Node current = path.get(i);
				if (current.mapId.equals(mapId)) {
					RouteSegment to = new RouteSegment(this, current.x, current.y, mapScale, path.get(i + 1).mapId, eventId, startId, endId);
					to.addTo(routeBContainer, arrowBitmap, imageMatrix);
					break;
				}
			}
		} else
			endMarker.addTo(routeBContainer, pinBBitmap, imageMatrix);
	}

    /**
     * A touch that ends or is cancelled within the scaled touch slop of where it began selects the
     * nearest overlay: down at 100,100 and up at 103,104 is 5 pixels apart, a tap under a slop of
     * 24. touchSlop is read on the first event.
     */
    private View.OnTouchListener tapListener = new View.OnTouchListener() {
		
    	private float downX;
		private float downY;
		private int touchSlop;
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(touchSlop == 0)
				touchSlop = ViewConfiguration.get(getActivity()).getScaledTouchSlop();

			int action = event.getAction();
			
			if(action == MotionEvent.ACTION_DOWN){
				downX = event.getX();
				downY = event.getY();
			}
			// A touch that barely moved counts as a tap.
			if(action == MotionEvent.ACTION_CANCEL ||
					action == MotionEvent.ACTION_UP){
				float upX = event.getX();
				float upY = event.getY();
				
				int distance = (int)Math.sqrt((upX - downX) * (upX - downX) + (upY - downY) * (upY - downY));
				if(distance <= touchSlop)
					selectOverlayAt(upX, upY);
			}
			return false;
		}
    	
    	
	};

	/**
	 * Maps the tap into base image pixels using only scale and translation: scale 2, translation
	 * -50,20 and a tap at 250,120 give 150,50. The nearest overlay is chosen however far away it
	 * is; group overlays get the selected ids, others are selected, marked and centred.
	 */
	private void selectOverlayAt(float upX, float upY) {
		float scale = getMatrixValue(Matrix.MSCALE_X);
		float translationX = getMatrixValue(Matrix.MTRANS_X);
		float translationY = getMatrixValue(Matrix.MTRANS_Y);
		
		upX = (upX - translationX) / scale;
		upY = (upY - translationY) / scale;
		
		MapOverlay selected = null;
		float minDistance = Float.MAX_VALUE;
		
		for (MapOverlay overlay : overlays) {
			if (selected == null) {
				minDistance = overlay.distanceTo(upX, upY);
				selected = overlay;
			} else {
				float distance = overlay.distanceTo(upX, upY);
				if (distance < minDistance) {
					selected = overlay;
					minDistance = distance;
				}
			}
		}
		
		if (selected != null) {
			boolean isGroupOverlay = (selected instanceof GroupOverlay);
			if (isGroupOverlay) {
				((GroupOverlay)selected).setSelectedIds(selectedGroupIds);
			} else
				selected.select();
			
			if (!isGroupOverlay) {
				showOverlayMarker(selected);
				centerOnOverlay(selected);
			}
		}
	}

	/**
	 * A null bitmap means the configured marker failed to load, so the bundled marker is scaled
	 * instead.
	 */
	private void setMarkerBitmap(Bitmap bitmap) {
		if(bitmap == null)
			markerBitmap = scaleMarker(((BitmapDrawable)getResources().getDrawable(R.drawable.floorplanmarker)).getBitmap());
		else
			markerBitmap = scaleMarker(bitmap);
	}
    
    @Override
    public void onClick(View v) {
    	switch (v.getId()) {
    		case R.id.from:
    			openLocationPicker(101);
    			break;
    		case R.id.to:
    			openLocationPicker(102);
    			break;
    		case R.id.clearStart:
    			// Clearing one endpoint removes the drawn route and both route ends but keeps the
    			// other point's choice.
    			pathDrawer.setPath(null, null);
    			clearContainer(routeAContainer);
    	    	clearContainer(routeBContainer);
    			startText.setText("");
    			startPoint = null;
    			startMarker = null;
    			startId = null;
    			break;
    		case R.id.clearEnd:
    			pathDrawer.setPath(null, null);
    			clearContainer(routeAContainer);
    	    	clearContainer(routeBContainer);
    			endText.setText("");
    			endPoint = null;
    			endMarker = null;
    			endId = null;
    			break;
    		case R.id.navigate:
    			startNavigation();
    			break;
    		case R.id.openSearch:
    			openSearch();
	    		break;
    		// Empties the stored selection, drops groupid from the arguments and the activity
    		// intent, then lets Navigator reset the filter.
    		case R.id.clearFilter:
    			//As soon as a groupid has been passed - remove it from the arguments when the X is clicked
    			getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE).edit().putString("selecteditems", "").commit();
        		getArguments().remove("groupid");
        		getArguments().remove("groupid");
        		getActivity().getIntent().removeExtra("groupid");
        		selectedGroupIds = null;
    			Navigator.resetFilter(getActivity(), this);
    			break;
    	}
	}

    /**
     * Passes the map's width and height to the picker, each 0 when the record lacks it.
     */
    private void openLocationPicker(int requestCode) {
    	/* Keeps the loaded image while the location picker is open. */
    	pickingEndpoint = true;
		Intent intent = new Intent();
		intent.putExtra("mapwidth", Integer.valueOf(currentMap.getString("width", "0")));
		intent.putExtra("mapheight", Integer.valueOf(currentMap.getString("height", "0")));
		intent.putExtra("eventid", eventId);

		Navigator.openForResult(getActivity(), intent, Navigator.LOCATION_PICKER, "", requestCode);
	}

	private Bitmap scaleMarker(Bitmap bitmap) {
		int markerWidthDp = 30;
		int markerHeightDp = 20;
		return scaleBitmapTo(bitmap, markerWidthDp, markerHeightDp);
	}

	/**
	 * Picks the ratio of the limiting side, so the result fits inside the box undistorted; a tall
	 * 20 by 40 bitmap has aspect 0.5, below 1.5, so the height ratio 0.5 applies and it becomes 10
	 * by 20.
	 */
	private Bitmap scaleBitmapTo(Bitmap bitmap, int widthDp, int heightDp) {
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		int markerHeightPx = DisplayUtils.dpToPx(heightDp, getActivity());
		int markerWidthPx = DisplayUtils.dpToPx(widthDp, getActivity());

		// At a density where 1 dp equals 1 px, a 60 by 40 bitmap scaled to 30 by 20 dp gives
		// ratios 20/40 and 30/60. Since 1.5 is not below 30/20, the width ratio 0.5 is used,
		// giving 30 by 20.
		double heightRatio = markerHeightPx / (double)bitmapHeight;
		double widthRatio = markerWidthPx / (double)bitmapWidth;
		float scaleFactor = (float)(bitmapWidth / (double)bitmapHeight < markerWidthPx / (double)markerHeightPx ? heightRatio : widthRatio);

		int newWidth = (int)(bitmapWidth * scaleFactor);
		int newHeight = (int)(bitmapHeight * scaleFactor);

		return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
	}

	/**
	 * Scrolls over 1000 ms so the overlay lands at the view centre: at zoom 2, translation -200
	 * and overlay x 300 it sits at 400; a 1000 pixel wide view has its centre at 500, so the
	 * horizontal scroll is 100.
	 */
	public void centerOnOverlay(MapOverlay overlay) {
		float zoom = getMatrixValue(Matrix.MSCALE_X);
		float translationX = getMatrixValue(Matrix.MTRANS_X);
		float translationY = getMatrixValue(Matrix.MTRANS_Y);
		int viewHeight = floorPlanView.getMeasuredHeight();
		int viewWidth = floorPlanView.getMeasuredWidth();

		floorPlanView.smoothScrollBy(-(overlay.x * zoom) + viewWidth / 2 - translationX, -(overlay.y * zoom) + viewHeight / 2 - translationY, 1000.0);
		floorPlanView.invalidate();
	}

	/**
	 * Only one such marker shows at a time, since the container is cleared first.
	 */
	public void showOverlayMarker(MapOverlay overlay) {
		clearContainer(markersContainer);
		overlay.addTo(markersContainer, markerBitmap, imageMatrix);
	}

	/**
	 * Adds a marker for every record in the group on the shown map and event; all three values
	 * pass through sqlLiteral.
	 */
	private void showGroupMarkers(String groupid) {
		String rawQuery = "SELECT * FROM groupitems INNER JOIN bravano ON bravano.id == groupitems.itemid WHERE bravano.mapid == "+sqlLiteral(mapId)+" AND groupid == " + sqlLiteral(groupid) + " AND bravano.eventid ==" + sqlLiteral(eventId);
        List<DataRecord> bravano = Database.rawQuery(rawQuery);
        for (DataRecord exhibitor : bravano) {
            // Bravano at 0,0 have no position on the map and are skipped.
            if(exhibitor.getString("x1","").equals("0") && exhibitor.getString("y1","").equals("0"))
                continue;

            String nameField = "name";
            MapOverlay overlay = new MapOverlay(this, exhibitor, "x1", "y1", nameField, mapScale);
            overlay.addTo(groupContainer, markerBitmap, imageMatrix);
        }
	}


	/**
	 * Picks the last level whose zoom is below the current zoom, the highest such level since the
	 * list is ascending: with levels 1, 1.5 and 3, zoom 2 chooses 1.5. At zoom 1 or less no level
	 * qualifies and the image stays.
	 */
	@Override
	public void onZoomChanged(float zoom) {
		if (zoomLevels.size() < 2)
			return;

		ZoomLevel level = null;
		for (ZoomLevel l : zoomLevels)
			if (l.zoom < zoom)
				level = l;

		if (level != null && level.zoom != currentZoomLevel.zoom) {
			currentZoomLevel = level;
			loadImage(currentZoomLevel.imageUrl);
		}
	}
	
	/**
	 * Sizes the request as loadFloorPlanImage does, but the callback swaps the shown image instead
	 * of setting up the map.
	 */
	private void loadImage(String image) {
		int maxTextureSize[] = new int[1];
		GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
		int size = maxTextureSize[0] / 2;

		// Without a known texture size, fall back to a size based on the screen.
		if (size == 0) {
			size = getActivity().getWindowManager().getDefaultDisplay().getHeight() - DisplayUtils.dpToPx(45, getActivity());
			if (Database.count("ad", "eventid", EventSession.getInstance().getEventId()) > 0)
				size -= 100;

			int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				width -= 300;
			else
				width -= 120;
			if (size <= width)
				size = width;
		}

		/**
		 * On low memory devices, scale down the images.
		 */
		if (isLowMemoryDevice())
			size = lowMemoryImageSize;
		
		double scaleFactor = 1.5;
		size *= scaleFactor;
		ImageLoader.load(image, size, size, new ImageLoader.ImageCallback() {
			
			@Override
			public void onImageLoaded(Bitmap bitmap) {
				if (bitmap == null) return;
				
				// A copy of the current transform goes with the new bitmap, so the view stays
				// where it was across the image swap: an image with twice the base image's pixels
				// is shown at half the scale.
				Matrix oldMatrix = new Matrix(imageMatrix);
				// A copy of imageMatrix is used because onMatrixChanged replaces it; with a 1000
				// pixel base image and a 2000 pixel new one, imageScale is 2 and the copy is
				// pre-scaled by 0.5.
				imageScale = (float) bitmap.getHeight() / baseImageHeight;
				oldMatrix.preScale(1 / imageScale, 1 / imageScale);

				floorPlanView.setImageDrawableWithMatrix(new BitmapWrapper(bitmap), false, oldMatrix, -1);
				// The path drawer keeps imageMatrix, which stays in base image pixels through the
				// swap.
				pathDrawer.setMatrix(imageMatrix);

				// Matrix changes are followed again from here on, including the one set with the
				// new image.
				pendingRedraw = false;
				
				// Groups deferred until an image loaded are marked now, then counted in one call.
				if(pendingGroups != null){
				    ArrayList<String> selectedGroups = new ArrayList<String>();
			    	for(DataRecord group : pendingGroups){
				    	showGroupMarkers(group.getString("id"));
				    	selectedGroups.add(group.getString("id"));
					}
					 
			    	showGroupCounts(selectedGroups);
			    	pendingGroups = null;
				}
				
			}
		});
	}
	
	/**
	 * The memory class is the app's heap limit in megabytes: 96 counts as low on most devices, 64
	 * does not on the manufacturer named in the check, and 256 never does. Only a true result is
	 * cached.
	 */
	private boolean isLowMemoryDevice() {
		if (lowMemory)
			return true;
		
		ActivityManager am = (ActivityManager) getActivity().getSystemService(
				Context.ACTIVITY_SERVICE);
		int memoryClass = am.getMemoryClass();

		/**
		 * Devices with a memory class of 128 or less count as low memory,
		 * except Samsung devices with a memory class of 33 or more.
		 */
		if (memoryClass < 129) {
			if (Build.MANUFACTURER.equalsIgnoreCase("samsung"))
				lowMemory = memoryClass < 33;
			else
				lowMemory = true;
		} else
			lowMemory = false;

		return lowMemory;
	}

	/**
	 * With a 2000 pixel zoom image shown at view scale 0.5 and imageScale 2, base image pixels end
	 * up at scale 1.
	 */
	@Override
	public void onMatrixChanged(Matrix matrix) {
		if (pendingRedraw)
			return;
		
		// Markers and the route stay in base image pixels, whatever zoom level's image is shown.
		imageMatrix = new Matrix(matrix);
		imageMatrix.preScale(imageScale, imageScale);
		pathDrawer.setMatrix(imageMatrix);

		updateMarkerMatrix(markersContainer);
		updateMarkerMatrix(groupContainer);
		updateMarkerMatrix(routeAContainer);
		updateMarkerMatrix(routeBContainer);
	}

	/**
	 * Handles the base image only. mapScale is the map height, rounded, over the bitmap height:
	 * "1999.6" rounds to 2000, which over 1000 pixels gives 2.
	 */
	@Override
	public void onImageLoaded(Bitmap bitmap) {
		if (bitmap == null) return;

		mapScale = (float)Math.round(Float.parseFloat(currentMap.getString("height"))) / bitmap.getHeight();

    	// Safety measure
    	if (mapScale == 0)
    		mapScale = 1;
		// The base image defines the pixel space of every marker and route, so imageScale returns
		// to 1.
		baseImageHeight = bitmap.getHeight();
		imageScale = 1;

		pathDrawer.setInitScale(mapScale);

		// Overlays load in the background; their UI work is posted with runOnUiThread and skipped
		// when the fragment has no activity by then.
		OverlayLoader overlayLoader = new OverlayLoader(this, new OverlayLoader.Callback() {
			@Override
			public void onLoaded(ArrayList<MapOverlay> results) {
				overlays = results;

				Activity activity = getActivity();
				if (activity != null)
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							showGroupCounts(selectedGroupIds);

							if (selectedGroupIds != null) {
								for (String id : selectedGroupIds)
									showGroupMarkers(id);
							}
						}
					});
			}
		}, mapId, eventId, mapScale);
		overlayLoader.start();

		// The view's matrix is read after the image is set, so it reflects the fit to screen.
		floorPlanView.setImageDrawable(new BitmapWrapper(bitmap));
		imageMatrix = floorPlanView.getImageViewMatrix();
		pathDrawer.setMatrix(imageMatrix);

		// The top left pixel's color fills the view background around the image.
		int color = bitmap.getPixel(0, 0);
		floorPlanView.setBackgroundColor(color);

		// When the router is not ready yet, onMapReady starts the route from the arguments later.
		if (router.isReady()) {
			// Pending navigation
			startRouteFromArguments();
		}

		// An exhibitorid, sessionid or groupid argument marks and centres that place, or marks and
		// counts those groups.
		if (getArguments().containsKey("exhibitorid")) {
			DataRecord exhibitor = Database.findFirst("bravano", "id",
					getArguments().getString("exhibitorid"));
			MapOverlay overlay = new ExhibitorOverlay(this, exhibitor, "x1",
					"y1", mapScale);
			showOverlayMarker(overlay);
			centerOnOverlay(overlay);
		}

		if (getArguments().containsKey("sessionid")) {
			DataRecord session = Database.findFirst("sessions", "id",
					getArguments().getString("sessionid"));
			MapOverlay overlay = new SessionOverlay(this, session, "xpos",
					"ypos", mapScale);
			showOverlayMarker(overlay);
			centerOnOverlay(overlay);
		}

		if (getArguments().containsKey("groupid")) {
			ArrayList<String> groups = getArguments().getStringArrayList(
					"groupid");
			for (String groupId : groups)
				showGroupMarkers(groupId);

			showGroupCounts(groups);
		}
	}
	
	/**
	 * Stores the selection even when null or empty, then returns without counting. For each group
	 * overlay it counts exhibitors on that overlay's map in any selected group and adds a badge
	 * when the count is above 0; ids 5 and 9 give IN ('5','9').
	 */
	private void showGroupCounts(ArrayList<String> selectedGroups) {
		selectedGroupIds = selectedGroups;
		if (selectedGroups == null || selectedGroups.size() == 0)
			return;

		String groups = "";
		for (String id : selectedGroups) {
			if (groups.length() > 0)
				groups += ",";
			groups += sqlLiteral(id);
		}

		for (MapOverlay overlay : overlays) {
			if (!(overlay instanceof GroupOverlay))
				continue;

			GroupOverlay group = (GroupOverlay) overlay;
			String query = "SELECT COUNT(bravano.id) AS count FROM bravano INNER JOIN groupitems ON groupitems.itemtable == 'exhibitor' AND groupitems.itemid == bravano.id WHERE bravano.mapid = %1$s AND groupitems.groupid IN (%2$s)";
			query = String.format(query, sqlLiteral(group.mapId), groups);

			List<DataRecord> results = Database.rawQuery(query);
			DataRecord result = results.get(0);
			int count = Integer.parseInt(result.getString("count"));
			
			if (count == 0)
				continue;

			CountOverlay countOverlay = new CountOverlay(this, group.x * mapScale, group.y * mapScale, mapScale, count);
			countOverlay.addTo(groupContainer, null, imageMatrix);
		}
	}

	/**
	 * Quotes and escapes a value for SQL, so O'Hara becomes 'O''Hara'; a null value becomes the
	 * text null in quotes.
	 */
	private static String sqlLiteral(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
}
