package com.seldanix.h5runtime.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.seldanix.h5runtime.resource.R;

import org.chromium.content.browser.ContentViewProxy;
import org.json.JSONObject;

/**
 * The dialog that pages open through jRuntimeBridge.showSelectDialog. A "YesNo" or "YesNoCancel"
 * dialog asks a question with two buttons; otherwise it shows a message, with a scrolling detail
 * when one is given, and one button. The page learns the choice through
 * iframe_page_cast_.contentWindow.onSelectDialogResult(result), where result is "yes", "no",
 * "confirm" or "cancel" (closed without a button).
 */
public class JsDialog extends Dialog {
    private static final String TAG = "JsDialog";

    private ContentViewProxy mContentViewProxy = null;
    /**
     * Reset on each show. It makes the dismiss listener send "cancel" only when no button
     * answered.
     */
    private boolean mAnswered = false;

    private JsDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Closed by back, outside touch or dismiss() without a button.
                if (!mAnswered) {
                    answer("cancel");
                }
            }
        });
    }

    public static JsDialog creatSystemDialog(Activity activity) {
        return new JsDialog(activity);
    }

    public void setContentViewProxy(ContentViewProxy content_view_proxy) {
        mContentViewProxy = content_view_proxy;
    }

    /** Any of the last four may be null. */
    public void showSelectDialog(String title, String content, String detail_scroll_content,
            String btn_type, String positive_button_name, String negative_button_name) {
        // The same dialog is reused, so one already open is closed first.
        if (isShowing()) {
            dismiss();
        }
        mAnswered = false;
        // A detail always wins. With it, even "YesNo" types get the message layout and one button.
        // "YesNoCancel" still has only two buttons.
        boolean is_question = detail_scroll_content == null
                && ("YesNo".equals(btn_type) || "YesNoCancel".equals(btn_type));
        if (is_question) {
            setContentView(R.layout.js_dialog_selection);
            ((TextView) findViewById(R.id.js_selection_title)).setText(title);
            ((TextView) findViewById(R.id.js_selection_context)).setText(content);
            setButton(R.id.btn_selection_positive, positive_button_name, "yes");
            setButton(R.id.btn_selection_negative, negative_button_name, "no");
        } else {
            setContentView(R.layout.js_dialog_confirm);
            ((TextView) findViewById(R.id.js_confirm_title)).setText(title);
            ((TextView) findViewById(R.id.js_confirm_context)).setText(content);
            if (detail_scroll_content != null) {
                FrameLayout container = (FrameLayout) findViewById(R.id.js_scrollview_container);
                View detail = getLayoutInflater().inflate(R.layout.js_dialog_scrollview, container, false);
                ((TextView) detail.findViewById(R.id.detail_text_view)).setText(detail_scroll_content);
                container.addView(detail);
            }
            setButton(R.id.btn_close_confirm, positive_button_name, "confirm");
        }
        show();
    }

    private void setButton(int button_id, String name, final String result) {
        Button button = (Button) findViewById(button_id);
        // A null name keeps the label from the layout.
        if (name != null) {
            button.setText(name);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Answer first, so mAnswered is already true when the dismiss listener runs and no
                // "cancel" follows.
                answer(result);
                dismiss();
            }
        });
    }

    private void answer(String result) {
        // Set even without a proxy, so a later dismiss does not report "cancel" for the same show.
        mAnswered = true;
        if (mContentViewProxy == null) {
            Log.e(TAG, "answer(): no ContentViewProxy, result=" + result);
            return;
        }
        // The page-side try/catch turns a missing frame or handler into a console log, not a
        // script error.
        mContentViewProxy.evaluateJavaScript("try{iframe_page_cast_.contentWindow.onSelectDialogResult("
                + JSONObject.quote(result) + ");}catch(e){console.log(e);}");
    }
}
