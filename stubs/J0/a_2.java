// Stands in for the firebase-encoders @Protobuf(tag = n) property value; the same role as ChainWrapper.
package J0;

public final class a_2 extends app.alarms.ChainWrapper {
    public a_2(int tag) {
        super(tag);
    }
}
