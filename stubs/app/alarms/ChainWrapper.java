// Stands in for the firebase-encoders @Protobuf(tag = n) property value (AtProtobuf.tag(n).build()).
package app.alarms;

public class ChainWrapper {
    public final int tag;

    public ChainWrapper(int tag) {
        this.tag = tag;
    }
}
