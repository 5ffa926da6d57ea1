/*
 * Defines the binder interface for a sync service and its two halves: AidlOptionsStub, which a
 * service subclasses so that incoming transactions are decoded and dispatched to its methods, and
 * AidlOptionsProxy, which wraps a remote IBinder and turns each method call into a numbered
 * transaction. Each proxy call writes the interface token and then its arguments into a pooled
 * Parcel and sends it synchronously. It then reads back the exception header and the result in the
 * same order the stub wrote them. Both sides must agree on the number and parcel layout of every
 * call. The stub answers codes 5, 6, 7 and 17 from WidgetState and ObtarenUtils rather than from
 * the interface methods.
 */
package app.bluetooth.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.jalvolio.AidlCallBack;
import app.jalvolio.WidgetState;
import app.card.animation.AppLog;
import app.util.ObtarenUtils;

import cn.com.elvodor.omronplus.vivo.model.BpAverageBean;

import java.util.List;

/**
 * AIDL 类
 */
public interface AidlOptions extends IInterface {

    /**
     * 开始同步
     * @throws RemoteException 异常
     */
    void startSync() throws RemoteException;

    /**
     * 注册回调
     */
    void registerCallBack(AidlCallBack callBack) throws RemoteException;

    /**
     * 注销回调
     */
    boolean unregisterCallBack(AidlCallBack callBack) throws RemoteException;

    /**
     * 得到版本号
     */
    int getVersionCode() throws RemoteException;

    /**
     * 得到设备名
     */
    String getDeviceName() throws RemoteException;

    /**
     * 是否支持
     */
    boolean isSupported() throws RemoteException;

    /**
     * 重置
     */
    void reset() throws RemoteException;

    /**
     * 清除数据
     */
    void clearData() throws RemoteException;

    /**
     * 是否登录
     */
    boolean isLogin() throws RemoteException;

    /**
     * 是否测量中
     */
    boolean isMeasuring() throws RemoteException;

    /**
     * 得到appkey
     */
    String getAppKey() throws RemoteException;

    /**
     * Callers going through the proxy get this value from transaction 6, which the stub answers
     * with WidgetState.WidgetStateHolder.instance.indexFlags instead of calling this method.
     */
    String getVersionName() throws RemoteException;

    /**
     * 得到平均值
     */
    List<BpAverageBean> getBpAverages() throws RemoteException;

    /**
     * 设置mode
     */
    void setMode(int mode) throws RemoteException;

    /**
     * Through the proxy this sends transaction 5, which the stub answers with
     * WidgetState.WidgetStateHolder.instance.deviceType instead of calling this method.
     */
    String getCountryCode() throws RemoteException;

    /**
     * Sent as transaction 15 with the interval as a single int; the stub reads it with readInt and
     * passes it on unchanged, so this layer checks no range.
     */
    void setInterval(int interval) throws RemoteException;

    /**
     * 保存用户信息
     */
    void saveUserInfo(String country, String birthday) throws RemoteException;

    /**
     * 释放资源
     */
    void release() throws RemoteException;

    /**
     * Server-side base class: a service extends it, implements the interface methods and hands it
     * out as its IBinder, and each client call is then delivered to onTransact on a binder thread
     * of the service process.
     */
    abstract class AidlOptionsStub extends Binder implements AidlOptions {

        public static final int DEFAULT_CODE = 0;

        /**
         * Registers this object under the interface descriptor, so a same-process
         * queryLocalInterface with that descriptor returns this object directly instead of a
         * proxy; the same string is the token that enforceInterface checks in every case below.
         */
        public AidlOptionsStub() {
            attachInterface(this, "cn.com.elvodor.omronplus.vivo.ipc.IAidlOptions");
        }

        @Override
        public IBinder asBinder() {
            // A stub is its own binder, so the cast returns this object itself.
            return (IBinder) this;
        }

