/*
 * Holds the signed-in user's state in a private SharedPreferences file: user id, access token,
 * name, number, location and a few display markers. saveLogin and logout change that state, and
 * both also flip MyApplication's enabled flag and rebuild its request queue. getHeaders reads the
 * same flag to decide whether to attach the user id and token. Values are written key by key with
 * apply, and getters return empty strings, null, false or 0 when a key is missing.
 */
package app.prefs;

import ai.alleno.covoid.utils.MyApplication;

import android.content.Context;
import android.content.SharedPreferences;

import app.logging.Logger;
import app.network.model.HttpHeader;

import java.util.ArrayList;
import java.util.Objects;

public final class UserPrefs{
    
    public static final Companion Companion = new Companion();
    /**
     * Made at class load from the application context; instances built through the public
     * constructor use the same preferences file.
     */
    private static UserPrefs instance = new UserPrefs(MyApplication.Companion.getAppContext());
    private final SharedPreferences prefs;
    
    
    public UserPrefs(Context context){
        
        prefs = context.getSharedPreferences("zini_covoid_storage", Context.MODE_PRIVATE);
    }
    
    public static UserPrefs getInstance(){
        
        return instance;
    }
    
    public void setNumber(String number){
    
        prefs.edit().putString("shared_number", number).apply();
    }
    
    public void setName(String name){
        
        prefs.edit().putString("shared_name", name).apply();
    }
    
    /**
     * The user id, login flag and token are written in three separate edits, and enabled is set
     * before initRequestQueue runs; getHeaders checks that flag.
     */
    public void saveLogin(String accessToken, String uid){
    
        setUser(uid);
        prefs.edit().putBoolean("shared_check_login", true).apply();
        prefs.edit().putString("shared_key", accessToken).apply();
        
        MyApplication.Companion.setEnabled(true);
        MyApplication.Companion.getInstance().initRequestQueue();
    }
    
    public void logout(){
    
        // clear removes every key, so afterwards isLoggedIn is false, getUser and getName return
        // "", and the stored location reads as 0.
        prefs.edit().clear().apply();
        MyApplication.Companion.setEnabled(false);
        MyApplication.Companion.getInstance().initRequestQueue();
    }
    
    public void setUser(String value){
        
        prefs.edit().putString("shared_user", value).apply();
    }
    
    private String getToken(){
        
        return prefs.getString("shared_key", null);
    }
    
    public String getUser(){
        
        return Objects.requireNonNull(prefs.getString("shared_user", ""));
    }
    
    public String getName() {
    	
    	    return Objects.requireNonNull(prefs.getString("shared_name", ""));
    }
    
    public boolean isLoggedIn(){
        
        return prefs.getBoolean("shared_check_login", false);
    }
    
    public void setUpdate(String version){
        
        prefs.edit().putString("shared_update", version).apply();
    }
    
    public String getUpdate(){
        
        return prefs.getString("shared_update", null);
    }
    
    public String getLastShownDate(){
        
        return prefs.getString("shared_last_shown_date", null);
    }
    
    public void setLastShownDate(String date){
        
        prefs.edit().putString("shared_last_shown_date", date).apply();
    }
    
    public double getLatitude(){
        
        // Stored as text, so a missing key parses "0" to 0.0; a value written by setLocation, such
        // as 12.5, comes back as "12.5" and parses to the same double.
        String latitude = prefs.getString("shared_latitude", "0");
        return Double.parseDouble(latitude);
    }
    
    public double getLongitude(){
        
        String longitude = prefs.getString("shared_longitude", "0");
        return Double.parseDouble(longitude);
    }
    
    public void setLocation(double latitude, double longitude){
        
        // Both coordinates go in one edit, so they are saved together.
        prefs.edit()
                .putString("shared_latitude", String.valueOf(latitude))
                .putString("shared_longitude", String.valueOf(longitude))
                .apply();
    }
    
    public ArrayList<HttpHeader> getHeaders(){
    
        final ArrayList<HttpHeader> headers = new ArrayList<>();
    
        // When the flag is off the list comes back empty; when it is on, the list holds x-uid
        // followed by x-token.
        if(MyApplication.Companion.isEnabled()){
        
            headers.add(new HttpHeader("x-uid", getUser()));
            headers.add(new HttpHeader("x-token", getToken()));
        }
        
        Logger.log(getUser());
        Logger.log(getToken());
        return headers;
    }
    
    public static final class Companion {
        
        private Companion(){
        
        }
        
        /**
         * Returns the instance made at class load; nothing is created here.
         */
        public final synchronized UserPrefs getInstance(){
        
            return UserPrefs.getInstance();
        }
    }
}
