// Stands in for emoji2 EmojiCompat.MetadataRepoLoaderCallback (only onFailed is called).
package app.alarms;

public abstract class LoadCallback {
    public abstract void onFailed(Throwable throwable);
}
