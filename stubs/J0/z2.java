// Stands in for androidx.work.OperationKt.launchOperation(tracer, label, executor, block): hands the block the
// unique-work name from WorkManager's operation label ("CancelWorkByName_<name>", "enqueueUniquePeriodic_<name>");
// the block calls the public WorkManager method, which launches that same operation on the same tracer and
// serial executor.
package J0;

import androidx.work.Operation;

import java.util.function.Function;

public final class z2 {

    private z2() {
    }

    public static Operation a(R.h_2 tracer, String label, G.z_2 serialExecutor, Function<String, Operation> block) {
        return block.apply(label.substring(label.indexOf('_') + 1));
    }
}
