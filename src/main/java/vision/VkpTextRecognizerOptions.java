/*
 * Value class with four final settings for a text recognizer: a config label, a model directory, a
 * language hint and a flag for low latency in the background. equals, hashCode and toString each
 * use all four fields, in the same order as the constructor parameters.
 */
package vision;

public final class VkpTextRecognizerOptions {

    public final String configLabel;
    public final boolean enableLowLatencyInBackground;
    public final String languageHint;
    public final String modelDir;

    public VkpTextRecognizerOptions(String configLabel, String modelDir, String languageHint, boolean enableLowLatencyInBackground) {
        // No string is checked for null, yet equals, hashCode and toString call methods on all
        // three, so each must be non-null.
        this.configLabel = configLabel;
        this.modelDir = modelDir;
        this.languageHint = languageHint;
        this.enableLowLatencyInBackground = enableLowLatencyInBackground;
    }

    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof VkpTextRecognizerOptions) {
            VkpTextRecognizerOptions vkpTextRecognizerOptions = (VkpTextRecognizerOptions) obj;
            // Strings compare by content and the flag by value, so two separately built options
            // with the same text and flag are equal and hash alike.
            return this.configLabel.equals(vkpTextRecognizerOptions.configLabel) && this.modelDir.equals(vkpTextRecognizerOptions.modelDir) && this.languageHint.equals(vkpTextRecognizerOptions.languageHint) && this.enableLowLatencyInBackground == vkpTextRecognizerOptions.enableLowLatencyInBackground;
        }
        return false;
    }

    public final int hashCode() {
        // Fields are folded in constructor order, each step multiplying by 1000003 and xor-ing in
        // the next hash; swapping the modelDir and languageHint values therefore usually changes
        // the result.
        int hashCode = ((((this.configLabel.hashCode() ^ 1000003) * 1000003) ^ this.modelDir.hashCode()) * 1000003) ^ this.languageHint.hashCode();
        return (hashCode * 1000003) ^ (this.enableLowLatencyInBackground ? 1231 : 1237);
    }

    public final String toString() {
        String label = this.configLabel;
        String dir = this.modelDir;
        String hint = this.languageHint;
        boolean lowLatency = this.enableLowLatencyInBackground;
        // The initial capacity is the three strings' lengths plus 82; StringBuilder expands if the
        // result needs more room.
        StringBuilder sb = new StringBuilder(label.length() + 82 + dir.length() + hint.length());
        sb.append("VkpTextRecognizerOptions{configLabel=");
        sb.append(label);
        sb.append(", modelDir=");
        sb.append(dir);
        sb.append(", languageHint=");
        sb.append(hint);
        sb.append(", enableLowLatencyInBackground=");
        sb.append(lowLatency);
        sb.append("}");
        return sb.toString();
    }
}
