/*
 * Wraps an OpenLayers map widget in an absolute panel and overlays a vertical toolbar of pan,
 * zoom-box, measure, optional cursor and reset-extent buttons. ToolButtonController switches
 * between the tools. Map mouse and extent events run through shared state fields. For measuring,
 * start and end coordinates and two drawing flags let a great-circle line and a distance popup
 * follow the mouse. For cursoring, a frozen point and a repeating timer hand a
 * GetFeatureInfoBounds to the external FeatureInfoHandler. Coordinates pass through WGS-84 for
 * distance and date-line handling and back to the map projection, and popup placement relies on
 * scrollbar offsets captured by getMouseElementPosition.
 */
package com.landetia.wx.openlayers.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.logical.shared.AttachEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.ToggleButton;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.landetia.wx.common.client.formatters.NumberFormatter;
import com.landetia.wx.common.client.time.WxScheduler;
import com.landetia.wx.common.client.time.WxTimer;
import com.landetia.wx.common.client.time.WxTimerImpl;
import com.landetia.wx.openlayers.client.cursor.CursorToolWidget;
import com.landetia.wx.openlayers.client.cursor.FeatureInfoHandler;
import com.landetia.wx.openlayers.client.cursor.GetFeatureInfoBounds;
import com.landetia.wx.openlayers.client.measure.DistanceLabel;
import com.landetia.wx.webcomp.common.UserAgentUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.gwtopenmaps.openlayers.client.LonLat;
import org.gwtopenmaps.openlayers.client.Map;
import org.gwtopenmaps.openlayers.client.MapOptions;
import org.gwtopenmaps.openlayers.client.MapWidget;
import org.gwtopenmaps.openlayers.client.Pixel;
import org.gwtopenmaps.openlayers.client.Style;
import org.gwtopenmaps.openlayers.client.StyleMap;
import org.gwtopenmaps.openlayers.client.control.Attribution;
import org.gwtopenmaps.openlayers.client.control.DrawFeature;
import org.gwtopenmaps.openlayers.client.control.DrawFeatureOptions;
import org.gwtopenmaps.openlayers.client.control.LayerSwitcher;
import org.gwtopenmaps.openlayers.client.control.MousePosition;
import org.gwtopenmaps.openlayers.client.control.MousePositionOptions;
import org.gwtopenmaps.openlayers.client.control.MousePositionOutput;
import org.gwtopenmaps.openlayers.client.control.Navigation;
import org.gwtopenmaps.openlayers.client.control.NavigationOptions;
import org.gwtopenmaps.openlayers.client.control.PanZoom;
import org.gwtopenmaps.openlayers.client.control.ScaleLine;
import org.gwtopenmaps.openlayers.client.control.ScaleLineOptions;
import org.gwtopenmaps.openlayers.client.control.ZoomBox;
import org.gwtopenmaps.openlayers.client.control.ZoomBoxOptions;
import org.gwtopenmaps.openlayers.client.event.EventHandler;
import org.gwtopenmaps.openlayers.client.event.EventObject;
import org.gwtopenmaps.openlayers.client.feature.VectorFeature;
import org.gwtopenmaps.openlayers.client.geometry.LineString;
import org.gwtopenmaps.openlayers.client.geometry.Point;
import org.gwtopenmaps.openlayers.client.handler.PathHandler;
import org.gwtopenmaps.openlayers.client.handler.PathHandlerOptions;
import org.gwtopenmaps.openlayers.client.layer.Layer;
import org.gwtopenmaps.openlayers.client.layer.Vector;
import org.gwtopenmaps.openlayers.client.util.JObjectArray;
import org.gwtopenmaps.openlayers.client.util.JSObject;

public class OpenLayersMap {

	public static final OpenLayersMessages MESSAGES =
			GWT.create(OpenLayersMessages.class);

	/**
	 * Event names raised on the measure vector layer by its draw control, while the path sketch
	 * changes and when it completes.
	 */
	private static final String SKETCHMODIFIED_EVENT = "sketchmodified";
	private static final String SKETCHCOMPLETE_EVENT = "sketchcomplete";
	private static final String FEATURE_PROPERTY = "feature";
	/**
	 * Properties read from OpenLayers event objects: xy holds the viewport pixel and
	 * clientX/clientY hold browser client coordinates.
	 */
	private static final String XY_PROPERTY = "xy";
	private static final String CLIENT_X_PROPERTY = "clientX";
	private static final String CLIENT_Y_PROPERTY = "clientY";
	private static final String MOUSEMOVE_EVENT = "mousemove";
	private static final String MOUSEDOWN_EVENT = "mousedown";
	private static final String MOUSEUP_EVENT = "mouseup";
	public static final String ID_DISTANCE_LABEL = "map-distance-label";
	public static final String ID_DISTANCE_POPUP = "map-distance-popup";
	public static final String ID_BUTTON_PAN = "map-panbutton";
	public static final String ID_BUTTON_ZOOM = "map-zoombutton";
	public static final String ID_BUTTON_MEASURE = "map-measurebutton";
	public static final String ID_BUTTON_RESET_EXTENT = "map-resetextentbutton";
	public static final String ID_MAP = "map-map";

	protected static final String ID_BUTTON_CURSOR = "map-cursorbutton";
	public static final String ID_CURSOR_LABEL = "map-cursor-label";
	public static final String ID_CURSOR_POPUP = "map-cursor-popup";

	/**
	 * The map event name that can be used to detect map resize.
	 */
	public static final String RESIZE_EVENT = "updatesize";
	public static final String ZOOM_END_EVENT = "zoomend";
	public static final String MOVE_END_EVENT = "moveend";

	private OpenLayerMapOptions options;

	private MapWidget mapWidget;

	private Navigation navigation;
	private ZoomBox zoomBox;

	private DrawFeature measureFeature;
	private Vector measureVectorLayer;
	private PopupPanel distancePopup;
	private DistanceLabel distanceLabel;

	private PopupPanel cursorPopup;
	private CursorToolWidget cursorToolWidget;
	private FeatureInfoHandler externalHandler;

	private VectorFeature measureStartMarker;
	private VectorFeature measureEndMarker;

	private final Style blackLineStyle;
	private final Style whiteLineStyle;
	private final Style dynamicMeasureLineStyle;
	private final Style measureMarkerStyle;

	/**
	 * One controller per tool button created. toolButtonClickHandler passes the clicked source and
	 * this collection to ToolButtonController.activateTool. The cursor controller joins only when
	 * addFeatureInfoHandler runs.
	 */
	private Collection<ToolButtonController> toolButtonControllers =
			new ArrayList<ToolButtonController>();

	private ToggleButton panButton;
	private ToggleButton zoomButton;
	private ToggleButton measureButton;
	private ToggleButton cursorButton;
	private PushButton resetExtentButton;

	private AbsolutePanel mainPanel;
	/**
	 * measurementBeingDrawn is true from the first measuring click until the line is kept or
	 * cancelled. sketchFinished is set by the second click so the next sketchmodified event makes
	 * the line permanent.
	 */
	private boolean measurementBeingDrawn = false;
	private boolean sketchFinished = false;
	/**
	 * Both are in map-projection coordinates. The end stays null after a start click until the
	 * mouse moves or a second click lands.
	 */
	private LonLat distanceStartCoordinate = null;
	private LonLat distanceEndCoordinate = null;

