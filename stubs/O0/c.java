// Stands in for Play services Tasks' OnSuccessListener: onSuccess(result).
package O0;

public interface c {
    void j(Object result);
}
