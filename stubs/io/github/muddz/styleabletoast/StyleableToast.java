// Stand-in for the StyleableToast library (not served here): a plain Toast whose text and
// background colours come from the given style's android:textColor and android:colorBackground.
package io.github.muddz.styleabletoast;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

public class StyleableToast {
    private final Toast toast;

    private StyleableToast(Toast toast) {
        this.toast = toast;
    }

    /**
     * Any other attributes in the style are ignored here, whereas the library also applies its own
     * styling attributes.
     */
    public static StyleableToast makeText(Context context, String text, int length, int style) {
        Toast toast = Toast.makeText(context, text, length);
        // Sorted as obtainStyledAttributes needs: colorBackground's id is below textColor's.
        TypedArray attributes = context.obtainStyledAttributes(style,
                new int[]{android.R.attr.colorBackground, android.R.attr.textColor});
        TextView view = new TextView(context);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding / 2, padding, padding / 2);
        view.setBackgroundColor(attributes.getColor(0, Color.DKGRAY));
        view.setTextColor(attributes.getColor(1, Color.WHITE));
        attributes.recycle();
        toast.setView(view);
        return new StyleableToast(toast);
    }

    public void show() {
        toast.show();
    }
}
