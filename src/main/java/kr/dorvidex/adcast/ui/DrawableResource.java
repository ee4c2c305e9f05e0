/*
 * Static factories that build drawables in code instead of loading them from resources. Each call
 * returns a new instance, so callers can style one without touching another. circle() and
 * roundBackground() back the ad badges and the list header, and defaultBtnX() combines three
 * private solid fills into a state list for buttons.
 */
package kr.dorvidex.adcast.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;

import kr.dorvidex.adcast.module.Common;

public class DrawableResource {

	public static Drawable circle() {
		ShapeDrawable circle_shape = new ShapeDrawable(new OvalShape());
		// The 10px intrinsic size matters only when nothing else sizes the view; the 40dp badge in
		// AdWidgetView stretches the oval to its bounds.
		circle_shape.setIntrinsicWidth(10);
		circle_shape.setIntrinsicHeight(10);
		circle_shape.getPaint().setColor(Color.parseColor("#FF7200"));

		return circle_shape;
	}

	public static Drawable empty() {
		return new GradientDrawable();
	}

	public static Drawable roundBackground(Context context) {
		GradientDrawable shape = new GradientDrawable();
		shape.setCornerRadius(Common.dp(context, 8));
		shape.setColor(Color.parseColor("#FFFFFF"));
		shape.setStroke(Common.dp(context, 1), Color.parseColor("#CCCCCC"));

		return shape;
	}

	private static Drawable defaultBtn() {
		final GradientDrawable out = new GradientDrawable();
		out.setColor(Color.parseColor("#FF7200"));

		return out;
	}

	private static Drawable defaultBtnDisabled() {
		final GradientDrawable out = new GradientDrawable();
		out.setColor(Color.parseColor("#D0D0D0"));

		return out;
	}

	private static Drawable defaultBtnOn() {
		final GradientDrawable out = new GradientDrawable();
		out.setColor(Color.parseColor("#FF6600"));

		return out;
	}

	public static StateListDrawable defaultBtnX() {
		int pressed = android.R.attr.state_pressed;
		int enabled = android.R.attr.state_enabled;

		StateListDrawable x = new StateListDrawable();
		// StateListDrawable uses the first entry that matches, and a negative id means that state
		// must be absent. Pressed therefore wins whether or not the button is enabled, an idle
		// enabled button gets #FF7200, and an idle disabled one gets #D0D0D0.
		x.addState(new int[] { pressed }, defaultBtnOn());
		x.addState(new int[] { -pressed, enabled }, defaultBtn());
		x.addState(new int[] { -pressed, -enabled }, defaultBtnDisabled());

		return x;
	}
}
