/*
 * Empty abstract subclass of the support-library Fragment that declares no members.
 */
package unnamed;

import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment {
}