	private EventHandler mouseDownHandlerWhenMeasuring;
	private EventHandler mouseUpHandlerWhenMeasuring;
	private CustomEvents events;

	private HandlerRegistration keyHandlerRegistration;
	/**
	 * Mouse-down position in map-element pixels. onMouseUp compares it with the release point to
	 * tell a click from a drag, and resets it to 0 after a click.
	 */
	private int mouseDownX = 0, mouseDownY = 0;
	private final NumberFormatter distanceFormatter =
			new NumberFormatter("0.00");
	/**
	 * Held in WGS-84 and converted to the map projection only when the reset button is pushed.
	 * While it is null, the reset button zooms to the maximum extent.
	 */
	private LonLat defaultCenterCoord = null;
	private int defaultCenterZoom;
	private final NumberFormat latLonFormat = NumberFormat.getFormat("##0.0000");
	/**
	 * The last mouse position seen by the cursor tool, as a map coordinate and as a client pixel.
	 * The query timer reads the map coordinate, and popup placement reads the client pixel when no
	 * event is at hand.
	 */
	private LonLat latestMouseCoordinate;
	private Pixel latestMouseClientCoordinate;
	/**
	 * The gap between the element pixel computed from client coordinates and the event's xy pixel.
	 * It is recomputed on every getMouseElementPosition call and subtracted when map pixels are
	 * turned back into popup positions.
	 */
	private int yScrollbarOffset, xScrollbarOffset;

	/**
	 * True while the cursor is frozen at stoppedCoordinate. Each mouse-down on the map flips it
	 * while the cursor tool is active.
	 */
	private boolean stopCursorMovement = false;
	private LonLat stoppedCoordinate = null;
	private EventHandler cursorMouseClickHandler;
	private VectorFeature cursorCrossHairMarker;
	private Vector cursorVectorLayer;

	/**
	 * Milliseconds between feature-info queries while the cursor tool is active.
	 */
	protected int cursorToolQueryTimeInterval = 300;

	private WxTimer queryTimer;

	/**
	 * Holds the toolbar slot between the measure and reset buttons, so a cursor button added later
	 * by addFeatureInfoHandler appears in that position.
	 */
	private Panel cursorToolPlaceHolderPanel;

	private ClickHandler toolButtonClickHandler = new ClickHandler() {

		@Override
		public void onClick(ClickEvent event) {
			ToolButtonController.activateTool(event.getSource(), toolButtonControllers);
		}

	};

	public OpenLayersMap(OpenLayerMapOptions options) {
		this(options, null);
	}

	public OpenLayersMap(OpenLayerMapOptions options, MapOptions mapOptions) {
		OpenLayersResources.INSTANCE.css().ensureInjected();
		MapUtils.get().initialize();
		if (options.isSetOpenLayersResourcesPath()) {
			MapUtils.get().setOpenLayersResourcesPath(
					GWT.getModuleBaseForStaticFiles());
		}
		MapUtils.get().injectOSMJsLibraries();
		// Default map options have an empty controls array, so only the controls added in
		// addBasicControlsBasedOnOptions appear, with 16 zoom levels.
		if (mapOptions == null) {
			mapOptions = new MapOptions();
			mapOptions.setControls(new JObjectArray(new JSObject[0]));
			mapOptions.setNumZoomLevels(16);
		}
		mainPanel = new AbsolutePanel();
		this.options = options;
		mapWidget = new MapWidget("100%", "100%", mapOptions);
		mapWidget.ensureDebugId(ID_MAP);
		measureVectorLayer = new Vector("Measurement");
		cursorVectorLayer = new Vector("Cursor");
		blackLineStyle = getLineStyle("black", "dash", 3);
		whiteLineStyle = getLineStyle("white", "solid", 3);
		dynamicMeasureLineStyle = getLineStyle("black", "dash", 2);
		measureMarkerStyle = getMarkerStyle("black", 8);

		// Order matters here. The line styles and vector layers above feed the measuring control.
		// addControlToolbar reads the navigation control created by addBasicControlsBasedOnOptions
		// when it sets the pan button's initial state, so it must run after that method.
		addBasicControlsBasedOnOptions();
		createConfigureAndAddCustomMeasuringControl();
		addControlToolbar();
		setupMouseClickHandler();

		mainPanel.add(mapWidget);
		// The mouse-move handler registered here reads cursorToolWidget, which is created by the
		// next call.
		setupDistancePopup();
		setUpCursorPopupAndRepeatingCommand();
		// The handler is registered only with the navigation toolbar, because panButton is created
		// only in that case.
		if (options.isNavToolBarEnabled()) {
			mainPanel.addAttachHandler(new AttachEvent.Handler() {

				@Override
				public void onAttachOrDetach(AttachEvent event) {
					/*
					 * Activate the pan tool on attach when no other map tool
					 * in the control toolbar is active.
					 */
					if (event.isAttached() && !toolButtonControllers.stream().anyMatch(ToolButtonController::isActive)) {
						ToolButtonController.activateTool(panButton, toolButtonControllers);
					}
				}
			});
		}
	}

	public CursorToolWidget getCursorToolWidget() {
		return cursorToolWidget;
	}

	/**
	 * When the cursor widget reports an update, the popup is re-placed. It goes to the frozen
	 * coordinate when the cursor is stopped. Otherwise it goes to the last known client mouse
	 * position, since the null event means no new position is read.
	 */
	private void setUpCursorPopupAndRepeatingCommand() {
		cursorPopup = new PopupPanel();
		cursorToolWidget = GWT.create(CursorToolWidget.class);
		cursorToolWidget.ensureDebugId(ID_CURSOR_LABEL);
		cursorToolWidget.setUpdatedHandler(new CursorToolWidget.UpdatedHandler() {

			@Override
			public void onUpdate() {
				if( stopCursorMovement ) {
					movePopupToGeoLocation(cursorPopup, stoppedCoordinate );
				} else {
					movePopupToEventLocation(cursorPopup, null);
				}
			}
		});
		cursorPopup.add(cursorToolWidget);
		cursorPopup.setVisible(false);
		cursorPopup.setAnimationEnabled(true);
		cursorPopup.addStyleName(OpenLayersResources.INSTANCE.css().
				distancePopup());
		cursorPopup.ensureDebugId(ID_CURSOR_POPUP);
		// Fires every cursorToolQueryTimeInterval ms while cursoring. With no recorded mouse
		// coordinate yet, the bounds are built with x and y of 0.
		queryTimer = new WxTimerImpl() {
			@Override
			public void run() {
				if( externalHandler != null ) {
					externalHandler.doFetchData( createBounds( latestMouseCoordinate ));
				}
			}
		};
	}

