/*
 * Groups three constant int arrays under card, switch and toolbar names; the class is abstract
 * with only static fields, so it acts as a holder and is not instantiated directly.
 */
package attrs;

public abstract class StyleableAttrs {
    public static final int[] cardAttrs = new int[]{2130903174, 2130903175, 2130903176, 2130903177, 2130903178, 2130903179, 2130903180};
    public static final int[] switchAttrs = new int[]{16843173, 16843551, 16844359, 2130903081, 2130903201};
    public static final int[] toolbarAttrs = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130903172, 2130903181, 2130903182, 2130903183, 2130903322};
}
