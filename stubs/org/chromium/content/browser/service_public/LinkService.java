// Stand-in for the link service (action "seldanix.service.Link_service"), which another app on the
// TV provides and which links phones to the TV (not available). It keeps its own copy of the
// bridge SDK dex with its info, lets the client read and replace it through remote files, and
// hosts the phone side of the link in this process: a start or a test drives the phone through
// getPhone(). Strings, connects and disconnects reach the attached TV bridge on the main thread;
// downloads go to the folder that their settings name, with progress.
package org.chromium.content.browser.service_public;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.util.Log;

import com.seldanix.service_client.ICastLinkerServiceProxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkService extends Service {
    private static final String TAG = "LinkService";
    static final String DESCRIPTOR = "org.chromium.content.browser.service_public.LinkService";
    static final String ACTION = "seldanix.service.Link_service";
    private static final String DEX_PATH = "/dex/seldanix_sdk_core_server.dex";

    /** The service's binder for the bridge SDK in this process. */
    static class Link extends Binder implements IInterface {
        private final LinkService mService;

        Link(LinkService service) {
            mService = service;
            attachInterface(this, DESCRIPTOR);
        }

        LinkService getService() {
            return mService;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /** The phone at the other end of the link, as a start or a test drives it. */
    public class Phone {
        public void connect(final String device_name) {
            post(new Runnable() {
                @Override
                public void run() {
                    mPhoneName = device_name;
                    if (mTv != null) {
                        for (SeldaNixTvBridge.PhoneConnectListener listener : new ArrayList<SeldaNixTvBridge.PhoneConnectListener>(mTv.mPhoneConnectListeners)) {
                            listener.onConnected();
                        }
                    }
                }
            });
        }

        public void disconnect() {
            post(new Runnable() {
                @Override
                public void run() {
                    mPhoneName = null;
                    if (mTv != null) {
                        for (SeldaNixTvBridge.PhoneConnectListener listener : new ArrayList<SeldaNixTvBridge.PhoneConnectListener>(mTv.mPhoneConnectListeners)) {
                            listener.onDisconnect();
                        }
                    }
                }
            });
        }

        /** Sends a string to the TV's listeners of the channel. */
        public void sendToTv(final String channel, final String message) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (mTv == null) {
                        return;
                    }
                    for (int i = 0; i < mTv.mStringListeners.size(); i++) {
                        if (mTv.mStringListenerChannels.get(i).equals(channel)) {
                            mTv.mStringListeners.get(i).onStringEvent(channel, message);
                        }
                    }
                }
            });
        }

        /** What the TV sent on the channel, oldest first. */
        public synchronized List<String> getMessagesFromTv(String channel) {
            List<String> messages = mToPhone.get(channel);
            return messages == null ? new ArrayList<String>() : new ArrayList<String>(messages);
        }

        /** The control page that the TV gives the phone, or null before a bridge is attached. */
        public String getControlPageUrl() {
            return mTv == null ? null : mTv.mControlPageUrl;
        }
    }

    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private final Phone mPhone = new Phone();
    private final Map<String, List<String>> mToPhone = new HashMap<String, List<String>>();
    private final Map<String, Object> mOpenFiles = new HashMap<String, Object>();
    String mPhoneName = null;
    private SeldaNixTvBridge mTv = null;
    private boolean mLibraryLoaded = false;
    private String mDexVerCode = ServiceSdkGlobal.SERVICE_VERCODE;
    private String mDexVerName = ServiceSdkGlobal.SERVICE_VERNAME;

    public Phone getPhone() {
        return mPhone;
    }

    /** Gives the service another copy of the SDK dex, as an update of the service app would. */
    public void setDex(byte[] dex, String ver_code, String ver_name) throws IOException {
        File dex_file = file(DEX_PATH);
        dex_file.getParentFile().mkdirs();
        Files.write(dex_file.toPath(), dex);
        mDexVerCode = ver_code;
        mDexVerName = ver_name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        File dex_file = file(DEX_PATH);
        if (!dex_file.exists()) {
            dex_file.getParentFile().mkdirs();
            try {
                InputStream in = getAssets().open("seldanix_sdk_core.dex");
                try {
                    Files.copy(in, dex_file.toPath());
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "onCreate(): no SDK dex to serve: " + e);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    void attachTv(SeldaNixTvBridge tv) {
        mTv = tv;
    }

    void detachTv(SeldaNixTvBridge tv) {
        if (mTv == tv) {
            mTv = null;
        }
    }

    synchronized void toPhone(String channel, String message) {
        List<String> messages = mToPhone.get(channel);
        if (messages == null) {
            messages = new ArrayList<String>();
            mToPhone.put(channel, messages);
        }
        messages.add(message);
    }

    /** Downloads the settings' download_url into move_to_folder (or the service's own folder). */
    void download(final String settings_json, final SeldaNixTvBridge.DownloadStatusListener listener,
            final boolean install) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File target;
                try {
                    JSONObject settings = new JSONObject(settings_json);
                    String folder = settings.optString("move_to_folder", "NO_MOVE");
                    File dir = "NO_MOVE".equals(folder) ? file("/download") : new File(folder);
                    dir.mkdirs();
                    target = new File(dir, settings.getString("suggest_file_name"));
                    fetch(settings.getString("download_url"), target, listener);
                } catch (IOException e) {
                    failed(listener, e);
                    return;
                } catch (JSONException e) {
                    failed(listener, e);
                    return;
                }
                if (install) {
                    Log.i(TAG, "download(): the TV installs " + target.getPath());
                }
                if (listener != null) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFinished();
                        }
                    });
                }
            }
        }).start();
    }

    private void failed(final SeldaNixTvBridge.DownloadStatusListener listener, Exception e) {
        Log.e(TAG, "download(): failed: " + e);
        if (listener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailed(-1);
                }
            });
        }
    }

    private void fetch(String url, File target, final SeldaNixTvBridge.DownloadStatusListener listener)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            final long size = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[16384];
                long count = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    count += read;
                    final double progress = size > 0 ? (double) count / size : 0;
                    if (listener != null) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onProgressUpdate(progress);
                            }
                        });
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private void post(Runnable task) {
        mMainThreadHandler.post(task);
    }

    /** The package of the app that this stand-in stands for: the one installed to serve the link. */
    private String ownPackageName() {
        List<ResolveInfo> services = getPackageManager().queryIntentServices(new Intent(ACTION), 0);
        return services.isEmpty() ? getPackageName() : services.get(0).serviceInfo.packageName;
    }

    private File file(String path) {
        return new File(new File(getFilesDir(), "link_service"), path);
    }

    private static String md5(File file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private final ICastLinkerServiceProxy.Stub mBinder = new ICastLinkerServiceProxy.Stub() {
        private final Link mLink = new Link(LinkService.this);

        @Override
        public IBinder getICastLinkerService() {
            return mLink;
        }

        @Override
        public void killService() {
            mLibraryLoaded = false;
            stopSelf();
        }

        @Override
        public String getDynamicLibraryFileInfo() {
            JSONObject info = new JSONObject();
            try {
                info.put("VersionCode", mDexVerCode);
                info.put("VersionName", mDexVerName);
                info.put("LibFileMD5", md5(file(DEX_PATH)));
                info.put("PacakgeName", ownPackageName());
            } catch (JSONException e) {
                Log.e(TAG, "getDynamicLibraryFileInfo(): " + e);
            } catch (IOException e) {
                Log.e(TAG, "getDynamicLibraryFileInfo(): " + e);
            }
            return info.toString();
        }

        @Override
        public boolean isDynamicLibraryLoaded() {
            return mLibraryLoaded;
        }

        @Override
        public void loadLibrary() {
            mLibraryLoaded = true;
        }

        @Override
        public synchronized String openRemoteFile(String path) {
            mOpenFiles.put(path, file(path));
            return path;
        }

        @Override
        public synchronized void transFileData(String token, byte[] data, int offset, int length) {
            try {
                Object open = mOpenFiles.get(token);
                if (open instanceof File) {
                    ((File) open).getParentFile().mkdirs();
                    open = new FileOutputStream((File) open);
                    mOpenFiles.put(token, open);
                }
                ((OutputStream) open).write(data, offset, length);
            } catch (IOException e) {
                Log.e(TAG, "transFileData(): " + e);
            } catch (RuntimeException e) {
                Log.e(TAG, "transFileData(): " + e);
            }
        }

        @Override
        public synchronized int readFileData(String token, byte[] data, int offset, int length) {
            try {
                Object open = mOpenFiles.get(token);
                if (open instanceof File) {
                    open = new FileInputStream((File) open);
                    mOpenFiles.put(token, open);
                }
                return ((InputStream) open).read(data, offset, length);
            } catch (IOException e) {
                Log.e(TAG, "readFileData(): " + e);
                return -1;
            } catch (RuntimeException e) {
                Log.e(TAG, "readFileData(): " + e);
                return -1;
            }
        }

        @Override
        public synchronized void closeRemoteFile(String token) {
            Object open = mOpenFiles.remove(token);
            try {
                if (open instanceof java.io.Closeable) {
                    ((java.io.Closeable) open).close();
                }
            } catch (IOException e) {
                Log.e(TAG, "closeRemoteFile(): " + e);
            }
        }

        /** The new dex says which version it is in its first line: "seldanix_sdk_core CODE NAME". */
        @Override
        public void swapDexFile(String md5) {
            File new_dex = file(DEX_PATH + "_new");
            try {
                if (!new_dex.exists() || !md5(new_dex).equalsIgnoreCase(md5)) {
                    Log.e(TAG, "swapDexFile(): MD5 mismatch, not swapped");
                    return;
                }
                String[] header = new String(Files.readAllBytes(new_dex.toPath()), StandardCharsets.UTF_8)
                        .split("\n")[0].split(" ");
                Files.move(new_dex.toPath(), file(DEX_PATH).toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                if (header.length == 3) {
                    mDexVerCode = header[1];
                    mDexVerName = header[2];
                }
            } catch (IOException e) {
                Log.e(TAG, "swapDexFile(): " + e);
            }
        }
    };
}