	/**
	 * Besides the distance popup, this registers the map-wide mouse-move and extent handlers,
	 * which serve both the measuring and the cursor popups.
	 */
	private void setupDistancePopup() {
		distancePopup = new PopupPanel();
		distanceLabel = new DistanceLabel();
		distanceLabel.ensureDebugId(ID_DISTANCE_LABEL);
		distancePopup.add(distanceLabel);
		distancePopup.setVisible(false);
		distancePopup.setAnimationEnabled(true);
		distancePopup.addStyleName(
				OpenLayersResources.INSTANCE.css().distancePopup());
		distancePopup.ensureDebugId(ID_DISTANCE_POPUP);
		getMap().getEvents().register(MOUSEMOVE_EVENT, getMap(),
				new EventHandler() {

					@Override
					public void onHandle(EventObject eventObject) {
						onMouseMove(eventObject);
					}
				});
		// A single handler serves resize, zoom end and move end, since each of them shifts where a
		// fixed geographic point lands on screen.
		EventHandler mapExtentChangedHandler = new EventHandler() {

			@Override
			public void onHandle(EventObject eventObject) {
				onMapExtentChangedEvent();
			}
		};
		getMap().getEvents().register(RESIZE_EVENT, getMap(),
				mapExtentChangedHandler);
		getMap().getEvents().register(ZOOM_END_EVENT, getMap(),
				mapExtentChangedHandler);
		getMap().getEvents().register(MOVE_END_EVENT, getMap(),
				mapExtentChangedHandler);
	}

	/**
	 * Set the center and zoom level to display when the reset extent button is
	 * pushed. The center is specified as a latitude and longitude. If this
	 * method is not called, calling the reset extent button will cause the
	 * map to show the entire world.
	 *
	 * @param center The center to center the map on.
	 * @param zoom The zoom level to show the map at.
	 * @category OpenLayers Methods
	 */
	public void setDefaultExtent(LonLat center, int zoom) {
		defaultCenterCoord = center;
		defaultCenterZoom = zoom;
	}

	/**
	 * Turns a map coordinate into an element pixel, adds the map's client offset and removes the
	 * scrollbar offsets from the last mouse event. Example: pixel (100,50), offset (10,20) and
	 * zero scroll offsets give client (110,70).
	 */
	private void movePopupToGeoLocation(PopupPanel popup, LonLat coordinate) {
		Pixel elementPixel = getMap().getPixelFromLonLat(coordinate);
		Pixel mapOffset = MapUtils.get().mapOffset(getMap());
		int clientX = elementPixel.x() + mapOffset.x() - xScrollbarOffset;
		int clientY = elementPixel.y() + mapOffset.y() - yScrollbarOffset;
		movePopupToClientCoordinate(popup, clientX, clientY);
	}

	/**
	 * A null event reuses the stored client pixel, or falls back to a fixed (300,300) before any
	 * mouse event has arrived. A real event first refreshes both the client pixel and the map
	 * coordinate that the query timer uses.
	 */
	private void movePopupToEventLocation(PopupPanel popup,
			EventObject eventObject) {
		if (eventObject == null) {
			if (latestMouseClientCoordinate == null) {
				popup.setPopupPosition(300, 300);
				return;
			}
		} else {
			latestMouseClientCoordinate = getClientPixel(eventObject);
			latestMouseCoordinate = getMapCoordinatesFromPixel(getMouseElementPosition(eventObject));
		}
		movePopupToClientCoordinate(popup, latestMouseClientCoordinate.x(),
				latestMouseClientCoordinate.y());
	}

	/**
	 * Places the popup 20px right of and below the cursor. It flips left or up when the popup plus
	 * a 5px margin would pass the map's right or bottom edge. Example: map at x=0, 800 wide,
	 * cursor x=700, popup 150 wide gives 20+150+700+5=875 > 800, so popupX = 700-170 = 530. Left
	 * and top edges are not checked.
	 */
	private void movePopupToClientCoordinate(PopupPanel popup,
			int clientCursorX, int clientCursorY) {
		int popupHeight = popup.getOffsetHeight();
		int popupWidth = popup.getOffsetWidth();
		int preferredDistanceBetweenPopupAndCursor = 20;
		int popupMinimumDistanceFromEdges = 5;
		Pixel mapClientCoordinate =
				MapUtils.get().mapOffset(getMap());
		int mapX = mapClientCoordinate.x();
		int mapY = mapClientCoordinate.y();
		int mapWidth = (int)getMap().getSize().getWidth();
		int mapHeight = (int)getMap().getSize().getHeight();
		// Preferred position
		int popupX = clientCursorX + preferredDistanceBetweenPopupAndCursor;
		int popupY = clientCursorY + preferredDistanceBetweenPopupAndCursor;
		// Check for right edge clipping
		if (preferredDistanceBetweenPopupAndCursor + popupWidth +
				clientCursorX + popupMinimumDistanceFromEdges >
				mapWidth + mapX) {
			popupX = clientCursorX -
					(preferredDistanceBetweenPopupAndCursor + popupWidth);
		}
		// Check for bottom edge clipping
		if (preferredDistanceBetweenPopupAndCursor + popupHeight +
				clientCursorY + popupMinimumDistanceFromEdges >
				mapHeight + mapY) {
			popupY = clientCursorY -
					(preferredDistanceBetweenPopupAndCursor + popupHeight);
		}
		popup.setPopupPosition(popupX, popupY);
	}

	/**
	 * The two-point version places the popup past the end point in the direction of travel from
	 * the start point.
	 */
	private void movePopupToGeoLocation(PopupPanel popup, LonLat coord1,
			LonLat coord2) {
		Pixel elementP1 = getMap().getPixelFromLonLat(coord1);
		Pixel elementP2 = getMap().getPixelFromLonLat(coord2);
		movePopupToViewportLocation(popup,
				elementP1.x() - xScrollbarOffset,
				elementP1.y() - yScrollbarOffset,
				elementP2.x() - xScrollbarOffset,
				elementP2.y() - yScrollbarOffset);
	}

	/**
	 * Works in map-element coordinates, clamps the result to between 5px and size minus 5px minus
	 * the popup size, then adds the map's client offset. Example: moving right, end x=600, width
	 * 800, popup 120 gives min(630, 675) = 630. Equal points, as on the first show, take the left
	 * and up branches.
	 */
	private void movePopupToViewportLocation(PopupPanel popup,
			int viewportX1, int viewportY1, int viewportX2, int viewportY2) {
		int preferredDistanceBetweenPopupAndCursor = 30;
		int popupMinimumDistanceFromEdges = 5;
		int popupHeight = popup.getOffsetHeight();
		int popupWidth = popup.getOffsetWidth();
		int minX = popupMinimumDistanceFromEdges;
		int minY = popupMinimumDistanceFromEdges;
		int maxX = (int)getMap().getSize().getWidth() -
				(popupMinimumDistanceFromEdges + popupWidth);
		int maxY = (int)getMap().getSize().getHeight() -
				(popupMinimumDistanceFromEdges + popupHeight);
		int moveToX;
		int moveToY;
		if (viewportX2 > viewportX1) {
			//Moving to right
			moveToX = Math.min(viewportX2 +
					preferredDistanceBetweenPopupAndCursor,
					maxX);
		} else {
			//Moving to left
			moveToX = Math.max(viewportX2 -
					(preferredDistanceBetweenPopupAndCursor + popupWidth),
					minX);
		}
		if (viewportY2 > viewportY1) {
			//Moving to down
			moveToY = Math.min(viewportY2 +
					preferredDistanceBetweenPopupAndCursor,
					maxY);
		} else {
			//Moving to up
			moveToY = Math.max(viewportY2 -
					(preferredDistanceBetweenPopupAndCursor + popupHeight),
					minY);
		}
		Pixel mapClientCoordinate = MapUtils.get().mapOffset(getMap());
		popup.setPopupPosition(moveToX + mapClientCoordinate.x(),
				moveToY + mapClientCoordinate.y());
	}

