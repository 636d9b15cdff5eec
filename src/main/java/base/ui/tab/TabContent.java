package base.ui.tab;

import android.app.Fragment;

/**
 * Base of the fragments that ExposureTabsFragmentActivity shows as tabs. Its refresh button calls
 * each fragment's own onClickRefresh, so this adds nothing to Fragment.
 */
public class TabContent extends Fragment {
}
