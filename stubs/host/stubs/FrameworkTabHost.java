// Host side, not app code: Robolectric's own TabHost and TabSpec shadows keep the tabs in a list of
// their own and leave the TabWidget empty. These shadows implement nothing, so the framework's
// TabHost runs as it does on a device, indicators and all.
package stubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class FrameworkTabHost extends ShadowViewGroup {
	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
