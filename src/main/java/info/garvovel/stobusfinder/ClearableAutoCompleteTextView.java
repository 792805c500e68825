package info.garvovel.stobusfinder;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

/**
 * The stop field: an AutoCompleteTextView with a clear button at its end. A tap on the button
 * empties the field.
 */
public class ClearableAutoCompleteTextView extends AutoCompleteTextView {
    // Android's own image serves as the clear button
    private Drawable clearButton;

    public ClearableAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        clearButton = context.getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
    }

    public void showClearButton() {
        setCompoundDrawablesWithIntrinsicBounds(null, null, clearButton, null);
    }

    public void hideClearButton() {
        setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    // A touch that ends on the clear button while it shows empties the field. Any other touch is
    // handled as usual, so a tap on the text still reaches the click listener.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() >= getWidth() - getPaddingRight() - clearButton.getIntrinsicWidth()) {
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}
