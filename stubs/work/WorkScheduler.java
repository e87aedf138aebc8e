// Stands in for transport-runtime's scheduling.jobscheduling.WorkScheduler.
package work;

public interface WorkScheduler {
}