        /**
         * Decodes one transaction: each case checks the interface token, reads arguments in the
         * order the proxy wrote them, calls the implementation, then writes the no-exception
         * header followed by any result; returning true marks the code as handled.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The platform sends IBinder.INTERFACE_TRANSACTION to ask which interface this binder
            // implements.
            if (code != IBinder.INTERFACE_TRANSACTION) {
                // Scratch variables declared once because all switch cases share one scope;
                // several cases reuse them for different values.
                int index;
                AidlCallBack aidlCallBack;
                switch (code) {
                    // The callback arrives as a strong binder and is turned back into an
                    // AidlCallBack before registerCallBack receives it.
                    case 1:
                        // enforceInterface throws SecurityException when the caller's token
                        // differs from this descriptor, so a parcel built for another interface
                        // stops here before any argument is read.
                        data.enforceInterface("cn.com.elvodor.omronplus.vivo.ipc.IAidlOptions");
                        aidlCallBack = AidlCallBack.Stub.asInterface(data.readStrongBinder());
                        this.registerCallBack(aidlCallBack);
                        // The reply carries only the no-exception header, which the proxy's
                        // readException consumes.
                        reply.writeNoException();
                        return true;
                    // Code 2 logs the callback and whether it was removed, then returns that flag
                    // encoded as int 1 or 0.
                    case 2:
                        data.enforceInterface("cn.com.elvodor.omronplus.vivo.ipc.IAidlOptions");
                        aidlCallBack = AidlCallBack.Stub.asInterface(data.readStrongBinder());
                        boolean result = this.unregisterCallBack(aidlCallBack);
                        AppLog.debug("AidlService", "unRegistCallBack aidlCallBack:" + aidlCallBack + ", result:" + result);
                        reply.writeNoException();
                        reply.writeInt(result ? 1 : 0);
                        return true;
                    case 3:
                        data.enforceInterface("cn.com.elvodor.omronplus.vivo.ipc.IAidlOptions");
                        // Here index holds the version code, which goes back as a plain int.
                        index = this.getVersionCode();
                        reply.writeNoException();
                        reply.writeInt(index);
                        return true;
                    case 4:
                        data.enforceInterface("cn.com.elvodor.omronplus.vivo.ipc.IAidlOptions");
                        String type = this.getDeviceName();
                        reply.writeNoException();
                        reply.writeString(type);
                        return true;
                    // Codes 5 to 7 call no interface method; they return whatever string the
                    // shared WidgetState holder instance currently has in the named field.
                    case 5:
                        data.enforceInterface("cn.com.elvodor.omronplus.vivo.ipc.IAidlOptions");
                        // The proxy's getCountryCode sends code 5, so it receives this deviceType
                        // field.
                        String deviceType = WidgetState.WidgetStateHolder.instance.deviceType;
                        reply.writeNoException();
                        reply.writeString(deviceType);
                        return true;
                    case 6:
                        data.enforceInterface("cn.com.elvodor.omronplus.vivo.ipc.IAidlOptions");
                        // The proxy's getVersionName sends code 6, so it receives this indexFlags
                        // field.
                        String index1 = WidgetState.WidgetStateHolder.instance.indexFlags;
                        reply.writeNoException();
                        reply.writeString(index1);
                        return true;
                    case 7:
                        data.enforceInterface("cn.com.elvodor.omronplus.vivo.ipc.IAidlOptions");
                        // The proxy's getAppKey sends code 7, so it receives this errorMessage
                        // field.
                        String type1 = WidgetState.WidgetStateHolder.instance.errorMessage;
                        reply.writeNoException();
                        reply.writeString(type1);
                        return true;
                    case 8:
                        data.enforceInterface("cn.com.elvodor.omronplus.vivo.ipc.IAidlOptions");
                        // The mode int is read at the position where the proxy's setMode wrote it,
                        // directly after the token.
                        index = data.readInt();
                        this.setMode(index);
                        reply.writeNoException();
                        return true;
                    // Codes 9, 10, 11 and 18 take no arguments and return only the exception
                    // header.
                    case 9:
                        data.enforceInterface("cn.com.elvodor.omronplus.vivo.ipc.IAidlOptions");
                        this.clearData();
                        reply.writeNoException();
                        return true;
                    case 10:
                        data.enforceInterface("cn.com.elvodor.omronplus.vivo.ipc.IAidlOptions");
                        this.reset();
                        reply.writeNoException();
                        return true;
                    case 11:
                        data.enforceInterface("cn.com.elvodor.omronplus.vivo.ipc.IAidlOptions");
                        this.startSync();
                        reply.writeNoException();
                        return true;
                    case 12:
                        data.enforceInterface("cn.com.elvodor.omronplus.vivo.ipc.IAidlOptions");
                        List averages = this.getBpAverages();
                        reply.writeNoException();
                        // writeTypedList writes the element count and then each BpAverageBean
                        // through its own parceling, or -1 for a null list; for example, two
                        // averages become the count 2 followed by two bean records, which the
                        // proxy rebuilds with BpAverageBean.CREATOR.
                        reply.writeTypedList(averages);
                        return true;
                    case 13:
                        data.enforceInterface("cn.com.elvodor.omronplus.vivo.ipc.IAidlOptions");
                        // Booleans travel as ints: a true isLogin becomes 1, the proxy reads 1 !=
                        // 0 and returns true. result3 is declared here and reused by cases 14 and
                        // 17.
                        int result3 = this.isLogin() ? 1 : 0;
                        reply.writeNoException();
                        reply.writeInt(result3);
                        return true;
                    case 14:
                        data.enforceInterface("cn.com.elvodor.omronplus.vivo.ipc.IAidlOptions");
                        result3 = this.isMeasuring() ? 1 : 0;
                        reply.writeNoException();
                        reply.writeInt(result3);
                        return true;
                    case 15:
                        data.enforceInterface("cn.com.elvodor.omronplus.vivo.ipc.IAidlOptions");
                        // The interval is read as one int and handed on unchanged.
                        index = data.readInt();
                        this.setInterval(index);
                        reply.writeNoException();
                        return true;
                    case 16:
                        data.enforceInterface("cn.com.elvodor.omronplus.vivo.ipc.IAidlOptions");
                        // Reads must follow the write order, country then birthday; swapping them
                        // would exchange the two values. readString yields null where the proxy
                        // wrote null.
                        String country = data.readString();
                        String birthday = data.readString();
                        this.saveUserInfo(country, birthday);
                        reply.writeNoException();
                        return true;
                    case 17:
                        data.enforceInterface("cn.com.elvodor.omronplus.vivo.ipc.IAidlOptions");
                        // Code 17 is answered from ObtarenUtils rather than from isSupported().
                        // The proxy's isSupported sends 17 and so returns this flag.
                        result3 = ObtarenUtils.isSensitiveEnabled() ? 1 : 0;
                        reply.writeNoException();
                        reply.writeInt(result3);
                        return true;
                    case 18:
                        data.enforceInterface("cn.com.elvodor.omronplus.vivo.ipc.IAidlOptions");
                        // Code 18 calls release and sends back only the exception header.
                        this.release();
                        reply.writeNoException();
                        return true;
                }
            } else {
                // Answering with the descriptor lets the platform and client helpers confirm which
                // interface this binder implements.
                reply.writeString("cn.com.elvodor.omronplus.vivo.ipc.IAidlOptions");
                return true;
            }
            // Codes not matched above go to Binder.onTransact, which handles the platform's own
            // codes and otherwise reports the call as unhandled.
            return super.onTransact(code, data, reply, flags);
        }

        public static class AidlOptionsProxy implements AidlOptions {
            /**
             * The binder obtained from the service connection; it is the only state the proxy
             * holds.
             */
            public IBinder remote;

