package app.feed.ui;

import androidx.fragment.app.Fragment;

/**
 * A fragment that hosts module fragments as children; those leave the toolbar and title to it.
 */
public class ForumHostFragment extends Fragment {
}
