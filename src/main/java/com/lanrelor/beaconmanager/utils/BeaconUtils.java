/*
 * Tracks which beacons have been seen this session in a static map from beacon id to last-seen
 * time. It also mirrors each beacon's identifiers into a BeaconInfoDB. updateBeaconTime refreshes
 * both on every sighting. checkBeaconsAvailables later removes and returns the ids not seen within
 * a given number of seconds, so callers can treat those beacons as gone. getBeaconInfo and
 * removeBeaconInfo need the store to exist first, created by startBeaconExitChecker or an earlier
 * updateBeaconTime. startBeaconExitChecker also replaces the map, forgetting every tracked beacon.
 */
package com.lanrelor.beaconmanager.utils;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.altbeacon.beacon.Beacon;

/**
 * Clase para manejar los datos de los beacons en esta sesion.
 */
public class BeaconUtils {

    private static final String LOG_TAG = "pBeaconUtils";
    /**
     * Keys come from getBeaconId; values are System.currentTimeMillis at the latest sighting.
     */
    private static Map<String,Long> currentBeacons;
    private static BeaconInfoDB beaconsInfo;


    public static void startBeaconExitChecker(Context context){
        Log.i(LOG_TAG,"startBeaconExitChecker");
        currentBeacons = new HashMap<String, Long>();
        beaconsInfo = new BeaconInfoDB(context);
    }

    public static synchronized void updateBeaconTimeOld(Object dataBeacon, Context context){
        Log.d(LOG_TAG,"TODO: updateBeaconTime");
    }

    public static synchronized void updateBeaconTime(Beacon dataBeacon, Context context){

        // Creating the map and store lazily lets sightings arrive before startBeaconExitChecker
        // has been called.
        if(currentBeacons==null){currentBeacons= new HashMap<String, Long>();}
        if(beaconsInfo==null){
            beaconsInfo = new BeaconInfoDB(context);
        }
        String bluetoothId = getBeaconId(dataBeacon);
        currentBeacons.put(bluetoothId, System.currentTimeMillis());
        // The same id is the map key and the BeaconInfoDB key; BeaconInfoDB hashes it again to get
        // its row id.
        beaconsInfo.updateInfo(bluetoothId , new BeaconInfo(String.valueOf(dataBeacon.getId1()),String.valueOf(dataBeacon.getId2()),String.valueOf(dataBeacon.getId3())));
    }



    public static String getBeaconId(Beacon beacon) {
        String id1 = String.valueOf(beacon.getId1());
        String id2 = String.valueOf(beacon.getId2());
        String id3 = String.valueOf(beacon.getId3());
        // The parts are joined with no separator, so id2 "1" with id3 "23" and id2 "12" with id3
        // "3" give the same string and therefore the same id.
        String id = id1 + id2 + id3;
        // The result is the hash as decimal text and may start with a minus sign.
        String bluetoothId = "" + (id.hashCode());
        return bluetoothId;
    }

    public static synchronized BeaconInfo getBeaconInfo(String beaconMac){
        Log.i(LOG_TAG,"Beacon info for: "+beaconMac);
        return beaconsInfo.getBeaconInfo(beaconMac);
    }

    public static synchronized void removeBeaconInfo(String beaconMac){
        beaconsInfo.deleteBeaconInfo(beaconMac);
    }

    //Metodo para saber si el beacon ya ha pasado su tiempo de vida
    public static synchronized Object[] checkBeaconsAvailables(int maxSecondsBeacon){
        Object valor[]=null;
        if(currentBeacons!=null && currentBeacons.size()>0){
            long nowInstant = System.currentTimeMillis();
            ArrayList<String> beaconsLeft=new ArrayList<String>();
            Iterator<Map.Entry<String, Long>> it = currentBeacons.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry<String, Long> pairs = it.next();
                long viejo = pairs.getValue();
                // Integer division truncates: an entry last seen 30999 ms ago counts as 30 s, so
                // with maxSecondsBeacon 30 it is kept until at least 31000 ms.
                if((nowInstant-viejo)/1000 > maxSecondsBeacon){
                    beaconsLeft.add(pairs.getKey());
                    // Removing through the iterator lets the loop drop entries without a
                    // ConcurrentModificationException; a removed beacon stays out until it is seen
                    // again.
                    it.remove();
                }
            }
            // Returns null rather than an empty array when nothing expired or the map is empty.
            if(beaconsLeft.size()>0){
                valor=beaconsLeft.toArray();
            }
        }else{
            Log.w(LOG_TAG,"HashMap empty");
        }
        return valor;

    }

    /**
     * Método para saber si un beacon se encuentra en rango en la sesión actual.
     * @param macAddress Mac del beacon a buscar
     * @return true si se encuentra en rango, false si no
     */
    public static synchronized boolean isBeaconInRange(String macAddress){
        boolean isInRange=true;
        // A beacon counts as in range from its first sighting until checkBeaconsAvailables evicts
        // it.
        if(currentBeacons.get(macAddress)==null){
            isInRange=false;
        }
        return isInRange;

    }



}
