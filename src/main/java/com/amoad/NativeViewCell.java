package com.amoad;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Native広告のセルを生成するクラス
 */
class NativeViewCell {

    /**
     * 広告のViewを生成します.
     * 
     * @param context Context
     * @param convertView 変換するView
     * @param inflater LayoutInflater
     * @param viewResourceId レイアウトのリソースID
     * @param adInfo AMoAdNativeInfo
     * @param sid sid
     * @param tag tag
     * @param coder 広告を表示するコーダー
     * @return 生成したView
     */
    static View createView(
            final Context context, 
            final View convertView,
            final LayoutInflater inflater, 
            final int viewResourceId, 
            final AMoAdNativeInfo adInfo, 
            final String sid, 
            final String tag,
            final AMoAdNativeViewCoder coder) {

        // A new view is inflated on every call, with no parent.
        View view = inflater.inflate(viewResourceId, null);

        // With no ad info, the bare layout is returned unfilled as a placeholder row.
        if (null == adInfo) {
            return view;
        }

        NativeViewUtil.loadInfo(context, view, adInfo, sid, tag, coder);

        return view;
    }

    /**
     * 既存のViewに広告情報を読み込み直します.
     * 
     * @param context Context
     * @param convertView 変換するView
     * @param adInfo AMoAdNativeInfo
     * @param sid sid
     * @param tag tag
     * @param coder 広告を表示するコーダー
     */
    static void reCreateView(
            final Context context, 
            final View convertView,
            final AMoAdNativeInfo adInfo,
            final String sid,
            final String tag,
            final AMoAdNativeViewCoder coder) 
    {

        // Without a view there is nothing to reload the ad into.
        if (convertView == null) {
            return;
        }

        NativeViewUtil.loadInfo(context,
                convertView, adInfo,
                sid, 
                tag, 
                coder);
    }
}
