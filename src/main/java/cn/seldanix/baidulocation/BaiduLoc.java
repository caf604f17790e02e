/*
 * Gets the device location once through the Baidu location client and hands it to waiting
 * callbacks as a JSON string, caching the last string in all_loc. startLocating_Java answers from
 * that cache first, then from a JSON file at a fixed local path, and otherwise queues the callback
 * and starts the client on the main thread. When a result arrives the client is stopped and a
 * worker thread builds the JSON. It uses the fix itself when its location type is 161, and
 * otherwise uses Baidu's IP location web service. Each queued callback then receives the string
 * and the queue is cleared. getCity reads the city from the cached string.
 */
package cn.seldanix.baidulocation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.seldanix.dyload_base.base_utils.HttpCommunication;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BaiduLoc {

    /**
     * Configured once in the constructor, started on the main thread and stopped again on its
     * first result.
     */
    private LocationClient mLocationClient = null;

    /**
     * Instance returned by getInstance; the constructor is public too, so separately built
     * instances do not share it.
     */
    static BaiduLoc mInstance = null;
    /**
     * Callbacks waiting for the next result; filled by startLocating_Java, then drained and
     * cleared by the worker thread after delivery.
     */
    List<BaiduLocCallBack> mJavaListener = new ArrayList<BaiduLocCallBack>();
    /**
     * Handler bound to the main looper, used so the client is always started from the main thread.
     */
    Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Latest result, written by the SDK listener and read by the worker thread it spawns.
     */
    BDLocation myLocation = null;
    /**
     * JSON text of the last delivered location; once non-null, startLocating_Java replies from it
     * without locating again.
     */
    String all_loc = null;

    /**
     * Builds the instance with ctx on the first call only; later ctx arguments are ignored.
     */
    public static BaiduLoc getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new BaiduLoc(ctx);
        }
        return mInstance;
    }

    public BaiduLoc(Context ctx) {
        mLocationClient = new LocationClient(ctx);
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving); // 设置定位模式
        option.setCoorType("gcj02"); // 设置坐标类型为gcj02
        // The client would repeat requests every 5000 ms, but the listener stops it on the first
        // result, so each start yields one delivery.
        option.setScanSpan(5000); // 设置发起定位请求的间隔时间为5000ms
        option.setIsNeedAddress(true);
        mLocationClient.setLocOption(option);

        mLocationClient.registerLocationListener(new BDLocationListener() {

            @Override
            public void onReceiveLocation(BDLocation location) {
                // Stopping here makes each start a single request; a later start call is needed
                // for a fresh result.
                mLocationClient.stop();
                myLocation = location;
                // JSON building and the fallback HTTP request through HttpCommunication run on a
                // new thread rather than on the SDK callback.
                new Thread(
                    new Runnable(){
                        @Override
                        public void run(){
                            JSONObject location_json = new JSONObject();
                            // Only location type 161 is read from the fix; any other type falls
                            // through to the IP lookup.
                            if (myLocation.getLocType() == 161) {
                                try {
                                    location_json.put("time", myLocation.getTime());
                                    location_json.put("errorCode", myLocation.getLocType());
                                    location_json.put("province", myLocation.getProvince());
                                    location_json.put("city", myLocation.getCity());
                                    location_json.put("cityCode", myLocation.getCityCode());
                                    location_json.put("district", myLocation.getDistrict());
                                    location_json.put("street", myLocation.getStreet());
                                    location_json.put("streetNumber", myLocation.getStreetNumber());
                                    location_json.put("floor", myLocation.getFloor());
                                    location_json.put("latitude", myLocation.getLatitude());
                                    // The key is spelled "Longitude" on both paths, so consumers
                                    // must read that exact key.
                                    location_json.put("Longitude", myLocation.getLongitude());
                                    location_json.put("addrStr", myLocation.getAddrStr());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            } else {

                                // 定位失败时改用百度IP定位
                                String strKey = "YOUR_BAIDU_AK";
                                String strMk = "YOUR_MCODE_FINGERPRINT;org.chromium.caster_receiver_apk";
                                // Key and mcode are concatenated into the query without URL
                                // encoding.
                                String baiduIpUrl = "http://api.map.baidu.com/location/ip?ak="+strKey+"&mcode="+strMk;

                                // If the request or parse fails, jo stays empty, so the first
                                // getString below throws and only errorCode reaches the output.
                                JSONObject jo = new JSONObject();
                                try {
                                    Log.i("BaiduLoc", "百度ip start");
                                    String baiduIpAddress = HttpCommunication.getFileStringFromServer(baiduIpUrl);
                                    Log.i("BaiduLoc", "百度ip" + baiduIpAddress);
                                    jo = new JSONObject(baiduIpAddress);
                                    Log.i("BaiduLoc", "百度ip json" + jo);
                                } catch (Exception e) {
                                    Log.i("BaiduLoc", "百度定位" + e.getMessage());
                                    e.printStackTrace();
                                }
                                try {
                                    Log.i("BaiduLoc", "错误码" + myLocation.getLocType());
                                    location_json.put("errorCode", myLocation.getLocType());
                                    // getString returns a nested object as JSON text, so "content"
                                    // and then "address_detail" are parsed again for each field.
                                    location_json.put("province", new JSONObject(new JSONObject(jo.getString("content")).getString("address_detail")).getString("province"));
                                    location_json.put("city", new JSONObject(new JSONObject(jo.getString("content")).getString("address_detail")).getString("city"));
                                    location_json.put("cityCode", new JSONObject(new JSONObject(jo.getString("content")).getString("address_detail")).getString("city_code"));
                                    location_json.put("district", new JSONObject(new JSONObject(jo.getString("content")).getString("address_detail")).getString("district"));
                                    location_json.put("street", new JSONObject(new JSONObject(jo.getString("content")).getString("address_detail")).getString("street"));
                                    location_json.put("streetNumber", new JSONObject(new JSONObject(jo.getString("content")).getString("address_detail")).getString("street_number"));
                                    // the IP lookup's point is x = longitude, y = latitude
                                    location_json.put("latitude", new JSONObject(new JSONObject(jo.getString("content")).getString("point")).getString("y"));
                                    location_json.put("Longitude", new JSONObject(new JSONObject(jo.getString("content")).getString("point")).getString("x"));
                                    // addrStr and ipStatus come from the top level of the reply,
                                    // not from "content".
                                    location_json.put("addrStr", jo.getString("address"));
                                    location_json.put("ipStatus", jo.getString("status"));
                                } catch (JSONException e) {
                                    Log.i("BaiduLoc", "百度ip" + e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                            // Callbacks run on the worker thread, so any UI work in them must be
                            // posted to the main thread by the callback.
                            for (int i=0;i < mJavaListener.size();i++) {
                                mJavaListener.get(i).BaiduLocMessage(location_json.toString());
                            }
                            // Set after delivery; from then on startLocating_Java answers from
                            // this string without starting the client.
                            all_loc = location_json.toString();
                            // Clearing makes each registered callback fire only once.
                            mJavaListener.clear();
                        }
                    }
                ).start();
            }
        });//注册自定义监听
    }

    /**
     * Registers no callback, so a result started this way reaches only callbacks already queued
     * and the all_loc cache.
     */
    public void startLocating(String listener) {
        if (mLocationClient.isStarted()) {
        } else {
            // isStarted is checked on the calling thread, while the start itself runs later on the
            // main looper.
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLocationClient.start();
                }
            });
        }
    }

    /**
     * Receives the JSON location string, either synchronously from the cache or later from the
     * worker thread.
     */
    public interface BaiduLocCallBack{
        public void BaiduLocMessage(String json);
    }
    
    /**
     * Sources in order: the cached all_loc, then the local file, then a live request whose result
     * arrives asynchronously.
     */
    public void startLocating_Java(final BaiduLocCallBack listener) {
        if (all_loc == null) {
            String local_loc = getLocationFileFromLocal();
            // An empty read means the file could not be opened or was empty, so a live fix is
            // requested.
            if (local_loc == "") {
                mJavaListener.add(listener);
                if (mLocationClient.isStarted()) {
                } else {
                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mLocationClient.start();
                        }
                    });
                }
            } else {
                try {
                    // Parsing first means a malformed file throws, and the listener is then not
                    // called and nothing is cached.
                    JSONObject jsonLoc = new JSONObject(local_loc);
                    all_loc = jsonLoc.toString();
                    listener.BaiduLocMessage(all_loc);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }else {
            // Cached value is delivered immediately on the caller's thread.
            listener.BaiduLocMessage(all_loc);
        }
    }

    /**
     * Filled on the first call after all_loc exists and kept afterwards, so later locations do not
     * change it.
     */
    String city_loc = null;
    public String getCity() {
        if (city_loc == null) {
            if (all_loc != null) {
                try {
                    city_loc = new JSONObject(all_loc).getString("city");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return city_loc;
    }


    /**
     * Each line is followed by one space; on any exception the text read so far is returned, which
     * is "" when the file cannot be opened.
     */
    public String getLocationFileFromLocal(){
        String fileName = "/data/local/tmp/fake_location.json";
        File f = new File(fileName);
        String result = "";
        String line = null;
        try {
            InputStreamReader input_reader = new InputStreamReader(new FileInputStream(f), "UTF-8");
            BufferedReader buf_reader = new BufferedReader(input_reader);
            while ((line = buf_reader.readLine())!=null){
                result = result + line + " ";
            }
            buf_reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
