package com.lanrelor.beaconmanager.activity;

import android.content.Intent;

/**
 * Class: BeaconActivityData
 *
 * Description:
 * Class to access to data saved in Beacon activity intent
 */

public class BeaconActivityData {
	
	private final static String LOG_TAG = "pBeaconActivityData";
	
    // Vars
    private int type;
    private String title;
    private String url;
    private int layout;
    private int resource;
    private int secsAlive;
    private String status;
    private String id;
    private String mac;
    private String notificationImage;
    
    public BeaconActivityData (Intent intent) {
    	
    	// Recover data from intent
        type = intent.getIntExtra("type", -1);
        url = intent.getStringExtra("url");
        // When the extra is missing, layout and resource are -1, which is not a usable ID for
        // inflating or finding views.
        layout = intent.getIntExtra("layout_id", -1);
        resource = intent.getIntExtra("resource_id", -1);
        // When the intent carries no adTime, the promotion stays up for 600 seconds.
        secsAlive = intent.getIntExtra("adTime", 600);
        title = intent.getStringExtra("title");
        status = intent.getStringExtra("status");
        id = intent.getStringExtra("id");
        mac = intent.getStringExtra("mac");
        notificationImage = intent.getStringExtra("notification_image");
    }
    
    /**
     * @return BeaconActivity type
     */
    public int getType () { return type; }
    
    /**
     * @return Beacon URL to show
     */
    public String getUrl () { return url; }

    public String getTitle () { return title; }

    public String getMac () { return mac; }

    /**
     * @return Beacon layout ID
     */
    public int getLayout () { return layout; }

    /**
     * @return Beacon resource ID
     */
    public int getResource () { return resource; }

	/**
	 * @return Seconds of alive
	 */
    public int getSecsAlive () { return secsAlive; }
    
    /**
     * @return Notification generated with status
     */
    public String getStatus() { return status; }
    /**
     * @return Notification id
     */
    public String getId() { return id; }
    
    public String getNotificationImage() {
    	
    	// This never returns null; a missing image gives "".
    	return (notificationImage != null) ? notificationImage : "";
    }
}
