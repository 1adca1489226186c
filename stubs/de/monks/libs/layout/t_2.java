// Stand-in for the maker's flexbox layout library (not served anywhere): a node that wraps an Android
// view and maps the flexbox properties the app sets onto LinearLayout (or FrameLayout) parameters.
package de.monks.libs.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;

public class t_2 {

    /** A column that can be held to a maximum width. */
    public static class Box extends LinearLayout {
        int maxWidth;

        public Box(Context context) {
            super(context);
            setOrientation(VERTICAL);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            if (maxWidth > 0 && MeasureSpec.getSize(widthSpec) > maxWidth) {
                int mode = MeasureSpec.getMode(widthSpec);
                widthSpec = MeasureSpec.makeMeasureSpec(maxWidth, mode == MeasureSpec.UNSPECIFIED ? MeasureSpec.AT_MOST : mode);
            }
            super.onMeasure(widthSpec, heightSpec);
        }
    }

    public final View view;
    private final int[] margin = new int[4];
    private final int[] padding = new int[4];
    private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
    private float widthPercent = 100;
    private float flex;
    private YogaAlign alignSelf = YogaAlign.AUTO;

    public t_2(Context context) {
        this(new Box(context));
    }

    public t_2(View view) {
        this.view = view;
    }

    public void appendChild(t_2 child) {
        ((ViewGroup) view).addView(child.view, child.params((ViewGroup) view));
    }

    private ViewGroup.MarginLayoutParams params(ViewGroup parent) {
        int width = widthPercent >= 100 ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        int gravity = alignSelf == YogaAlign.CENTER ? Gravity.CENTER_HORIZONTAL : -1;
        ViewGroup.MarginLayoutParams p;
        if (parent instanceof LinearLayout) {
            boolean column = ((LinearLayout) parent).getOrientation() == LinearLayout.VERTICAL;
            LinearLayout.LayoutParams lp = flex > 0
                    ? new LinearLayout.LayoutParams(column ? width : 0, column ? 0 : height, flex)
                    : new LinearLayout.LayoutParams(width, height);
            lp.gravity = gravity;
            p = lp;
        } else {
            p = new FrameLayout.LayoutParams(width, height, gravity);
        }
        p.setMargins(margin[0], margin[1], margin[2], margin[3]);
        return p;
    }

    private void update() {
        if (view.getParent() instanceof ViewGroup) {
            view.setLayoutParams(params((ViewGroup) view.getParent()));
        }
    }

    private static void setEdge(int[] values, YogaEdge edge, int value) {
        switch (edge) {
            case LEFT: case START: values[0] = value; break;
            case TOP: values[1] = value; break;
            case RIGHT: case END: values[2] = value; break;
            case BOTTOM: values[3] = value; break;
            case HORIZONTAL: values[0] = values[2] = value; break;
            case VERTICAL: values[1] = values[3] = value; break;
            default: values[0] = values[1] = values[2] = values[3] = value;
        }
    }

    public void setMargin(YogaEdge edge, int px) {
        setEdge(margin, edge, px);
        update();
    }

    public void setPadding(YogaEdge edge, int px) {
        setEdge(padding, edge, px);
        view.setPadding(padding[0], padding[1], padding[2], padding[3]);
    }

    public void setWidthPercent(float percent) {
        widthPercent = percent;
        update();
    }

    public void setMaxWidth(int px) {
        if (view instanceof Box) {
            ((Box) view).maxWidth = px;
        } else if (view instanceof TextView) {
            ((TextView) view).setMaxWidth(px);
        }
        view.requestLayout();
    }

    public void setHeight(int px) {
        height = px;
        update();
    }

    public void setFlex(float flex) {
        this.flex = flex;
        update();
    }

    public void setAlignSelf(YogaAlign align) {
        alignSelf = align;
        update();
    }

    public void setAlignItems(YogaAlign align) {
        if (view instanceof LinearLayout) {
            ((LinearLayout) view).setGravity(align == YogaAlign.CENTER ? Gravity.CENTER_HORIZONTAL : Gravity.START);
        }
    }

    public void setFlexDirection(YogaFlexDirection direction) {
        if (view instanceof LinearLayout) {
            ((LinearLayout) view).setOrientation(direction == YogaFlexDirection.ROW || direction == YogaFlexDirection.ROW_REVERSE
                    ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        }
    }

    public void setOverflow(YogaOverflow overflow) {
        view.setVerticalScrollBarEnabled(overflow == YogaOverflow.SCROLL);
    }

    public void setDisplay(YogaDisplay display) {
        view.setVisibility(display == YogaDisplay.NONE ? View.GONE : View.VISIBLE);
    }

    public void applyStyles(String classes) {
        style(view, classes);
    }

    /** Applies dotted style classes such as "label.colored.bold" or "button.green". */
    static void style(View view, String classes) {
        TextView text = view instanceof TextView ? (TextView) view : null;
        for (String name : classes.split("\\.")) {
            switch (name) {
                case "label":
                    if (text != null) { text.setTextSize(16); text.setTextColor(Color.rgb(33, 33, 33)); }
                    break;
                case "colored":
                    if (text != null) text.setTextColor(Color.rgb(0, 121, 107));
                    break;
                case "darkColored":
                    if (text != null) text.setTextColor(Color.rgb(0, 77, 64));
                    break;
                case "black":
                    if (text != null) text.setTextColor(Color.BLACK);
                    break;
                case "red":
                    if (text != null) text.setTextColor(Color.rgb(198, 40, 40));
                    break;
                case "bold":
                    if (text != null) text.setTypeface(Typeface.DEFAULT_BOLD);
                    break;
                case "centered":
                    if (text != null) text.setGravity(Gravity.CENTER);
                    break;
                case "button":
                    if (text != null) { text.setTextSize(16); text.setTextColor(Color.WHITE); text.setGravity(Gravity.CENTER); }
                    view.setPadding(b_2.c(12), b_2.c(12), b_2.c(12), b_2.c(12));
                    break;
                case "green":
                    view.setBackgroundColor(Color.rgb(67, 160, 71));
                    break;
                case "darkHlBar":
                    view.setBackgroundColor(Color.rgb(97, 97, 97));
                    break;
                default:
                    break;
            }
        }
    }

    public void calculateLayout(int width, int height) {
        view.requestLayout();
    }

    public void apply() {
        view.requestLayout();
    }

    public void applyToChildren() {
        view.requestLayout();
    }

    public void dirty() {
        view.requestLayout();
    }
}
