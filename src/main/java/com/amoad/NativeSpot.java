/*
 * Keeps the per-sid state for list-style native ads: the validated layout settings, a queue of
 * fetched ads that expire over time, and a single background executor that does all network loads.
 * prepareAd must come first, because it fixes the display format and creative type for the sid,
 * merges begin index and interval with stored preferences, and on its first call schedules the
 * initial load. requestAd then drops expired ads and takes a sequence number. It serves an ad
 * straight from the queue and tops the queue up in the background, or else queues a load-and-poll
 * task whose result is posted to the main thread. loadAd sends the request and rejects a response
 * whose format differs from the prepared one. Otherwise it stores the unit, cache and frequency
 * values, converts the entries and queues them, preloading images if asked.
 */
package com.amoad;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.amoad.api.ApiHelper;
import com.amoad.api.NativeAdRequest;
import com.amoad.api.NativeAdResponse;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 広告枠情報
 */
final class NativeSpot {
    
    private static final String TAG = NativeSpot.class.getSimpleName();
    
    /**
     * Valid begin indexes are 0 to 1024, plus the marker -9, which isValidBeginIndex also accepts.
     */
    static final int BEGIN_INDEX_MIN = 0;
    static final int BEGIN_INDEX_MAX = 1024;
    static final int BEGIN_INDEX_NONE = -9;
    
    /**
     * Valid intervals are 2 to 1024, or 0; an interval of 1 is rejected.
     */
    static final int INTERVAL_MIN = 2;
    static final int INTERVAL_MAX = 1024;
    static final int INTERVAL_NONE = 0;
    
    /**
     * sid
     */
    private final String mSid;
    /**
     * 広告リクエストに付与する頻度情報 (API のレスポンスにより更新される)
     */
    private String mFrequency;
    /**
     * コンテキスト
     */
    private final Context mContext;
    /**
     * Bound to the main looper of the given context; it carries results from the executor thread
     * back to the main thread.
     */
    private final Handler mHandler;
    
    //-------------------------------------------------------------
    // API のレスポンスにより更新される可能性があるフィールド
    //-------------------------------------------------------------
    
    /**
     * 広告表示の開始位置
     */
    private int mBeginIndex;
    /**
     * 広告表示の間隔
     */
    private int mInterval;
    /**
     * 表示する広告の形式 (0 の場合は未設定)
     */
    private int mCreativeTypeId;
    /**
     * 広告表示の形式
     */
    private String mDisplayFormat;
    /**
     * API を最初に呼び出したかどうか
     */
    private boolean mPrepared;
    /**
     * アプリアイコンをプレロードするかどうか
     */
    private boolean mIconPreloading;
    /**
     * 広告画像をプレロードするかどうか
     */
    private boolean mImagePreloading;
    
    /**
     * ユニット数
     */
    private int mNumOfUnit = 1;
    /**
     * 広告キャッシュ数
     */
    private int mNumOfCache = 1;
    /**
     * 広告キャッシュ
     */
    private ConcurrentLinkedQueue<AMoAdNativeInfo> mAds = new ConcurrentLinkedQueue<AMoAdNativeInfo>();
    /**
     * One worker thread, so loads and request tasks run one at a time in submission order, and a
     * later task sees the ads queued by an earlier load.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * 広告を要求する度にインクリメントされ MAX に達した場合はユニット数の剰余に戻される
     */
    private int mNextRequestNo = 0;
    
    /**
     * The frequency is read with the caller's context, while mContext keeps the application
     * context for all later preference, network and download calls.
     */
    NativeSpot(Context context, String sid) {
        mSid = sid;
        mFrequency = AMoAdPreference.getFrequency(context, mSid);
        mContext = context.getApplicationContext();
        mHandler = new Handler(context.getMainLooper());
    }
    
