package im.hipe.dialog;

import android.app.AlertDialog;
import android.content.Context;

import org.jetbrains.annotations.NotNull;

/**
 * One place that builds the app's alert dialogs, so every dialog gets the same look.
 */
public class DialogFactory {

    /**
     * A builder with the light Holo dialog theme, whatever the theme of the calling screen.
     */
    @NotNull
    public static AlertDialog.Builder createAlertDialogBuilder(@NotNull Context context) {
        return new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
    }
}