	/**
	 * Get the OpenLayers Map
	 * @return the map
	 *
	 * @category OpenLayers Methods
	 */
	public Map getMap() {
		return mapWidget.getMap();
	}

	/**
	 * Call this method to ensure the map it properly rendered after a resize.
	 *
	 * @category OpenLayers Methods
	 */
	public void onResize() {
		mapWidget.onResize();
	}

	/**
	 * The location is taken as WGS-84 and converted to the map projection. A zoom of 0 is replaced
	 * by 2, so level 0 cannot be requested here.
	 */
	public void centerAndZoomOnLocation(LonLat location, int zoomLevel) {
		if (location == null) {
			location = new LonLat(0.0, 0.0); //Default to Africa
		}
		location = MapUtils.get().fromWgs84(location, getMap().getProjection());
		if (zoomLevel == 0) {
			zoomLevel = 2;
		}
		getMap().setCenter(location, zoomLevel);
	}

	private void addBasicControlsBasedOnOptions() {
		if (options.isLayerSwitcherEnabled()) {
			getMap().addControl(new LayerSwitcher());
		}
		// The mouse-position readout is skipped on mobile views.
		if (options.isMousePositionEnabled() && !UserAgentUtils.isMobileView()) {
			MousePositionOptions options = new MousePositionOptions();
			// The format below reads degrees, so the readout is shown in WGS-84.
			options.getJSObject().setProperty("displayProjection",
					MapUtils.get().getWgs84Projection().getJSObject());

			MousePositionOutput mpOut = new MousePositionOutput() {
				@Override
				public String format(LonLat lonLat, Map map) {
					// Prints the absolute value followed by a hemisphere suffix. Only a positive
					// value takes north or east, so exactly 0 takes south or west. Example: lat
					// -12.34567 prints "12.3457" plus the south message.
					StringBuilder output = new StringBuilder();
					output.append(latLonFormat.format(lonLat.lat() < 0 ? -lonLat.lat() : lonLat.lat()));
					output.append(lonLat.lat() > 0 ? MESSAGES.degreesNorth() : MESSAGES.degreesSouth());
					output.append(", ");
					output.append(latLonFormat.format(lonLat.lon() < 0 ? -lonLat.lon() : lonLat.lon()));
					output.append(lonLat.lon() > 0 ? MESSAGES.degreesEast() : MESSAGES.degreesWest());
					return output.toString();
				}
			};
			options.setFormatOutput(mpOut);
			getMap().addControl(new MousePosition(options));
		}
		if (this.options.isScaleEnabled()) {
			ScaleLineOptions options = new ScaleLineOptions();
			// Use geodesic measurement for the scale bar
			options.getJSObject().setProperty("geodesic", true);
			getMap().addControl(new ScaleLine(options));
		}
		// Navigation and the zoom box start inactive, and the tool buttons activate them. Without
		// the navigation toolbar, navigation and zoomBox stay null.
		if (this.options.isNavToolBarEnabled()) {
			NavigationOptions options = new NavigationOptions();
			options.setAutoActivate(false);
			navigation = new Navigation(options);
			getMap().addControl(navigation);
			ZoomBoxOptions zoomBoxOptions = new ZoomBoxOptions();
			zoomBoxOptions.setAutoActivate(false);
			// Disable zooming on a single click
			zoomBoxOptions.getJSObject().setProperty("zoomOnClick", false);
			zoomBox = new ZoomBox(zoomBoxOptions);
			getMap().addControl(zoomBox);
		}

		// The zoom bar also pushes the toolbar down in addControlToolbar.
		if (this.options.isZoomBarEnabled() && !UserAgentUtils.isMobileView()) {
			getMap().addControl(new PanZoom());
		}
		getMap().addControl(new Attribution());
	}

	private void createConfigureAndAddCustomMeasuringControl() {
		// CustomEvents wraps the map's native event object. toggleMeasuring and toggleCursoring
		// register and unregister the mouse handlers through it.
		events = new CustomEvents(getMap().getEvents().getJSObject());
		// Both markers are created once at the origin and are moved to each click point, so every
		// measurement reuses them.
		measureEndMarker = new VectorFeature(new Point(0, 0), measureMarkerStyle);
		measureStartMarker = new VectorFeature(new Point(0, 0), measureMarkerStyle);
		PathHandler measurePathHandler = new PathHandler();
		measureFeature = new DrawFeature(measureVectorLayer, measurePathHandler,
				getDrawFeatureOptions(dynamicMeasureLineStyle));
		getMap().addControl(measureFeature);
		// sketchmodified drives the great-circle redraw and the keeping of the line, while
		// sketchcomplete cancels the drawing.
		measureVectorLayer.getEvents().register(SKETCHMODIFIED_EVENT,
				measureVectorLayer,
				new EventHandler() {

					@Override
					public void onHandle(EventObject eventObject) {
						onSketchModified(eventObject);
					}
				});
		measureVectorLayer.getEvents().register(SKETCHCOMPLETE_EVENT,
				measureVectorLayer,
				new EventHandler() {

					@Override
					public void onHandle(EventObject eventObject) {
						cancelDrawing();
					}
				});
	}