    /**
     * For example, 0, 1024 and -9 pass, while -1 and 1025 fail.
     */
    private static boolean isValidBeginIndex(int beginIndex) {
        if ((BEGIN_INDEX_MIN <= beginIndex && beginIndex <= BEGIN_INDEX_MAX) || beginIndex == BEGIN_INDEX_NONE) {
            return true;
        }
        return false;
    }
    private static boolean isValidInterval(int interval) {
        if (INTERVAL_MIN <= interval && interval <= INTERVAL_MAX) {
            return true;
        }
        if (interval == INTERVAL_NONE) {
            return true;
        }
        return false;
    }
    /**
     * An old id of 0 means not yet set, so any new id passes; once it is set, only the same id
     * passes (old 12, new 10 gives false).
     */
    private static boolean isValidCreativeTypeId(int oldCreativeTypeId, int newCreativeTypeId) {
        if (oldCreativeTypeId != 0 && oldCreativeTypeId != newCreativeTypeId) {
            return false;
        }
        return true;
    }
    /**
     * A null old format accepts anything; once set, only an equal string passes, so a null new
     * format fails.
     */
    private static boolean isValidDisplayFormat(String oldDisplayFormat, String newDisplayFormat) {
        if (oldDisplayFormat != null && !oldDisplayFormat.equals(newDisplayFormat)) {
            return false;
        }
        return true;
    }
    
    //========================================================================================================
    // リスト広告の API
    //========================================================================================================
    
    /**
     * API の初回実行を行います。
     */
    void prepareAd() {
        // Overloads without a position use "nativeApp" with begin index and interval 0. Each
        // overload fixes its own creative type id whatever the flag values are: 12 here, 10 with
        // the icon flag, 11 with icon and image flags, so prepareAd(false, false) still uses 11.
        prepareAd("nativeApp", 12, 0, 0, false, false);
    }
    /**
     * API の初回実行を行います。
     * @param preloadIcon アプリアイコンをプレロードしておくかどうか
     */
    void prepareAd(final boolean preloadIcon) {
        prepareAd("nativeApp", 10, 0, 0, preloadIcon, false);
    }
    /**
     * API の初回実行を行います。
     * @param preloadIcon アプリアイコンをプレロードしておくかどうか
     * @param preloadImage 広告画像をプレロードしておくかどうか
     */
    void prepareAd(final boolean preloadIcon, final boolean preloadImage) {
        prepareAd("nativeApp", 11, 0, 0, preloadIcon, preloadImage);
    }
    /**
     * API の初回実行を行います。
     * @param beginIndex 広告の開始位置(0~1024)
     * @param interval 広告の表示間隔(2~1024)または0(広告表示なし)
     * @throws IllegalArgumentException
     */
    void prepareAd(final int beginIndex, final int interval) throws IllegalArgumentException {
        // These overloads use "listView" and check the caller's begin index and interval.
        prepareAd("listView", 12, beginIndex, interval, false, false);
    }
    /**
     * API の初回実行を行います。
     * @param beginIndex 広告の開始位置(0~1024)
     * @param interval 広告の表示間隔(2~1024)
     * @param preloadIcon アプリアイコンをプレロードしておくかどうか
     * @throws IllegalArgumentException
     */
    void prepareAd(final int beginIndex, final int interval, final boolean preloadIcon) throws IllegalArgumentException {
        prepareAd("listView", 10, beginIndex, interval, preloadIcon, false);
    }
    /**
     * API の初回実行を行います。
     * @param beginIndex 広告の開始位置(0~1024)
     * @param interval 広告の表示間隔(2~1024)
     * @param preloadIcon アプリアイコンをプレロードしておくかどうか
     * @param preloadImage 広告画像をプレロードしておくかどうか
     * @throws IllegalArgumentException
     */
    void prepareAd(final int beginIndex, final int interval, final boolean preloadIcon, final boolean preloadImage) throws IllegalArgumentException {
        prepareAd("listView", 11, beginIndex, interval, preloadIcon, preloadImage);
    }
    /**
     * The format and type check comes first, and both are stored on the first successful call, so
     * a later call for the same sid through another overload (for example 12 after 10) throws. The
     * range checks apply to the caller's values, then the values returned by AMoAdPreference for
     * this sid are kept; those may be values saved from an earlier server response by
     * updateResponse.
     */
    private void prepareAd(final String displayFormat, final int creativeTypeId, int beginIndex, int interval, final boolean preloadIcon, final boolean preloadImage) throws IllegalArgumentException {
        if (!isValidDisplayFormat(mDisplayFormat, displayFormat) || !isValidCreativeTypeId(mCreativeTypeId, creativeTypeId)) {
            throw new IllegalArgumentException(MessageFormat.format("同一sidに対して複数の広告形式を要求しています。（sid={0}）", mSid));
        }
        if (!isValidBeginIndex(beginIndex)) {
            throw new IllegalArgumentException(MessageFormat.format("広告の開始位置は0~1024の値を入れてください。(beginIndex={0})", beginIndex));
        }
        if (!isValidInterval(interval)) {
            throw new IllegalArgumentException(MessageFormat.format("広告の表示間隔は0または、2~1024の値を入れてください。(interval={0})", interval));
        }
        beginIndex = AMoAdPreference.getBeginIndex(mContext, mSid, beginIndex);
        interval = AMoAdPreference.getInterval(mContext, mSid, interval);
        mBeginIndex = beginIndex;
        mInterval = interval;
        mDisplayFormat = displayFormat;
        mCreativeTypeId = creativeTypeId;
        mIconPreloading = preloadIcon;
        mImagePreloading = preloadImage;
        // Later calls update the settings and preload flags but schedule no load; only the first
        // call runs executePrepare.
        if (!mPrepared) {
            mPrepared = true;
            executePrepare();
        }
    }
    
