package app.feed.ui;

import androidx.fragment.app.Fragment;

/**
 * Parent of article lists shown as tabs; a list inside it hides the app-bar search field.
 */
public class HomeTabFragment extends Fragment {
}
