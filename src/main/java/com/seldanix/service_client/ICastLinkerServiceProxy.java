package com.seldanix.service_client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder interface of the link service, the app on the TV that links phones to it: the bridge
 * SDK dex that it and this client keep in step, and the service's own binder for the bridge.
 * Remote files are named by paths inside the service's data folder and used through a token.
 */
public interface ICastLinkerServiceProxy extends IInterface {
    /** The binder that the bridge SDK talks to. */
    IBinder getICastLinkerService() throws RemoteException;

    void killService() throws RemoteException;

    /** {"VersionCode", "VersionName", "LibFileMD5", "PacakgeName"} of the service's SDK dex. */
    String getDynamicLibraryFileInfo() throws RemoteException;

    boolean isDynamicLibraryLoaded() throws RemoteException;

    void loadLibrary() throws RemoteException;

    /**
     * Returns the token that the file calls below take.
     */
    String openRemoteFile(String path) throws RemoteException;

    /**
     * Writes length bytes of data, starting at offset.
     */
    void transFileData(String token, byte[] data, int offset, int length) throws RemoteException;

    /** Reads up to length bytes into data at offset; -1 at the end of the file. */
    int readFileData(String token, byte[] data, int offset, int length) throws RemoteException;

    void closeRemoteFile(String token) throws RemoteException;

    /** Replaces the service's dex with the one written to its "_new" file, if that has this MD5. */
    void swapDexFile(String md5) throws RemoteException;