	/**
	 * Replaces the sketch geometry with the start point at index 0, the great-circle points at
	 * indexes 1 to n, and the end point appended last. The distance is computed in WGS-84 and
	 * passed on as kilometres, as setDistanceAsText treats it.
	 */
	private void onSketchModified(EventObject eventObject) {
		if (measurementBeingDrawn) {
			JSObject featureProperty =
					eventObject.getJSObject().getProperty(FEATURE_PROPERTY);
			final VectorFeature feature =
					VectorFeature.narrowToVectorFeature(featureProperty);
			Point startPoint = new Point(distanceStartCoordinate.lon(),
					distanceStartCoordinate.lat());
			final Point endPoint;
			// Until the mouse moves after the start click, the end equals the start, so the
			// geometry is left alone.
			if (distanceEndCoordinate != null) {
				endPoint = new Point(distanceEndCoordinate.lon(),
						distanceEndCoordinate.lat());
			} else {
				endPoint = startPoint;
			}
			final CustomMultiPoint multiPoint = CustomMultiPoint.
					narrowToMultiPoint(feature.
							getGeometry().getJSObject());
			// Identical points skip both the distance update and the geometry rewrite.
			if (!MapUtils.get().areSame(startPoint, endPoint)) {
				//Calculate the coordinates of the Great circle and the
				// distance. Coordinates are in WGS-84 coordinate system.
				LonLat startLonLat =
						MapUtils.get().getLonLatFromPoint(startPoint);
				LonLat endLonLat =
						MapUtils.get().getLonLatFromPoint(endPoint);
				startLonLat = MapUtils.get().toWgs84(startLonLat,
						getMap().getProjection());
				endLonLat = MapUtils.get().toWgs84(endLonLat,
						getMap().getProjection());
				final double dist = MapUtils.get().
						greatCircleDistance(startLonLat, endLonLat);
				setDistanceAsText(dist);
				multiPoint.removeAllPoints();
				multiPoint.addPoint(startPoint, 0);
				Point startPt = new Point(startLonLat.lon(), startLonLat.lat());
				Point endPt = new Point(endLonLat.lon(), endLonLat.lat());
				List<Point> curvePoints = MapUtils.get().
						greatCirclePoints(startPt, endPt, dist, 20);
				int i = 1;
				for (Point p : curvePoints) {
					// Each curve point is shifted by 360° of longitude to stay near the visible
					// map. It is projected back to the map projection only when the map is not
					// already WGS-84.
					adjustPointForDateLineSupport(p);
					if (!MapUtils.get().isWgs84(getMap().getProjection())) {
						LonLat ll = MapUtils.get().getLonLatFromPoint(p);
						ll = MapUtils.get().fromWgs84(ll,
								getMap().getProjection());
						multiPoint.addPoint(new Point(ll.lon(), ll.lat()), i);
					} else {
						multiPoint.addPoint(p, i);
					}
					i++;
				}
				multiPoint.addPoint(endPoint, multiPoint.getNumberOfComponents());
			}
			// After the second click, this event copies the curve into two lasting line features
			// on the measure layer, solid white under dashed black, both width 3. They stay after
			// the draw control's sketch is cancelled.
			if (sketchFinished) {
				sketchFinished = false;
				measurementBeingDrawn = false;
				// Keep the measurement line on screen
				VectorFeature whiteLineFeature =
						new VectorFeature(new LineString(multiPoint.
								getComponents()));
				whiteLineFeature.setStyle(whiteLineStyle);
				measureVectorLayer.addFeature(whiteLineFeature);
				VectorFeature blackLineFeature =
						new VectorFeature(new LineString(multiPoint.
								getComponents()));
				blackLineFeature.setStyle(blackLineStyle);
				measureVectorLayer.addFeature(blackLineFeature);
				// Clear features from the draw feature
				WxScheduler.get().scheduleDeferred(
						new Scheduler.ScheduledCommand() {

							@Override
							public void execute() {
								measureFeature.cancel();
							}
						});
			}
		}
	}

	/**
	 * Mutates the point in place. x < 0 shifts it by +360, and the shift is undone if the new x
	 * lies further right than the widget width minus x. Example: width 1000 and x=-100 keep the
	 * shift only when newX is at most 1100. The right-side branch mirrors this with -360.
	 */
	void adjustPointForDateLineSupport(Point wgs84Point) {
		int x = computeXPixel(wgs84Point);
		if (x < 0) {
			// Off to the left, so project to the right
			wgs84Point.setX(wgs84Point.getX() + 360);
			int newX = computeXPixel(wgs84Point);
			if (newX > getWidget().getOffsetWidth() - x) {
				// Too far off to the other side, project back to the left
				wgs84Point.setX(wgs84Point.getX() - 360);
			}
		} else if (x > getWidget().getOffsetWidth()) {
			// Off to the right, so project to the left
			wgs84Point.setX(wgs84Point.getX() - 360);
			int newX = computeXPixel(wgs84Point);
			if (newX < getWidget().getOffsetWidth() - x) {
				// Too far off to the other side, project back to the right
				wgs84Point.setX(wgs84Point.getX() + 360);
			}
		}
	}

	/**
	 * Projects a WGS-84 point into the map projection and returns its pixel x.
	 */
	int computeXPixel(Point wgs84Point) {
		LonLat lonLat = MapUtils.get().getLonLatFromPoint(wgs84Point);
		lonLat = MapUtils.get().fromWgs84(lonLat,
				getMap().getProjection());
		Pixel pixel = getMap().getPixelFromLonLat(lonLat);
		return pixel.x();
	}

	/**
	 * The style map makes the path handler draw the live sketch with the given style, which is the
	 * dashed black width-2 line for measuring.
	 */
	private DrawFeatureOptions getDrawFeatureOptions(Style drawStyle) {
		StyleMap drawStyleMap = new StyleMap(drawStyle);
		PathHandlerOptions phOpt = new PathHandlerOptions();
		phOpt.setStyleMap(drawStyleMap);
		DrawFeatureOptions drawFeatureOptions = new DrawFeatureOptions();
		drawFeatureOptions.setHandlerOptions(phOpt);
		return drawFeatureOptions;
	}

	/**
	 * A cross graphic of radius size, drawn at z-index 10000 so it stays above the measurement
	 * lines.
	 */
	protected Style getMarkerStyle(String color, int size) {
		Style markerStyle = new Style();
		markerStyle.setGraphicName("cross");
		markerStyle.setFillColor(color);
		markerStyle.setStrokeColor(color);
		markerStyle.setStrokeWidth(0.0);
		markerStyle.setBackgroundWidth(50);
		markerStyle.setFillOpacity(0.9);
		markerStyle.setPointRadius(size);
		markerStyle.setGraphicZIndex(10000);
		return markerStyle;
	}

	private Style getLineStyle(String color, String dash, int width) {
		Style drawStyle = new Style();
		drawStyle.setStrokeDashstyle(dash);
		drawStyle.setStrokeColor(color);
		drawStyle.setPointRadius(0);
		drawStyle.setStrokeWidth(width);
		return drawStyle;
	}

	/**
	 * The handlers are created once so the same instances can be unregistered later. The cursor
	 * handler ignores mouse-downs while the cursor widget is inactive.
	 */
	private void setupMouseClickHandler() {
		mouseDownHandlerWhenMeasuring = new EventHandler() {

			@Override
			public void onHandle(EventObject eventObject) {
				onMouseDown(eventObject);
			}
		};
		mouseUpHandlerWhenMeasuring = new EventHandler() {

			@Override
			public void onHandle(EventObject eventObject) {
				onMouseUp(eventObject);
			}
		};
		cursorMouseClickHandler = new EventHandler() {

			@Override
			public void onHandle(EventObject eventObject) {
				if (cursorToolWidget.isActive()) {
					onMouseEventForCursor(eventObject);
				}
			}
		};
	}

	/**
	 * Measuring takes priority: the end coordinate tracks the mouse and the distance popup follows
	 * it. Otherwise the cursor popup follows only while the tool is active, a handler is set and
	 * the cursor is not frozen.
	 */
	private void onMouseMove(EventObject eventObject) {
		if (measurementBeingDrawn) {
			distanceEndCoordinate = getMapCoordinatesFromPixel(
					getMouseElementPosition(eventObject));
			movePopupToGeoLocation(distancePopup, distanceStartCoordinate,
					distanceEndCoordinate);
		} else {
			if (cursorToolWidget.isActive() && (externalHandler != null) &&
					!stopCursorMovement) {
				movePopupToEventLocation(cursorPopup, eventObject);
			}
		}
	}

