// Stands in for Play services Tasks' OnFailureListener: onFailure(exception).
package O0;

public interface b_2 {
    void b(Exception e);
}
