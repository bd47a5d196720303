package unnamed;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

public class FontOverride {
    // Replaces one of Typeface's static defaults (DEFAULT, SERIF, ...) with a font from the assets;
    public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        Typeface font = Typeface.createFromAsset(context.getAssets(), fontAssetName);
        try {
            Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            field.setAccessible(true);
            field.set(null, font);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
