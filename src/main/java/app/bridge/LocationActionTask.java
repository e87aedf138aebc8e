/*
 * Runnable that asks the activity to show an HTML dialog, passing first and second as its two text
 * arguments. Action 0 passes false as the third argument and any other code passes true.
 */
package app.bridge;

public final class LocationActionTask implements Runnable {
    public final NativeBridge controller;
    public final String first;
    public final String second;
    public final int action;

    public LocationActionTask(NativeBridge controller, String first, String second, int action) {
        this.action = action;
        this.controller = controller;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                controller.activity.showHtmlDialog(first, second, false);
                return;
            default:
                controller.activity.showHtmlDialog(first, second, true);
        }
    }
}
