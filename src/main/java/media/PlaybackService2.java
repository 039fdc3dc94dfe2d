package media;

import androidx.media.MediaBrowserServiceCompat;

/**
 * Base of PlaybackService: the media browser service, plus onEvent(id), which tells connected
 * browsers that the children of the browse node id have changed.
 */
public abstract class PlaybackService2 extends MediaBrowserServiceCompat {
    public void onEvent(String id) {
        notifyChildrenChanged(id);
    }
}
