// Stands in for the firebase-encoders @Protobuf annotation type (the key of a field's property map).
package J0;

public @interface e_2 {
}