    /**
     * 広告を要求します。
     * @param listener 広告受信後のコールバックリスナー
     */
    void requestAd(final AMoAdNativeResponseListener listener) {
        // Without prepareAd the listener gets null at once, on the calling thread.
        if (!mPrepared) {
            AMoAdLogger.getInstance().w(TAG, "先にAMoAdNativeManager#prepareAd()を呼んでください。");
            invokeOnAdResponse(null, listener);
            return;
        }
        mAds = removeExpireAds(System.currentTimeMillis(), mAds);
        final int requestNumber = incrementRequestNumber();
        // On a cache hit the listener is called on the caller's thread and a background top-up
        // follows. On a miss the result arrives later through the main-thread handler.
        AMoAdNativeInfo nativeInfo = poll(requestNumber);
        if (nativeInfo != null) {
            invokeOnAdResponse(nativeInfo, listener);
            executeLoad();
        } else {
            executeRequest(listener, requestNumber);
        }
    }
    /**
     * Synchronized so concurrent requests get distinct numbers. At Integer.MAX_VALUE the counter
     * is reduced modulo the unit count, which keeps its place in the unit cycle: with 3 units,
     * 2147483647 % 3 = 1, so it continues 1, 2, 3.
     */
    private synchronized int incrementRequestNumber() {
        if (mNextRequestNo >= Integer.MAX_VALUE) {
            mNextRequestNo = mNextRequestNo % mNumOfUnit;
        }
        return mNextRequestNo++;
    }

    /**
     * prepareAd で設定された広告の開始位置を取得します。
     * @return 広告の開始位置
     */
    int getBeginIndex() {
        // Returns the value kept at prepareAd time and does not re-read preferences.
        return mBeginIndex;
    }
    /**
     * 保存されている最新の広告の開始位置を取得します。
     * @return 広告の開始位置
     */
    int getLatestBeginIndex() {
        // Re-reads preferences, so it can reflect begin indexes saved by later server responses.
        return AMoAdPreference.getBeginIndex(mContext, mSid, mBeginIndex);
    }
    /**
     * prepareAd で設定された広告の表示間隔を取得します。
     * @return 広告の表示間隔
     */
    int getInteval() {
        return mInterval;
    }
    /**
     * 保存されている最新の広告の表示間隔を取得します。
     * @return 広告の表示間隔
     */
    int getLatestInterval() {
        return AMoAdPreference.getInterval(mContext, mSid, mInterval);
    }
    
