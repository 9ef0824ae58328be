package com.sellano.ui.message;

import com.sellano.R;

/**
 * Image tables for the chat input: the function grid (face, picture, camera) and two pages of
 * 25 emoticons each. A name like "[f001]" is the text sent for the drawable f001 in the same
 * position, and the last cell of each page is used as the delete key by the face grid.
 */
public class Expressions {

	/**
	 * im_func_Img and im_func_name are parallel: index 0 is face, 1 picture, 2 camera; reorder
	 * both or neither.
	 */
	public static int[] im_func_Img = new int[] {
			R.drawable.im_face, R.drawable.im_photo, R.drawable.im_camera };

	public static String[] im_func_name = new String[] { "表情", "图片", "拍照" };

	/**
	 * expressionImgs[i] pairs with expressionImgNames[i], and each name must be the drawable's own
	 * resource name in brackets, as ExpressionUtil finds the picture by that name.
	 */
	public static int[] expressionImgs = new int[] {
			R.drawable.f001, R.drawable.f002, R.drawable.f003, R.drawable.f004, R.drawable.f005,
			R.drawable.f006, R.drawable.f007, R.drawable.f008, R.drawable.f009, R.drawable.f010,
			R.drawable.f011, R.drawable.f012, R.drawable.f013, R.drawable.f014, R.drawable.f015,
			R.drawable.f016, R.drawable.f017, R.drawable.f018, R.drawable.f019, R.drawable.f020,
			R.drawable.f021, R.drawable.f022, R.drawable.f023, R.drawable.f024, R.drawable.f025 };

	/**
	 * Text holding a name that no drawable has stays plain text in ExpressionUtil, so renaming one
	 * leaves old messages unconverted.
	 */
	public static String[] expressionImgNames = new String[] {
			"[f001]", "[f002]", "[f003]", "[f004]", "[f005]",
			"[f006]", "[f007]", "[f008]", "[f009]", "[f010]",
			"[f011]", "[f012]", "[f013]", "[f014]", "[f015]",
			"[f016]", "[f017]", "[f018]", "[f019]", "[f020]",
			"[f021]", "[f022]", "[f023]", "[f024]", "[f025]" };

	/**
	 * The second page goes on from f026, with the same pairing rule and 25 cells.
	 */
	public static int[] expressionImgs1 = new int[] {
			R.drawable.f026, R.drawable.f027, R.drawable.f028, R.drawable.f029, R.drawable.f030,
			R.drawable.f031, R.drawable.f032, R.drawable.f033, R.drawable.f034, R.drawable.f035,
			R.drawable.f036, R.drawable.f037, R.drawable.f038, R.drawable.f039, R.drawable.f040,
			R.drawable.f041, R.drawable.f042, R.drawable.f043, R.drawable.f044, R.drawable.f045,
			R.drawable.f046, R.drawable.f047, R.drawable.f048, R.drawable.f049, R.drawable.f050 };

	public static String[] expressionImgNames1 = new String[] {
			"[f026]", "[f027]", "[f028]", "[f029]", "[f030]",
			"[f031]", "[f032]", "[f033]", "[f034]", "[f035]",
			"[f036]", "[f037]", "[f038]", "[f039]", "[f040]",
			"[f041]", "[f042]", "[f043]", "[f044]", "[f045]",
			"[f046]", "[f047]", "[f048]", "[f049]", "[f050]" };
}
