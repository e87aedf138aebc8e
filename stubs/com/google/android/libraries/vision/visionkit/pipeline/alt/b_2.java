// Stands in for the VisionKit pipeline base class; it keeps the options it is built with.
package com.google.android.libraries.vision.visionkit.pipeline.alt;

import pipeline.PipelineOptions;

public class b_2 {
    public final PipelineOptions options;

    public b_2(PipelineOptions options) {
        this.options = options;
    }
}
