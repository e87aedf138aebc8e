// Stands in for the firebase-encoders @Protobuf(tag = n) property value; the same role as ChainWrapper.
package support;

public final class FlagHolder extends app.alarms.ChainWrapper {
    public FlagHolder(int tag) {
        super(tag);
    }
}
