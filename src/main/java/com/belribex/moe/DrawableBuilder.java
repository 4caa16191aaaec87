package com.belribex.moe;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

/**
 * Builds the shape backgrounds ({@link GradientBuilder}) and the normal/selected drawables
 * ({@link SelectorBuilder}) the screens use instead of drawable XML.
 */
public final class DrawableBuilder {

    public static GradientBuilder gradientBuilder() {
        return new GradientBuilder();
    }

    public static SelectorBuilder selector() {
        return new SelectorBuilder();
    }

    /**
     * A {@link GradientDrawable}: a rectangle (shape 0) or oval (shape 1) filled with one color or
     * a two-color gradient, with rounded corners and a stroke. Sizes given with a Context are in dp.
     */
    public static final class GradientBuilder {
        public int shape = GradientDrawable.RECTANGLE;
        /** In pixels. */
        public float cornerRadius;
        /** In pixels; no stroke while 0. */
        public int strokeWidth;
        public int strokeColor;
        private int solidColor = Color.TRANSPARENT;
        private int[] gradientColors;
        private GradientDrawable.Orientation orientation;

        public GradientBuilder solidColor(int color) {
            solidColor = color;
            gradientColors = null;
            return this;
        }

        /** A color as Color.parseColor reads it, e.g. "#ffffff"; an empty text leaves no fill. */
        public GradientBuilder solidColor(String color) {
            return solidColor(TextUtils.isEmpty(color) ? Color.TRANSPARENT : Color.parseColor(color));
        }

        public GradientBuilder solidColor(Context context, int colorRes) {
            return solidColor(context.getResources().getColor(colorRes));
        }

        public GradientBuilder gradient(GradientDrawable.Orientation orientation, int startColor, int endColor) {
            this.orientation = orientation;
            gradientColors = new int[]{startColor, endColor};
            return this;
        }

        public GradientBuilder cornerRadius(Context context, float radiusDp) {
            cornerRadius = DensityUtil.dpToPx(context, radiusDp);
            return this;
        }

        public GradientBuilder stroke(Context context, float widthDp, int color) {
            strokeWidth = DensityUtil.dpToPx(context, widthDp);
            strokeColor = color;
            return this;
        }

        public GradientDrawable build() {
            GradientDrawable drawable = gradientColors != null
                    ? new GradientDrawable(orientation, gradientColors) : new GradientDrawable();
            if (gradientColors == null) {
                drawable.setColor(solidColor);
            }
            drawable.setShape(shape);
            drawable.setCornerRadius(cornerRadius);
            if (strokeWidth > 0) {
                drawable.setStroke(strokeWidth, strokeColor);
            }
            return drawable;
        }

        /** Sets the drawable as the view's background. */
        public void applyTo(View view) {
            view.setBackground(build());
        }
    }

    /**
     * A {@link StateListDrawable} showing {@code selected} while the view is pressed or selected,
     * and {@code normal} otherwise.
     */
    public static final class SelectorBuilder {
        public Drawable normal;
        public Drawable selected;

        public SelectorBuilder normal(Context context, int drawableRes) {
            return normal(context.getResources().getDrawable(drawableRes));
        }

        public SelectorBuilder normal(Drawable drawable) {
            normal = drawable;
            return this;
        }

        public SelectorBuilder selected(Context context, int drawableRes) {
            return selected(context.getResources().getDrawable(drawableRes));
        }

        public SelectorBuilder selected(Drawable drawable) {
            selected = drawable;
            return this;
        }

        public StateListDrawable build() {
            StateListDrawable drawable = new StateListDrawable();
            if (selected != null) {
                drawable.addState(new int[]{android.R.attr.state_pressed}, selected);
                drawable.addState(new int[]{android.R.attr.state_selected}, selected);
            }
            if (normal != null) {
                drawable.addState(new int[0], normal);
            }
            return drawable;
        }

        /** Sets the drawable as the view's background. */
        public void applyTo(View view) {
            view.setBackground(build());
        }

        /** Sets the drawable as the image an ImageView shows. */
        public void applyTo(ImageView view) {
            view.setImageDrawable(build());
        }
    }
}
