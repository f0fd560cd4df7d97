/*
 * Builds styled Android views in code for settings panels and other screens: text labels, rows and
 * columns, pill chips, segmented pickers, sliders, a fine-tuning slider with buttons and a number
 * box, wrapped chip grids, section headers, dividers, buttons and spacers. Sizes are given in dp
 * and turned into pixels by dp(); backgrounds are rounded GradientDrawables from round(), and
 * colours are fixed hex strings. Pickers report the tapped index, and sliders report the chosen
 * value, through IntCallback. Each returned view tree keeps its own listeners and chip lists, and
 * nothing is shared between calls.
 */
package com.lorrabex.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class UiKit {
    /**
     * Adds 0.5 before the int cast so positive values round to the nearest pixel: 13dp at density
     * 2.75 is 35.75 + 0.5 = 36.25, which gives 36. Negative values truncate toward zero instead.
     */
    public static int dp(Context c, float d) {
        return (int) (d * c.getResources().getDisplayMetrics().density + 0.5f);
    }

 
    /**
     * A strokeColor of 0 means no border, so fully transparent black cannot be used as a border
     * colour. Any border is 1dp wide.
     */
    public static GradientDrawable round(Context c, int fill, float radiusDp, int strokeColor) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(dp(c, radiusDp));
        if (strokeColor != 0) g.setStroke(dp(c, 1), strokeColor);
        return g;
    }

    /**
     * setTextSize(float) reads the size as sp. Removing font padding keeps the text box tight, so
     * padding set by callers controls the spacing.
     */
    public static TextView text(Context c, String s, float sp, int color) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setIncludeFontPadding(false);
        return t;
    }

    public static LinearLayout horizontal(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    public static LinearLayout vertical(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }


    /**
     * A radius of 100dp makes a pill for any chip up to 200dp tall. The accent colour is used for
     * both the text and the border of the selected chip.
     */
    public static TextView chip(Context c, String s, boolean on, int accent) {
        TextView t = text(c, s, 11f, on ? accent : Color.parseColor("#B9BAC4"));
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(c, 13), dp(c, 7), dp(c, 13), dp(c, 7));
        t.setBackground(round(c, on ? Color.parseColor("#1E3B36") : Color.parseColor("#131318"),
                100, on ? accent : Color.parseColor("#24242D")));
        return t;
    }


    public interface IntCallback { void onValue(int v); }


    /**
     * Only one chip is highlighted at a time. A click restyles every chip with the same colours
     * chip() uses, with the accent fixed at #4FE3C1, then passes the index to cb. If selected is
     * out of range, no chip starts highlighted.
     */
    public static LinearLayout segment(Context c, String title, String[] options, int selected, IntCallback cb) {
        LinearLayout col = vertical(c);
        col.setPadding(0, dp(c, 10), 0, dp(c, 4));
        col.addView(text(c, title, 11f, Color.parseColor("#8E8F9B")));
        LinearLayout row = horizontal(c);
        row.setPadding(0, dp(c, 8), 0, 0);
        col.addView(row);
        final List<TextView> chips = new ArrayList<>();
        for (int i = 0; i < options.length; i++) {
            final int idx = i;
            TextView t = chip(c, options[i], i == selected, Color.parseColor("#4FE3C1"));
            // Zero width with weight 1 gives every chip an equal share of the row.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(c, 32), 1f);
            if (i > 0) lp.setMarginStart(dp(c, 6));
            t.setLayoutParams(lp);
            // The listener reads the chips list only when clicked, so chips added later in the
            // loop are included.
            t.setOnClickListener(v -> {
                for (int j = 0; j < chips.size(); j++) {
                    TextView cc = chips.get(j);
                    boolean onj = j == idx;
                    cc.setTextColor(onj ? Color.parseColor("#4FE3C1") : Color.parseColor("#B9BAC4"));
                    cc.setBackground(round(cc.getContext(),
                            onj ? Color.parseColor("#1E3B36") : Color.parseColor("#131318"),
                            100, onj ? Color.parseColor("#4FE3C1") : Color.parseColor("#24242D")));
                }
                cb.onValue(idx);
            });
            chips.add(t);
            row.addView(t);
        }
        return col;
    }

  
    /**
     * SeekBar progress starts at 0, so the value is stored as value - min and clamped to [0, max -
     * min]. For example, min 50 with value 80 gives progress 30.
     */
    public static LinearLayout slider(Context c, String title, int min, int max, int value,
                                      String unit, IntCallback cb) {
        LinearLayout col = vertical(c);
        col.setPadding(0, dp(c, 10), 0, dp(c, 2));
        LinearLayout head = horizontal(c);
        head.addView(text(c, title, 11f, Color.parseColor("#8E8F9B")),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView val = text(c, value + unit, 11f, Color.parseColor("#F3F4F8"));
        head.addView(val);
        col.addView(head);
        SeekBar bar = new SeekBar(c);
        bar.setMax(max - min);
        bar.setProgress(Math.max(0, Math.min(max - min, value - min)));
        bar.setPadding(dp(c, 2), dp(c, 6), dp(c, 2), dp(c, 6));
        col.addView(bar);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // The label follows every progress change, but cb runs only for changes made by the
            // user.
            public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
                int v = min + p;
                val.setText(v + unit);
                if (fromUser) cb.onValue(v);
            }
            public void onStartTrackingTouch(SeekBar sb) {}
            public void onStopTrackingTouch(SeekBar sb) {}
        });
        return col;
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static TextView stepButton(Context c, String label) {
        TextView t = text(c, label, 13f, Color.parseColor("#B9BAC4"));
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, 0, 0, 0);
        t.setBackground(round(c, Color.parseColor("#131318"), 8, Color.parseColor("#24242D")));
        return t;
    }


    /**
     * Drags, the minus and plus buttons, reset and typed input all end in apply, so the label, the
     * box and cb stay in step with the bar's progress.
     */
    public static LinearLayout sliderFine(Context c, String title, int min, int max, int value,
                                          int def, int stepSize, String unit, IntCallback cb) {
        LinearLayout col = vertical(c);
        col.setPadding(0, dp(c, 10), 0, dp(c, 2));

        LinearLayout head = horizontal(c);
        head.addView(text(c, title, 11f, Color.parseColor("#8E8F9B")),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView val = text(c, value + unit, 11f, Color.parseColor("#F3F4F8"));
        head.addView(val);
        TextView reset = stepButton(c, "\u21ba");
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(dp(c, 26), dp(c, 24));
        rp.leftMargin = dp(c, 6);
        reset.setLayoutParams(rp);
        head.addView(reset);
        col.addView(head);

        SeekBar bar = new SeekBar(c);
        bar.setMax(max - min);
        // The value is clamped to [min, max] before subtracting min, so the progress always stays
        // inside the bar's range.
        bar.setProgress(clamp(value, min, max) - min);
        bar.setPadding(dp(c, 2), dp(c, 6), dp(c, 2), dp(c, 6));
        col.addView(bar);

        LinearLayout row = horizontal(c);
        row.setPadding(0, dp(c, 4), 0, 0);
        TextView minus = stepButton(c, "\u2212");
        minus.setLayoutParams(new LinearLayout.LayoutParams(dp(c, 36), dp(c, 30)));
        EditText box = new EditText(c);
        box.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        box.setImeOptions(EditorInfo.IME_ACTION_DONE);
        box.setSingleLine(true);
        box.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        box.setTextColor(Color.parseColor("#F3F4F8"));
        box.setHintTextColor(Color.parseColor("#5C5D68"));
        box.setHighlightColor(Color.parseColor("#1E3B36"));
        box.setBackground(round(c, Color.parseColor("#0E0E13"), 8, Color.parseColor("#24242D")));
        box.setGravity(Gravity.CENTER);
        box.setPadding(dp(c, 4), 0, dp(c, 4), 0);
        box.setSelectAllOnFocus(true);
        box.setText(String.valueOf(value));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, dp(c, 30), 1f);
        bp.leftMargin = dp(c, 6);
        bp.rightMargin = dp(c, 6);
        box.setLayoutParams(bp);
        TextView plus = stepButton(c, "+");
        plus.setLayoutParams(new LinearLayout.LayoutParams(dp(c, 36), dp(c, 30)));
        row.addView(minus);
        row.addView(box);
        row.addView(plus);
        col.addView(row);

        // Every listener below shares this one Runnable. The value is always read back from the
        // bar and written to the box, even while it has focus, so a later commit on focus loss
        // keeps it; cb runs even when the value has not changed.
        final Runnable apply = () -> {
            int v = min + bar.getProgress();
            val.setText(v + unit);
            box.setText(String.valueOf(v));
            cb.onValue(v);
        };
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
                // setProgress calls made in code arrive with fromUser false and are ignored here,
                // because those paths run apply themselves; this stops cb from firing twice.
                if (fromUser) apply.run();
            }
            public void onStartTrackingTouch(SeekBar sb) {}
            public void onStopTrackingTouch(SeekBar sb) {}
        });
        View.OnClickListener stepClick = v -> {
            // Turns progress into a value, adds or subtracts stepSize, clamps the result to [min,
            // max], and turns it back into progress. With min -10, max 10 and step 5, a value of 8
            // (progress 18) plus one step gives 13, which clamps to 10 (progress 20).
            bar.setProgress(clamp(bar.getProgress() + min + (v == plus ? stepSize : -stepSize), min, max) - min);
            apply.run();
        };
        minus.setOnClickListener(stepClick);
        plus.setOnClickListener(stepClick);
        reset.setOnClickListener(v -> {
            // def is clamped to [min, max], and apply writes the result to the label and the box.
            bar.setProgress(clamp(def, min, max) - min);
            apply.run();
        });
        box.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                commitInput(box, bar, min, max, apply);
                return true;
            }
            return false;
        });
        // Losing focus also commits, so a typed number still takes effect when the user taps
        // elsewhere without pressing Done.
        box.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) commitInput(box, bar, min, max, apply);
        });
        return col;
    }

    /**
     * The text is parsed and clamped, so with min 0 and max 100 a typed 250 becomes 100. Text that
     * does not parse, such as empty text, "-" or a number beyond int range, throws
     * NumberFormatException; the box is then reset to the bar's current value and cb does not run.
     */
    private static void commitInput(EditText box, SeekBar bar, int min, int max, Runnable apply) {
        try {
            int v = clamp(Integer.parseInt(box.getText().toString().trim()), min, max);
            bar.setProgress(v - min);
            apply.run();
        } catch (NumberFormatException e) {
            box.setText(String.valueOf(min + bar.getProgress()));
        }
    }


    /**
     * Lays chips out in rows of perRow. perRow must be positive, because i % perRow throws
     * ArithmeticException when it is zero.
     */
    public static ChipGroup chipWrap(Context c, String[] options, int selected, int perRow, IntCallback cb) {
        ChipGroup wrap = new ChipGroup(c);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(0, dp(c, 8), 0, 0);
        List<TextView> chips = new ArrayList<>();
        LinearLayout row = null;
        for (int i = 0; i < options.length; i++) {
            if (i % perRow == 0) {
                row = horizontal(c);
                if (i > 0) row.setPadding(0, dp(c, 6), 0, 0);
                wrap.addView(row);
            }
            final int idx = i;
            TextView t = chip(c, options[i], i == selected, Color.parseColor("#4FE3C1"));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(c, 32), 1f);
            // The first chip in each row gets no start margin, so the rows line up at their left
            // edges.
            if (i % perRow > 0) lp.setMarginStart(dp(c, 6));
            t.setLayoutParams(lp);
            t.setOnClickListener(v -> {
                wrap.setSelected(idx);
                cb.onValue(idx);
            });
            chips.add(t);
            row.addView(t);
        }
        // Chips are attached only after all of them exist, so setSelected always sees the full
        // list.
        wrap.attach(chips);
        // A short last row is padded with invisible weighted fillers so its chips keep the same
        // width as chips in full rows. For example, 5 options with perRow 3 leaves a remainder of
        // 2, so one filler is added.
        int rem = options.length % perRow;
        if (rem != 0 && row != null) {
            for (int i = rem; i < perRow; i++) {
                View filler = new View(c);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 1, 1f);
                lp.setMarginStart(dp(c, 6));
                filler.setLayoutParams(lp);
                row.addView(filler);
            }
        }
        return wrap;
    }

 
    /**
     * setSelected(int) is an overload, not an override of View.setSelected(boolean). It restyles
     * the chips without calling any callback, so callers can change the highlight from code. An
     * index out of range turns every chip off.
     */
    public static final class ChipGroup extends LinearLayout {
        private final List<TextView> chips = new ArrayList<>();
        ChipGroup(Context c) { super(c); }
        void attach(List<TextView> cs) { chips.addAll(cs); }
        public void setSelected(int idx) {
            for (int j = 0; j < chips.size(); j++) {
                TextView cc = chips.get(j);
                boolean on = j == idx;
                cc.setTextColor(on ? Color.parseColor("#4FE3C1") : Color.parseColor("#B9BAC4"));
                cc.setBackground(round(cc.getContext(),
                        on ? Color.parseColor("#1E3B36") : Color.parseColor("#131318"),
                        100, on ? Color.parseColor("#4FE3C1") : Color.parseColor("#24242D")));
            }
        }
    }


    /**
     * A header in the accent colour, with more padding above than below so it groups with the rows
     * that follow.
     */
    public static TextView section(Context c, String title) {
        TextView t = text(c, title, 11f, Color.parseColor("#4FE3C1"));
        t.setPadding(0, dp(c, 16), 0, dp(c, 2));
        t.setLetterSpacing(0.06f);
        return t;
    }

    /**
     * At low density 0.7dp can round to 0 pixels (at density 0.5 it gives 0.85, which truncates to
     * 0), so the height is held at a minimum of 1 pixel.
     */
    public static View divider(Context c) {
        View v = new View(c);
        v.setBackgroundColor(Color.parseColor("#1E1E26"));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, dp(c, 0.7f)));
        lp.topMargin = dp(c, 12);
        v.setLayoutParams(lp);
        return v;
    }

    /**
     * A stroke of 0 means the button is drawn with no border.
     */
    public static TextView button(Context c, String label, int fill, int textCol) {
        TextView t = text(c, label, 12f, textCol);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(c, 16), dp(c, 9), dp(c, 16), dp(c, 9));
        t.setBackground(round(c, fill, 100, 0));
        return t;
    }

    /**
     * A spacer 1 pixel wide that adds hDp of vertical gap inside a vertical layout.
     */
    public static View space(Context c, int hDp) {
        View v = new View(c);
        v.setLayoutParams(new LinearLayout.LayoutParams(1, dp(c, hDp)));
        return v;
    }
}
