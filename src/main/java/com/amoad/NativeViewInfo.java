/*
 * Pairs an image view, held weakly, with the URL it should show and an optional load listener, and
 * ranks how urgently loading that image matters. The constructor stores the URL in the view's tag,
 * so later checks can tell whether the view has since been given another URL; getViewPriority
 * checks the reference, that tag, visibility, then on-screen position, in that order.
 */
package com.amoad;

import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

class NativeViewInfo {

    final String mUrl;
    final WeakReference<ImageView> mRef;
    final AMoAdNativeInfo.ImageLoadListener mListener;

    /**
	 * コンストラクタ
     *
	 * @param iv      対象ImageView（null可）
	 * @param url     表示画像URL
	 */
	NativeViewInfo(ImageView iv, String url, AMoAdNativeInfo.ImageLoadListener listener) {
        if(iv != null){
            // hitUrl reads this same tag key back, so a later entry for the same view overwrites
            // it and drops older entries to priority 0.
            iv.setTag(Integer.MAX_VALUE, url);
        }
        mRef = new WeakReference<ImageView>(iv);
        mUrl = url;
        mListener = listener;
	}

	/**
	 * 表示優先度を取得<br>
	 * 0:対象外、1:非表示、2:外部表示、3:画面表示
	 * @return [0 ~ 3]
	 */
	int getViewPriority() {
		ImageView iv = mRef.get();
        // WeakReferenceの参照先がnullの場合、ビューはメモリ不足等で回収されたと判断し、優先度を下げる
		if (iv == null) return 0;

        if(!hitUrl()) return 0;

		if (!iv.isShown()) return 1;
		// Only the view's top-left corner is tested against the visible frame, so a partly visible
		// view whose corner lies outside ranks 2.
		if (hitScreen(iv)) return 3;
		return 2;
	}

    boolean hitUrl(){
        final ImageView iv = mRef.get();
        if(iv != null){
            Object obj = iv.getTag(Integer.MAX_VALUE);
            String url = obj.toString();
            return(TextUtils.equals(url, mUrl));
        }
        // Once the view is gone, a listener alone counts as a match.
        if(mListener != null){
            return true;
        }
        return false;
    }


    /**
	 * 存在する画面内であるか
	 * @param target チェック対象View
	 * @return true:画面内である 、false:画面外である
	 */
	private static boolean hitScreen(View target) {

		int positon[] = new int[2];
		target.getLocationInWindow(positon);

		Rect displaySize = new Rect();
		target.getWindowVisibleDisplayFrame(displaySize);

		return displaySize.contains(positon[0], positon[1]);
	}
}
