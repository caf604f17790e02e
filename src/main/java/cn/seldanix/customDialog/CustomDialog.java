package cn.seldanix.customDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.seldanix.base.R;

/**
 * The TV's dialogs: a message with up to two buttons; the update dialog shows the release notes in
 * a scrolling box. A null title or positive button is left out.
 */
public class CustomDialog extends AlertDialog {
    private static final String TAG = "CustomDialog";

    protected CustomDialog(Context context) {
        super(context);
    }

    public static Dialog CreateDialog(Context context, String title, String message, String positive_text,
            String negative_text, DialogInterface.OnClickListener positive_listener,
            DialogInterface.OnClickListener negative_listener) {
        CustomDialog dialog = create(context, title, positive_text, negative_text, positive_listener, negative_listener);
        dialog.setMessage(message);
        return dialog;
    }

    public static Dialog CreateUpdateDialog(Context context, String title, String message, String positive_text,
            String negative_text, DialogInterface.OnClickListener positive_listener,
            DialogInterface.OnClickListener negative_listener) {
        CustomDialog dialog = create(context, title, positive_text, negative_text, positive_listener, negative_listener);
        // The notes go into the layout's own text view instead of setMessage(), so long notes
        // scroll in the box.
        View details = LayoutInflater.from(context).inflate(R.layout.update_version_info, null);
        ((TextView) details.findViewById(R.id.new_version_detail)).setText(message);
        dialog.setView(details);
        return dialog;
    }

    private static CustomDialog create(Context context, String title, String positive_text, String negative_text,
            DialogInterface.OnClickListener positive_listener, DialogInterface.OnClickListener negative_listener) {
        // The constructor is protected, so dialogs come from these factory methods or from
        // subclasses.
        CustomDialog dialog = new CustomDialog(context);
        if (title != null) {
            dialog.setTitle(title);
        }
        // Without positive text, the positive listener is dropped as well.
        if (positive_text != null) {
            dialog.setButton(BUTTON_POSITIVE, positive_text, positive_listener);
        }
        // The negative button is always added, even when its text is null; its listener may be
        // null.
        dialog.setButton(BUTTON_NEGATIVE, negative_text, negative_listener);
        return dialog;
    }
}
