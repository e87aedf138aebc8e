// Stands in for firebase-encoders ObjectEncoder: encode(value, context).
package T0;

public interface d_2 {
    void a(Object value, Object context);
}
