/*
 * Builds Google Maps MarkerOptions for one map point and tells a listener when the marker is ready
 * to draw. buildMarker sets the position and a JSON snippet with the filter, cluster flag, text
 * and action, then picks an icon. If textPng contains "http", a background thread loads the image
 * from a cache file or the URL, scales it and keeps it in a static map shared by all points.
 * Otherwise textPng is drawn as text on a coloured circle. The setters, textPng above all, must be
 * called before buildMarker, since it reads those fields at once.
 */
package com.talvavio.light.light.domain;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;
import com.google.maps.android.ui.SquareTextView;
import com.talvavio.light.light.R;
import com.talvavio.light.light.Utils;
import com.talvavio.light.light.WBUtils;
import com.talvavio.light.light.backend.interfaces.OnMarkerReadyToDrawListener;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase MapInfoPoint
 * Descripcion: Clase modelo para crear Markers
 */
public class MapInfoPoint {

    /**
     * Starts as a random UUID per instance, so each point has an id unless setId replaces it.
     */
    private String id;
    private String filterID;
    private LatLng position;
    private String textPng;
    private JSONObject infoJSON;
    /**
     * Default fill of the cluster circle; any value set later must be parseable by
     * Color.parseColor or getColouredClusterIcon throws.
     */
    private String color = "#4688F1";
    private String action = null;
    private String actionExtra = null;
    private OnMarkerReadyToDrawListener onMarkerReadyToDrawListener;
    private MarkerOptions markerOptions;
    /**
     * Used for display density, resources and the file cache lookup.
     */
    private Context mContext;

    public MapInfoPoint( Context context ) {
        this.infoJSON = new JSONObject();
        this.id = UUID.randomUUID().toString();
        this.markerOptions = new MarkerOptions();
        this.mContext = context;
    }

