package privatro.mileagetracker;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A picker for several names at once. Tapping it opens a list to tick names in; it then shows the
 * ticked names, or the "all" text while none is ticked.
 */
public class MultiSpinner extends AppCompatTextView {

    /**
     * Told of the selection each time the list closes.
     */
    interface MultiSpinnerListener {
        void onItemsSelected(boolean[] selected);
    }

    private List<String> items = new ArrayList<>();
    /**
     * One entry per item, in the order of the items; empty until items are set.
     */
    private boolean[] selected = new boolean[0];
    private String allText;
    private MultiSpinnerListener listener;

    public MultiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(view -> showList());
    }

    void setItems(List<String> items, String allText, MultiSpinnerListener listener) {
        this.items = items;
        this.allText = allText;
        this.listener = listener;
        selected = new boolean[items.size()];
        setText(allText);
    }

    boolean[] getSelected() {
        return selected;
    }

    private void showList() {
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(items.toArray(new String[0]), selected,
                        (dialog, which, isChecked) -> selected[which] = isChecked)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> onListClosed())
                .show();
    }

    private void onListClosed() {
        List<String> ticked = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (selected[i]) {
                ticked.add(items.get(i));
            }
        }
        setText(ticked.isEmpty() ? allText : String.join(", ", ticked));
        if (listener != null) {
            listener.onItemsSelected(selected);
        }
    }
}
