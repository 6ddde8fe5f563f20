/*
 * Builds SpannableStrings in which a single span covers the whole input: absolute text size,
 * foreground colour, or bold with an optional colour. Each method wraps the given string in a new
 * SpannableString and returns it, with no state shared between calls.
 */
package com.fx.baselibrary.util;

import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

/**
 * 对于Span的辅助类
 *
 */
public class SpannableUtil {

    /**
     * The constructor is private so the class is used only through its static methods.
     */
    private SpannableUtil(){}

    /**
     * 获取设置绝对大小的文本
     * @param str 原始字符串
     * @param absoluteSize 绝对大小
     * @return
     */
    public static SpannableString getAbsoluteSizeSpan(String str, int absoluteSize){
        SpannableString ss=new SpannableString(str);
        // The range 0 to str.length() with SPAN_EXCLUSIVE_EXCLUSIVE covers every character already
        // present. For "abc" it covers indices 0 to 3, and text later inserted at either edge does
        // not take the size.
        ss.setSpan(new AbsoluteSizeSpan(absoluteSize),0,str.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * 获取给字符串设置颜色span的spanneableString
     * @param str
     * @param color
     * @return
     */
    public static SpannableString getColorSpan(String str, int color){
        SpannableString ss=new SpannableString(str);
        ss.setSpan(new ForegroundColorSpan(color),0,str.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * 获取加粗的span，可以加颜色
     * @param str
     * @param color
     * @return
     */
    public static SpannableString getBoldSpan(String str, @NonNull int color){
        SpannableString ss = new SpannableString(str);
        ss.setSpan(new StyleSpan(Typeface.BOLD), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // A colour of 0 means no colour here, so only the bold span is applied.
        if (color!=0)
            ss.setSpan(new ForegroundColorSpan(color), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }
}
