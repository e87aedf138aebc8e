// Stands in for Play services Tasks' main-thread executor: runs each command on the main Looper.
package O0;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class i_2 implements Executor {

    @Override
    public void execute(Runnable command) {
        new Handler(Looper.getMainLooper()).post(command);
    }
}
