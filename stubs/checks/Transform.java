// Stands in for kotlin.Function: the marker type of the functions a TransformedIterable holds.
package checks;

public interface Transform {
}
