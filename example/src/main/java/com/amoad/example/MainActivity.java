/*
 * Shows an activity that prepares two ad slots and hands their ads to the layout. One slot fills a
 * single template view and the other puts ad rows into a list of ten articles. Both slots are
 * prepared before they are used, because NativeViewAdapter reads the slot through getNativeSpot,
 * which gives null for a sid not yet prepared; the list would then be laid out without ad rows.
 */
package com.amoad.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.amoad.AMoAdNativeManager;
import com.amoad.AMoAdNativeViewCoder;

/**
 * Shows one native ad in a template and a list of articles with ad rows.
 */
public class MainActivity extends Activity {
    static final String SID_TOP = "app12";
    static final String SID_LIST = "list12";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        AMoAdNativeManager manager = AMoAdNativeManager.getInstance(this);
        manager.prepareAd(SID_TOP);
        // Begin index 2 and interval 4 lie within the documented ranges of 0 to 1024 and 2 to
        // 1024.
        manager.prepareAd(SID_LIST, 2, 4);

        ViewGroup adContainer = findViewById(R.id.ad_container);
        // The failure listener only logs the sid; the template is still added to the container.
        adContainer.addView(manager.createView(SID_TOP, "top", R.layout.ad_template,
                (sid, tag, templateView) -> Log.w("Example", "no ad for " + sid), new AMoAdNativeViewCoder()));

        ArrayAdapter<String> articles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        for (int i = 1; i <= 10; i++) {
            articles.add("Article " + i);
        }
        ListView list = findViewById(R.id.list);
        list.setAdapter(manager.createAdapter(SID_LIST, "articles", articles, R.layout.ad_template, new AMoAdNativeViewCoder()));
    }
}
