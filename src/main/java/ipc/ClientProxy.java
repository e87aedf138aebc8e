/*
 * Binder proxy typed as RemoteService, with all behaviour inherited from BaseProxy.
 */
package ipc;

import android.os.IBinder;

import binder.BaseProxy;

public final class ClientProxy extends BaseProxy implements RemoteService {
    public ClientProxy(IBinder binder, String interfaceDescriptor, int interceptorVersion) {
        super(binder, interfaceDescriptor, interceptorVersion);
    }
}
