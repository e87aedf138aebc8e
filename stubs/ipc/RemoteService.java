// Stands in for the AIDL service interface the Play services client proxy implements.
package ipc;

public interface RemoteService {
}