	/**
	 * A following cursor popup is not moved here; it moves on the next mouse move.
	 */
	private void onMapExtentChangedEvent() {
		if (distancePopup.isShowing() && distanceEndCoordinate != null) {
			movePopupToGeoLocation(distancePopup, distanceStartCoordinate,
					distanceEndCoordinate);
		} else {
			if (cursorToolWidget.isActive() && (externalHandler != null) &&
					stopCursorMovement) {
				movePopupToGeoLocation(cursorPopup, stoppedCoordinate );
			}
		}
	}

	/**
	 * x and y are the coordinate's viewport pixel, or 0 and 0 for null. The bounds also carry the
	 * map size, extent bounding box and projection. Each displayed layer is marked visible by its
	 * reference id, with any time and reference-time parameters it has.
	 */
	private GetFeatureInfoBounds createBounds(LonLat coordinate) {
		GetFeatureInfoBounds bounds = new GetFeatureInfoBounds();
		if(coordinate == null) {
			bounds.setX(0);
			bounds.setY(0);
		} else {
			Pixel viewportCoordinate = getMap().getPixelFromLonLat(coordinate);
			bounds.setX(viewportCoordinate.x());
			bounds.setY(viewportCoordinate.y());
		}
		bounds.setHeight((int)getMap().getSize().getHeight());
		bounds.setWidth((int)getMap().getSize().getWidth());
		bounds.setBBOx(getMap().getExtent().toBBox(null));
		bounds.setProjection(getMap().getProjection());
		for (Layer layer : getMap().getLayers()) {
			if (MapUtils.get().isDisplayed(layer)) {
				bounds.setLayerVisible(MapUtils.get().getReferenceId(layer));
				String time = MapUtils.get().getTimeParameter(layer);
				if (time != null) {
					bounds.addTime(MapUtils.get().getReferenceId(layer), time);
				}
				String refTime = MapUtils.get().getDimReferenceTimeParameter(layer);
				if (refTime != null) {
					bounds.addReferenceTime(MapUtils.get().getReferenceId(layer), refTime);
				}
			}
		}
		return bounds;
	}

	/**
	 * Freezing stores the clicked coordinate, shows and moves the crosshair marker and restores
	 * the default pointer. Unfreezing removes the marker and brings back the crosshair pointer.
	 * While frozen, latestMouseCoordinate stops updating, because onMouseMove skips the popup
	 * update.
	 */
	private void onMouseEventForCursor(EventObject eventObject) {
		stopCursorMovement = !stopCursorMovement;
		if (stopCursorMovement) {
			Pixel currentMousePosition = getMouseElementPosition(eventObject);
			LonLat clickPoint = getMapCoordinatesFromPixel(currentMousePosition);
			stoppedCoordinate = clickPoint;
			cursorVectorLayer.addFeature( cursorCrossHairMarker );
			cursorCrossHairMarker.move( clickPoint );
			mapWidget.getElement().getStyle().setCursor(com.google.gwt.dom.client.Style.Cursor.DEFAULT);
		} else {
			cursorVectorLayer.removeFeature( cursorCrossHairMarker );
			mapWidget.getElement().getStyle().setCursor(com.google.gwt.dom.client.Style.Cursor.CROSSHAIR);
		}
	}

	/**
	 * While a line is being drawn and has no end click yet, a mouse-down alone ends it. Otherwise
	 * the position is only recorded for click detection in onMouseUp.
	 */
	private void onMouseDown(EventObject eventObject) {
		if (measurementBeingDrawn && !sketchFinished) {
			onMouseClickWhenMeasuring(eventObject);
		} else {
			//This click down should start the error margin. If the click up is
			//too far, this drag wont be considered a click but a pan or drag.
			//So, don't start distance measurement.
			Pixel currentMousePosition = getMouseElementPosition(eventObject);
			mouseDownX = currentMousePosition.x();
			mouseDownY = currentMousePosition.y();
		}
	}

	/**
	 * A release within 4 pixels on both axes counts as a click. Example: down (100,100) and up
	 * (103,96) is a click, while up (105,100) is treated as a pan. Resetting to 0 keeps the stale
	 * position from matching a later release.
	 */
	private void onMouseUp(EventObject eventObject) {
		Pixel currentMousePosition = getMouseElementPosition(eventObject);
		int mouseUpX = currentMousePosition.x();
		int mouseUpY = currentMousePosition.y();
		//Check if the click up was within allowed margin of click down
		if (mouseDownX >= mouseUpX - 4 && mouseDownX <= mouseUpX + 4 &&
				mouseDownY >= mouseUpY - 4 && mouseDownY <= mouseUpY + 4) {
			mouseDownX = 0;
			mouseDownY = 0;
			onMouseClickWhenMeasuring(eventObject);
		}
	}

	/**
	 * The first click resets the state, shows 0 distance, clears the layer, shows the popup at the
	 * start and places the start marker. The second click adds the end marker and sets
	 * sketchFinished, so the next sketchmodified event keeps the line.
	 */
	private void onMouseClickWhenMeasuring(EventObject eventObject) {
		Pixel currentMousePosition = getMouseElementPosition(eventObject);
		LonLat clickPoint = getMapCoordinatesFromPixel(
				currentMousePosition);
		if (measurementBeingDrawn) {
			mapWidget.getElement().getStyle().setCursor(com.google.gwt.dom.client.Style.Cursor.DEFAULT);
			measureVectorLayer.addFeature(measureEndMarker);
			measureEndMarker.move(clickPoint);
			sketchFinished = true;
			distanceEndCoordinate = clickPoint;
		} else {
			distanceStartCoordinate = clickPoint;
			distanceEndCoordinate = null;
			sketchFinished = false;
			setDistanceAsText(0);
			measureVectorLayer.removeAllFeatures();
			if (!distancePopup.isShowing()) {
				distancePopup.setPopupPositionAndShow(new PopupPanel.PositionCallback() {

					@Override
					public void setPosition(int offsetWidth, int offsetHeight) {
						movePopupToGeoLocation(distancePopup, distanceStartCoordinate,
								distanceStartCoordinate);
					}
				});
			}
			// Removing the reused markers first keeps each of them on the layer only once.
			measureVectorLayer.removeFeature(measureStartMarker);
			measureVectorLayer.removeFeature(measureEndMarker);
			measureVectorLayer.addFeature(measureStartMarker);
			measureStartMarker.move(clickPoint);
			mapWidget.getElement().getStyle().setCursor(com.google.gwt.dom.client.Style.Cursor.CROSSHAIR);
			measurementBeingDrawn = true;
		}
	}

