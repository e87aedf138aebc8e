// Stands in for emoji2 EmojiCompat.MetadataRepoLoader: load(callback).
package androidx.emoji2.text;

import app.alarms.LoadCallback;

public interface i_2 {
    void a(LoadCallback callback);
}
