/*
 * The caller creates the dialog with newInstance and sets moduleId, module and listener before
 * showing it. These are plain fields, not arguments, so a recreated dialog starts with them null.
 * onCreateDialog resolves the labels and checks the current layout. A tap stores the choice in the
 * background, notifies the listener and dismisses. onDismiss then calls the optional dismiss
 * listener.
 */
package app.feed.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.ksa.news_today.R;

import java.util.Arrays;

/**
 * Lets the user pick the article layout of a module. The module's current layout is checked; the
 * choice is stored for the module and handed to the listener.
 */
public class LayoutSelectorFragment extends DialogFragment {
    /**
     * LAYOUTS and LABELS are parallel arrays: entry i of one names entry i of the other, so both
     * must keep the same order and length. The LAYOUTS string is what gets stored and passed on.
     */
    public static final String[] LAYOUTS = {"GRID", "GRID_COMPACT", "TILE", "LIST", "LIST_RICH",
            "CARD_MAGAZINE", "CARD_MAGAZINE_X2", "CARD_MAGAZINE_X3", "CARD_MAGAZINE_FLAT",
            "CARD_MAGAZINE_FLAT_X2", "CARD_MAGAZINE_FLAT_X3", "CARD_FLAT"};
    private static final int[] LABELS = {R.string.layout_grid, R.string.layout_grid_compact,
            R.string.layout_tile, R.string.layout_list, R.string.layout_list_rich,
            R.string.layout_card_magazine, R.string.layout_card_magazine_x2,
            R.string.layout_card_magazine_x3, R.string.layout_card_magazine_flat,
            R.string.layout_card_magazine_flat_x2, R.string.layout_card_magazine_flat_x3,
            R.string.layout_card_flat};

    public Long moduleId;
    public Module module;
    public OnLayoutSelectedListener listener;
    private DialogInterface.OnDismissListener dismissListener;

    public interface OnLayoutSelectedListener {
        void onLayoutSelected(String layout);
    }

    public static LayoutSelectorFragment newInstance() {
        return new LayoutSelectorFragment();
    }

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CharSequence[] labels = new CharSequence[LABELS.length];
        for (int i = 0; i < LABELS.length; i++) {
            labels[i] = getString(LABELS[i]);
        }
        // -1 leaves every entry unchecked. That happens with no module, and also when the module's
        // layout is not in LAYOUTS, since indexOf then returns -1.
        int checked = module == null ? -1 : Arrays.asList(LAYOUTS).indexOf(module.getLayout());
        return new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(R.string.layout)
                .setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the label index, and it is also the LAYOUTS index because the
                        // arrays are parallel.
                        String layout = LAYOUTS[which];
                        // The layout is saved whenever moduleId is set, even with a null module.
                        // The write runs on the shared AsyncTask pool and is not awaited.
                        // appContext is taken before the job is queued, so the job never calls
                        // requireActivity.
                        if (moduleId != null) {
                            final ApplicationContext appContext = (ApplicationContext) requireActivity().getApplicationContext();
                            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> appContext.dbManager.setModuleLayout(moduleId, layout));
                        }
                        // Lists without a module (Downloads, a search from All articles) keep their layout.
                        if (listener != null && module != null) {
                            listener.onLayoutSelected(layout);
                        }
                        dismiss();
                    }
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // super runs first, then the extra listener sees the dismissal.
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
