/*
 * Rewraps the view's text by inserting newlines so each line fits the inner width, which is the
 * view width minus left and right padding, measured one character at a time with the view's Paint.
 * onMeasure runs the plain wrapper only when both measure specs are EXACTLY, the view already has
 * a nonzero size and the flag allows it. It then replaces the text before normal measuring.
 * splitWithIndent wraps the same way but indents continuation lines with spaces.
 */
package com.aldevan.cantaloupe.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * TextView that inserts line breaks so that every line fits the view's width.
 */
@SuppressLint("AppCompatCustomView")
public final class AutoSplitTextView extends TextView {

    /**
     * When false, onMeasure leaves the text unchanged.
     */
    private boolean autoSplitEnabled = true;

    public AutoSplitTextView(Context context) {
        super(context);
    }

    public AutoSplitTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public AutoSplitTextView(Context context, AttributeSet attributeSet, int defStyleAttribute) {
        super(context, attributeSet, defStyleAttribute);
    }

    /**
     * split lines to adopt the width measurement.
     *
     * @param view textview
     * @return divided text
     */
    private String splitLines(TextView view) {
        String source = view.getText().toString();
        Paint paint = view.getPaint();
        float maxWidth = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();

        // Carriage returns are dropped and each paragraph is wrapped on its own; split discards
        // trailing empty strings, so "a\n\n" yields only ["a"].
        String[] paragraphs = source.replaceAll("\r", "").split("\n");
        StringBuilder sbBuilder = new StringBuilder();
        for (String it : paragraphs) {
            float lineWidth = 0;
            // A paragraph that fits whole is copied without measuring each character.
            if (paint.measureText(it) <= maxWidth) {
                sbBuilder.append(it);
            } else {
                // line feed when next character will break the width limit.
                for (int index = 0; index != it.length(); ++index) {
                    char curChar = it.charAt(index);
                    // A character wider than the whole line still takes a line of its own.
                    boolean lineStart = lineWidth == 0;
                    lineWidth += paint.measureText(String.valueOf(curChar));
                    if (lineWidth <= maxWidth || lineStart) {
                        sbBuilder.append(curChar);
                    } else {
                        sbBuilder.append("\n");
                        lineWidth = 0;
                        --index;
                    }
                }
            }
            // Every paragraph gets a newline, including the last one.
            sbBuilder.append("\n");
        }

        // Drops the final newline added above unless the source ended with one; an empty source
        // gives [""] and becomes "" again.
        if (!source.endsWith("\n")) {
            sbBuilder.deleteCharAt(sbBuilder.length() - 1);
        }

        return sbBuilder.toString();
    }

    /**
     * Like {@link #splitLines(TextView)}, but every wrapped continuation line is indented
     * with spaces about as wide as the leader.
     *
     * @param view   textview
     * @param leader text whose width sets the indent
     * @return divided text
     */
    private String splitWithIndent(TextView view, String leader) {
        String source = view.getText().toString();
        Paint paint = view.getPaint();
        float maxWidth = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();

        String padString = "";
        float padWidth = 0;
        if (!TextUtils.isEmpty(leader)) {
            float desireWidth = paint.measureText(leader);
            // A leader at least as wide as the line gives no indent at all.
            if (desireWidth < maxWidth) {
                // Spaces are added one at a time until the pad is at least as wide as the leader;
                // padWidth keeps the last measured width.
                while ((padWidth = paint.measureText(padString)) < desireWidth) {
                    padString += " ";
                }
            }
        }

        String[] paragraphs = source.replaceAll("\r", "").split("\n");
        StringBuilder sbBuilder = new StringBuilder();
        for (String it : paragraphs) {
            float lineWidth = 0;
            if (paint.measureText(it) <= maxWidth) {
                sbBuilder.append(it);
            } else {
                // line feed when next character will break the width limit.
                for (int index = 0; index != it.length(); ++index) {
                    char curChar = it.charAt(index);
                    boolean lineStart = lineWidth < 0.1f;
                    // Indents only lines after a break, not the first line of a paragraph, and the
                    // pad counts toward the line width.
                    if (lineStart && index != 0) {
                        sbBuilder.append(padString);
                        lineWidth += padWidth;
                    }
                    lineWidth += paint.measureText(String.valueOf(curChar));
                    if (lineWidth <= maxWidth || lineStart) {
                        sbBuilder.append(curChar);
                    } else {
                        sbBuilder.append("\n");
                        lineWidth = 0;
                        --index;
                    }
                }
            }
            sbBuilder.append("\n");
        }

        if (!source.endsWith("\n")) {
            sbBuilder.deleteCharAt(sbBuilder.length() - 1);
        }

        return sbBuilder.toString();
    }

    public void setAutoSplitEnabled(boolean autoSplitEnabled) {
        this.autoSplitEnabled = autoSplitEnabled;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getWidth is used for the line limit, so nothing is split until the view has been laid
        // out with a nonzero size.
        if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.EXACTLY
                && View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.EXACTLY
                && getWidth() > 0 && getHeight() > 0 && autoSplitEnabled) {
            String text = splitLines(this);
            // An empty result leaves the current text in place.
            if (!TextUtils.isEmpty(text)) {
                setText(text);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