    /** The service side: a Binder that takes the calls of the Proxy in another process. */
    abstract class Stub extends Binder implements ICastLinkerServiceProxy {
        /**
         * request() writes this as the interface token and enforceInterface checks it, so both
         * processes need the same string.
         */
        static final String DESCRIPTOR = "com.seldanix.service_client.ICastLinkerServiceProxy";
        /**
         * These codes are the wire protocol. Client and service must number them alike, so keep
         * the order.
         */
        static final int GET_SERVICE = FIRST_CALL_TRANSACTION;
        static final int KILL_SERVICE = FIRST_CALL_TRANSACTION + 1;
        static final int GET_LIB_INFO = FIRST_CALL_TRANSACTION + 2;
        static final int IS_LIB_LOADED = FIRST_CALL_TRANSACTION + 3;
        static final int LOAD_LIB = FIRST_CALL_TRANSACTION + 4;
        static final int OPEN_FILE = FIRST_CALL_TRANSACTION + 5;
        static final int TRANS_DATA = FIRST_CALL_TRANSACTION + 6;
        static final int READ_DATA = FIRST_CALL_TRANSACTION + 7;
        static final int CLOSE_FILE = FIRST_CALL_TRANSACTION + 8;
        static final int SWAP_DEX = FIRST_CALL_TRANSACTION + 9;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * In the service's own process the Stub itself is found and calls go direct without
         * parcels; elsewhere they go through a Proxy.
         */
        public static ICastLinkerServiceProxy asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ICastLinkerServiceProxy) {
                return (ICastLinkerServiceProxy) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The framework's descriptor query carries no interface token, so it is answered
            // before the check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // A wrong token throws SecurityException here.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case GET_SERVICE:
                    reply.writeNoException();
                    reply.writeStrongBinder(getICastLinkerService());
                    return true;
                case KILL_SERVICE:
                    killService();
                    reply.writeNoException();
                    return true;
                case GET_LIB_INFO:
                    String info = getDynamicLibraryFileInfo();
                    reply.writeNoException();
                    reply.writeString(info);
                    return true;
                case IS_LIB_LOADED:
                    boolean loaded = isDynamicLibraryLoaded();
                    reply.writeNoException();
                    reply.writeInt(loaded ? 1 : 0);
                    return true;
                case LOAD_LIB:
                    loadLibrary();
                    reply.writeNoException();
                    return true;
                case OPEN_FILE:
                    String token = openRemoteFile(data.readString());
                    reply.writeNoException();
                    reply.writeString(token);
                    return true;
                case TRANS_DATA:
                    // The Proxy sends only the slice, so it arrives at offset 0. The read order
                    // (token, bytes, length) must match the Proxy's write order.
                    transFileData(data.readString(), data.createByteArray(), 0, data.readInt());
                    reply.writeNoException();
                    return true;
                case READ_DATA:
                    String read_token = data.readString();
                    // The buffer is sized by the caller's length. At end of file count is -1 and
                    // an empty array is sent.
                    byte[] buffer = new byte[data.readInt()];
                    int count = readFileData(read_token, buffer, 0, buffer.length);
                    reply.writeNoException();
                    reply.writeInt(count);
                    reply.writeByteArray(buffer, 0, Math.max(count, 0));
                    return true;
                case CLOSE_FILE:
                    closeRemoteFile(data.readString());
                    reply.writeNoException();
                    return true;
                case SWAP_DEX:
                    swapDexFile(data.readString());
                    reply.writeNoException();
                    return true;
                default:
                    // Unknown codes go to Binder, which handles its own and returns false for the
                    // rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /** The client side in another process: each call is a transaction on the binder. */
        private static class Proxy implements ICastLinkerServiceProxy {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /** Sends the call; the reply is read by the caller and then recycled here. */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException e) {
                    reply.recycle();
                    throw e;
                } catch (RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            /**
             * The interface token comes first, then each string in order.
             */
            private static Parcel request(String... strings) {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                for (String s : strings) {
                    data.writeString(s);
                }
                return data;
            }

            @Override
            public IBinder getICastLinkerService() throws RemoteException {
                Parcel reply = call(GET_SERVICE, request());
                IBinder binder = reply.readStrongBinder();
                reply.recycle();
                return binder;
            }

            @Override
            public void killService() throws RemoteException {
                call(KILL_SERVICE, request()).recycle();
            }

            @Override
            public String getDynamicLibraryFileInfo() throws RemoteException {
                Parcel reply = call(GET_LIB_INFO, request());
                String info = reply.readString();
                reply.recycle();
                return info;
            }

            @Override
            public boolean isDynamicLibraryLoaded() throws RemoteException {
                Parcel reply = call(IS_LIB_LOADED, request());
                // The service writes 1 or 0.
                boolean loaded = reply.readInt() != 0;
                reply.recycle();
                return loaded;
            }

            @Override
            public void loadLibrary() throws RemoteException {
                call(LOAD_LIB, request()).recycle();
            }

            @Override
            public String openRemoteFile(String path) throws RemoteException {
                Parcel reply = call(OPEN_FILE, request(path));
                String token = reply.readString();
                reply.recycle();
                return token;
            }

            @Override
            public void transFileData(String token, byte[] data, int offset, int length) throws RemoteException {
                Parcel request = request(token);
                request.writeByteArray(data, offset, length);
                // Sent after the bytes; the Stub reads it as the length.
                request.writeInt(length);
                call(TRANS_DATA, request).recycle();
            }

            @Override
            public int readFileData(String token, byte[] data, int offset, int length) throws RemoteException {
                Parcel request = request(token);
                request.writeInt(length);
                Parcel reply = call(READ_DATA, request);
                // E.g. asking for 4096 when 100 remain gives count 100 and 100 bytes copied to
                // data at offset. A count of -1 or 0 copies nothing.
                int count = reply.readInt();
                byte[] read = reply.createByteArray();
                reply.recycle();
                if (count > 0) {
                    System.arraycopy(read, 0, data, offset, count);
                }
                return count;
            }

            @Override
            public void closeRemoteFile(String token) throws RemoteException {
                call(CLOSE_FILE, request(token)).recycle();
            }

            @Override
            public void swapDexFile(String md5) throws RemoteException {
                call(SWAP_DEX, request(md5)).recycle();
            }
        }
    }
}