    /**
     * Shared by all instances and keyed by the textPng URL, so each icon URL is decoded and scaled
     * once per process and reused. Synchronized, as each point fills it from its own thread.
     */
    private static Map<String,Bitmap> bitmapIcons = Collections.synchronizedMap( new HashMap<>(  ) );
    /**
     * Returns at once; the icon is set and onReady is called later on a new thread, so onReady
     * runs off the main thread in this path.
     */
    public void setMarkerIconFromURL(){
        new Thread( new Runnable() {
            @Override
            public void run() {
                try{
                    Bitmap bitmapIcon;
                    // A hit skips both disk and network; the in-memory bitmap is already the
                    // scaled 80x80 copy.
                    if( bitmapIcons.containsKey( textPng ) ){
                        bitmapIcon = bitmapIcons.get( textPng );
                    }else{
                        // The disk cache is tried before the network, keyed by the name WBUtils
                        // derives from the URL.
                        File imageFile =
                                WBUtils.getFileFromCache( mContext, WBUtils.getCacheNameFromURL( textPng ) );
                        Bitmap bitmapIconOriginal;
                        if( imageFile != null && imageFile.isFile() ) {
                            bitmapIconOriginal = BitmapFactory.decodeFile( imageFile.getAbsolutePath() );
                        }else{
                            // try-with-resources closes the connection's stream even when decoding
                            // throws.
                            try( InputStream iconStream = new URL( textPng ).openConnection().getInputStream() ) {
                                bitmapIconOriginal = BitmapFactory.decodeStream( iconStream );
                            }
                            WBUtils.cacheFileSimple(  mContext, textPng );
                        }
                        // Scales to exactly 80x80 pixels whatever the source shape, so a 160x40
                        // image is stretched, and no filtering is applied.
                        bitmapIcon = Bitmap.createScaledBitmap( bitmapIconOriginal, 80, 80, false );
                        bitmapIcons.put( textPng, bitmapIcon );
                    }
                    // The icon is written into this point's MarkerOptions from the worker thread
                    // before the listener is told.
                    markerOptions.icon( BitmapDescriptorFactory.fromBitmap( bitmapIcon ) );
                    if( onMarkerReadyToDrawListener != null )
                        onMarkerReadyToDrawListener.onReady( MapInfoPoint.this );
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        } ).start();
    }

    /**
     * Draws String.valueOf(textPng) on the circle, so a null textPng shows as the text "null".
     */
    public BitmapDescriptor getColouredClusterIcon(){
        IconGenerator iconGen = new IconGenerator( mContext );
        // The content view must be set before the text appearance, because IconGenerator finds its
        // text view in this view by the amu_text id.
        iconGen.setContentView( makeSquareTextView() );
        iconGen.setTextAppearance( R.style.clusterIconTextAppearance);
        iconGen.setBackground(makeClusterBackground( Color.parseColor( color )));
        return BitmapDescriptorFactory.fromBitmap(iconGen.makeIcon(String.valueOf( textPng )));
    }

    private SquareTextView makeSquareTextView() {
        // We'll need this in order to convert dp to pixels.
        float ratio = mContext.getResources().getDisplayMetrics().density;

        SquareTextView squareTextView = new SquareTextView( mContext );
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        squareTextView.setLayoutParams(layoutParams);
        // IconGenerator looks up this id to place the text passed to makeIcon.
        squareTextView.setId(R.id.amu_text);
        // Converts 7dp to pixels, truncating: at density 2.0 this gives 14 px on each side, at 1.5
        // it gives 10.
        int sevenDpi = (int) (7 * ratio);
        squareTextView.setPadding(sevenDpi, sevenDpi, sevenDpi, sevenDpi);
        return squareTextView;
    }

    /**
     * Stacks two ovals: a half-transparent white oval below and the coloured oval on top, inset so
     * the white shows as a ring.
     */
    private LayerDrawable makeClusterBackground( int argbColor ){
        // We'll need this in order to convert dp to pixels.
        float ratio = mContext.getResources().getDisplayMetrics().density;

        ShapeDrawable cluster = new ShapeDrawable( new OvalShape());
        cluster.getPaint().setColor(argbColor);
        int white = 0x80FFFFFF;
        ShapeDrawable outline = new ShapeDrawable( new OvalShape());
        outline.getPaint().setColor( white );
        LayerDrawable background = new LayerDrawable(new Drawable[] {outline, cluster});
        int twodpi = (int) (2 * ratio);
        // Layer 1 is the coloured oval, the second in the array; at density 3.0 it is inset 6 px,
        // giving a 6 px white ring.
        background.setLayerInset(1,twodpi,twodpi,twodpi,twodpi);
        return background;
    }

    /**
     * Snippet, icon and listener call all depend on fields set beforehand; textPng must be
     * non-null, since contains is called on it below.
     */
    public void buildMarker(){

        markerOptions.position( getPosition() );
        markerOptions.snippet( "" );
        // MapInfoPoint as Json info
        try {
            // With Android's org.json, putting a null value removes the key, so an unset filter,
            // action or action extra is absent from the snippet rather than stored as null.
            infoJSON.put("filter_id", filterID );
            infoJSON.put("is_cluster", Utils.isNum( textPng ) );
            infoJSON.put("text_png", textPng );
            infoJSON.put("action", action );
            infoJSON.put("action_extra", actionExtra );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The marker's snippet carries the whole infoJSON as a string, including any keys it held
        // before this call.
        markerOptions.snippet( infoJSON.toString() );

        // Any text containing "http" anywhere takes the asynchronous URL path; everything else is
        // treated as cluster text.
        if( textPng.contains( "http" ) ) setMarkerIconFromURL();
        else{
            markerOptions.icon( getColouredClusterIcon() );
            // In this path the listener is called on the caller's thread before buildMarker
            // returns.
            if( onMarkerReadyToDrawListener != null ) onMarkerReadyToDrawListener.onReady( this );
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFilterID() {
        return filterID;
    }

    public void setFilterID(String filterID) {
        this.filterID = filterID;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTextPng() {
        return textPng;
    }

    public void setTextPng(String textPng) {
        this.textPng = textPng;
    }

    public JSONObject getInfoJSON() {
        return infoJSON;
    }

    /**
     * buildMarker adds its keys into whatever object is set here, so that object is changed in
     * place.
     */
    public void setInfoJSON(JSONObject infoJSON) {
        this.infoJSON = infoJSON;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getActionExtra() {
        return actionExtra;
    }

    public void setActionExtra(String actionExtra) {
        this.actionExtra = actionExtra;
    }

    public OnMarkerReadyToDrawListener getOnMarkerReadyToDrawListener() {
        return onMarkerReadyToDrawListener;
    }

    public void setOnMarkerReadyToDrawListener(OnMarkerReadyToDrawListener onMarkerReadyToDrawListener) {
        this.onMarkerReadyToDrawListener = onMarkerReadyToDrawListener;
    }

    public MarkerOptions getMarkerOptions() {
        return markerOptions;
    }

    /**
     * buildMarker and the icon loader write into the object set here, so it should be set before
     * those run.
     */
    public void setMarkerOptions(MarkerOptions markerOptions) {
        this.markerOptions = markerOptions;
    }
}
