// Stands in for firebase-encoders ObjectEncoder: encode(value, context).
package app.handlers;

public interface Handler2 {
    void handle(Object value, Object context);
}