    /**
     * A cache count of 1 or less never tops up. Otherwise the target is units × (cache − 1); for
     * example 3 units and cache 3 give 6, so a load runs while fewer than 6 ads are queued.
     */
    private boolean needAd() {
        if (mNumOfCache <= 1) {
            return false;
        }
        final int poolSize = mNumOfUnit * (mNumOfCache - 1);
        if (mAds.size() < poolSize) {
            return true;
        }
        return false;
    }
    private void pushAds(final List<AMoAdNativeInfo> ads) {
        mAds.addAll(ads);
        preloadImages(ads);
    }
    /**
     * The listener null check runs inside the posted task, on the main thread.
     */
    private void invokeHandlerOnAdResponse(final AMoAdNativeInfo nativeInfo, final AMoAdNativeResponseListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdResponse(nativeInfo);
                }
            }
        });
    }
    private void invokeOnAdResponse(final AMoAdNativeInfo nativeInfo, final AMoAdNativeResponseListener listener) {
        if (listener != null) {
            listener.onAdResponse(nativeInfo);
        }
    }
    /**
     * The first prepare always loads, without checking needAd.
     */
    private void executePrepare() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                loadAd();
            }
        });
    }
    /**
     * needAd is checked when the task runs, not when it is submitted.
     */
    private void executeLoad() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (needAd()) {
                    loadAd();
                }
            }
        });
    }
    /**
     * Loads only if the queue is still empty when the task runs, since earlier queued loads may
     * have filled it. It then polls with the same request number; the listener receives null if
     * loading failed or no matching ad exists.
     */
    private void executeRequest(final AMoAdNativeResponseListener listener, final int requestNumber) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mAds.isEmpty()) {
                    loadAd();
                }
                AMoAdNativeInfo nativeInfo = poll(requestNumber);
                invokeHandlerOnAdResponse(nativeInfo, listener);
            }
        });
    }
    private static ConcurrentLinkedQueue<AMoAdNativeInfo> removeExpireAds(long timeMillis, ConcurrentLinkedQueue<AMoAdNativeInfo> ads) {
        // Expired ads are removed from the queue itself, so ads that pushAds adds meanwhile stay.
        for(Iterator<AMoAdNativeInfo> itr = ads.iterator(); itr.hasNext();) {
            // An ad whose expiry equals the current time counts as expired.
            if (itr.next().mExpireTimeMillis <= timeMillis) {
                itr.remove();
            }
        }
        return ads;
    }
    /**
     * A request number divisible by the unit count starts a new unit: head ads are dropped until
     * one with unit number 0 appears, or null is returned when the queue runs out. With 3 units,
     * requests 0, 3 and 6 need unit 0, while 1, 2, 4 and 5 take whatever is at the head.
     */
    private AMoAdNativeInfo poll(int requestNumber) {
        if (requestNumber % mNumOfUnit == 0) {
            AMoAdNativeInfo ad;
            do {
                ad = mAds.poll();
                if (ad == null) {
                    return null;
                }
            } while(ad.mUnitNo != 0);
            return ad;
        } else {
            return mAds.poll();
        }
    }
    
    /**
     * The flags are read once, so every ad in the batch is treated the same even if prepareAd
     * changes them during the loop.
     */
    private void preloadImages(final List<AMoAdNativeInfo> ads) {
        final boolean preloadIcon = mIconPreloading;
        final boolean preloadImage = mImagePreloading;
        if (preloadIcon || preloadImage) {
            BitmapDownloadManager bdm = BitmapDownloadManager.getInstance(mContext);
            for (AMoAdNativeInfo adInfo : ads) {
                if (preloadIcon) {
                    bdm.download(new NativeViewInfo(null, adInfo.getIconUrl(), null));
                }
                if (preloadImage) {
                    bdm.download(new NativeViewInfo(null, adInfo.getImageUrl(), null));
                }
            }
        }
    }
    
    /**
     * Runs on the executor thread and blocks on the network. The request counts as opted out if
     * the ID info says so or if the manager has ad-tracking limits enabled. A response that fails
     * checkResponse is dropped and changes no state.
     */
    private void loadAd() {
        final Context context = mContext;
        AMoAdGlobal amoadGlobal = AMoAdGlobal.getInstance(context);
        AdvertisingIdInfoUtils.Data idfaData = AdvertisingIdInfoUtils.getAdvertisingIdInfoOrUuidInfo(context);
        final AMoAdIdfa idfa = new AMoAdIdfa(idfaData.getType(), idfaData.getUid(), idfaData.isOptout());
        final boolean isOptout = idfa.isOptout() || AMoAdNativeManager.getInstance(mContext).isLimitAdTrackingEnabled();
        NativeAdRequest nativeAdRequest = new NativeAdRequest(context, mSid, idfa.getUid(), idfa.getType(), isOptout, mFrequency);
        ApiHelper.IResponse res = ApiHelper.sendRequest(nativeAdRequest, amoadGlobal.getUserAgent());
        if (res instanceof NativeAdResponse) {
            NativeAdResponse nativeAdResponse = (NativeAdResponse) res;
            if (checkResponse(nativeAdResponse)) {
                updateResponse(nativeAdResponse);
                final List<AMoAdNativeInfo> ads = toList(mContext, idfa, nativeAdResponse);
                pushAds(ads);
                appDeleteTargeting(idfa, nativeAdResponse.mAppDeleteTargetingUrl, ads);
            }
        } else {
            try {
                // Building the URI for the warning may throw; that exception is ignored so logging
                // cannot end the task.
                AMoAdLogger.getInstance().w(TAG, MessageFormat.format("広告取得に失敗しました。(url={0})", nativeAdRequest.getHttpRequest().getURI()));
            } catch (Exception e) {}
        }
    }
    private void appDeleteTargeting(final AMoAdIdfa idfa, String appDeleteTargetingUrl, List<AMoAdNativeInfo> ads) {
        // Runs only when the ID itself is not opted out and a URL was given, and sends the
        // advertiser and app id pair of every ad in this batch.
        if (!idfa.isOptout() && !TextUtils.isEmpty(appDeleteTargetingUrl)) {
            List<String[]> data = new ArrayList<String[]>();
            for (AMoAdNativeInfo ad : ads) {
                data.add(new String[] {ad.mAdvId, ad.mAppId});
            }
            AppDeleteTargeting.getInstance(mContext).execute(idfa, appDeleteTargetingUrl, data);
        }
    }
    /**
     * prepareAd sets both values before the first load, so a server format or type that differs
     * rejects the whole batch.
     */
    private boolean checkResponse(NativeAdResponse nativeAdResponse) {
        if (isValidDisplayFormat(mDisplayFormat, nativeAdResponse.mDisplayFormat) && isValidCreativeTypeId(mCreativeTypeId, nativeAdResponse.mCreativeTypeId)) {
            return true;
        } else {
            AMoAdLogger.getInstance().e(TAG, MessageFormat.format("指定のsidの広告形式とサーバーから取得した広告形式が一致しません。（sid={0}）", mSid));
            return false;
        }
    }
    /**
     * Unit and cache counts are taken as sent. The frequency is replaced only when it is
     * non-empty, and it is persisted so the constructor can read it later. Begin index and
     * interval are saved only if both are valid; they reach callers through the getLatest methods,
     * not mBeginIndex or mInterval.
     */
    private void updateResponse(NativeAdResponse nativeAdResponse) {
        mNumOfUnit = nativeAdResponse.mNumOfUnit;
        mNumOfCache = nativeAdResponse.mNumOfCache;
        if (!TextUtils.isEmpty(nativeAdResponse.mFq)) {
            mFrequency = nativeAdResponse.mFq;
            AMoAdPreference.setFrequency(mContext, mSid, mFrequency);
        }
        if (isValidBeginIndex(nativeAdResponse.mBeginIndex) && isValidInterval(nativeAdResponse.mInterval)) {
            AMoAdPreference.setBeginIndex(mContext, mSid, nativeAdResponse.mBeginIndex);
            AMoAdPreference.setInterval(mContext, mSid, nativeAdResponse.mInterval);
        }
    }
    private static List<AMoAdNativeInfo> toList(Context context, AMoAdIdfa idfa, NativeAdResponse nativeAdResponse) {
        // All ads in one response share an expiry; for example, 600 seconds gives now + 600000 ms.
        // The 1000L keeps the product in long range.
        final long expireTimeMillis = System.currentTimeMillis() + (nativeAdResponse.mExpireTimeSec * 1000L);
        final int impDelayMillis = nativeAdResponse.mImpDelayMillis;
        List<AMoAdNativeInfo> list = new ArrayList<AMoAdNativeInfo>();
        for (NativeAdResponse.Native nativ : nativeAdResponse.mList) {
            AMoAdNativeInfo nativeInfo = new AMoAdNativeInfo(context);
            nativeInfo.mIconUrl = nativ.mIconUrl;
            nativeInfo.mImageUrl = nativ.mImageUrl;
            nativeInfo.mLink = nativ.mLink;
            nativeInfo.mServiceName = nativ.mServiceName;
            nativeInfo.mTitleShort = nativ.mTitleShort;
            nativeInfo.mTitleLong = nativ.mTitleLong;
            nativeInfo.mImpressionUrl = nativ.mImpUrl;
            nativeInfo.mAppId = nativ.mAppId;
            nativeInfo.mUseDirectStore = nativ.mUseDirectStore;
            nativeInfo.mExpireTimeMillis = expireTimeMillis;
            nativeInfo.mImpDelayMillis = impDelayMillis;
            nativeInfo.mUnitNo = nativ.mUnitNum;
            nativeInfo.mAdvId = nativ.mAdvId;
            nativeInfo.mIdfa = idfa;
            list.add(nativeInfo);
        }
        return list;
    }
    
}
