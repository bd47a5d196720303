/*
 * Loads one font from the app's assets once, at construction, and sets it on the text views of a
 * given view tree.
 */
package unnamed;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FontApplier {
    private Typeface typeface;

    public FontApplier(AssetManager assets, String fontAssetName) {
        typeface = Typeface.createFromAsset(assets, fontAssetName);
    }

    // Sets the font on every TextView in the tree;
    public void applyTypeface(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Groups are tested first and recursed into, so text views nested at any depth are
            // reached; views of other kinds are left as they are.
            if (child instanceof ViewGroup) {
                applyTypeface((ViewGroup) child);
            } else if (child instanceof TextView) {
                ((TextView) child).setTypeface(typeface);
            }
        }
    }
}
