// Stands in for the VisionKit pipeline options (type only).
package pipeline;

public final class PipelineOptions {
}
