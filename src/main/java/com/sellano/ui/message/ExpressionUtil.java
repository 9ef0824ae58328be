package com.sellano.ui.message;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns emoticon names in a chat text into pictures: every match of the pattern, e.g. "[f001]",
 * is covered by an image span of the drawable with the name inside the brackets.
 */
public class ExpressionUtil {

	public static SpannableString getExpressionString(Context context, String text, String pattern) {
		SpannableString spannableString = new SpannableString(text);
		// The caller's regex decides what counts as an emoticon; it is compiled again on each
		// call.
		Matcher matcher = Pattern.compile(pattern).matcher(text);
		while (matcher.find()) {
			// Every bracket in the match is removed, so "[f001]" looks up the drawable named f001.
			String name = matcher.group().replace("[", "").replace("]", "");
			int resId = context.getResources().getIdentifier(name, "drawable",
					context.getPackageName());
			if (resId == 0) {
				// Text that looks like an emoticon but has no picture stays as text.
				continue;
			}
			Drawable drawable = context.getResources().getDrawable(resId);
			// A drawable's bounds start empty, so without this the span would draw nothing.
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			// Exclusive on both ends, so text typed next to the image is not drawn as part of it.
			spannableString.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM),
					matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannableString;
	}
}
