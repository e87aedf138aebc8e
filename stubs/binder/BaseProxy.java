// Stands in for the Play services AIDL base proxy: holds the remote binder and its interface descriptor.
package binder;

import android.os.IBinder;
import android.os.IInterface;

public class BaseProxy implements IInterface {
    private final IBinder remote;
    public final String interfaceDescriptor;
    public final int interceptorVersion;

    public BaseProxy(IBinder remote, String interfaceDescriptor, int interceptorVersion) {
        this.remote = remote;
        this.interfaceDescriptor = interfaceDescriptor;
        this.interceptorVersion = interceptorVersion;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
