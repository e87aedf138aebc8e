/*
 * Subclass that only passes its PipelineOptions to the b_2 constructor and adds no behaviour of
 * its own.
 */
package vision;

import pipeline.PipelineOptions;

public final class VkpVisionPipeline extends com.google.android.libraries.vision.visionkit.pipeline.alt.b_2 {
    public VkpVisionPipeline(PipelineOptions pipelineOptions) {
        super(pipelineOptions);
    }
}