	/**
	 * Goes from pixel to projection, then to WGS-84 for the date-line adjustment, then back, so
	 * the result is in the map projection.
	 */
	LonLat getMapCoordinatesFromPixel(Pixel pixel) {
		LonLat wgs84LonLat = getMap().getLonLatFromPixel(pixel);
		wgs84LonLat = MapUtils.get().toWgs84(wgs84LonLat,
				getMap().getProjection());
		Point wgs84Point = MapUtils.get().getPointFromLonLat(wgs84LonLat);
		adjustPointForDateLineSupport(wgs84Point);
		LonLat mapCoordinates = MapUtils.get().getLonLatFromPoint(wgs84Point);
		mapCoordinates = MapUtils.get().fromWgs84(mapCoordinates,
				getMap().getProjection());
		return mapCoordinates;
	}

	/**
	 * The element pixel is derived from client coordinates minus the widget's absolute position
	 * and 1. As a side effect, this refreshes the scroll offsets that the popup placement methods
	 * subtract.
	 */
	private Pixel getMouseElementPosition(EventObject eventObject) {
		Pixel viewportPixel = Pixel.narrowToPixel(
				eventObject.getJSObject().getProperty(XY_PROPERTY));
		Pixel clientPixel = getClientPixel(eventObject);
		//Convert client coordinates to coordinates relative to the map element
		Pixel elementPixel = new Pixel(
				clientPixel.x() - 1 - mapWidget.getAbsoluteLeft(),
				clientPixel.y() - 1 - mapWidget.getAbsoluteTop());
		xScrollbarOffset = elementPixel.x() - viewportPixel.x();
		yScrollbarOffset = elementPixel.y() - viewportPixel.y();
		return elementPixel;
	}

	private Pixel getClientPixel(EventObject eventObject) {
		return new Pixel(
				eventObject.getJSObject().getPropertyAsInt(CLIENT_X_PROPERTY),
				eventObject.getJSObject().getPropertyAsInt(CLIENT_Y_PROPERTY));
	}

	/**
	 * Divides kilometres by 1.609344 for statute miles and by 1.852 for nautical miles, each with
	 * two decimals. Example: 10 km gives "10.00", "6.21" and "5.40".
	 */
	private void setDistanceAsText(double distKm) {
		final double distMi = distKm / 1.609344;
		final double distNmi = distKm / 1.852;
		distanceLabel.setMeasurements(distanceFormatter.getFormattedValue(distKm),
				distanceFormatter.getFormattedValue(distMi),
				distanceFormatter.getFormattedValue(distNmi));
	}

	/**
	 * Placed 13px from the left, at top 13, or at 130 to sit below the zoom bar, and at z-index
	 * 2000 above the map. The order is pan, zoom, measure, cursor slot, reset.
	 */
	private void addControlToolbar() {
		VerticalPanel toolBarPanel = new VerticalPanel();
		toolBarPanel.getElement().getStyle().setZIndex(2000);
		int top = 13;
		if (this.options.isZoomBarEnabled() && !UserAgentUtils.isMobileView()) {
			top = 130;
		}
		mainPanel.add(toolBarPanel, 13, top);
		if (options.isNavToolBarEnabled()) {
			addPanButton(toolBarPanel);
			addZoomButton(toolBarPanel);
		}

		if (!UserAgentUtils.isMobileView()) {
			addMeasureButton(toolBarPanel);
		}
		cursorToolPlaceHolderPanel = new SimplePanel();
		toolBarPanel.add(cursorToolPlaceHolderPanel);
		addResetExtentButton(toolBarPanel);
	}

	private void addResetExtentButton(final VerticalPanel toolBarPanel) {
		resetExtentButton = new PushButton(new Image(OpenLayersResources.
				INSTANCE.defaultExtentUnSelected()),
				new Image(OpenLayersResources.INSTANCE.defaultExtentSelected()),
				new ClickHandler() {

					@Override
					public void onClick(ClickEvent event) {
						resetExtentButton.setFocus(false);
						// The default center is stored in WGS-84 and converted here. Without one,
						// the map zooms to its maximum extent.
						if (defaultCenterCoord != null) {
							final LonLat projLonLat = MapUtils.get().
									fromWgs84(defaultCenterCoord,
											getMap().getProjection());
							getMap().setCenter(projLonLat, defaultCenterZoom);
						} else {
							getMap().zoomToMaxExtent();
						}
					}
				});
		resetExtentButton.addStyleName(
				OpenLayersResources.INSTANCE.css().toolbarButton());
		resetExtentButton.ensureDebugId(ID_BUTTON_RESET_EXTENT);
		resetExtentButton.setTitle(MESSAGES.resetExtentButton());
		toolBarPanel.add(resetExtentButton);
	}

	private void addMeasureButton(final VerticalPanel toolBarPanel) {
		measureButton =
				new ToggleButton(new Image(OpenLayersResources.INSTANCE.
						measureUnSelected()),
						new Image(OpenLayersResources.INSTANCE.measureSelected()));

		// The active state comes from the draw control, and switching goes through
		// toggleMeasuring.
		ToolButtonController measureButtonController = new ToolButtonController(measureButton) {

			@Override
			public boolean isActive() {
				return measureFeature.isActive();
			}

			@Override
			protected void onActivate() {
				toggleMeasuring(true);
			}

			@Override
			protected void onDeactivate() {
				toggleMeasuring(false);
			}
		};
		toolButtonControllers.add(measureButtonController);
		measureButton.addClickHandler(toolButtonClickHandler);
		measureButton.addStyleName(
				OpenLayersResources.INSTANCE.css().toolbarButton());
		measureButton.ensureDebugId(ID_BUTTON_MEASURE);
		measureButton.setTitle(MESSAGES.measureButton());
		toolBarPanel.add(measureButton);
	}

	private void addPanButton(final VerticalPanel toolBarPanel) {
		panButton =
				new ToggleButton(new Image(OpenLayersResources.INSTANCE.
						panUnSelected()),
						new Image(OpenLayersResources.INSTANCE.panSelected()));

		ToolButtonController panButtonController = new ToolButtonController(panButton) {

			@Override
			public boolean isActive() {
				return navigation.isActive();
			}

			@Override
			public void onActivate() {
				navigation.activate();
			}

			@Override
			public void onDeactivate() {
				// When navigation is always enabled, deactivation is skipped, so panning keeps
				// working under the other tools.
				if( !options.isNavigationAlwaysEnabled()) {
					navigation.deactivate();
				}
			}
		};
		toolButtonControllers.add(panButtonController);
		panButton.addClickHandler(toolButtonClickHandler);
		panButton.addStyleName(
				OpenLayersResources.INSTANCE.css().toolbarButton());
		panButton.ensureDebugId(ID_BUTTON_PAN);
		panButton.setTitle(MESSAGES.panButton());
		// Navigation was created with autoActivate false, so this reflects its state at build
		// time.
		panButton.setDown(navigation.isActive());
		toolBarPanel.add(panButton);
	}