            public AidlOptionsProxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void registerCallBack(AidlCallBack aidlCallBack) throws RemoteException {
                // Parcels come from the platform pool and go back through recycle in the finally
                // block, even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.com.elvodor.omronplus.vivo.ipc.IAidlOptions");
                    // asBinder is called on the callback, so a null callback throws
                    // NullPointerException before anything is sent.
                    data.writeStrongBinder(aidlCallBack.asBinder());
                    // Flag 0 makes the call synchronous: transact blocks until the stub has
                    // written its reply.
                    if (!this.remote.transact(1, data, reply, 0)) {
                        int defaultCode = AidlOptionsStub.DEFAULT_CODE;
                    }

                    // readException rethrows here an exception the stub reported in place of the
                    // no-exception header; otherwise it only consumes that header.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public boolean unregisterCallBack(AidlCallBack aidlCallBack) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("cn.com.elvodor.omronplus.vivo.ipc.IAidlOptions");
                    data.writeStrongBinder(aidlCallBack.asBinder());
                    if (!this.remote.transact(2, data, reply, 0)) {
                        int defaultCode = AidlOptionsStub.DEFAULT_CODE;
                    }
                    reply.readException();
                    // The stub writes 1 or 0, so any nonzero int is read as true.
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public int getVersionCode() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int result;
                try {
                    data.writeInterfaceToken("cn.com.elvodor.omronplus.vivo.ipc.IAidlOptions");
                    // Code 3 matches the stub's getVersionCode case, and its reply is a single
                    // int.
                    if (!this.remote.transact(3, data, reply, 0)) {
                        int defaultCode = AidlOptionsStub.DEFAULT_CODE;
                    }
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public String getDeviceName() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                String result;
                try {
                    data.writeInterfaceToken("cn.com.elvodor.omronplus.vivo.ipc.IAidlOptions");
                    if (!this.remote.transact(4, data, reply, 0)) {
                        int defaultCode = AidlOptionsStub.DEFAULT_CODE;
                    }
                    reply.readException();
                    // readString returns null when the implementation returned null.
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public boolean isSupported() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("cn.com.elvodor.omronplus.vivo.ipc.IAidlOptions");
                    // The stub answers code 17 with ObtarenUtils.isSensitiveEnabled(), encoded as
                    // 1 or 0.
                    if (!this.remote.transact(17, data, reply, 0)) {
                        int defaultCode = AidlOptionsStub.DEFAULT_CODE;
                    }
                    reply.readException();
                    // This is the stub's sensitive-enabled flag, 1 or 0, turned back into a
                    // boolean.
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public void reset() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.com.elvodor.omronplus.vivo.ipc.IAidlOptions");
                    // Code 10 is the stub's reset case, which has no arguments.
                    if (!this.remote.transact(10, data, reply, 0)) {
                        int defaultCode = AidlOptionsStub.DEFAULT_CODE;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public boolean isLogin() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("cn.com.elvodor.omronplus.vivo.ipc.IAidlOptions");
                    // Code 13 is answered with isLogin encoded as 1 or 0.
                    if (!this.remote.transact(13, data, reply, 0)) {
                        int defaultCode = AidlOptionsStub.DEFAULT_CODE;
                    }
                    reply.readException();
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public String getAppKey() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                String result;
                try {
                    data.writeInterfaceToken("cn.com.elvodor.omronplus.vivo.ipc.IAidlOptions");
                    // Code 7 is the stub's errorMessage case, so this returns that WidgetState
                    // field.
                    if (!this.remote.transact(7, data, reply, 0)) {
                        int defaultCode = AidlOptionsStub.DEFAULT_CODE;
                    }
                    reply.readException();
                    // The result is null when the WidgetState field was null.
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public void release() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.com.elvodor.omronplus.vivo.ipc.IAidlOptions");
                    // Code 18 reaches the stub's release case.
                    if (!this.remote.transact(18, data, reply, 0)) {
                        int defaultCode = AidlOptionsStub.DEFAULT_CODE;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public String getVersionName() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                String result;
                try {
                    data.writeInterfaceToken("cn.com.elvodor.omronplus.vivo.ipc.IAidlOptions");
                    // Code 6 is the stub's indexFlags case.
                    if (!this.remote.transact(6, data, reply, 0)) {
                        int defaultCode = AidlOptionsStub.DEFAULT_CODE;
                    }
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public List<BpAverageBean> getBpAverages() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                List<BpAverageBean> result;
                try {
                    data.writeInterfaceToken("cn.com.elvodor.omronplus.vivo.ipc.IAidlOptions");
                    if (!this.remote.transact(12, data, reply, 0)) {
                        int defaultCode = AidlOptionsStub.DEFAULT_CODE;
                    }
                    reply.readException();
                    // createTypedArrayList reads the count the stub wrote and builds each element
                    // with BpAverageBean.CREATOR; a count of -1 gives null rather than an empty
                    // list.
                    result = reply.createTypedArrayList(BpAverageBean.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public void clearData() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.com.elvodor.omronplus.vivo.ipc.IAidlOptions");
                    // Code 9 is the stub's clearData case.
                    if (!this.remote.transact(9, data, reply, 0)) {
                        int defaultCode = AidlOptionsStub.DEFAULT_CODE;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public boolean isMeasuring() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("cn.com.elvodor.omronplus.vivo.ipc.IAidlOptions");
                    // Code 14 is answered with isMeasuring encoded as 1 or 0.
                    if (!this.remote.transact(14, data, reply, 0)) {
                        int defaultCode = AidlOptionsStub.DEFAULT_CODE;
                    }
                    reply.readException();
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public void setMode(int mode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.com.elvodor.omronplus.vivo.ipc.IAidlOptions");
                    // The mode must follow the token, because the stub reads it straight after
                    // enforceInterface.
                    data.writeInt(mode);
                    if (!this.remote.transact(8, data, reply, 0)) {
                        int defaultCode = AidlOptionsStub.DEFAULT_CODE;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public String getCountryCode() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                String type;
                try {
                    data.writeInterfaceToken("cn.com.elvodor.omronplus.vivo.ipc.IAidlOptions");
                    // Code 5 is the stub's deviceType case, so the country code returned is that
                    // field.
                    if (!this.remote.transact(5, data, reply, 0)) {
                        int defaultCode = AidlOptionsStub.DEFAULT_CODE;
                    }
                    reply.readException();
                    type = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return type;
            }

            @Override
            public void setInterval(int interval) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.com.elvodor.omronplus.vivo.ipc.IAidlOptions");
                    // Written after the token, where the stub's code 15 case reads it.
                    data.writeInt(interval);
                    if (!this.remote.transact(15, data, reply, 0)) {
                        int defaultCode = AidlOptionsStub.DEFAULT_CODE;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void saveUserInfo(String country, String birthday) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.com.elvodor.omronplus.vivo.ipc.IAidlOptions");
                    // Country is written before birthday; the stub's code 16 case reads them in
                    // this order.
                    data.writeString(country);
                    data.writeString(birthday);
                    if (!this.remote.transact(16, data, reply, 0)) {
                        int defaultCode = AidlOptionsStub.DEFAULT_CODE;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void startSync() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.com.elvodor.omronplus.vivo.ipc.IAidlOptions");
                    // Code 11 reaches the stub's startSync case.
                    if (!this.remote.transact(11, data, reply, 0)) {
                        int defaultCode = AidlOptionsStub.DEFAULT_CODE;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }
        }
    }
}
