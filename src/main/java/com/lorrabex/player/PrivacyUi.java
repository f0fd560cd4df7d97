/*
 * Shows the privacy texts in dialogs, each wrapping its text with scrollBody in a fixed-height
 * scrolling view. showGate blocks use until the user accepts and can stack showPolicy over itself.
 * Acceptance is recorded through Prefs before the caller's callback runs, and any other way the
 * gate closes finishes the activity.
 */
package com.lorrabex.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** 隐私政策与权限说明的 UI。 */
public final class PrivacyUi {

    private PrivacyUi() {}

    /** 首启门控：摘要 + 「同意并继续 / 不同意并退出 / 查看全文」。仅在用户同意后回调。 */
    public static void showGate(Activity activity, Runnable onAccepted) {
        // A one-element array lets the button lambda set a flag that the dismiss listener reads
        // later, since captured locals must be effectively final.
        final boolean[] accepted = new boolean[1];
        AlertDialog d = new AlertDialog.Builder(activity)
                .setTitle("隐私政策与权限说明")
                .setView(scrollBody(activity, PrivacyText.summary(), 320))
                .setCancelable(false)
                .setPositiveButton("同意并继续", (dialog, which) -> {
                    accepted[0] = true;
                    // This runs before onAccepted, so the callback already finds acceptance
                    // recorded.
                    Prefs.get(activity).setPrivacyAccepted(true);
                    onAccepted.run();
                })
                .setNegativeButton("不同意并退出", (dialog, which) -> activity.finish())
                .setNeutralButton("查看全文", null)
                .create();
        // The neutral listener is attached only after show(), because the button exists only then.
        // A listener set on the builder would dismiss the gate and trigger the finish below.
        d.show();
        // 「查看全文」不关闭本对话框，仅叠加政策查看层
        d.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> showPolicy(activity));
        d.setOnDismissListener(dialog -> {
            // The positive button has already set accepted, and the negative button has already
            // finished the activity. So only a dismissal caused by neither button finishes the
            // activity here.
            if (!accepted[0] && !activity.isFinishing()) activity.finish();
        });
    }

    /** 完整隐私政策。 */
    public static void showPolicy(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("隐私政策")
                .setView(scrollBody(activity, PrivacyText.full(), 420))
                .setPositiveButton("关闭", null)
                .show();
    }

    private static FrameLayout scrollBody(Activity activity, String text, int heightDp) {
        ScrollView sv = new ScrollView(activity);
        sv.setFillViewport(false);
        TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tv.setTextColor(Color.parseColor("#C9CAD3"));
        tv.setLineSpacing(UiKit.dp(activity, 3), 1.0f);
        int pad = UiKit.dp(activity, 18);
        tv.setPadding(pad, pad / 2, pad, pad / 2);
        tv.setMovementMethod(new ScrollingMovementMethod());
        tv.setTextIsSelectable(true);
        sv.addView(tv, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The height is fixed from heightDp through UiKit.dp: 320 for the summary and 420 for the
        // full policy. A frame holds it, because the dialog gives the view it is handed its own
        // match-parent size.
        FrameLayout box = new FrameLayout(activity);
        box.addView(sv, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, UiKit.dp(activity, heightDp)));
        return box;
    }
}
