/*
 * Performs blocking HTTP GET and JSON POST requests and turns every outcome into a NetworkResponse
 * holding a code and body text. getFromEndPoint and postFromEndPoint open the connection with the
 * timeout from Constants, send the request and pass the connection to manageResponse.
 * manageResponse reads the body from the input stream or the error stream, depending on the
 * status. A malformed URL or an I/O failure becomes ERROR_UNEXPECTED with a small JSON error body,
 * so callers get no exception and must check getCode. Calls must run off the main thread, as
 * Analytics does.
 */
package com.lanrelor.beaconmanager.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase para gestionar el acceso a la red
 */

public class Network {
    private static final String LOG_TAG = "Utils.Network";

    /**
     * 999 lies outside the HTTP status range of 100 to 599, so it cannot match a real server
     * status.
     */
    public final static int ERROR_UNEXPECTED=999;

    public static NetworkResponse getFromEndPoint(String urlString) {
        NetworkResponse response;
        URL url = null;
        try {
            url = new URL(urlString);
        // openConnection does not contact the server; the request goes out at connect or at the
        // first read of the response.
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("GET");
        con.setDoInput(true);

        // One value serves as both connect and read timeout, so a slow server can hold a call for
        // about twice that long.
        con.setConnectTimeout(Constants.getPetitionTimeout());
        con.setReadTimeout(Constants.getPetitionTimeout());
        con.connect();
        response = manageResponse(con);
        }catch (MalformedURLException e){
            Log.e(LOG_TAG,"Malformed URLException: " + e.toString());
            response = new NetworkResponse(ERROR_UNEXPECTED,"{\"error\": \"Unexpected error: MalformedURLException\"}");
        }catch (IOException e){
            Log.e(LOG_TAG,"IOException: " + e.toString());
            response = new NetworkResponse(ERROR_UNEXPECTED,"{\"error\": \"Unexpected error: IOException\"}");
        }
        return response;
    }
    /**
     * The body is petitionData.toString(), written as UTF-8 with the Content-Type header set to
     * application/json.
     */
    public static NetworkResponse postFromEndPoint(String urlString,JSONObject petitionData){
        NetworkResponse response;
        try {

            URL url = new URL(urlString);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            // A request body needs output enabled; only Android's own connection implies it.
            con.setDoOutput(true);

            con.setConnectTimeout(Constants.getPetitionTimeout());
            con.setReadTimeout(Constants.getPetitionTimeout());

            con.setRequestProperty("Content-Type", "application/json");

            // getOutputStream connects and sends the headers, so every request property must be
            // set before this line.
            OutputStream os = con.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(petitionData.toString());

            writer.flush();
            writer.close();
            os.close();
            // The connection is already open at this point, and HttpURLConnection ignores connect
            // on an open connection.
            con.connect();
            response = manageResponse(con);
        }catch (MalformedURLException e){
            Log.e(LOG_TAG,"Malformed URLException: " + e.toString());
            response = new NetworkResponse(ERROR_UNEXPECTED,"{\"error\": \"Unexpected error: MalformedURLException\"}");
        }catch (IOException e){
            Log.e(LOG_TAG,"IOException: " + e.toString());
            response = new NetworkResponse(ERROR_UNEXPECTED,"{\"error\": \"Unexpected error: IOException\"}");
        }
        return response;
    }
    /**
     * Lines are joined without line breaks, and the reader is closed. An IOException partway
     * through discards everything read and returns "".
     */
    private static String getResponseFromBuffer(BufferedReader bufferedReader){
        String response ="";
        try {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                response += line;
            }
            bufferedReader.close();
        }catch(IOException e) {
            response ="";
        }
        return response;
    }
    /**
     * Status 200 gives code 200 with the body. Status 401 parses the body and uses its integer
     * "error" field as the code, so a body of {"error": 12} gives code 12 with that raw body. If
     * the 401 body is not such JSON, the result is ERROR_UNEXPECTED. Any other status, including
     * other 2xx codes, keeps that status and takes its body from the error stream.
     */
    private static NetworkResponse manageResponse(HttpURLConnection con){
        BufferedReader bufferedReader;
        InputStream stream;
        NetworkResponse response;
        try {
            // getResponseCode caches the status after the first call, so calling it again sends no
            // new request.
            if(con.getResponseCode()==HttpURLConnection.HTTP_OK) {
                stream = con.getInputStream();
                bufferedReader = new BufferedReader(new InputStreamReader(stream,"UTF-8"),8);
                String rawResponse=getResponseFromBuffer(bufferedReader);
                response = new NetworkResponse(HttpURLConnection.HTTP_OK,rawResponse);
            }else if(con.getResponseCode()==HttpURLConnection.HTTP_UNAUTHORIZED){
                stream = con.getErrorStream();
                // An error without a body has no error stream: it reads as an empty body.
                if(stream==null) stream = new ByteArrayInputStream(new byte[0]);
                bufferedReader = new BufferedReader(new InputStreamReader(stream,"UTF-8"),8);
                String rawResponse=getResponseFromBuffer(bufferedReader);
                try {
                    JSONObject json = new JSONObject(rawResponse);
                    // getInt fails when "error" is missing or not numeric, which leads to the
                    // ERROR_UNEXPECTED fallback below.
                    int errorCode = json.getInt("error");
                    response = new NetworkResponse(errorCode, rawResponse);
                }catch(JSONException e){
                    response = new NetworkResponse(ERROR_UNEXPECTED,"{\"error\": \"Unexpected error: MalformedURLException\"}");
                }
            }else{
                stream = con.getErrorStream();
                // An error without a body has no error stream: it reads as an empty body.
                if(stream==null) stream = new ByteArrayInputStream(new byte[0]);
                bufferedReader = new BufferedReader(new InputStreamReader(stream,"UTF-8"),8);
                String rawResponse=getResponseFromBuffer(bufferedReader);
                response = new NetworkResponse(con.getResponseCode(), rawResponse);

            }
        } catch (IOException e) {
            e.printStackTrace();
            // An I/O failure while reading the status or opening a stream also becomes
            // ERROR_UNEXPECTED.
            response = new NetworkResponse(ERROR_UNEXPECTED,"{\"error\": \"Unexpected error: MalformedURLException\"}");
        }

        return response;
    }
}
