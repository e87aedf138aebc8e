// Stands in for ML Kit's Text result (getText()): the recognised text.
package g1;

public final class e_2 {

    public final String a;

    public e_2(String text) {
        this.a = text;
    }
}
