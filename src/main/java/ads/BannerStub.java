/*
 * Placeholder BannerAd whose methods all do nothing and whose getKey returns null; createSize
 * always returns null, and BannerSize has no members.
 */
package ads;

import android.view.ViewGroup;

public class BannerStub implements BannerAd {
    public static BannerSize createSize(int width, int height) {
        return null;
    }

    @Override
    public String getKey() {
        // A null key cannot be passed to BannerType.fromKey, which would throw
        // NullPointerException on it.
        return null;
    }

    @Override
    public void setContainer(ViewGroup container) {

    }

    @Override
    public void setListener(BannerListener listener) {

    }

    @Override
    public void load() {

    }

    @Override
    public void destroy() {

    }

    public static class BannerSize {

    }
}