	private void addZoomButton(final VerticalPanel toolBarPanel) {
		// On mobile views, no zoom button or controller is created and zoomButton stays null.
		if (!UserAgentUtils.isMobileView()) {
			zoomButton =
					new ToggleButton(new Image(OpenLayersResources.INSTANCE.
							zoomUnSelected()),
							new Image(OpenLayersResources.INSTANCE.zoomSelected()));

			ToolButtonController zoomButtonController = new ToolButtonController(zoomButton) {

				@Override
				public boolean isActive() {
					return zoomBox.isActive();
				}

				@Override
				protected void onActivate() {
					zoomBox.activate();
				}

				@Override
				protected void onDeactivate() {
					zoomBox.deactivate();
				}
			};
			toolButtonControllers.add(zoomButtonController);
			zoomButton.addClickHandler(toolButtonClickHandler);
			zoomButton.addStyleName(
					OpenLayersResources.INSTANCE.css().toolbarButton());
			zoomButton.ensureDebugId(ID_BUTTON_ZOOM);
			zoomButton.setTitle(MESSAGES.zoomButton());
			toolBarPanel.add(zoomButton);
		}
	}

	public Widget getWidget() {
		return mainPanel;
	}

	private void toggleCursoring(boolean enable) {
		// Disabling marks the widget inactive, removes the cursor layer when its index is above 0,
		// stops the timer, restores the pointer, unregisters the mouse-down handler and hides the
		// popup.
		if (!enable) {
			cursorToolWidget.setActive(false);
			if (getMap().getLayerIndex(cursorVectorLayer) > 0) {
				cursorVectorLayer.removeAllFeatures();
				getMap().removeLayer(cursorVectorLayer);
			}
			queryTimer.cancel();
			mapWidget.getElement().getStyle().setCursor(com.google.gwt.dom.client.Style.Cursor.DEFAULT);
			events.unregister(MOUSEDOWN_EVENT, getMap(),
					cursorMouseClickHandler);
			cursorPopup.hide();
		} else if (!cursorToolWidget.isActive()) {
			cursorToolWidget.setActive( true );			
			getMap().addLayer(cursorVectorLayer);
			cursorCrossHairMarker = new VectorFeature(new Point(0, 0),
					getMarkerStyle("black", 6));
			mapWidget.getElement().getStyle().setCursor(com.google.gwt.dom.client.Style.Cursor.CROSSHAIR);
			stopCursorMovement = false;
			events.register(MOUSEDOWN_EVENT, getMap(), cursorMouseClickHandler,
					true);
			if (!cursorPopup.isShowing()) {
				cursorPopup.setPopupPositionAndShow(new PopupPanel.PositionCallback() {

					@Override
					public void setPosition(int offsetWidth, int offsetHeight) {						
						movePopupToEventLocation(cursorPopup, null);
					}
				});
			}
			queryTimer.scheduleRepeating(cursorToolQueryTimeInterval);
		}
	}

	private void toggleMeasuring(boolean enable) {
		// Without a measure button, as on mobile views, this does nothing.
		if (measureButton == null) {
			return;
		}
		// Disabling raises the button, turns off the draw control, hides the popup, removes the
		// layer when its index is above 0, unregisters both mouse handlers, clears the label and
		// removes the Escape handler.
		if (!enable) {
			measureButton.setDown(false);
			if (measureFeature.isActive()) {
				measureFeature.deactivate();
			}
			distancePopup.hide();
			if (getMap().getLayerIndex(measureVectorLayer) > 0) {
				measureVectorLayer.removeAllFeatures();
				getMap().removeLayer(measureVectorLayer);
			}
			events.unregister(MOUSEDOWN_EVENT, getMap(),
					mouseDownHandlerWhenMeasuring);
			events.unregister(MOUSEUP_EVENT, getMap(),
					mouseUpHandlerWhenMeasuring);
			distanceLabel.clear();
			clearKeyHandler();
		} else if ( !measureFeature.isActive()) {
			getMap().addLayer(measureVectorLayer);
			measureFeature.activate();
			events.register(MOUSEDOWN_EVENT, getMap(),
					mouseDownHandlerWhenMeasuring,
					true);
			events.register(MOUSEUP_EVENT, getMap(),
					mouseUpHandlerWhenMeasuring,
					true);
			setUpKeyHandler();
		}
	}

	/**
	 * Removes and destroys every layer except the measurement and cursor vector layers.
	 */
	public void removeAllLayers() {
		for (Layer layer : getMap().getLayers()) {
			if (!layer.getId().equals(measureVectorLayer.getId()) && !layer.getId().equals(cursorVectorLayer.getId())) {
				getMap().removeLayer(layer);
				layer.destroy(false);
			}
		}
	}

	/**
	 * Releasing Escape anywhere in the page cancels a line being drawn, while this preview handler
	 * is registered.
	 */
	protected void setUpKeyHandler() {
		keyHandlerRegistration = Event.addNativePreviewHandler(new Event.NativePreviewHandler() {

			@Override
			public void onPreviewNativeEvent(Event.NativePreviewEvent event) {
				if (event.getTypeInt() == Event.ONKEYUP) {
					if (event.getNativeEvent().getKeyCode() == KeyCodes.KEY_ESCAPE) {
						cancelDrawing();
					}
				}
			}
		});
	}

	/**
	 * Also runs on sketchcomplete. Setting sketchFinished makes a pending sketch event treat the
	 * drawing as ended.
	 */
	protected void cancelDrawing() {
		if (measurementBeingDrawn) {
			mapWidget.getElement().getStyle().setCursor(com.google.gwt.dom.client.Style.Cursor.DEFAULT);
			measureFeature.cancel();
			measureVectorLayer.removeAllFeatures();
			measurementBeingDrawn = false;
			sketchFinished = true;
			distancePopup.hide();
		}
	}

	/**
	 * An in-progress line is cancelled first, then both tools are switched off.
	 */
	public void doDetach() {
		cancelDrawing();
		toggleMeasuring(false);
		toggleCursoring(false);
	}

	private void clearKeyHandler() {
		if (keyHandlerRegistration != null) {
			keyHandlerRegistration.removeHandler();
			keyHandlerRegistration = null;
		}
	}

	/**
	 * Builds the cursor button and its controller, puts the button in the reserved toolbar slot
	 * and stores the handler that the query timer and mouse-move logic use.
	 */
	public void addFeatureInfoHandler( FeatureInfoHandler handler ) {
		cursorButton =
				new ToggleButton(new Image(OpenLayersResources.INSTANCE.
						cursorUnSelected()),
						new Image(OpenLayersResources.INSTANCE.cursorSelected()));

		ToolButtonController cursorButtonController = new ToolButtonController(cursorButton) {

			@Override
			public boolean isActive() {
				return cursorToolWidget.isActive();
			}

			@Override
			protected void onActivate() {
				toggleCursoring(true);
			}

			@Override
			protected void onDeactivate() {
				toggleCursoring(false);
			}
		};
		
		toolButtonControllers.add(cursorButtonController);
		cursorButton.addClickHandler(toolButtonClickHandler);
		cursorButton.addStyleName(
				OpenLayersResources.INSTANCE.css().toolbarButton());
		cursorButton.ensureDebugId(ID_BUTTON_CURSOR);
		cursorButton.setTitle(MESSAGES.cursorButton());
		cursorToolPlaceHolderPanel.add(cursorButton);
		externalHandler = handler;
	}

}
