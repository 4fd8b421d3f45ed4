/*
 * Small working replacement for the CT custom-toast library, which no registry here serves,
 * written from Start's calls alone. show() shows a toast whose view is the image beside the text,
 * on a background of the back colour with a border and four corner radii.
 */
package com.tree.rh.ctlib;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Builds and shows a short custom toast: Builder gathers text, an image resource, colours, border
 * width and corner radii through chained setters, and show() sets the icon and then the label in a
 * horizontal row, padded by border width plus 12 dp, on a rounded, stroked GradientDrawable.
 */
public final class CT {
    private CT() {
    }

    public static final class Builder {
        private final Context context;
        private final String text;
        private int image;
        private int borderWidth;
        private int backCol;
        private int textCol;
        private int borderCol;
        private float[] radii = new float[8];

        public Builder(Context context, String text) {
            this.context = context;
            this.text = text;
        }

        public Builder image(int image) {
            this.image = image;
            return this;
        }

        public Builder borderWidth(int borderWidth) {
            this.borderWidth = borderWidth;
            return this;
        }

        public Builder backCol(int backCol) {
            this.backCol = backCol;
            return this;
        }

        public Builder textCol(int textCol) {
            this.textCol = textCol;
            return this;
        }

        public Builder borderCol(int borderCol) {
            this.borderCol = borderCol;
            return this;
        }

        /** Corner radii in the order top-left, top-right, bottom-right, bottom-left. */
        public Builder radius(int topLeft, int topRight, int bottomRight, int bottomLeft) {
            radii = new float[]{topLeft, topLeft, topRight, topRight,
                    bottomRight, bottomRight, bottomLeft, bottomLeft};
            return this;
        }

        public void show() {
            GradientDrawable background = new GradientDrawable();
            background.setColor(backCol);
            background.setStroke(borderWidth, borderCol);
            background.setCornerRadii(radii);

            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            layout.setBackground(background);
            int padding = borderWidth + (int) (12 * context.getResources().getDisplayMetrics().density);
            layout.setPadding(padding, padding, padding, padding);

            ImageView icon = new ImageView(context);
            icon.setImageResource(image);
            layout.addView(icon);

            TextView label = new TextView(context);
            label.setText(text);
            label.setTextColor(textCol);
            label.setPadding(padding, 0, 0, 0);
            layout.addView(label);

            Toast toast = new Toast(context);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(layout);
            toast.show();
        }
    }
}
