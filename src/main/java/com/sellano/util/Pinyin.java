/*
 * Converts characters to the first letter of their pinyin via PinyinUtil.toPinyin, keeping a
 * character unchanged when that returns null. getPinYinHeadChar does this for every character.
 * getFirstAlpha and getFirstChar do it only for the first, returning a String or a char.
 */
package com.sellano.util;

import android.content.Context;

import com.pinyin4android.PinyinUtil;

public class Pinyin
{

    public static String getPinYinHeadChar(String str, Context context)
    {
        String convert = "";
        // Null becomes empty, so the loop runs zero times and "" is returned.
        if (str == null || str.equals("")) str = "";
        for (int j = 0; j < str.length(); j++)
        {
            char word = str.charAt(j);
            String pinyin = PinyinUtil.toPinyin(context, word);

            if (pinyin != null)
            {
                // Only the first letter of the pinyin is kept; for example, a three-character name
                // yields three characters.
                convert += pinyin.charAt(0);
            }
            else
            {
                convert += word;
            }
        }
        return convert;
    }

    /**
     * Returns the pinyin initial of the first character, or the character itself; null or empty
     * input gives "".
     */
    public static String getFirstAlpha(String str, Context context)
    {
        String convert = "";
        char word = 0;
        if (str == null || str.equals("")) return convert;
        word = str.charAt(0);
        String pinyin = PinyinUtil.toPinyin(context, word);

        if (pinyin != null)
        {
            convert += pinyin.charAt(0);
        }
        else
        {
            convert += word;
        }
        return convert;
    }

    public static char getFirstChar(String str, Context context)
    {
        // Stays the NUL char for null or empty input, since a char cannot be empty.
        char word = 0;

        if (str != null && !str.equals(""))
        {
            word = str.charAt(0);
            String pinyin = PinyinUtil.toPinyin(context, word);

            if (pinyin != null)
            {
                word = pinyin.charAt(0);
            }
        }
        return word;
    }
}
