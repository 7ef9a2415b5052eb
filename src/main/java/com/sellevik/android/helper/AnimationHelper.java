/*
 * Loads the platform fade-in or fade-out animation, replaces its duration with the given
 * milliseconds, starts it on the view and returns it so callers can attach listeners or cancel it.
 */
package com.sellevik.android.helper;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class AnimationHelper 
{
	public static Animation runFadeOutAnimationOn(Activity ctx, View target, int duration)
	{
		Animation result = AnimationUtils.loadAnimation(ctx, android.R.anim.fade_out);
		result.setDuration(duration);
		target.startAnimation(result);
		return result;
	}

	public static Animation runFadeInAnimationOn(Activity ctx, View target, int duration)
	{
		Animation result = AnimationUtils.loadAnimation(ctx, android.R.anim.fade_in);
		result.setDuration(duration);
		target.startAnimation(result);
		return result;
	}
}
