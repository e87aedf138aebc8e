// Stands in for Play services Tasks' TaskExecutors (MAIN_THREAD).
package O0;

public final class e_2 {

    public static final i_2 a = new i_2();

    private e_2() {
    }
}
